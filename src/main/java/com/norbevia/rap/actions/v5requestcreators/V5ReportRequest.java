package com.norbevia.rap.actions.v5requestcreators;

import com.norbevia.rap.actions.v5spechelpers.V5DataContainer;
import com.norbevia.rap.actions.v5spechelpers.V5Query;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.actions.v5spechelpers.V5X;
import com.norbevia.rap.exceptions.ActionException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Base class for report requests.
 * Implement subclasses of this class to support the different ways in which
 *	a report spec can be created / modified to support report features.
 * 
 *
 */
public class V5ReportRequest
{
	// The report id of the request created.
	protected String _createdReportId = null;
	
	// The final result of the report specification.
	protected Document _outputReportDoc = null;
	
	// A row retrieval limit for request data
	protected int _rowRetrievalLimit = 0;

	/**
	 * accessor for the Norbevia V5 report spec document that this request was
	 * built to produce
	 * 
	 * @return
	 */
	public Document getDocument()
	{
		// This is null until create has run on a subclass.
		return _outputReportDoc;
	}

	/**
	 * Generates the V5 XML spec for the request and stores it in memory
	 * 
	 * @throws ActionException
	 */
	public void create() throws ActionException
	{
		// Each request type must override create; the base version always throws.
		throw new ActionException("Can't call create() on an unknown report type!");
	}
	
	/**
	 * set the row retrieval limit value for the request.
	 * 
	 * The row data items are not automatically applied to the spec based on this
	 * value. For a requests that wish to have this value applied to data item 
	 * execution, call the protected limitRowsToRetrieve 
	 * 
	 * @param value
	 *            The row retrieval value.
	 */
	public void setRowRetrievalLimit(int value)
	{
		// A value of zero or less means no limit, because limitRowsToRetrieve does nothing then.
		_rowRetrievalLimit = value;
	}
	
	/**
	 * getter for the row retrieval count
	 * 
	 * @return
	 */
	public int getRowRetrievalLimit()
	{
		return _rowRetrievalLimit;
	}
	
	/*
	 * Clones the query resources of the source report into a new output report and creates its layouts.
	 */
	protected Element cloneReportFramework(Document sourceReportDoc, V5DataContainer sourceContainer)
	{
		// Clone query report resources
		Element targetReport = cloneReportQueries(sourceReportDoc);
		
		// The queries must be cloned first, because that step creates the output document the
		// layouts are added to.
		return createLayouts(sourceReportDoc.getRootElement(),targetReport,sourceContainer);
	}
	
	/*
	 * Clones the (shallow) resources of the source_output_report into a target_output_report.
	 */
	protected Element cloneReportQueries(Document sourceReportDoc)
	{
		Element sourceReport = sourceReportDoc.getRootElement();
		// The source root must have queries, modelPath and XMLAttributes children, because each
		// one is cloned below.
		Element sourceQueries = sourceReport.element("queries"); 
		Element sourceModelpath = sourceReport.element("modelPath");
		Element sourceXMLAttributes = sourceReport.element("XMLAttributes");

		// Initialize output report document.
		_outputReportDoc = DocumentHelper.createDocument();

		// Copy root report element.
		Element targetReport = V5SpecHelper.shallowCopy(sourceReport);

		// Append copies of queries, modelpath and xmlattributes.
		targetReport.add((Element)sourceQueries.clone());
		targetReport.add((Element)sourceModelpath.clone());
		targetReport.add((Element)sourceXMLAttributes.clone());
		
		// The new root is put into the document only after its copied children have been added.
		_outputReportDoc.add(targetReport);
		
		return targetReport;
	}
	
