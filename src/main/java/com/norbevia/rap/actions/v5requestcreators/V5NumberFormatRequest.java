package com.norbevia.rap.actions.v5requestcreators;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainer;
import com.norbevia.rap.actions.v5spechelpers.V5Query;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.actions.v5spechelpers.V5X;
import com.norbevia.rap.exceptions.ActionException;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * request that will return the information about the format of a particular member/data item
 * 
 * Creates a new norbevia query, and list that includes the
 *  style of the specified datacontainer/item for use as the value format
 * 
 *
 */
public class V5NumberFormatRequest  extends V5CrosstabReportRequest
{
	ActionEnv _env = null;
	V5DataContainer _sourceContainer = null;
	String _nameToGetFormatFor = null;
	
	/**
	 * constructor
	 * @param env
	 * @param sourceContainer
	 * @param nameToGetValuesFor
	 */
	public V5NumberFormatRequest(ActionEnv env,V5DataContainer sourceContainer,String nameToGetValuesFor)
	{
		_createdReportId = "NumberFormatRequest";
		
		_env = env;
		_sourceContainer = sourceContainer;
		_nameToGetFormatFor = nameToGetValuesFor;
		
	}
	
	/**
	 * Creates a new norbevia query, and list that includes the
	 *  style of the specified datacontainer/item for use as the value format, in a list column body.
	 */
	public void create() throws ActionException
	{
		try
		{
			//
			// Clone the report part for the query and query-related resources.
			//
			Document sourceDocument = _sourceContainer.getContainerElement().getDocument();
			// This also replaces _outputReportDoc, which the next call needs to find the page.
			Element targetReport = cloneReportQueries(sourceDocument);
	
			//
			// Create the layout report parts for the output.  This is simply a list of data
			// containing one column.
			//		
			Element targetPageContents = createBasicReportPageContents("NumberFormatRequestPage");
			
			//
			// Remove all dynamic data filters.
			//
			V5SpecHelper.removeAllDynamicDataFilters(targetReport.getDocument().getRootElement());
		
			//
			// Add an item to the query whose value is formatted like the requested item.
			//
			V5Query newDocQuery = new V5Query();
			newDocQuery.focusQuery(targetReport, _sourceContainer.getRefQuery());
			// "[x]-[x]" cancels out, so the column always gives the fixed constant; only the
			// format applied to it comes from the item.
			Element formatItem = newDocQuery.getItemList().addDataItem("__formatItem__","[" + _nameToGetFormatFor + "]-[" + _nameToGetFormatFor + "]+11111.2222233333");
			
			
			Element list = targetPageContents.addElement("list");
			list.addAttribute("name" , "NumberFormatRequest");  			   		
			list.addAttribute("refQuery", _sourceContainer.getRefQuery());
			
			//add the formatItem as a column in the list		
			Element listColumns = list.addElement("listColumns");
			// The list's only column shows the added item's value.
			Element targetListColumn = addListColumn(listColumns,formatItem.attributeValue("name"));
			
			//locate the original style and dataformat for the item in the original source container
			Element sourceLayoutItem = _sourceContainer.findItem(_nameToGetFormatFor);
			// If the item is not in the source container, no style is copied and the column keeps
			// its default format.
			if(sourceLayoutItem != null)
			{
				List<Element> sourceStyles = _sourceContainer.getCellStyles(sourceLayoutItem);
			
				for(Element sourceStyle : sourceStyles)
				{
					Element sourceDataFormat = V5X.selectSingleNode(sourceStyle,"dataFormat");
					
					if(sourceDataFormat != null)
					{	
						//get the corresponding listcolumn value from the target query
						Element listColumnBodyRDI = V5X.selectSingleNode(targetListColumn,"listColumnBody","dataItemValue","//V5X//ATTR_DEFINED","refDataItem");
						Element targetListColumnBody = V5SpecHelper.getAncestor(listColumnBodyRDI,"listColumnBody");
						
						
						if(sourceStyle != null && targetListColumnBody != null)
						{
							Element targetStyle = targetListColumnBody.addElement("style"); 
							
							//apply the dataformat to the targetquery listcolumn body value
							targetStyle.add((Element)sourceDataFormat.clone());
						}
					}
				}
			}			
			
			//
			// Output the target image document.
			//
			_outputReportDoc = list.getDocument();
			
		} catch (Exception e)
		{
			// Any failure while building the spec is reported as this single ActionException.
			throw new ActionException("RAP_INT: NumberFormatRequest", e);
		}
	}
}
