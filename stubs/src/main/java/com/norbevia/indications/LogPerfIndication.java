// Stand-in for the logging library's LogPerfIndication (not served by any registry): a timing record with its resource counters.
package com.norbevia.indications;

import com.norbevia.cclcorej.util.CCLResourceCounterSet;

public class LogPerfIndication extends LogIndication
{
	private final CCLResourceCounterSet m_counters;
	private String m_sLogData = null;
	private String m_sStatus = null;

	public LogPerfIndication(String sComponent, int iVersion, CCLResourceCounterSet counters)
	{
		super(sComponent, iVersion);
		m_counters = counters;
	}

	public void setLogData(String sLogData)
	{
		m_sLogData = sLogData;
	}

	public void setStatus(String sStatus)
	{
		m_sStatus = sStatus;
	}

	protected String getFields()
	{
		return "status=" + m_sStatus + "\t" + m_counters + "\t" + m_sLogData;
	}
}
