/*
 * Wraps one string and renders it, through XMLEncoder.XMLEncode, as the use text of a single
 * simple item.
 */
package com.norbevia.viewer.utility;

class SimpleValue extends Value
{
		
	private String m_value;
	
	protected SimpleValue(String value)
	{
		m_value = value;
	}

	public String getXML()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("<item xsi:type=\"bus:simpleParmValueItem\">");
		buf.append("<use xsi:type=\"xsd:string\">").append(XMLEncoder.XMLEncode(m_value)).append("</use>");
		buf.append("</item>");
		return buf.toString();
	}
}
