// Stand-in for the chart recommendation library's StringValue (not served by any registry): a text value.
package com.ibm.cognos.aurora.api.model.value;

public class StringValue implements IValue
{
	private String m_value = null;

	public void set(String value)
	{
		m_value = value;
	}

	public boolean isNull()
	{
		return m_value == null;
	}

	public boolean booleanValue()
	{
		return Boolean.parseBoolean(m_value);
	}

	/** The text as an integer; text that is not one gives 0. */
	public int intValue()
	{
		try
		{
			return m_value == null ? 0 : Integer.parseInt(m_value.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public String toString()
	{
		return m_value == null ? "" : m_value;
	}
}
