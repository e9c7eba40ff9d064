// Stand-in for the input validation library's ValidatorFactory (not served by any registry): makes rule documents and verify sessions.
package com.norbevia.validator.api;

import java.util.HashMap;
import java.util.Map;

public class ValidatorFactory
{
	/** Factory option 0: when true, only the rules marked mandatory="true" are applied. */
	private static final int OPTION_MANDATORY_RULES_ONLY = 0;

	private final Map<Integer, Boolean> m_options = new HashMap<Integer, Boolean>();

	private ValidatorFactory()
	{
	}

	public static ValidatorFactory newInstance() throws ValidatorException
	{
		return new ValidatorFactory();
	}

	public void put(int iOption, boolean bValue)
	{
		m_options.put(Integer.valueOf(iOption), Boolean.valueOf(bValue));
	}

	public Document createDocument()
	{
		return new Document();
	}

	public VerifySession createVerifySession(Document document) throws ValidatorException
	{
		boolean bMandatoryOnly = Boolean.TRUE.equals(m_options.get(Integer.valueOf(OPTION_MANDATORY_RULES_ONLY)));
		return new VerifySession(document.getRules(bMandatoryOnly));
	}
}
