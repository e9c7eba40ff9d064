/*
 * Collects parameter values under names, keeping the order in which each key was first added, and
 * renders them as a SOAP-encoded parameterValues array. PPFilterToParameter feeds it through add
 * and then calls getXML once.
 */
package com.norbevia.viewer.utility;

import java.util.ArrayList;
import java.util.Hashtable;

class NameValuePairList
{
	
	/**
	 * Maps each key to an ArrayList of Value objects; Hashtable keeps no order, so m_keyOrder
	 * records it.
	 */
	Hashtable m_table;
	ArrayList m_keyOrder;
	protected NameValuePairList()
	{
		m_table = new Hashtable();
		m_keyOrder = new ArrayList();
	}
	
	public void add(String name, Value value)
	{
		String key;
		// NULL and NB values get prefixed keys so they form their own items: add("a", simple),
		// add("a", NULL), add("a", simple) yields key "a" with two values and "NULL_a" with one.
		if (value instanceof NullValue)
			key = "NULL_" + name;
		else if (value instanceof NBValue)
			key = "NB_" + name;
		else
			key = name;
		if (m_table.containsKey(key) == false)
			m_keyOrder.add(key);
		ArrayList list = (ArrayList) m_table.get(key);
		if (list == null)
			list = new ArrayList();
		list.add(value);
		m_table.put(key, list);
	}
	
	public String getXML()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("<parameterValues xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xts=\"http://developer.norbevia.com/schemas/xts/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" SOAP-ENC:arrayType=\"bus:parameterValue[]\" xsi:type=\"SOAP-ENC:Array\">");
		for (int i = 0; i < m_keyOrder.size(); i++)
		{
			String key = (String) m_keyOrder.get(i);
			ArrayList values = (ArrayList) m_table.get(key);
			if (values.size() > 0)
			{
				buf.append("<item>");
				buf.append("<bus:name xsi:type=\"xsd:string\">").append(XMLEncoder.XMLEncode(key)).append("</bus:name>");
				buf.append("<bus:value SOAP-ENC:arrayType=\"bus:parmValueItem[]\" xsi:type=\"SOAP-ENC:Array\">");
				for (int j = 0; j < values.size(); j++)
				{
					buf.append(((Value)values.get(j)).getXML());
				}
				buf.append("</bus:value>");
				buf.append("</item>");
			}
		}
		buf.append("</parameterValues>");
		return buf.toString();
	}	
}
