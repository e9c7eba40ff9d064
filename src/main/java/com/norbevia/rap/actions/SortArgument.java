/*
 * Turns a sort order string into a stored order, a one-letter tag value and a flag for no sorting,
 * and keeps the referenced data item beside them.
 */
package com.norbevia.rap.actions;

// encapsulation of sort argument from norbevia query
public class SortArgument {
	String m_order = null;
	String m_orderTagValue = null;
	boolean m_sortNone = false;
	String m_refDataItem = null;
	
	public static final String orderTagName = "rp_sort";
	
	public SortArgument(String order, String refDataItem)
	{
		// A null order counts as ascending. Any unrecognized string leaves the order and tag value
		// null and the none flag false.
		if (order == null || "ascending".equals(order))
		{
			m_order = "ascending";
			m_orderTagValue = "a";
		}
		else if ("descending".equals(order))
		{
			m_order = "descending";
			m_orderTagValue = "d";
		}
		else if ("none".equals(order))
		{
			// A "none" order sets no tag value, so getOrderTagValue returns null.
			m_order = "none";
			m_sortNone = true;
		}
	
		
		m_refDataItem 	= refDataItem;
	}
	
	public String getOrder()
	{
		return m_order;
	}
	
	public String getOrderTagValue()
	{
		return m_orderTagValue;
	}
	
	public boolean isSortNone()
	{
		return m_sortNone;
	}
	
	public String getRefDataItem()
	{
		return m_refDataItem; 
	}
}
