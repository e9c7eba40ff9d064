// Stand-in for the logging library's LogAuditIndication (not served by any registry): an audit record of an operation on an object.
package com.norbevia.indications;

public abstract class LogAuditIndication extends LogIndication
{
	private String m_sOperation = null;
	private String m_sObjectPath = null;
	private String m_sObjectType = null;
	private String m_sStatus = null;
	private String m_sLogData = null;
	private String m_sRequestID = null;
	private String m_sSessionID = null;

	protected LogAuditIndication(String sComponent, int iVersion)
	{
		super(sComponent, iVersion);
	}

	public void setOperation(String sOperation)
	{
		m_sOperation = sOperation;
	}

	public void setObjectPath(String sObjectPath)
	{
		m_sObjectPath = sObjectPath;
	}

	public void setObjectType(String sObjectType)
	{
		m_sObjectType = sObjectType;
	}

	public void setStatus(String sStatus)
	{
		m_sStatus = sStatus;
	}

	public void setLogData(String sLogData)
	{
		m_sLogData = sLogData;
	}

	public void setRequestID(String sRequestID)
	{
		m_sRequestID = sRequestID;
	}

	public void setSessionID(String sSessionID)
	{
		m_sSessionID = sSessionID;
	}

	protected String getFields()
	{
		return "operation=" + m_sOperation + "\tobjectType=" + m_sObjectType + "\tobjectPath=" + m_sObjectPath
				+ "\tstatus=" + m_sStatus + "\trequestID=" + m_sRequestID + "\tsessionID=" + m_sSessionID + "\t" + m_sLogData;
	}
}