	/**
	 * The base version dereferences sourceContainer, so it must not be null here.
	 */
	protected Element createLayouts(Element sourceReport, Element targetReport, V5DataContainer sourceContainer)
	{
		//
		// Clone report layout resources.  This involves building a tree of nodes for the
		// format of the layout (all layout containers above the page) and the page contents.
		//
		Element sourceLayouts = (Element)sourceReport.selectSingleNode( V5X.selectImmediateChildren("layouts"));
		Element targetLayouts = targetReport.addElement("layouts");
		
		return createSimilarReportPage(sourceLayouts,sourceContainer.getContainerElement(),targetLayouts);		
	}
	
	/**
	 * This rebuilds the chain of elements from the page's parent up to, but not including,
	 * sourceLayouts, from the inside out. It returns the innermost element. For
	 * layouts/layout/reportPages/page, it adds a layout holding reportPages and returns
	 * reportPages. sourcePage must lie below that exact sourceLayouts element.
	 */
	protected static Element createSimilarLayoutAbovePage(Element sourceLayouts,Element sourcePage,Element targetLayouts)
	{
		//
		// Walk up the source layout groups to the layout root
		//
		Element targetPageParent = null;
		Element sourceNode = sourcePage.getParent();
		Element targetNode = null;
		Element targetChild = null;
		for(;sourceNode != sourceLayouts;sourceNode = sourceNode.getParent())
		{
			// Every rebuilt element takes the page's namespace.
			targetNode = DocumentHelper.createElement(DocumentHelper.createQName(sourceNode.getName(),sourcePage.getNamespace()));
			
			//If we're creating a pageSet up the processing chain, clone its name, query, page groups and master detail links
			if("pageSet".equals(sourceNode.getName()))
			{
				V5DataContainer.cloneAttribute(sourceNode,"name",targetNode);
				V5DataContainer.cloneAttribute(sourceNode,"refQuery",targetNode);
				
				V5DataContainer.cloneChild(sourceNode,"pageGroups",targetNode);
				V5DataContainer.cloneChild(sourceNode,"masterDetailLinks",targetNode);
								
				//required child element for V5 validation
				if(targetChild == null || !"detailPages".equals(targetChild.getName()))
				{
					targetNode.addElement("detailPages");
				}
			}			
			
			//Knit together the spec appropriately
			if(targetPageParent == null)
			{
				targetPageParent = targetNode;
			}
			else
			{
				targetNode.add(targetChild);
			}
			targetChild = targetNode;
		}
		
		//add the final keystone element (the outermost layoutDefinition) to the targetlayouts element
		targetLayouts.add(targetNode);
		
		//return the parent report page
		return targetPageParent;
	}
	
	/**
	 * Only the page's name, refQuery, masterDetailLinks and styles are copied, and the returned
	 * pageBody contents start empty.
	 */
	protected static Element createSimilarReportPage(Element sourceLayouts,Element sourcePart,Element targetLayouts)
	{

		//
		// Locate the page of the target
		//
		Element sourcePage = (Element)sourcePart.selectSingleNode(V5X.selectAncestors("page"));
		Element sourcePageBody = (Element)sourcePage.selectSingleNode(V5X.selectImmediateChildren("pageBody"));
		
		//create and locate the target parent page
		Element targetPageParent = createSimilarLayoutAbovePage(sourceLayouts,sourcePage,targetLayouts);
		
		//
		// build the target page
		// 
		Element targetPage = targetPageParent.addElement("page");
		
		V5DataContainer.cloneAttribute(sourcePage,"name",targetPage);
		V5DataContainer.cloneAttribute(sourcePage,"refQuery",targetPage);
		
		//add masterDetailLinks element
		V5DataContainer.cloneChild(sourcePage,"masterDetailLinks",targetPage);
		
		//add styles element
		V5DataContainer.cloneChild(sourcePage,"style",targetPage);

		//
		// build the page body for the target page.
		//			
		Element targetPageBody = targetPage.addElement("pageBody");
		
		//Page body style
		V5DataContainer.cloneChild(sourcePageBody,"style",targetPageBody);
		
		//build the page body content object
		Element pageBodyContents = targetPageBody.addElement("contents");
		
		return pageBodyContents;
	}
	
