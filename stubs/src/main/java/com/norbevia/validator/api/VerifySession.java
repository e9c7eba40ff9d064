// Stand-in for the input validation library's VerifySession (not served by any registry): checks named inputs against the loaded rules.
package com.norbevia.validator.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerifySession
{
	/** Session option 0: when true, every refused field is reported; otherwise the first one only. */
	private static final int OPTION_REPORT_ALL_FAILURES = 0;

	private final List<Document.Rule> m_rules;
	private final Map<Integer, Boolean> m_options = new HashMap<Integer, Boolean>();

	VerifySession(List<Document.Rule> rules)
	{
		m_rules = rules;
	}

	public void put(int iOption, boolean bValue)
	{
		m_options.put(Integer.valueOf(iOption), Boolean.valueOf(bValue));
	}

	/** Throws VerifyException naming the refused fields when any value breaks a rule for its field. */
	public void verify(IParameterUpdater parameters) throws VerifyException, ValidatorException
	{
		boolean bReportAll = Boolean.TRUE.equals(m_options.get(Integer.valueOf(OPTION_REPORT_ALL_FAILURES)));
		StringBuilder sbFailures = new StringBuilder();
		parameters.reset();
		while (parameters.hasNext())
		{
			IParameter parameter = parameters.next();
			String sName = parameter.name();
			String[] values = parameter.values();
			if (sName == null || values == null)
				continue;
			for (Document.Rule rule : m_rules)
			{
				if (!rule.appliesTo(sName))
					continue;
				for (String sValue : values)
				{
					if (sValue != null && !rule.accepts(sValue))
					{
						sbFailures.append(sName).append(" refused by ").append(rule.m_sText).append('\n');
						if (!bReportAll)
							throw new VerifyException("input validation failed", sbFailures.toString());
						break;
					}
				}
			}
		}
		parameters.reset();
		if (sbFailures.length() > 0)
			throw new VerifyException("input validation failed", sbFailures.toString());
	}
}
