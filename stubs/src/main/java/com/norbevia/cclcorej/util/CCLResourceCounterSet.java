// Stand-in for the core library's CCLResourceCounterSet (not served by any registry): times a piece of work between enable and disable.
package com.norbevia.cclcorej.util;

public class CCLResourceCounterSet
{
	private final String m_sName;
	private final String m_sDescription;
	private long m_lStarted = -1;
	private long m_lElapsedNanos = 0;

	public CCLResourceCounterSet(String sName, String sDescription)
	{
		m_sName = sName;
		m_sDescription = sDescription;
	}

	public void enableResourceCounter()
	{
		m_lStarted = System.nanoTime();
	}

	public void disableResourceCounter()
	{
		if (m_lStarted >= 0)
		{
			m_lElapsedNanos += System.nanoTime() - m_lStarted;
			m_lStarted = -1;
		}
	}

	/** The name and the time counted so far, in milliseconds (including a running count). */
	public String toString()
	{
		long lNanos = m_lElapsedNanos + (m_lStarted >= 0 ? System.nanoTime() - m_lStarted : 0);
		return m_sName + (m_sDescription == null ? "" : " (" + m_sDescription + ")") + "=" + (lNanos / 1000000) + "ms";
	}
}
