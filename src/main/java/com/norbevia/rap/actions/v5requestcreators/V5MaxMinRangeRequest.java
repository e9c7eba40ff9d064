package com.norbevia.rap.actions.v5requestcreators;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainer;
import com.norbevia.rap.actions.v5spechelpers.V5Query;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.actions.v5spechelpers.V5X;
import com.norbevia.rap.exceptions.ActionException;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * requests that return a range of data members based on a specific report and data container 
 * 
 * Does this by changing the queries of a clone of the report to get back the desired 
 * range of items.
 * 
 *
 */

public class V5MaxMinRangeRequest extends V5CrosstabReportRequest
{
	ActionEnv _env = null;
	V5DataContainer _sourceContainer = null;
	String _nameToGetValuesFor = null;
	String _previousMin = null;
	String _previousMax = null;
	
	/**
	 * constructor
	 * @param env
	 * @param sourceContainer
	 * @param nameToGetValuesFor
	 * @param previousMin
	 * @param previousMax
	 */
	public V5MaxMinRangeRequest(ActionEnv env,V5DataContainer sourceContainer,String nameToGetValuesFor,String previousMin,String previousMax)
	{
		// This id becomes the report id of the request built from this container.
		_createdReportId = "MaxMinRange";
		
		_env = env;
		_sourceContainer = sourceContainer;
		_nameToGetValuesFor = nameToGetValuesFor;
		_previousMin = previousMin;
		_previousMax = previousMax;
		
	}
	
	/**
	 * creates the needed Norbevia V5 Report spec for the requested action
	 * 
	 * @throws ActionException
	 */
	public void create() throws ActionException
	{
		//
		// Clone the complete report document.
		//
		Document sourceDocument = _sourceContainer.getContainerElement().getDocument();
		// The whole report is cloned, so the source container's own document is never modified.
		_outputReportDoc = (Document)sourceDocument.clone();
		
		//
		// Remove any dynamic data filters
		//
		V5SpecHelper.removeAllDynamicDataFilters(_outputReportDoc.getRootElement());
			
		//
		// Adjust the queries and layouts of the cloned report.
		//
		preprocessReport();
		
		
		
	}
		
	/*
	 * Applies the min/max range filter and minimum aggregates to all queries, limits the
	 * returned rows if requested and removes all page groups.
	 */
	private void preprocessReport() throws ActionException
	{
		// This runs before the query list is selected below, so any query it adds under queries
		// also gets the range filter and the minimum aggregates.
		changeQueryForDetailContainer();
				 

		//setup the min max range to apply to the query
		String minmaxFilterExpression = null;
		
		// The range filter is added only when both previous bounds are given; if either is null,
		// no range filter is added.
		if(_previousMin != null && _previousMax != null)
		{
			// For item "Revenue" with bounds 10 and 90 this gives "[Revenue] < 10 or [Revenue] >
			// 90", which keeps only values outside the previous range.
			minmaxFilterExpression = "[" + _nameToGetValuesFor + "] < " + _previousMin + " or " + "[" + _nameToGetValuesFor + "] > " + _previousMax; 
		}
		
		List<Element> queries = V5X.selectNodes(_outputReportDoc.getRootElement(),"queries","query");
		
		//process each of the queries in the specification
		for(Element query : queries)
		{
			if(minmaxFilterExpression != null)
			{
				//apply the min max range filter
				addFilterNotBetween(query,minmaxFilterExpression);
			}
			
			changeTotalAggregatesToMinimum(query);
		}
		
		//limit the rows returned if there is a specified row limit
		if(getRowRetrievalLimit() > 0)
		{
			// The row limit goes on the clone's query that has the same name as the source
			// container's query.
			String sourceQueryName = _sourceContainer.getV5Query().getQueryName();
			V5Query targetQuery = new V5Query(_env,_outputReportDoc.getRootElement(),sourceQueryName);
			
			limitRowsToRetrieve(targetQuery,getRowRetrievalLimit(),_nameToGetValuesFor);
		}
		
		//remove all page groups
		List<Element> pageGroups = V5X.selectNodes(_outputReportDoc.getRootElement(),"//V5X//CHILD","layouts","layout","//V5X//ANY","pageGroups");
		// Page groups are removed from every layout of the clone.
		for(Element pageGroup : pageGroups)
		{
			pageGroup.detach();
		}
		
		return;	
	}
	
		
	
