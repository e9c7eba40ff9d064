// Stand-in for the logging library's LogAuditAccessIndication (not served by any registry): an audit record of access to an object.
package com.norbevia.indications;

public class LogAuditAccessIndication extends LogAuditIndication
{
	public LogAuditAccessIndication(String sComponent, int iVersion)
	{
		super(sComponent, iVersion);
	}
}