	/**
	 * Gets or creates the contents of a named report page in the output report.
	 * 
	 * @param pageName
	 * @return
	 */
	public Element createBasicReportPageContents(String pageName)
	{
		//
		// Get/create the basic container parts.
		//
		Element reportPagesNode = DocumentHelper.makeElement(_outputReportDoc.getRootElement(),"layouts/layout/reportPages");
		Element pageNode = V5X.selectSingleNode(reportPagesNode, "//V5X//CHILD", "page", "//V5X//ATTR", "name", pageName);
		if(pageNode == null)
		{
			pageNode = reportPagesNode.addElement("page");
		}
		pageNode.addAttribute("name", pageName);
		Element pageContentsNode = DocumentHelper.makeElement(pageNode,"pageBody/contents" );
		
		return pageContentsNode;
	}
	
	/**
	 * The column shows the item's value and has an empty title.
	 */
	protected Element addListColumn(Element listColumns,String columnRDI)
	 {
		Element newColumn = listColumns.addElement("listColumn");
		DocumentHelper.makeElement(newColumn,"listColumnTitle/contents" );
		Element listColumnRDI = DocumentHelper.makeElement(newColumn,"listColumnBody/contents/textItem/dataSource/dataItemValue" );
		listColumnRDI.addAttribute("refDataItem",columnRDI);
		
		return newColumn;
	 }

	/**
	 * Like addListColumn, but the column shows the item's label instead of its value.
	 */
	protected Element addLabelListColumn(Element listColumns,String columnRDI)
	 {
		Element newColumn = listColumns.addElement("listColumn");
		DocumentHelper.makeElement(newColumn,"listColumnTitle/contents" );
		Element listColumnRDI = DocumentHelper.makeElement(newColumn,"listColumnBody/contents/textItem/dataSource/dataItemLabel" );
		listColumnRDI.addAttribute("refDataItem",columnRDI);
		
		return newColumn;
	 }
	
	/**
	 * adds a running count item to the query and a detail filter which limits the rows returned to the specified limit value
	 * 
	 * @param query
	 * @param limit
	 * @param dataItemName
	 * @throws ActionException 
	 */
	protected void limitRowsToRetrieve(V5Query query,int limit,String dataItemName) throws ActionException
	{
		//apply a filter to the query to limit the number of rows returned
		//limits are only implemented for data item on the specified query
		if(limit > 0)
		{
			//add a temporary column calculation for running count ...
			Element runningCountDataItem = query.getItemList().addDataItem("__runningcount__" + dataItemName, "running-count([" + V5SpecHelper.escapeQueryReferenceTerm(dataItemName) +"])");
		
			Element detailFilters = DocumentHelper.makeElement(query.getQueryElement(),"detailFilters");
						
			Element runningCountFilter = detailFilters.addElement("detailFilter");
			// The count is filtered after auto-aggregation, so the limit applies to aggregated
			// rows.
			runningCountFilter.addAttribute("postAutoAggregation","true");
			
			Element filterExpressionElement = runningCountFilter.addElement("filterExpression");
			filterExpressionElement.setText("[" + V5SpecHelper.escapeQueryReferenceTerm(runningCountDataItem.attributeValue("name")) + "] <= " + limit); 
		}
	}	
	
	/**
	 * This adds a singleton that shows the label of one data item from the given query.
	 */
	protected void addSingleton(Element contents, String singletonName, String singletonRefQuery, String dataItemLabelRDI)
	{
		Element singleton = contents.addElement("singleton");
		singleton.addAttribute("name", singletonName);
		singleton.addAttribute("refQuery", singletonRefQuery);
		Element dataItemLabel = DocumentHelper.makeElement(singleton, "contents/textItem/dataSource/dataItemLabel");
		dataItemLabel.addAttribute("refDataItem", dataItemLabelRDI);
	}
}