	/*
	 * redirects detail containers that share the source container's query to a cloned query, if needed 
	 */
	private void changeQueryForDetailContainer()
	{
		//locate the matching container within the cloned report 
		Element targetContainerElement = V5X.selectSingleNode(_outputReportDoc,_sourceContainer.getContainerElement().getName(),"//V5X//ATTR","name",_sourceContainer.getID());
		// If the container is missing from the clone, no query is redirected, but the range filter
		// and minimum aggregates are still applied.
		if(targetContainerElement == null)
		{
			//nothing to do if container element is not found
			return;
		}
		
		//masterContainerQueryName 
		String masterContainerQueryName = targetContainerElement.attributeValue("refQuery");
		if(masterContainerQueryName == null)
		{
			//if this container has no query, then there is nothing to check against 
			return; 
		}
		
		//find all detailcontainers that use the same query as source container
		List<Element> mdLinkNodes = V5X.selectNodes(targetContainerElement,"//V5X//CHILD","//V5X//ANYCHILD","//V5X//ANY","masterDetailLink");
		for(Element mdLinkNode : mdLinkNodes)
		{
			Element detailContainer = V5SpecHelper.findParentContainer(mdLinkNode);
			// Only innermost detail containers that share the master's query get a cloned query of
			// their own.
			if(detailContainer != null && V5SpecHelper.ifInnerMostDetailContainerWithSameQuery(masterContainerQueryName,detailContainer))
			{
				//found a container which needs a query change
				V5Query detailQuery = new V5Query(detailContainer,detailContainer.attributeValue("refQuery"));
				
				V5SpecHelper.cloneQueryAndRedirectContainer(detailContainer,detailQuery);
			}
		}
		
	}
	
	/*
	 * changes total and aggregate summaries, rollup aggregates and expressions of the query to minimum
	 */
	private void changeTotalAggregatesToMinimum(Element query)
	{
		// Every dimensional edge summary is set to minimum, whatever method it had; addAttribute
		// replaces an existing value.
		List<Element> dimensionalEdgeSummaries = V5X.selectNodes(query,"dataItemDimensionalEdgeSummary");
		for(Element summary : dimensionalEdgeSummaries)
		{
			//change the aggregaterule on the summary
			summary.addAttribute("aggregateMethod","minimum");
		}
		
		List<Element> dataItems = V5X.selectNodes(query,"dataItem");
		for(Element dataItem : dataItems)
		{
			//check the rollup aggregate
			
			if(dataItem.attribute("rollupAggregate")!= null)
			{
				String rollupAggregateValue = dataItem.attributeValue("rollupAggregate");
				// Matching is case-sensitive, and other rollups such as maximum are left
				// unchanged.
				if("total".equals(rollupAggregateValue) || "aggregate".equals(rollupAggregateValue))
				{
					dataItem.addAttribute("rollupAggregate", "minimum");
				}
			}
			
			//check the expression
			Element expression = dataItem.element("expression");
			if(expression != null)
			{
				String elementText = expression.getText();
				
				//modify the element expression  total(currentmeasure) needs to be minimum(currentmeasure) aggregate needs to change to minimum
				elementText = elementText.replaceAll("[T|t][O|o][T|t][A|a][L|l]\\s*\\(\\s*[C|c][U|u][R|r][R|r][E|e][N|n][T|t][M|m][E|e][A|a][S|s][U|u][R|r][E|e]", "minimum(currentMeasure");
				elementText = elementText.replaceAll("[A|a][G|g][G|g][R|r][E|e][G|g][A|a][T|t][E|e]\\s*\\(\\s*[C|c][U|u][R|r][R|r][E|e][N|n][T|t][M|m][E|e][A|a][S|s][U|u][R|r][E|e]", "minimum(currentMeasure");
				expression.setText(elementText);
			}
		}
		
	}
	
	/**
	 * Add a detail filter to the specified query element which filters based on the specified expression
	 * 
	 * @param queryElement
	 * @param filterExpression
	 */
	public void addFilterNotBetween(Element queryElement, String filterExpression)
	{
		// makeElement reuses an existing detailFilters element, so this filter is added next to
		// the query's existing filters.
		Element detailFilters = DocumentHelper.makeElement(queryElement,"detailFilters");
		Element detailFilter = detailFilters.addElement("detailFilter");
		// The filter is applied after auto-aggregation, so it tests aggregated values.
		detailFilter.addAttribute("postAutoAggregation","true");
		
		Element detailFilterExpressionElement = detailFilter.addElement("filterExpression");
		detailFilterExpressionElement.setText(filterExpression);
	}
}
