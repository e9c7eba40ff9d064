package com.norbevia.viewer.utility;

/**
 * UrlType
 * <p>
 * A style sheet link of a fragment: its type ("static" for a viewer path, "dynamic" for an
 * href taken from the report output) and its href.
 * </p>
 */
public class UrlType
{
	private String m_sType;
	private String m_sHref;

	public UrlType(String sType, String sHref)
	{
		m_sType = sType;
		m_sHref = sHref;
	}

	public String getType()
	{
		return m_sType;
	}

	public String getHref()
	{
		return m_sHref;
	}
}
