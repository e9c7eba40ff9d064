// Stand-in for the content client library's CCSAnnGeneralException (not served by any registry): a comments request failed.
package com.norbevia.ccs.exceptions;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class CCSAnnGeneralException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final Element m_sourceFault;

	/** The fault the service answered, or, when there was none, a fault holding only the message as its faultstring. */
	public CCSAnnGeneralException(String message, Element sourceFault, Throwable cause)
	{
		super(message, cause);
		if (sourceFault == null)
		{
			sourceFault = DocumentHelper.createElement("Fault");
			sourceFault.addElement("faultstring").setText(message == null ? "" : message);
		}
		m_sourceFault = sourceFault;
	}

	public Element getSourceFault()
	{
		return m_sourceFault;
	}
}
