// Stand-in for the chart recommendation library's VisParameter (not served by any registry): a named parameter of a chart template.
package com.ibm.aurora.visCoach.core.parameter;

public abstract class VisParameter
{
	private final String m_name;

	protected VisParameter(String name)
	{
		m_name = name;
	}

	protected VisParameter(VisParameter parameter)
	{
		m_name = parameter.m_name;
	}

	public String getName()
	{
		return m_name;
	}
}
