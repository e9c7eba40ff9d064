package com.norbevia.rap.actions.v5requestcreators;

import com.norbevia.rap.actions.v5spechelpers.V5DataContainer;
import com.norbevia.rap.actions.v5spechelpers.V5Query;
import com.norbevia.rap.actions.v5spechelpers.V5QueryFilters;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.exceptions.ActionException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Creates a list report for "member information" query requests.
 * 
 *
 */
public class V5MemberInfoRequest extends V5ReportRequest 
{
	protected V5Query _sourceQuery = null;
	protected String _expression;
	
	/**
	 * constructor for member info report 
	 * 
	 * @param query select - The V5Query object that contains the query items "selecting" the current context. The context's values will be converted into a List report that shows "details"
	 * @param expression The expression representing the "member info" on the query context that we want to know about
	 */
	public V5MemberInfoRequest(V5Query query, String expression)
	{
		_createdReportId = "MemberInfo"; 
		_sourceQuery = query;
		_expression = expression;
	}

	/**
	 * Clones the source queries, creates a new report with a basic framework and a list spec
	 */
	public void create() throws ActionException
	{
		//
		// Clone the selection portions of the report
		//
		Document sourceDocument = _sourceQuery.getQuerySelection().getDocument();
		// The source container is null here; this works only because the createLayouts override
		// below never uses it.
		Element targetReportFramework = cloneReportFramework(sourceDocument, null);
		
		//
		// Locate the query in the cloned report.
		//
		V5Query targetQuery = new V5Query();
		// The query is looked up by name in the clone, so the filter changes below never touch the
		// source report.
		targetQuery.focusQuery(targetReportFramework, _sourceQuery.getQueryName());
		
		//disable the filters of the query
		V5QueryFilters.disableFilters(targetQuery.getQueryElement());
		
		//create a basic report page content structure ...
		Element pageElement = DocumentHelper.makeElement(targetReportFramework, "reportPages/page");
		pageElement.addAttribute("name", "page1");
		
		//add an basic list that will be used to display items
		Element newList = DocumentHelper.makeElement(pageElement, "pageBody/contents/list" );
		// The list is named with the report id, "MemberInfo".
		newList.addAttribute("name" , _createdReportId);  			   		
		newList.addAttribute("refQuery", _sourceQuery.getQueryName());
		Element listColumnsElement = newList.addElement("listColumns");
		
		// add columns to the list report 
		addListColumnElements(targetQuery,listColumnsElement);
	}
	
	/**
	 * Factory method to allow customization of the list report created. By default, the query
	 * gets a member unique name item and an item for the context expression prescribed during 
	 * the creation of this request, each shown as a list column
	 * 
	 * @param targetQuery
	 * @param listColumnsElement
	 */
	protected void addListColumnElements(V5Query targetQuery, Element listColumnsElement)
	{
		// The argument separator is read from the report document. With "," the MUN column becomes
		// "roleValue('_memberUniqueName',[memberCaption])".
		String listSeparator = V5SpecHelper.getListSeparator(targetQuery.getQuerySelection().getDocument());
		
		// This expression refers to the "memberCaption" item, which the next line adds.
		addListColumn(targetQuery.getQuerySelection(),listColumnsElement, "MUN", "roleValue('_memberUniqueName'" + listSeparator + "[memberCaption])");
		addListColumn(targetQuery.getQuerySelection(),listColumnsElement, "memberCaption", _expression);
		
	}

	/**
	 * This builds one empty layout and ignores sourceContainer, so callers may pass null.
	 */
	@Override
	protected Element createLayouts(Element sourceReport, Element targetReport, V5DataContainer sourceContainer)
	{
		Element layouts = targetReport.addElement("layouts");
		return layouts.addElement("layout");
	}
	
	/**
	 * The data item goes into the query selection, and the new column points at it by name; its
	 * title is left empty.
	 */
	protected void addListColumn(Element selectionElement,Element listColumnsElement, String name, String expression )
	{
		Element dataItemElement = selectionElement.addElement("dataItem");
		dataItemElement.addAttribute("name", name);
		Element expressionElement = dataItemElement.addElement("expression");
		expressionElement.setText(expression);
		
		Element listColumn = listColumnsElement.addElement("listColumn");
		DocumentHelper.makeElement(listColumn,"listColumnTitle/contents" );
		
		Element bodyDataItemValueNode = DocumentHelper.makeElement(listColumn,"listColumnBody/contents/textItem/dataSource/dataItemValue" );
		bodyDataItemValueNode.addAttribute("refDataItem",name);		
	} 

}
