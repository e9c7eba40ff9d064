// Stand-in for the host's PropertyInserter (not served by any registry): reads a property of the running server.
package com.norbevia.p2pd.util;

public class PropertyInserter
{
	/** The Java system property of that name, or null when it is not set. */
	public static String getProperty(String sName)
	{
		return System.getProperty(sName);
	}
}
