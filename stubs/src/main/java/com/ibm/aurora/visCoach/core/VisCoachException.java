// Stand-in for the chart recommendation library's VisCoachException (not served by any registry): a visualization coach failure.
package com.ibm.aurora.visCoach.core;

public class VisCoachException extends Exception
{
	private static final long serialVersionUID = 1L;

	public VisCoachException(String message)
	{
		super(message);
	}

	public VisCoachException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
