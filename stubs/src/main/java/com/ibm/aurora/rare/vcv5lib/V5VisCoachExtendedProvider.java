// Stand-in for the chart recommendation library's V5VisCoachExtendedProvider (not served by any registry): the V5 provider with the extended chart set.
package com.ibm.aurora.rare.vcv5lib;

public class V5VisCoachExtendedProvider extends V5VisCoachProvider
{
	public V5VisCoachExtendedProvider()
	{
		super();
	}

	/** Adds the area, bubble and gauge charts to the base set. */
	@Override
	public boolean isExtended()
	{
		return true;
	}
}
