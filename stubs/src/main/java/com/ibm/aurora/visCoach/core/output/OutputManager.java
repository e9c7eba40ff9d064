// Stand-in for the chart recommendation library's OutputManager (not served by any registry): the output side of one coaching, in a locale.
package com.ibm.aurora.visCoach.core.output;

public class OutputManager
{
	private String m_locale = null;

	public void setLocale(String locale)
	{
		m_locale = locale;
	}

	public String getLocale()
	{
		return m_locale;
	}
}
