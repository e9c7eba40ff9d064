// Stand-in for the chart recommendation library's ParameterCreationException (not served by any registry): a parameter could not be created.
package com.ibm.aurora.rare.core.exception;

public class ParameterCreationException extends RAREException
{
	private static final long serialVersionUID = 1L;

	public ParameterCreationException(String message, String parameterName)
	{
		super(message + " (parameter " + parameterName + ")");
	}
}
