// Stand-in for the object model bridge's BridgeHandler (not served by any registry): the service interface versions spoken.
package com.ibm.cognos.internal.ombridge;

import java.util.Collections;
import java.util.List;

public class BridgeHandler
{
	/** The versions of the service interfaces, newest first: version 1 only. */
	public static List<String> getSupportedVersions()
	{
		return Collections.singletonList("1");
	}
}
