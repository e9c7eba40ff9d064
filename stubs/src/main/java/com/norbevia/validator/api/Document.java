// Stand-in for the input validation library's rule Document (not served by any registry): reads the validation rules XML.
package com.norbevia.validator.api;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Rules file: a root element holding "rule" elements (any namespace), each
 * <rule field="REGEX" allow="REGEX" deny="REGEX" mandatory="true|false"/>. A rule applies to the
 * fields whose whole name matches field; a value passes when allow (if given) matches the whole
 * value and deny (if given) is found nowhere in it.
 */
public class Document
{
	static class Rule
	{
		final String m_sText;
		final Pattern m_field;
		final Pattern m_allow;
		final Pattern m_deny;
		final boolean m_bMandatory;

		Rule(String sText, Pattern field, Pattern allow, Pattern deny, boolean bMandatory)
		{
			m_sText = sText;
			m_field = field;
			m_allow = allow;
			m_deny = deny;
			m_bMandatory = bMandatory;
		}

		boolean appliesTo(String sName)
		{
			return m_field.matcher(sName).matches();
		}

		boolean accepts(String sValue)
		{
			if (m_allow != null && !m_allow.matcher(sValue).matches())
				return false;
			return m_deny == null || !m_deny.matcher(sValue).find();
		}
	}

	private final List<Rule> m_rules = new ArrayList<Rule>();

	Document()
	{
	}

	/** No rule sets are registered by namespace here, so this answers false and loads nothing. */
	public boolean loadFromNamespace(String sNamespace)
	{
		return false;
	}

	public void loadFromXML(Reader reader) throws ValidatorException
	{
		org.dom4j.Document document;
		try
		{
			document = new SAXReader().read(reader);
		}
		catch (DocumentException e)
		{
			throw new ValidatorException("the validation rules cannot be read: " + e.getMessage(), e);
		}
		for (Iterator it = document.getRootElement().elementIterator(); it.hasNext();)
		{
			Element rule = (Element) it.next();
			if (!"rule".equals(rule.getName()))
				continue;
			String sField = rule.attributeValue("field");
			if (sField == null)
				throw new ValidatorException("a validation rule has no field: " + rule.asXML());
			try
			{
				m_rules.add(new Rule("rule " + (m_rules.size() + 1), Pattern.compile(sField), compile(rule.attributeValue("allow")),
						compile(rule.attributeValue("deny")), "true".equals(rule.attributeValue("mandatory"))));
			}
			catch (PatternSyntaxException e)
			{
				throw new ValidatorException("a validation rule has a bad pattern: " + rule.asXML(), e);
			}
		}
	}

	private static Pattern compile(String sPattern)
	{
		return sPattern == null ? null : Pattern.compile(sPattern, Pattern.DOTALL);
	}

	List<Rule> getRules(boolean bMandatoryOnly)
	{
		List<Rule> rules = new ArrayList<Rule>();
		for (Rule rule : m_rules)
		{
			if (!bMandatoryOnly || rule.m_bMandatory)
				rules.add(rule);
		}
		return rules;
	}
}
