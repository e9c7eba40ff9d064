// Stand-in for the chart recommendation library's VisCoachParameterCreationException (not served by any registry): a parameter could not be created.
package com.ibm.aurora.visCoach.core.parameter;

import com.ibm.aurora.visCoach.core.VisCoachException;

public class VisCoachParameterCreationException extends VisCoachException
{
	private static final long serialVersionUID = 1L;

	public VisCoachParameterCreationException(String message, String parameterName)
	{
		super(message + " (parameter " + parameterName + ")");
	}
}
