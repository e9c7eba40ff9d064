/*
 * Parses a space-separated list of roles for which a menu item is hidden, then answers whether a
 * given role is hidden.
 */
package com.norbevia.viewer.configuration;

public class CWMenuItem
{
	
	private static String HIDE_ALL = "all";
	private static String CONSUME = "consume";
	private static String INTERACT = "interact";	
	private static String MOBILE = "mobile";
	
	private boolean _hideForAll = false;
	private boolean _hideForConsume = false;
	private boolean _hideForInteract = false;
	private boolean _hideForMobile = false;
	
	public CWMenuItem(String itemHideCWRole)
	{
		if(itemHideCWRole!=null)
		{
			// "all" hides the item for every role only when it is the whole value. Inside a list
			// such as "all mobile" it is ignored, like any unknown word.
			if(HIDE_ALL.equals(itemHideCWRole))
			{
				_hideForAll = true;
			}
			else
			{
				String[] cwRoles = itemHideCWRole.split(" ");
				for(int i=0; i<cwRoles.length; i++)
				{
					if(CONSUME.equals(cwRoles[i]))
					{
						_hideForConsume = true;
					}
					else if(INTERACT.equals(cwRoles[i]))
					{
						_hideForInteract = true;
					}
					else if(MOBILE.equals(cwRoles[i]))
					{
						_hideForMobile = true;
					}
				}
			}
		}
	}
	
	public boolean isBlacklisted(String cwRole)
	{
		if(_hideForAll)
		{
			return true;
		}
		// For example, an item built from "consume mobile" gives true for mobile and consume, and
		// false for interact or any other role.
		if(MOBILE.equals(cwRole))
		{
			return _hideForMobile;
		}
		if(CONSUME.equals(cwRole))
		{
			return _hideForConsume;
		}
		if(INTERACT.equals(cwRole))
		{
			return _hideForInteract;
		}
		return false;
	}
}
