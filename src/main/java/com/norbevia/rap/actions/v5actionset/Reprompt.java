/*
 * Prepares a report for reprompting by writing the stored inline values of dynamic data filters
 * into their expressions. It then updates locale-based filters for the environment's locale.
 */
package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.v5spechelpers.V5Query;
import com.norbevia.rap.actions.v5spechelpers.V5QueryFilters;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.exceptions.ActionException;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class Reprompt extends BaseAction
{
	public void apply(Document reportToModify, Element actionArgs) throws ActionException {
		
		super.apply(reportToModify, actionArgs);

		inlineAllDynamicDataFilters(reportToModify.getRootElement());

		// Runs after inlining, so locale-based filters see the expressions already rewritten.
		V5QueryFilters.updateLocaleBasedFilters(getEnv().getLocale(), reportToModify.getRootElement());
	}

	/**
	 * Replaces the expression of each dynamic data filter that has stored
	 * inline values with those values, and removes the RAP data filter
	 * attributes from the filter.
	 */
	private void inlineAllDynamicDataFilters(Element report)
	{
		List<Element> dynamicDataFilterNodes = V5Query.findDynamicDataFilters_AllQueries(report.getDocument());
		if (dynamicDataFilterNodes != null)
		{
			for (Element node : dynamicDataFilterNodes)
			{
				String inlineValues = V5SpecHelper.getXMLAttribute(node, "RAP_DataFilterInline");
				if (inlineValues != null)
				{
					Element expressionElement = V5Query.getExpressionElement(node);
					// A filter without an expression element keeps its value and both RAP
					// attributes.
					if (expressionElement != null)
					{
						expressionElement.setText(inlineValues);
						V5SpecHelper.removeXMLAttribute(node, "RAP_DataFilterInline");
						// RAP_DataFilterParam is removed only if present, and only for filters
						// whose inline values were written.
						if(V5SpecHelper.getXMLAttribute(node, "RAP_DataFilterParam") != null)
							V5SpecHelper.removeXMLAttribute(node, "RAP_DataFilterParam");
					}
				}
			}
		}
	}
}
