// Stand-in for the logging library's indication base (not served by any registry): what every logged record carries.
package com.norbevia.indications;

public abstract class LogIndication
{
	private final String m_sComponent;
	private final int m_iVersion;
	private final long m_lTime = System.currentTimeMillis();
	private final long m_lThreadID = Thread.currentThread().getId();
	private int m_iLevel = 0;

	protected LogIndication(String sComponent, int iVersion)
	{
		m_sComponent = sComponent;
		m_iVersion = iVersion;
	}

	public void setLevel(int iLevel)
	{
		m_iLevel = iLevel;
	}

	public int getLevel()
	{
		return m_iLevel;
	}

	/** Creation time in milliseconds since 1970. */
	public long getTime()
	{
		return m_lTime;
	}

	public long getThreadID()
	{
		return m_lThreadID;
	}

	/** The component that makes the indication (e.g. VIEWER), which names its log. */
	public String getLoggerName()
	{
		return m_sComponent;
	}

	/** The fields of this kind of indication as "name=value" pairs separated by tabs. */
	protected abstract String getFields();

	public String toString()
	{
		return m_sComponent + "\tv" + m_iVersion + "\tthread=" + m_lThreadID + "\t" + getFields();
	}
}
