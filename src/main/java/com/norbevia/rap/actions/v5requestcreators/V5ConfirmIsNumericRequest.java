package com.norbevia.rap.actions.v5requestcreators;

import com.norbevia.rap.actions.v5spechelpers.V5Query;
import com.norbevia.rap.actions.v5spechelpers.V5QueryFilters;
import com.norbevia.rap.exceptions.ActionException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Builds a report spec with a list on the source item's query, used to check that item's values.
 * The list always gets a plain column for the item; create() also adds its abs() column.
 */
public class V5ConfirmIsNumericRequest extends V5ReportRequest {
	Element _sourceQueryItem = null;
	Element _sourceReport = null;
	V5Query _sourceV5Query = null;
	
	public V5ConfirmIsNumericRequest(Element sourceReport,  V5Query sourceV5Query, Element sourceQueryItem){
		_sourceReport = sourceReport;
		_sourceV5Query = sourceV5Query;
		_sourceQueryItem = sourceQueryItem;
	}
	
	/**
	 * Here we add a list to our report. We add two data item columns to it. The first holds the
	 * source item itself, the second applies abs() to it.
	 */
	@Override
	public void create() throws ActionException {
		try {
			//create a duplicate spec of this request element in our output document as a starting point
			//TODO: Ideally we'd only need to copy over the referenced queries... but we need the support document 
			//that we don't have for now, so just copy the whole thing for now
			cloneReportQueries(_sourceReport.getDocument());
			
			//TODO: How do we avoid this repeated code?
			//remove the dynamic data filters and disable the range filters and filters
			V5Query.removeAllDynamicDataFilters(_outputReportDoc.getRootElement(), false);
			// These run on _outputReportDoc's root, so the clone above must run first. Run in
			// another order, they would change nothing in the copied queries.
			V5QueryFilters.disableRangeFilters(_outputReportDoc.getRootElement());
			V5QueryFilters.disableFilters(_outputReportDoc.getRootElement());
	
			Element pageContentsNode = createBasicReportPageContents("confirmIsNumericPage");
			Element listElement = pageContentsNode.addElement("list");
			listElement.addAttribute("name", "confirmIsNumeric");
	
			// This refQuery must match the query name passed to focusQuery below. Otherwise the
			// list columns would refer to data items in a query the list does not use.
			listElement.addAttribute("refQuery", _sourceV5Query.getQueryName());
	
			//The two data items we need: the source item and its absolute value
			V5Query newDocQuery = new V5Query();
			newDocQuery.focusQuery(listElement, _sourceV5Query.getQueryName());
			// The item is referenced by wrapping its name in brackets. For a source item named
			// Revenue, the columns get [Revenue] and abs([Revenue]).
			Element firstItem = newDocQuery.getItemList().addDataItem("__firstItem__", "[" + _sourceQueryItem.attributeValue("name") + "]");
			Element checkItem = newDocQuery.getItemList().addDataItem("__checkItem__", "abs([" + _sourceQueryItem.attributeValue("name") + "])");
	
			Element listColumns = listElement.addElement("listColumns");
	
			// The columns use the name attribute of the element addDataItem returned, so each
			// column points at the data item actually created.
			addListColumn(listColumns, firstItem.attributeValue("name"));
			addListColumn(listColumns, checkItem.attributeValue("name"));
			_outputReportDoc = listElement.getDocument();
		}
		catch(Exception e){
			// Any failure inside the try, including a null source query or item, ends up as this
			// one ActionException, with the failure as its cause.
			throw new ActionException("upgrade error", e);
		}
	}
	
    /**
     * This version has the query items used to construct a getParameters request,
     * with a parameterized filter expression on the source item
     * 
     * @throws ActionException
     */
	public void createGetParametersSpecification() throws ActionException{
		try {
			//create a duplicate spec of this request element in our output document as a starting point
			//TODO: Ideally we'd only need to copy over the referenced queries... but we need the support document 
			//that we don't have for now, so just copy the whole thing for now
			cloneReportQueries(_sourceReport.getDocument());

			//TODO: How do we avoid this repeated code?
			//remove the dynamic data filters and disable the range filters and filters
			V5Query.removeAllDynamicDataFilters(_outputReportDoc.getRootElement(), false);
			V5QueryFilters.disableRangeFilters(_outputReportDoc.getRootElement());
			V5QueryFilters.disableFilters(_outputReportDoc.getRootElement());
	
			Element pageContentsNode = createBasicReportPageContents("confirmIsNumeric_GetParameters");
			Element listElement = pageContentsNode.addElement("list");
			listElement.addAttribute("name", "confirmIsNumeric");
			listElement.addAttribute("refQuery", _sourceV5Query.getQueryName());
	
			//The data item for the source item
			V5Query newDocQuery = new V5Query();
			newDocQuery.focusQuery(listElement, _sourceV5Query.getQueryName());
			String itemRef = "[" + _sourceQueryItem.attributeValue("name") + "]";
			Element firstItem = newDocQuery.getItemList().addDataItem("__firstItem__", itemRef);
	
			//add that as a list column
			Element listColumns = listElement.addElement("listColumns");
			addListColumn(listColumns, firstItem.attributeValue("name"));
			
			_outputReportDoc = listElement.getDocument();

			//Add a parameterized filter expression on the item
			Element detailFilters = DocumentHelper.makeElement(newDocQuery.getQueryElement(), "detailFilters");
			Element detailFilter = detailFilters.addElement("detailFilter");
			Element detailFilterExpression = detailFilter.addElement("filterExpression");
			// For an item named Revenue this gives "[Revenue]= ?p__firstItem__?". The name between
			// the question marks comes from getParameterName(), so the two must stay in step.
			detailFilterExpression.setText(itemRef + "= ?" + getParameterName() + "?");

		}
		catch(Exception e){
			throw new ActionException("upgrade error", e);
		}
	}
	
	//name of the parameter used in the filter expression of the getParameters specification
	public String getParameterName(){
		// This is "p" followed by the __firstItem__ data item name. Callers reading the parameter
		// depend on this exact string.
		return "p__firstItem__"; 
	}
}
