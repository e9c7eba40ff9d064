// Stand-in for the application firewall library's CAFLibraryException (not served by any registry).
package com.norbevia.caf;

public class CAFLibraryException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CAFLibraryException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
