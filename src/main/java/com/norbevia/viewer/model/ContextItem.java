/*
 * Holds one context value (use value, display value, referenced data item, numeric order and a
 * measure flag) built from strings, and exposes it as a JSON object whose text toString returns.
 */
package com.norbevia.viewer.model;

import com.ibm.json.java.JSONObject;

public class ContextItem 
{
	private String 	m_useValue;
	private String 	m_displayValue;
	private String 	m_refDataItem;
	private int     m_orderValue;
	private boolean m_isMeasure = true;
	
	public ContextItem(String refDataItem
				 ,String useValue
				 ,String displayValue
				 ,String orderValue
				 ,boolean isMeasure
				 )
	{
		m_refDataItem	= refDataItem;
		m_useValue 		= useValue;
		m_displayValue	= displayValue;
		// Parsed in base 10, so "07" gives 7; a null or non-numeric string makes the constructor
		// throw NumberFormatException.
		m_orderValue 	= Integer.parseInt(orderValue, 10);
		m_isMeasure		= isMeasure;
	}
	
	public int getOrderValue()
	{
		return m_orderValue ;
	}
	
	public String getRefDataItem()
	{
		return m_refDataItem;
	}
	
	public String getUseValue()
	{
		return m_useValue;
	}
	
	public String getDisplayValue()
	{
		return m_displayValue;
	}
	
	public boolean isMeasure()
	{
		return m_isMeasure;
	}
	
	public String toString()
	{
		return toJSON().toString();
	}
	
	/**
	 * The order value is not written to the JSON; only getOrderValue gives it.
	 */
	public JSONObject toJSON()
	{
		JSONObject jsonContextItem = new JSONObject();
		jsonContextItem.put("useValue", getUseValue());
		jsonContextItem.put("displayValue", getDisplayValue());
		jsonContextItem.put("refDataItem", getRefDataItem());
		jsonContextItem.put("isMeasure", isMeasure());
		
		return jsonContextItem;
	}
}
