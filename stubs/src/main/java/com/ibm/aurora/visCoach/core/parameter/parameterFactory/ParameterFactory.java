// Stand-in for the chart recommendation library's ParameterFactory (not served by any registry): the parameter factories of a coach, by parameter type.
package com.ibm.aurora.visCoach.core.parameter.parameterFactory;

import java.util.HashMap;
import java.util.Map;

public class ParameterFactory
{
	private final Map<String, IIndividualParameterFactory> m_factories = new HashMap<String, IIndividualParameterFactory>();

	/** Registers the factory unless one is registered for the type already; true when it was registered. */
	public synchronized boolean checkAndRegisterIndividualParameterFactory(String type, IIndividualParameterFactory factory)
	{
		if (m_factories.containsKey(type))
			return false;
		m_factories.put(type, factory);
		return true;
	}

	/** The factory of the type, or null. */
	public synchronized IIndividualParameterFactory getIndividualParameterFactory(String type)
	{
		return m_factories.get(type);
	}
}
