// Stand-in for the chart recommendation library's V5OutputManager (not served by any registry): the output side of one recommendation.
package com.ibm.aurora.rare.vcv5lib.output;

import com.ibm.aurora.rare.logging.ILogger;
import com.ibm.aurora.rare.vcv5lib.input.V5InputManager;

public class V5OutputManager
{
	/** The input, locale and logger are not read: the library's texts are English only. */
	public V5OutputManager(V5InputManager inputManager, String locale, ILogger logger)
	{
	}

	/** The library's texts come back as they are in every locale. */
	public String localizeString(String text)
	{
		return text;
	}
}
