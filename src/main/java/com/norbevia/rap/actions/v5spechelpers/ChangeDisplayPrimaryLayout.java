package com.norbevia.rap.actions.v5spechelpers;

import com.ibm.json.java.JSONArray;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/*
 * This helper class is used to deal with the primary layout of data containers in change actions.
 * It keeps a classification tag and the XML of a primary layout, which can be persisted as XML
 * attributes on a data container and read back from it.
 * 
 * 1. Call initialize(srcDataContainer).  That will obtain the persisted layout if it exists,
 *    otherwise it takes the layout of the given container.
 * 2. Call matchesPrimaryLayout(container) for a given data container to be replaced.  When it is true,
 *    call replace(container).
 * 3. Call save(targetChart) to persist the layout onto a data container.
 */
public class ChangeDisplayPrimaryLayout
{
	private static final String _primaryLayoutTagProp = "primaryLayoutTag";
	private static final String _primaryLayoutXMLProp = "primaryLayoutXML";
	
	private String _primaryLayoutTag = null;
	private String _primaryLayoutXML = null;
	
	/**
	 * Attempts to load cached primary layout from the data container.  If it does not exist 
	 * then it takes the layout of the container provided.
	 * 
	 * @param container the container whose persisted primary layout is read, or whose own layout
	 * is taken if none is stored.
	 */
	public void initialize(V5DataContainer container)
	{
		if(!initializeFromXMLAttributes(container))
		{
			//Does not have the primary layout tracking XML attributes, so create
			_primaryLayoutXML = container.getContainerElement().asXML();
			_primaryLayoutTag = classify(container.getContainerElement());
		}
	}
	
	/**
	 * Returns whether the input container is classified as the same layout as the stored primary layout.
	 * 
	 * @return true if a primary layout tag is loaded and equals the classification of the input container,
	 * false otherwise.
	 */
	public boolean matchesPrimaryLayout(Element targetDataContainer)
	{
		// Tags are compared as JSON text, so changing what classify adds, or in which order, stops
		// persisted tags from matching.
		return _primaryLayoutTag != null && _primaryLayoutTag.equals(classify(targetDataContainer));
	}
	
	/**
	 * Replaces the input container with a duplicate of its stored primary layout if the input container
	 * matches and it passes structure validation.  If the replacement fails, the stored layout is cleared.
	 * 
	 * @param containerToReplace the data container definition in the specification to hold the data
	 * specified for this change.
	 * @return true if {@code containerToReplace} has been replaced, false otherwise.
	 */
	public boolean replace(Element containerToReplace)
	{
		if(_primaryLayoutTag != null && _primaryLayoutXML != null  //If there is a stored primary layout
				&& matchesPrimaryLayout(containerToReplace))				//If this container matches it
		{
			Document primaryLayoutDoc = null;
			try {
				// A parse failure leaves the document null and falls through to clearing the
				// stored layout.
				primaryLayoutDoc = DocumentHelper.parseText(_primaryLayoutXML);
			}
			catch(Exception e) {}
			if(primaryLayoutDoc != null && primaryLayoutDoc.getRootElement() != null
					&& validateReplaceContainer(containerToReplace, primaryLayoutDoc.getRootElement())) //If we can get a cloned usable structure
			{
				Element containerParent = containerToReplace.getParent();
				// The list from dom4j's elements() is backed by the parent, so set() swaps the
				// node in place. The container must have a parent element.
				List<Element> containerToReplaceAndSiblings = containerParent.elements();
				int iContainerToReplace  = containerToReplaceAndSiblings.indexOf(containerToReplace);
				if(iContainerToReplace  != -1)
				{
					// The stored layout is kept after a successful swap, and each call parses a
					// fresh copy, so several containers can be replaced.
					containerToReplaceAndSiblings.set(iContainerToReplace, primaryLayoutDoc.getRootElement());
					return true;
				}
			}
			// Any failure after a match drops the layout, so later replace and save calls do
			// nothing.
			_primaryLayoutTag = null;
			_primaryLayoutXML = null;
		}
		
		return false;
	}
	
	/**
	 * The query of {@code containerInDoc} must have data items, and every refDataItem
	 * found in {@code replaceWithContainer} must name an item of that query.
	 * 
	 * @param containerInDoc container for metadata attributes
	 * @param replaceWithContainer container containing desired definition
	 * @return true if the validation passes, false otherwise
	 */
	private boolean validateReplaceContainer(Element containerInDoc, Element replaceWithContainer)
	{
		// The query is taken from the refQuery of the container being replaced, not from the
		// stored layout.
		V5Query v5Query = new V5Query( containerInDoc.getDocument().getRootElement(), 
				containerInDoc.attributeValue("refQuery") );
		
		//The query must have data items
		if(v5Query.getItemList().getDataItemElements().size() > 0)
		{
			List<Element> rdiNodes = V5DataContainer.selectNodes(
					replaceWithContainer, "//V5X//ANYCHILD", "//V5X//ATTR_DEFINED", "refDataItem");
					  
			//Validate that every rdi in provided replacement structure is a valid query item
			for(Element rdiNode : rdiNodes)
			{
				if(v5Query.findItem( rdiNode.attributeValue("refDataItem") ) == null)
				{
					return false;
				}
			}
				
			// A replacement without refDataItem nodes passes as long as the query has items.
			return true;
		}

		return false;
	}
	
