// Stand-in for the portal's SkinCache (not served by any registry): skin properties; this stand-in holds no skin definitions.
package com.norbevia.portal.skin;

public class SkinCache
{
	/**
	 * The value at the path in the named skin's definition, or null when there is none. No skin
	 * definitions are installed with this stand-in, so every lookup finds none.
	 */
	public static String getSkinPropertyStatic(String sSkin, String sPropertyPath, String sPassportCookie)
	{
		return null;
	}
}
