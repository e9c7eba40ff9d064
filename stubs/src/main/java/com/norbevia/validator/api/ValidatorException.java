// Stand-in for the input validation library's ValidatorException (not served by any registry): the rules could not be loaded or applied.
package com.norbevia.validator.api;

public class ValidatorException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ValidatorException(String message)
	{
		super(message);
	}

	public ValidatorException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
