// Stand-in for the chart recommendation library's IntegerValue (not served by any registry): an integer value.
package com.ibm.cognos.aurora.api.model.value;

public class IntegerValue implements IValue
{
	private Integer m_value = null;

	public void set(int value)
	{
		m_value = Integer.valueOf(value);
	}

	public boolean isNull()
	{
		return m_value == null;
	}

	public boolean booleanValue()
	{
		return m_value != null && m_value.intValue() != 0;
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
