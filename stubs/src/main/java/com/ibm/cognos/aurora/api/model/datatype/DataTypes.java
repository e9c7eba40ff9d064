// Stand-in for the chart recommendation library's DataTypes (not served by any registry): factory of the double and string types.
package com.ibm.cognos.aurora.api.model.datatype;

import com.ibm.cognos.aurora.api.model.value.DoubleValue;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.StringValue;

public class DataTypes
{
	private DataTypes()
	{
	}

	public static IDataType getDoubleType()
	{
		return new SimpleType(BaseDataType.DOUBLE, 0);
	}

	public static IDataType getStringType(int length)
	{
		return new SimpleType(BaseDataType.STRING, length);
	}

	private static class SimpleType implements IDataType
	{
		private final BaseDataType m_base;
		private final int m_length;

		SimpleType(BaseDataType base, int length)
		{
			m_base = base;
			m_length = length;
		}

		public BaseDataType getBaseType()
		{
			return m_base;
		}

		public boolean isNumeric()
		{
			return m_base == BaseDataType.DOUBLE;
		}

		public IValue newValue()
		{
			return m_base == BaseDataType.DOUBLE ? new DoubleValue() : new StringValue();
		}

		/** "double", or "string(255)" for a string type of length 255. */
		public String toString()
		{
			return m_base == BaseDataType.DOUBLE ? "double" : "string(" + m_length + ")";
		}
	}
}
