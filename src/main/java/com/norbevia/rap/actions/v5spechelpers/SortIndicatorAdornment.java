/*
 * Adds sort-direction icons to list column titles in a report document. canAdd parses the
 * ReportInfo JSON from the action arguments and keeps its containers array. It answers true only
 * when that array exists and the sortIcons attribute is "true". add then reuses that array, so it
 * depends on canAdd having run first. For each container with sort entries that names a list, add
 * puts an ascending or descending image on the matching column titles.
 */
package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.exceptions.ActionException;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;

public class SortIndicatorAdornment implements IV5PageAdornment
	{
		private static final String _sort = "sort";
		private static final String _ReportInfo = "ReportInfo";
		private static final String _container = "container";
		private static final String _valuesOf = "valuesOf";
		private static final String _order = "order";
		private static final String _sortAscendingIconPath = "../rv/images/sortState_ascending.gif";
		private static final String _sortDescendingIconPath = "../rv/images/sortState_descending.gif";
		private static final String _sortIcons = "sortIcons";			

		/**
		 * Filled only by setReportInfoContainers, which leaves the previous value in place when
		 * there is no ReportInfo node.
		 */
		private JSONArray m_reportInfoContainers = null;
		
		@Override
		public boolean canAdd(Element actionArguments) throws ActionException
		{
			// Parsing happens before the null checks, so malformed ReportInfo text raises
			// ActionException instead of returning false.
			setReportInfoContainers(actionArguments);
			if ((m_reportInfoContainers == null) || (actionArguments == null))
				return false;
			
			String enableSortIcons = actionArguments.attributeValue(_sortIcons);
			if ((enableSortIcons != null) && (enableSortIcons.equals("true")))
				return true;
			
			return false;
		}
				
		@Override
		public void add(Document v5Report, Element actionArguments, String locale) throws ActionException
		{
			// Any runtime failure while walking the containers becomes an ActionException that
			// carries no cause.
			try
			{
				Iterator iterator = m_reportInfoContainers.iterator();
				while (iterator.hasNext())
				{
					JSONObject reportInfoItem = (JSONObject)iterator.next();
					if (reportInfoItem.containsKey(_sort))
					{
						JSONArray sortInfoArray = (JSONArray)reportInfoItem.get(_sort);
						String layoutContainer = (String)reportInfoItem.get(_container);
						// Finds the layout element whose name attribute equals the container name
						// taken from the JSON entry.
						Element layoutItem = V5X.selectSingleNode(v5Report.getRootElement(), "//V5X//CHILDATTR", "name", layoutContainer);
						// only list containers are supported
						if (layoutItem.getName().equals("list"))
						{
							addSortIndicators(layoutItem, sortInfoArray);
						}
					}
				}
			}
			catch(Exception e)
			{
				throw new ActionException();
			} 
		}	
		
		
		
		private void addSortIndicators(Element list, JSONArray sortInfoArray)
		{
			int size = sortInfoArray.size();
			for (int index = 0; index < size; index++)
			{
				JSONObject sortInfo = (JSONObject)sortInfoArray.get(index);
				String valuesOf = (String)sortInfo.get(_valuesOf);
				String sortOrder = (String)sortInfo.get(_order);

				// Matches the listColumnTitle, under listColumns and then listColumn, whose rdi
				// equals valuesOf; a title that is not found is skipped.
				Element listColumnTitle = (Element)list.selectSingleNode(V5X.selectImmediateChildren("listColumns") + V5X.subselectImmediateChildren("listColumn") + V5X.subselectImmediateChildren("listColumnTitle") +
						"[" + V5X.selectByRdi(valuesOf) + "]");
				if (listColumnTitle != null)
				{
					// An order other than "ascending" or "descending" leaves the path empty, so no
					// image is added for that entry.
					String sortIconPath = "";
					if (sortOrder.equals("ascending"))
						sortIconPath += _sortAscendingIconPath;
					else if (sortOrder.equals("descending"))
						sortIconPath += _sortDescendingIconPath;
					if (!sortIconPath.equals(""))
						V5TableHelper.addImage(listColumnTitle, sortIconPath, CSSHelper.concat(CSSHelper.cssPropertyInPixels("padding-left", 3), "vertical-align:middle", "border: none"));
				}
			}
		}	
		
		private void setReportInfoContainers(Element actionArguments) throws ActionException
		{
			if (actionArguments == null)
				return;
			
			Element reportInfoNode = actionArguments.element(_ReportInfo);
			if (reportInfoNode == null)
				return;
			
			String reportInfoArgument = reportInfoNode.getText();
			
			try
			{
				// Expects an object such as
				// {"containers":[{"container":"List1","sort":[{"valuesOf":"Name","order":"ascending"}]}]}.
				JSONObject reportInfoObject = (JSONObject) (Object) JSON.parse(reportInfoArgument);
				m_reportInfoContainers = (JSONArray) reportInfoObject.get("containers");
			}
			catch (Exception e)
			{
				throw new ActionException(e);
			}
		}
	}
