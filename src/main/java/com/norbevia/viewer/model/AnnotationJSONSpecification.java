/*
 * Turns an annotation service XML response into a JSON description that a viewer can show.
 * initialize walks each annotation element once. Annotations with a layout element id are grouped
 * per layout component, then per cell key made from the query name and the sorted context use
 * values; the rest go to a widget-level list. toJSON and toString then read the two collections
 * that initialize filled, so initialize must run first, and calling it again adds to the data
 * already collected.
 */
package com.norbevia.viewer.model;

import com.norbevia.rap.utility.RAPMessageManager;
import com.norbevia.rap.utility.XMLUtility;
import com.norbevia.xts.ext.XTSExt;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class AnnotationJSONSpecification
{
	/**
	 * Sorts ContextItem objects in ascending order of their order value, so context items come out
	 * in the order their selection elements declare.
	 */
	public class ContextItemComparator implements Comparator 
	{
		public int compare(Object contextItemOne, Object contextItemTwo)
		{
			int itemOneOrderValue = ((ContextItem) contextItemOne).getOrderValue();
			int itemTwoOrderValue = ((ContextItem) contextItemTwo).getOrderValue();

			if (itemOneOrderValue > itemTwoOrderValue)
			{
				return 1;
			}
			else if (itemOneOrderValue < itemTwoOrderValue)
			{
				return -1;
			}

			return 0;
		}
	}

	private INorbeviaViewerState m_state = null;
	
	/**
	 * Maps layout component id to a HashMap, and that map goes from cell key
	 * ("queryName.use1.use2...") to CellAnnotation.
	 */
	private HashMap m_layoutComponentAnnoationList = new HashMap();

	/**
	 * Holds Comment objects for annotations that have no layout element id, in the order they
	 * appear in the response.
	 */
	private ArrayList m_widgetLevelAnnotations = new ArrayList();
	
	public AnnotationJSONSpecification(INorbeviaViewerState state)
	{
		m_state = state;
	}
	
	/**
	 * A null response leaves both collections unchanged.
	 */
	public void initialize(Element annotationResponse) 
	{
		if (annotationResponse != null)
		{			
			Iterator iterator = annotationResponse.elementIterator();

			while (iterator.hasNext())
			{
				Element annotationNode = (Element)iterator.next();
				
				// The XPath uses local-name() tests, so it matches whatever namespace prefix the
				// response uses.
				Element layoutComponentIdNode = (Element) annotationNode.selectSingleNode("./*[local-name()='context']/*[local-name()='selections']/*[local-name()='query']/*[local-name()='selection']/*[local-name()='layoutElementId']");
				
				if (layoutComponentIdNode != null) 
				{
					String layoutComponentId = layoutComponentIdNode.getText();
					
					// Creates the per-component map on first use, so all annotations for one
					// component share one map.
					HashMap layoutComponentAnnotations = (HashMap) m_layoutComponentAnnoationList.get(layoutComponentId);
					
					if (layoutComponentAnnotations == null) 
					{
						layoutComponentAnnotations = new HashMap();
						m_layoutComponentAnnoationList.put(layoutComponentId, layoutComponentAnnotations);
					}
					
					processAnnotationNode(annotationNode, layoutComponentAnnotations);				
				}
				else
				{
					processWidgetLevelAnnotation(annotationNode);
				}
			}			
		}
	}
	
	/**
	 * The timestamp is formatted for the user's time zone and content locale. If formatting
	 * throws, the raw UTC text is kept.
	 */
	private void processWidgetLevelAnnotation(Element annotationNode)
	{
		String timeStamp = getTextFromNode(annotationNode, "./*[local-name()='lastModificationTime']");
		String locale = m_state.getUserPreference("contentLocale");
		String timezone = m_state.getUserPreference("timeZoneID");
		
		try
		{
			timeStamp = XTSExt.formatDateFromUTC(timeStamp, 2, 3, timezone, locale);
		}
		catch (Exception e) {}
		
		String author = getTextFromNode(annotationNode, "./*[local-name()='owner']/*[local-name()='CMRef']/*[local-name()='defaultName']");
		String description = getTextFromNode(annotationNode, "./*[local-name()='description']");
		
		// getTextFromNode returns "" when there is no owner, so a localized "UNAVAILABLE" message
		// is used for the author.
		if (author.length() == 0)
		{
			author = RAPMessageManager.convert("UNAVAILABLE", locale);
		}
		
		// Widget-level comments carry no parameter, filter or slider details.
		m_widgetLevelAnnotations.add(new Comment(description, author, timeStamp, null, null, null));
	}
	
	/**
	 * Adds one comment to the CellAnnotation for this annotation's cell, creating it if needed. If
	 * there is no query element, nothing is recorded.
	 */
	private void processAnnotationNode(Element annotationNode, HashMap layoutComponentAnnotations)
	{
		ArrayList contextValues = new ArrayList();
		
		Element queryNode = (Element) annotationNode.selectSingleNode("./*[local-name()='context']/*[local-name()='selections']/*[local-name()='query']");
		
		if (queryNode != null) 
		{    				    			
			// Context items from all four axes go into one list. Each call to
			// processSelectionContextAxis re-sorts the whole list, so the final order is by order
			// value across axes, not by axis.
			String[] axisItems = {"measures", "rows", "columns", "sections"};
			
			for (int index = 0; index < axisItems.length; index++)
			{
				String axisItem = axisItems[index];
				Element axisItemNode = (Element) queryNode.selectSingleNode("./*[local-name()='selection']/*[local-name()='" + axisItem + "']");

				if (axisItemNode != null) 
				{    			
					processSelectionContextAxis(axisItemNode, contextValues);
				}
			}			
			
			String timeStamp = getTextFromNode(annotationNode, "./*[local-name()='lastModificationTime']");
			String locale = m_state.getUserPreference("contentLocale");
			String timezone = m_state.getUserPreference("timeZoneID");
			
			try
			{
				timeStamp = XTSExt.formatDateFromUTC(timeStamp, 2, 3, timezone, locale);
			}
			catch (Exception e) {}
			
			String author = getTextFromNode(annotationNode, "./*[local-name()='owner']/*[local-name()='CMRef']/*[local-name()='defaultName']");
			
			if (author.length() == 0)
			{
				author = RAPMessageManager.convert("UNAVAILABLE", locale);
			}
			
			String description = getTextFromNode(annotationNode, "./*[local-name()='description']");
			
			String queryName = queryNode.attributeValue("name");
			String parameterValuesSpec = null;
			String filterDescription = null;
			String sliderDescription = null;

			// If a tag name repeats, the last matching tag wins for each of the three values.
			List<Element> tags = XMLUtility.selectNodes(annotationNode, "./*[local-name()='tags']/*[local-name()='tag']");
			
			for (Element tag : tags)
			{
				String name = getTextFromNode(tag, "./*[local-name()='name']");
				String value = getTextFromNode(tag, "./*[local-name()='value']");

				if("parameterValues".equals(name)) 
				{
					String parameterValues = value;
					
					if (parameterValues != null)
					{
						try
						{
							// The tag value is expected to be a JSON object. If parsing throws
							// IOException, parameterValuesSpec stays null.
							JSONObject paramValues = (JSONObject)JSON.parse(parameterValues);

							parameterValuesSpec = (String) paramValues.get("parameterValuesSpec");
						}
						catch (IOException e) {}
					}
				}
				
				if("filterDetails".equals(name)) 
				{
					filterDescription = value;
				}
				
				if("sliderDetails".equals(name)) 
				{
					sliderDescription = value;
				}
			}
			
			// For example, query "Q1" with sorted use values "2010" and "Revenue" gives
			// "Q1.2010.Revenue". With no context items the key is "Q1.".
			String cellAnnotationKey = queryName + "." + buildContextKey(contextValues);
			
			CellAnnotation cellAnnotation = (CellAnnotation) layoutComponentAnnotations.get(cellAnnotationKey);
			
			// Annotations with the same query and context share one CellAnnotation and add
			// comments to it.
			if (cellAnnotation == null) 
			{
				cellAnnotation = new CellAnnotation(queryName, contextValues);
				
				layoutComponentAnnotations.put(cellAnnotationKey, cellAnnotation);
			}
			
			cellAnnotation.addComment(description, author, timeStamp, parameterValuesSpec, filterDescription, sliderDescription);
		}
	}

	/**
	 * Joins the use values with "." in list order, so the list must already be sorted for keys to
	 * match across annotations.
	 */
	private String buildContextKey(ArrayList contextValues)
	{
		StringBuilder key = new StringBuilder("");
		int size = contextValues.size();
		
		for (int index = 0; index < size; index++)
		{
			ContextItem contextItem = (ContextItem) contextValues.get(index);
			
			if (key.length() != 0)
			{
				key.append(".");
			}
			
			key.append(contextItem.getUseValue());
		}

		return key.toString();    		
	}
	
	private void processSelectionContextAxis(Element parent, ArrayList contextValues)
	{
		Iterator axisItemIterator = parent.elementIterator();
		
		while (axisItemIterator.hasNext()) 
		{
			Element axisItem = (Element)axisItemIterator.next();
			
			String order = axisItem.attributeValue("order");
			String useValue = getTextFromNode(axisItem, "./*[local-name()='item']/*[local-name()='value']/*[local-name()='item']/*[local-name()='use']");
			String displayValue = getTextFromNode(axisItem, "./*[local-name()='item']/*[local-name()='value']/*[local-name()='item']/*[local-name()='display']");
			String refDataItem = getTextFromNode(axisItem, "./*[local-name()='item']/*[local-name()='name']");
			String usage = axisItem.attributeValue("usage");
			
			// An item is a measure only when its usage attribute is "2".
			boolean isMeasure = usage.equals("2");
			
			contextValues.add(new ContextItem(refDataItem, useValue, displayValue, order, isMeasure));
		}
		
		Collections.sort(contextValues, new ContextItemComparator());
	}
	
	/**
	 * Returns "" rather than null when the XPath matches nothing, so callers can call length()
	 * directly.
	 */
	private String getTextFromNode(Element node, String xPath)
	{
		Element textNode = (Element) node.selectSingleNode(xPath);
		
		if (textNode != null) 
		{
			return textNode.getText();
		}
		
		return ""; 
	}
	
	
	public String toString()    	
	{
		return toJSON().toString();
	}
	
	/**
	 * Produces
	 * {"cellAnnotations":[{"layoutComponentId":id,"cellAnnotations":[...]}],"widgetAnnotations":[...]}.
	 * Component and cell order follow HashMap iteration and is not fixed.
	 */
	public JSONObject toJSON() {

		JSONObject jsonAnnotationSpecification = new JSONObject();

		JSONArray cellAnnotations = new JSONArray();
			    
	    if (m_layoutComponentAnnoationList != null)
	    {
	    	Iterator layoutComponentAnnotationIterator = m_layoutComponentAnnoationList.keySet().iterator();
	    	
	    	
	    	while(layoutComponentAnnotationIterator.hasNext())
	    	{
	    		String layoutComponentId = (String)layoutComponentAnnotationIterator.next();
	    		
	    		HashMap layoutComponentAnnotations = (HashMap)m_layoutComponentAnnoationList.get(layoutComponentId);
	    			    	
	    		JSONObject jsonAnnotation = new JSONObject();
	    		
	    		jsonAnnotation.put("layoutComponentId", layoutComponentId);

	    		JSONArray jsonCellAnnotations = new JSONArray();
	    		jsonAnnotation.put("cellAnnotations", jsonCellAnnotations);

	    		Iterator cellAnnotationIterator = layoutComponentAnnotations.values().iterator();
	    		
	    		while (cellAnnotationIterator.hasNext()) 
	    		{
	    			CellAnnotation cellAnnotation = (CellAnnotation)cellAnnotationIterator.next();
	    			
	    			jsonCellAnnotations.add(cellAnnotation.toJSON());
	    		}
	    		
	    		cellAnnotations.add(jsonAnnotation);
	    	}
	    }
	    
	    jsonAnnotationSpecification.put("cellAnnotations", cellAnnotations);

	    JSONArray widetLevelAnnotations = new JSONArray();

		// Widget comments keep the order in which initialize added them.
		int size = m_widgetLevelAnnotations.size();
		
		for (int index=0; index < size; index++)
		{
			Comment comment = (Comment)m_widgetLevelAnnotations.get(index);
		
			widetLevelAnnotations.add(comment.toJSON());
		}
		
		jsonAnnotationSpecification.put("widgetAnnotations", widetLevelAnnotations);

		return jsonAnnotationSpecification;
	}
}
