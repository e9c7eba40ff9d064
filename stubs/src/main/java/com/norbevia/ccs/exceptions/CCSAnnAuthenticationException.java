// Stand-in for the content client library's CCSAnnAuthenticationException (not served by any registry): the service asked for sign-on.
package com.norbevia.ccs.exceptions;

import org.dom4j.Element;

public class CCSAnnAuthenticationException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final Element m_camException;

	/** The message is the service's faultstring; camException is the fault detail element holding errorCodeString and promptInfo. */
	public CCSAnnAuthenticationException(String message, Element camException)
	{
		super(message);
		m_camException = camException;
	}

	public String getServerLocaleMessage()
	{
		return getMessage();
	}

	public Element getCAMException()
	{
		return m_camException;
	}
}
