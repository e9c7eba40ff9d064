// Stand-in for the chart recommendation library's BooleanValue (not served by any registry): a boolean value.
package com.ibm.cognos.aurora.api.model.value;

public class BooleanValue implements IValue
{
	private Boolean m_value = null;

	public void set(boolean value)
	{
		m_value = Boolean.valueOf(value);
	}

	public boolean isNull()
	{
		return m_value == null;
	}

	public boolean booleanValue()
	{
		return m_value != null && m_value.booleanValue();
	}

	public int intValue()
	{
		return booleanValue() ? 1 : 0;
	}

	public String toString()
	{
		return m_value == null ? "" : m_value.toString();
	}
}
