// Stand-in for the chart recommendation library's Parameter (not served by any registry): a named parameter of a chart template.
package com.ibm.aurora.rare.core.parameter;

import com.ibm.aurora.rare.core.exception.ParameterCreationException;

public abstract class Parameter
{
	private final String m_name;

	protected Parameter(String name)
	{
		m_name = name;
	}

	protected Parameter(Parameter parameter)
	{
		m_name = parameter.m_name;
	}

	public String getName()
	{
		return m_name;
	}

	/** A copy of this parameter. */
	protected abstract Parameter copyImpl() throws ParameterCreationException;
}
