// Stand-in for the logging library's LogTraceIndication (not served by any registry): one trace message.
package com.norbevia.indications;

public class LogTraceIndication extends LogIndication
{
	private String m_sObject = null;
	private byte m_byAction = 0;
	private String m_sMessage = null;

	public LogTraceIndication(String sComponent, int iVersion)
	{
		super(sComponent, iVersion);
	}

	public void setObject(String sObject)
	{
		m_sObject = sObject;
	}

	public void setAction(byte byAction)
	{
		m_byAction = byAction;
	}

	public void setMessage(String sMessage)
	{
		m_sMessage = sMessage;
	}

	public String getMessage()
	{
		return m_sMessage;
	}

	protected String getFields()
	{
		return "object=" + m_sObject + "\taction=" + m_byAction + "\t" + m_sMessage;
	}
}
