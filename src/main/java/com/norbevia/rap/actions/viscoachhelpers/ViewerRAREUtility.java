/*
 * Classifies dom4j data item elements of a query as calculations, measures or summaries. isSummary
 * combines the other tests: an item counts as a summary only when it is neither a calculation nor
 * a measure. It must then also be a member whose slicer hierarchy holds a children set, have a tag
 * name containing "Summary", or have an expression calling aggregate( or total(. isNumericDataItem
 * is the only test that looks the item up in the query; it logs any ActionException and answers
 * false.
 */
package com.norbevia.rap.actions.viscoachhelpers;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.actions.v5spechelpers.V5Query;
import com.norbevia.rap.actions.v5spechelpers.V5QueryItem;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.RAPLogger;

import java.util.List;

import org.dom4j.Element;

public class ViewerRAREUtility 
{
	/**
	 * True for a dataItemCalculatedMember element, or for any element whose aggregate attribute is
	 * exactly "calculated"; a missing attribute is checked before comparing.
	 */
	static boolean isCalculation(Element dataItemElement)
	{
		return 
		dataItemElement.getName().compareTo("dataItemCalculatedMember") == 0 ||
		(dataItemElement.attributeValue("aggregate") != null &&
		dataItemElement.attributeValue("aggregate").compareTo("calculated") == 0);
	}
	
	/**
	 * A null element, or a missing or empty name attribute, gives false without touching the
	 * query.
	 */
	static boolean isNumericDataItem(ActionEnv env, V5Query query, Element dataItemElement)
	{
		if( dataItemElement == null )
			return false;
		
		String dataItemName = dataItemElement.attributeValue("name");
		if( dataItemName == null || dataItemName.equals("") )
			return false;
			
		try
		{
			V5QueryItem queryItem = new V5QueryItem( env , query , query.findItem(dataItemName) );
			// Numeric items whose subtype is dataValues are excluded, so only the other numeric
			// subtypes answer true here.
			return queryItem.confirmIsNumeric() && queryItem.getNumericSubType() != V5QueryItem.NumericSubType.dataValues;
		}
		catch( ActionException ae )
		{
			RAPLogger.error(ae, SMDDataItem.class); 
			return false;
		}
	}
	
	/**
	 * A rollupAggregate of count or countDistinct marks an item that isMeasure rejects even when
	 * it is numeric; a missing attribute gives false.
	 */
	static boolean isFakeMeasure(Element dataItemElement)
	{
		String rollUpAggregate = dataItemElement.attributeValue("rollupAggregate");
		
		return rollUpAggregate != null && (rollUpAggregate.compareTo("countDistinct") == 0 || rollUpAggregate.compareTo("count") == 0);		
	}
	
	static boolean isMeasure(V5Query query, ActionEnv env, Element dataItemElement)
	{
		return isNumericDataItem(env, query, dataItemElement) && !isFakeMeasure(dataItemElement);
	}

	static boolean hasSummaryFunction( Element dataItemElemInQuery )
	{
		boolean hasSummaryFunction = false;
		
		Element expressionElement = dataItemElemInQuery.element("expression");
		if( expressionElement != null )
		{
			String expressionText = expressionElement.getText();
			// Plain substring match on the expression text, so "total([Revenue])" matches without
			// any parsing of the expression.
			if( expressionText.contains("aggregate(") || expressionText.contains("total(") )
			{
				hasSummaryFunction = true;
			}
		}			
		
		return hasSummaryFunction;
	}
	
	static boolean isDataItemSummary(V5Query query, Element dataItemElement)
	{
		boolean isDataItemSummary = false;
		String dataItemTagName = dataItemElement.getName();
		// Only dataItemMember elements are checked; the method returns true as soon as the
		// hierarchy named by the item's context slicer contains a dataItemChildrenSet, and false
		// for every other tag.
		if( dataItemTagName.equals("dataItemMember") )
		{
			String hun = query.getContextSlicerHUN(dataItemElement);
			List<Element> elements = query.getDataItemsInHierarchy(hun);
			for( Element element : elements )
			{
				if( element.getName().equals("dataItemChildrenSet") )
				{
					return true;
				}
			}
		}
		
		return isDataItemSummary;
	}
	
	static boolean isSummary(V5Query query, ActionEnv env, Element dataItemElement)
	{
		boolean isSummary = false;
		
		// Calculations and measures are never summaries, even when their name or expression would
		// match the tests below.
		if( !isCalculation(dataItemElement) && !isMeasure(query, env, dataItemElement) )
		{
			if( isDataItemSummary(query, dataItemElement) || dataItemElement.getName().contains("Summary") || hasSummaryFunction(dataItemElement) )
			{
				isSummary = true;
			}
		}
		
		return isSummary;
	}
}
