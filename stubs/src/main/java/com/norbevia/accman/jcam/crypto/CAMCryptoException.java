// Stand-in for the access manager crypto library's CAMCryptoException (not served by any registry): a signing or verification failure.
package com.norbevia.accman.jcam.crypto;

public class CAMCryptoException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CAMCryptoException(String message)
	{
		super(message);
	}

	public CAMCryptoException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