	/*
	 * Creates a classification string (a json array) of the layout of the given data container.
	 */
	private String classify(Element dataContainer)
	{
		JSONArray classifier = new JSONArray();
		
		// The array starts with the element name, so a list gives ["list"]. Only non-list,
		// non-crosstab containers get further entries.
		classifier.add(dataContainer.getName());
		
		//For discrete containers, classification is the container name
		if( ! ("crosstab".equals( dataContainer.getName() ) 
				|| "list".equals( dataContainer.getName() ) ) )
		{
			//Look for the combination chart type and its attributes to do a classification
			if( "v2_combinationChart".equals( dataContainer.getName() ) )
			{
				Element v5ComboAxis = V5DataContainer.selectSingleNode(dataContainer, 
						"v2_topLeftAxis", "v2_combinationChartTypes", 
						  "v2_bar", "//V5X//OR", "v2_line", "//V5X//OR", "v2_area");
						  
				if( v5ComboAxis != null ) {
					classifier.add( v5ComboAxis.getName() );
					if(v5ComboAxis.attributeValue("valueType") != null)
					{
						classifier.add(v5ComboAxis.attributeValue("valueType"));
					}
					if(v5ComboAxis.attributeValue("barShape") != null)
					{
						classifier.add(v5ComboAxis.attributeValue("barShape"));
					}
					if(v5ComboAxis.attributeValue("lineAreaShape") != null)
					{
						classifier.add(v5ComboAxis.attributeValue("lineAreaShape"));
					}
				}
			}
			else if ( "combinationChart".equals( dataContainer.getName() ) )
			{
				Element v5ComboAxis = V5DataContainer.selectSingleNode(dataContainer, 
						  "combinationChartTypes", "bar", "//V5X//OR", "line", "//V5X//OR", "area");
						  
				if( v5ComboAxis != null ) {
					classifier.add( v5ComboAxis.getName() );
					if(v5ComboAxis.attributeValue("seriesType") != null)
					{
						classifier.add(v5ComboAxis.attributeValue("seriesType"));
					}
				}
			}
			
			//Additional restriction on categories
			String depth = dataContainer.attributeValue("depth");
			String orientation = dataContainer.attributeValue("orientation");
			String holeSize = dataContainer.attributeValue("holeSize");
			// Depth and holeSize are prefixed to tell their values apart from one another and from
			// orientation.
			if(depth != null)
				classifier.add("depth" + depth);
			if(orientation != null)
				classifier.add(orientation);
			if(holeSize != null)
				classifier.add("holeSize" + holeSize);		
		}
		
		return classifier.toString();
	}
	
	/*
	 * Reads the values of 'primaryLayoutTag' and 'primaryLayoutXML' from the XML attributes
	 * of the data container.
	 * 
	 * @return false if the value of 'primaryLayoutTag' is not set, true otherwise
	 */
	private boolean initializeFromXMLAttributes(V5DataContainer container)
	{
		// Cleared first so that an XML value from an earlier container never pairs with a new tag.
		// A tag without a stored XML still counts as found, but then replace and save do nothing.
		_primaryLayoutXML = null;
		_primaryLayoutTag = V5SpecHelper.getXMLAttribute(container.getContainerElement(), _primaryLayoutTagProp);
		if(_primaryLayoutTag != null)
		{
			_primaryLayoutXML = V5SpecHelper.getXMLAttribute(container.getContainerElement(), _primaryLayoutXMLProp);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Stores the current values of 'primaryLayoutXML' and 'primaryLayoutTag' to the data container root
	 * and clears them.
	 */
	public void save(Element targetChart)
	{
		//Store the layout and its classification only if both are set
		if(_primaryLayoutXML != null && _primaryLayoutTag != null)
		{
			V5SpecHelper.setXMLAttribute(targetChart, _primaryLayoutXMLProp, _primaryLayoutXML, "no");
			V5SpecHelper.setXMLAttribute(targetChart, _primaryLayoutTagProp, _primaryLayoutTag, "no");
		}
		
		_primaryLayoutXML = null;
		_primaryLayoutTag = null;
	}
}
