package com.norbevia.viewer.utility;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * GlobalViewerTransient
 * <p>
 * The prompt values that fragments share through the portal. The value is XML: a root element
 * with one <code>transientProperties</code> child per shared value, named as the fragment writes
 * them ("p_" + optional "PROMPTCHANNEL_" + channel + parameter name), with the value as text.
 * </p>
 */
public class GlobalViewerTransient
{
	private Element m_root = null;
	private boolean m_bMatchParameterNameOnly = false;

	public void setGlobalViewerTransient(String sGlobalViewerTransient)
	{
		m_root = null;
		if (sGlobalViewerTransient != null && sGlobalViewerTransient.trim().length() > 0)
		{
			try
			{
				Document document = XMLUtility.createXMLDocument(sGlobalViewerTransient);
				m_root = document.getRootElement();
			}
			catch (Exception e)
			{
				m_root = null;
			}
		}
	}

	public void setMatchParameterNameOnly(String sMatchParameterNameOnly)
	{
		m_bMatchParameterNameOnly = "true".equals(sMatchParameterNameOnly);
	}

	/**
	 * The shared value of a parameter ("p_" + name) for a prompt channel; with matching on the
	 * parameter name only, the channel is not part of the name.
	 */
	public String getParameterValue(String sPromptChannel, String sParameterName, TransientSpec transientSpec)
	{
		if (m_root == null || sParameterName == null)
			return null;
		String sName = sParameterName;
		if (!m_bMatchParameterNameOnly && sPromptChannel != null && sPromptChannel.length() > 0 && sParameterName.startsWith("p_"))
		{
			sName = "p_PROMPTCHANNEL_" + sPromptChannel + sParameterName.substring(2);
		}
		List properties = m_root.elements("transientProperties");
		for (int i = 0; i < properties.size(); i++)
		{
			Element property = (Element) properties.get(i);
			if (sName.equals(property.attributeValue("name")))
			{
				return property.getText();
			}
		}
		return null;
	}
}
