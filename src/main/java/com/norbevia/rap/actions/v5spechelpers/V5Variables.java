package com.norbevia.rap.actions.v5spechelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class V5Variables
{
	Element _report = null;
	Element _reportVariables = null;
    public static final String defaultLocaleVariableName = "locale";
	public V5Variables(Element reportNode)
	{
		_report = reportNode;
	}

	private Element findVariable(String sVariableName)
	{
		// Searches only under _reportVariables, so initialize() must have run first.
		return V5X.selectSingleNode(_reportVariables,
										"//V5X//CHILD", "reportVariable", 
										"//V5X//ATTR", "name", sVariableName);		
	}
	
	/**
	 * makeElement reuses an existing reportVariables element or creates one, so repeated calls are
	 * harmless.
	 */
	private void initialize()
	{
		// Don't assume that we can find the reportVariables element
		// It is optional, so in case it is missing, we will have to add it intelligently
		_reportVariables = DocumentHelper.makeElement(_report, "reportVariables");
	}
	
	public Element addLocaleVariable(String sVariableName)
	{
		initialize();
		
		Element variable = findVariable(sVariableName);
		// An existing variable of another type is not converted; the caller gets null instead.
		if (variable != null)
		{
			// need an existing variable be a locale variable, or I can't use it.
			if (! "locale".equals( variable.attributeValue("type")))
				return null;
		}
		else
		{
			variable = _reportVariables.addElement("reportVariable");
			variable.addAttribute("name", sVariableName);
			variable.addAttribute("type", "locale");
			
			Element re = variable.addElement("reportExpression");
			re.addText("ReportLocale()");
		}
		return variable;
	}
	
	public void addStringVariable(String name,String expression,String[] values)
	{
		initialize();
		
		Element existingVariable = V5X.selectSingleNode(_reportVariables
				, "//V5X//CHILD", "reportVariable"
				, "//V5X//ATTR", "name", name);
		
		// An existing variable with this name is left as it is: its expression and values are not
		// updated.
		if (existingVariable == null)
		{
			existingVariable = _reportVariables.addElement("reportVariable");
			existingVariable.addAttribute("name", name);
			existingVariable.addAttribute("type", "string");
			
			Element reportExpression = existingVariable.addElement("reportExpression");
			reportExpression.setText(expression);
			
			// values must not be null; an empty array adds no variableValues element.
			if (values.length >0)
			{
				Element variableValues = existingVariable.addElement("variableValues");
				for(String value : values)
				{
					Element variableValue = variableValues.addElement("variableValue");
					variableValue.addAttribute("value", value);
				}
			}
		}	
	}	
	
	public void addVariableValue(Element eVariable, String sValue)
	{
		// Use the existing variableValues
		Element eVariableValues = DocumentHelper.makeElement(eVariable, "variableValues");
		
		// Compare values in code rather than inside the XPath expression
		Element eThisValue = null;
		for (Object node : eVariableValues.selectNodes(".//*[local-name()='variableValue']"))
		{
			Element candidate = (Element) node;
			// Matching by equality keeps values unique; Objects.equals lets a null value match a
			// node without a value attribute.
			if (Objects.equals(sValue, candidate.attributeValue("value")))
			{
				eThisValue = candidate;
				break;
			}
		}
		if (eThisValue == null)
		{
			eThisValue = eVariableValues.addElement("variableValue");
			eThisValue.addAttribute("value", sValue);
		}
	}
	
	public List <String> findLocaleVariables()
	{
		// Stays null, not an empty list, when no locale variables are found.
		List <String> returnValues = null;
		
		// In this case, we don't want to create the reportVariables element if it isn't there
		// We just want to make sure we really aren't there
		if (_reportVariables == null)
		{
			_reportVariables = _report.element("reportVariables");
			if (_reportVariables == null)
				return null;
		}
		
		List<Element> reportVariableExpressions =
			V5X.selectNodes( _reportVariables, "//V5X//CHILD", "reportVariable", "reportExpression");

		for (Element reportVariableExpression : reportVariableExpressions)
		{
			// If it is a locale reference, we need to add it to our collection
			if (reportVariableExpression.getText().equals("ReportLocale()"))
			{
				if (returnValues == null)
				{
					returnValues = new ArrayList <String>();
				}
				// Only the expression text is checked, exactly "ReportLocale()"; the type
				// attribute is ignored.
				returnValues.add(reportVariableExpression.getParent().attributeValue("name"));
			}
		}
		return returnValues;
	}
}
