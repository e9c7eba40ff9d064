// Stand-in for the chart recommendation library's visualization coach V5OutputManager (not served by any registry): the output side of one V5 coaching.
package com.ibm.aurora.v5viscoach;

import com.ibm.aurora.visCoach.core.output.OutputManager;

public class V5OutputManager extends OutputManager
{
	/** The input is not read: the coach takes it from the handle. */
	public V5OutputManager(V5InputManager inputManager)
	{
	}
}
