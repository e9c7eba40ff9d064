// Stand-in for the chart recommendation library's V5VisCoachProvider (not served by any registry): the provider of the V5 chart library with its
// base chart set; subclasses add their own libraries in addLibraries().
package com.ibm.aurora.rare.vcv5lib;

import com.ibm.aurora.rare.IRARELibrary;
import com.ibm.aurora.rare.IRAREProvider;

import java.util.ArrayList;
import java.util.List;

public class V5VisCoachProvider implements IRAREProvider
{
	private List<IRARELibrary> m_libraries = null;

	public V5VisCoachProvider()
	{
	}

	/** The V5 chart library is built in, so the base provider adds no library of its own. */
	protected void addLibraries() throws Exception
	{
	}

	protected void addLibrary(IRARELibrary library)
	{
		m_libraries.add(library);
	}

	/** Calls addLibraries() on the first call, once the subclass is fully constructed. */
	public synchronized List<IRARELibrary> getLibraries() throws Exception
	{
		if (m_libraries == null)
		{
			m_libraries = new ArrayList<IRARELibrary>();
			addLibraries();
		}
		return m_libraries;
	}

	public boolean isExtended()
	{
		return false;
	}
}
