/*
 * A raw ArrayList that stores NameValuePair entries built from name and value strings and returns
 * them by index, or null when the index reaches the size.
 */
package com.norbevia.viewer.utility;

import com.norbevia.pogo.util.NameValuePair;

import java.util.ArrayList;

public class NameValuePairArrayList extends ArrayList 
{
    public static final long serialVersionUID = 1L;

	public void add(String sName, String sValue)
	{
		add(new NameValuePair(sName, sValue));
	}
	
	public NameValuePair getNameValuePairItem(int index)
	{
		if(index < this.size())
		{
			return (NameValuePair) this.get(index);
		}
		return null;
	}
}
