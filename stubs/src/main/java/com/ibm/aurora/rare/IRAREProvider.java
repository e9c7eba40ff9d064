// Stand-in for the chart recommendation library's IRAREProvider (not served by any registry): supplies the libraries of one recommender.
package com.ibm.aurora.rare;

import java.util.List;

public interface IRAREProvider
{
	/** The libraries, gathered on the first call. */
	List<IRARELibrary> getLibraries() throws Exception;

	/** True when the extended chart set (area, bubble, gauge) is offered. */
	boolean isExtended();
}
