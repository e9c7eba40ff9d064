// Stand-in for the chart recommendation library's DoubleValue (not served by any registry): a double value.
package com.ibm.cognos.aurora.api.model.value;

public class DoubleValue implements IValue
{
	private Double m_value = null;

	public void set(double value)
	{
		m_value = Double.valueOf(value);
	}

	public boolean isNull()
	{
		return m_value == null;
	}

	public boolean booleanValue()
	{
		return m_value != null && m_value.doubleValue() != 0;
	}

	public int intValue()
	{
		return m_value == null ? 0 : m_value.intValue();
	}

	public String toString()
	{
		return m_value == null ? "" : m_value.toString();
	}
}
