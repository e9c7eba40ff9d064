// Stand-in for the chart recommendation library's VisValueParameter (not served by any registry): a template parameter that stands for a text value.
package com.ibm.aurora.visCoach.core.parameter;

import java.util.Map;

public abstract class VisValueParameter extends VisParameter
{
	protected VisValueParameter(String name)
	{
		super(name);
	}

	protected VisValueParameter(VisValueParameter parameter)
	{
		super(parameter);
	}

	/** The named attribute, or null when there are none or it is missing. */
	protected String getAttribute(String name, Map<String, String> attributes)
	{
		return attributes == null ? null : attributes.get(name);
	}

	public abstract String valueToString();
}
