// Stand-in for the input validation library's VerifyException (not served by any registry): one or more fields were refused by the rules.
package com.norbevia.validator.api;

public class VerifyException extends ValidatorException
{
	private static final long serialVersionUID = 1L;

	private final String m_sFailureDetails;

	public VerifyException(String message, String sFailureDetails)
	{
		super(message);
		m_sFailureDetails = sFailureDetails;
	}

	/** The refused field names with the number of the rule that refused each, one per line. */
	public String getFailureDetails()
	{
		return m_sFailureDetails;
	}
}
