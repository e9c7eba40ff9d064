/*
 * Holds start and end strings, each passed through XMLEncoder.XMLEncode when rendered, and emits
 * them as the start and end use elements of one bound-range item.
 */
package com.norbevia.viewer.utility;

class RangeValue extends Value
{
		
	private String m_start;
	private String m_end;
	
	protected RangeValue(String start, String end)
	{
		m_start = start;
		m_end = end;
	}

	public String getXML()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("<item xsi:type=\"bus:boundRangeParmValueItem\">");
		buf.append("<bus:start><use xsi:type=\"xsd:string\">").append(XMLEncoder.XMLEncode(m_start)).append("</use></bus:start>");
		buf.append("<bus:end><use xsi:type=\"xsd:string\">").append(XMLEncoder.XMLEncode(m_end)).append("</use></bus:end>");
		buf.append("</item>");
		return buf.toString();
	}	
}
