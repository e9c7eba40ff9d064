// Stand-in for the chart recommendation library's RAREException (not served by any registry): a recommender failure.
package com.ibm.aurora.rare.core.exception;

public class RAREException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RAREException(String message)
	{
		super(message);
	}

	public RAREException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
