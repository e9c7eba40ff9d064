package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.actions.ReportInfo;
import com.norbevia.rap.actions.v5infoactionset.GetInfo;
import com.norbevia.rap.controller.RAPReport;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.XMLUtility;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Useful actions involving V5 spec subtrees.
 */
public class V5SpecHelper {

	/* <p>
	   XPath union selecting the expression nodes of a query.
	 */
	public static final String QueryExpressionPattern = " *[local-name()='selection']//*[local-name()='expression']" + 
			"  | ./*[local-name()='detailFilters']/*[local-name()='detailFilter']/*[local-name()='filterExpression']" +
			" | ./*[local-name()='summaryFilters']/*[local-name()='summaryFilter']/*[local-name()='filterExpression']" +
			" | ./*[local-name()='slicer']/*[local-name()='slicerMemberSet']"
	;
	
	/* Report level XMLAttribute key, name of query which is added by change Display Type un-charted to cross tab cell.
	 */
	public static final String RAP_CHART_MATRIX_CELL_QUERY = "RAP_ChartMatrixCellQuery";
	
	/**
	 * <p/>
	 * Generate a unique item name by appending a number to a base name.
	 * @param parent The parent node.
	 * @param xPathScope The scope xpath, for exmple, './/*[local-name()='dataItemSet']', 
	 *                   which specifies in which scope a name should be unique.
	 * @param rootName  A root name of the item to be named, for example, 'Calculation', 
	 * 				    'CalculatedMeasure', etc.                      
	 * @return The generated unique item name, for example, 'Calculation1', 'Calculation2', etc.
	 */
	public static String findUniqueName(Element parent, String xPathScope, String rootName) {
		
		// rootName is returned unchanged when no element in scope has it; otherwise numbers from 1
		// are appended until a name is free. With "Calculation" and "Calculation1" taken the
		// result is "Calculation2", and "Calculation10" being taken does not block it.
		String returnName = rootName;
		if (parent.selectSingleNode(xPathScope+"[@name="+V5X.safeValue(rootName)+"]") != null) {
		
			// Only names starting with rootName can collide with rootName plus a number, so only
			// those are collected.
			List matchingNameDataItems = parent.selectNodes(xPathScope+"[starts-with(@name,"+V5X.safeValue(rootName)+")]");
			if (matchingNameDataItems != null) {
				
				HashSet<String> matchingNameSet = new HashSet<String>();
				ListIterator<Element> iterator = matchingNameDataItems.listIterator();
				
				while (iterator.hasNext()) {
					Element matchingNameDataItem = iterator.next();
					matchingNameSet.add(matchingNameDataItem.attributeValue("name"));
				}				

				int n = 1;
				while (matchingNameSet.contains(returnName)) {
					returnName = rootName + (n++);
				}
			}
		}
		
		return(returnName);		
	}	
	
	/**
	 * <p/>
	 * @param v5Spec The V5 spec.
	 * @param actionArgs The arguments of an action request.
	 * @return A list of V5 spec layout elements: "container" or "component" 
	 *         which corresponding to the 'id' elements in the action arguments.
	 *         When the action arguments does not contain any 'id', the first containers and 
	 *         components back to the root will be returned.
	 */     
	public static List<Element> findLayoutElementsFromActionArguments(Document v5Spec, Element actionArgs) {

		List<Element> v5ContainerElementList = new ArrayList<Element>();
		HashSet<Element> vizContainers = null;
		if (v5Spec != null) {

			List<Element> argIdList = null;

			if (actionArgs != null) {
				argIdList = XMLUtility.selectNodes(actionArgs, ".//*[local-name()='id']");
			}
			if (argIdList != null && argIdList.size() > 0) {

				v5ContainerElementList = findLayoutElementsFromIdList(v5Spec.getRootElement(), argIdList);
			}
			else {
				
				/*
				 * Gather top-level containers and components:
				 * pages can contain 
				 * - pageSet can contain
				 *   - layout can contain 
				 *     - components can contain
				 *       - other components
				 *   - repeaters and containers can contain other rectangles and objects
				 *     - rectangles and objects cannot contain other rectangles and objects
				 */
				Element layouts = V5X.selectSingleNode(v5Spec.getRootElement(), "//V5X//CHILD", "layouts");
					
				// only continue search if layouts section is found and is not empty
				if (layouts != null) {
	
					List<Element> layoutNodes = V5X.selectNodes(layouts, "//V5X//CHILD", "layout", 
														  "reportPages", "page", "//V5X//OR", "pageSet", 
														  "//V5X//ANY", 
														  "//V5X//ANYCHILD", 
														  "//V5X//ATTR_DEFINED", "refQuery"); // Container or Component
					
					for (Element layoutNode : layoutNodes) {
						// Unnamed elements that are not lists, repeaters, repeater tables,
						// crosstabs or charts are left out of the result.
						if (layoutNode.attributeValue("name") == null) {
							if (shouldHaveName(layoutNode)) {
								// The new name is written at once, so the next unnamed element in
								// this loop sees it and gets the next number: "unnamed", then
								// "unnamed1".
								layoutNode.addAttribute("name", findUniqueName(layouts, ".//*", "unnamed"));
								v5ContainerElementList.add(layoutNode);
							}
						}
						else if ("vizDataSet".equals(layoutNode.getName())) {
							// A viz contributes one entry however many vizDataSet elements it
							// holds; the set remembers containers already added.
							Element containerToAdd = findParentContainer(layoutNode);
							vizContainers = vizContainers == null ? new HashSet<Element>() : vizContainers;
							if (!vizContainers.contains(containerToAdd)) {
								vizContainers.add(containerToAdd);
								v5ContainerElementList.add(containerToAdd);
							}
						}
						else {
							v5ContainerElementList.add(layoutNode);
						}
					}
				}
				
			}
		}

		return (v5ContainerElementList);	
	}
	
	/**
	 * If an element should have a name then return true
	 */
	public static boolean shouldHaveName(Element element) {
		String name = element.getName();
		return (name.equals("list") ||
				name.equals("repeater") ||
				name.equals("repeaterTable") ||
				name.equals("crosstab") ||
				name.endsWith("Chart"));
	}
	
	public static List<Element> findLayoutElementsFromIdList(Element v5SpecNode, List<Element> argIdList) {
		
		StringBuilder xPath = new StringBuilder(".//*[local-name()='layouts']//*["); 
		
		for (int i = 0; i < argIdList.size(); i++) {
			Element argId = argIdList.get(i);
			if (i > 0) {
				xPath.append(" or ");
			}
			xPath.append("@name=").append(V5X.safeValue(argId.getText()));
		}
		xPath.append("]");
		
		return(XMLUtility.selectNodes(v5SpecNode, xPath.toString()));
	}	
	
	/**
	 * <p/>
	 * Delete the specified list of nodes if valid
	 * 
	 * @param nodesToDelete Array of nodes to delete as Element objects.
	 * @param removeQueryRefs Whether to remove references to the specified node in queries as well.
	 * @throws ActionException if a node could not be deleted.
	 */
	public static void deleteNodes(V5DataContainer dataContainer, List nodesToDelete, boolean removeQueryRefs, V5Query query) throws ActionException {
   		
        // Stops at the first node that fails, and nodes before it stay deleted.
        for(int i = 0; i < nodesToDelete.size(); i++) {
            Element nodeToDelete = (Element)nodesToDelete.get(i);
			deleteNode(dataContainer, nodeToDelete, removeQueryRefs, query);
        }
	}	
	
	/**
	 * <p/>
	 * Delete the specified node if valid
	 * 
	 * @param container Container to delete node from.
	 * @param nodeToDelete Node to delete as Element object.
	 * @param removeQueryRefs Whether to remove references to the specified node in queries as well.
	 * @param query Associated query
	 * @throws ActionException if the node could not be deleted.
	 */
	public static void deleteNode(V5DataContainer container, Element nodeToDelete, boolean removeQueryRefs, V5Query query) throws ActionException {
		
	    Collection<Element> deletedElements = null;

		// Only crosstab and chart containers can delete. Any other container, or a null result
		// from them, ends in ActionException.
		if (container instanceof V5Crosstab) {
       	    deletedElements = ((V5Crosstab)container).removeObject(nodeToDelete, removeQueryRefs);
		}
	    else if (container instanceof V5Chart) {
	    	deletedElements = ((V5Chart)container).doDeleteOnEdge(nodeToDelete, query);
	    }
		
		if (deletedElements == null) {
			throw new ActionException();
		}
		
		for (Element element : deletedElements) {
		}
		
	}
	
	/**
	 * <p/>
	 *
	 * @param ctxEntry JSON for a parsed context table
	 * @param ctxProp Name of property holding key of table fact entry
	 * @param mdTable JSON for parsed mdtable
	 * @param mdProp Name of property holding desired mdtable fact
	 * @return the string value of the requested mdtable entry if it exists or null if it doesn't
	 */
	public static String getMdTableValue(JSONObject ctxEntry, String ctxProp, JSONObject mdTable, String mdProp) {
		// The context value must be a Long, and mdTable is keyed by its decimal text, so 7 is
		// looked up as "7". A missing key or entry gives null.
		Long mdTableKey = (Long)ctxEntry.get(ctxProp);
		if (mdTableKey != null) {
			JSONObject mdTableEntry = (JSONObject)mdTable.get(mdTableKey.toString());
			if (mdTableEntry != null) {
				return(mdTableEntry.get(mdProp).toString());
			}
		}
		return(null);
	}	
	
	/**
	 * @param report Report document (start node).
	 * 
	 * @return True if the specified report has at least one detail filter.
	 */
	public static boolean hasDetailFilters(Element report) {
		
	    // The whole document is searched, not only the subtree under report.
	    List<Element> nonNullStartNodes = V5Query.findDetailFilters_AllQueries(report.getDocument());
		return(nonNullStartNodes.size() > 0);
	}
	
	/**
	 * <p/>
	 * Disable all the detail filters of the report.
	 * @param report The report.
	 */
	public static void disableAllDetailFilters(Element report) {
		
		V5Query.disableAllDetailFilters(report);
	}
	
	/**
	 * <p/>
	 * Remove all dynamic data filters of the report.
	 * @param report The report.
	 */
	public static void removeAllDynamicDataFilters(Element report) {
		
		V5Query.removeAllDynamicDataFilters(report, false);
	}
	
	/**
	 *  Does report have dynamic data filters on any query
	 *  
	 * @param report The report. 
	 * @return  Does report have dynamic data filters on any query
	 */
	public static boolean hasDynamicDataFilters(Element report) {
		
	    // The whole document is searched, not only the subtree under report.
	    List<Element> nonNullStartNodes = V5Query.findDynamicDataFilters_AllQueries(report.getDocument());
		return(nonNullStartNodes.size() > 0);
	}
	
	 /**
	  * <p/>
	  * Set the specified XML attribute.
	  */
	public static void setXMLAttribute(Document doc, String attrName, String attrValue) {
		// Document-level attributes are always written with output="no".
		setXMLAttribute(doc.getRootElement(), attrName, attrValue, "no");
		return;
	}
	
	/* map of query items we want to treat as global XML attributes
	 */
	private final static HashMap<String, HashSet<String>> queryElementsForGlobalXMLAttributes  = new HashMap<String, HashSet<String>>();
	
	/* add the name of the query item we want to treat as global XML attributes
	 */
	static {
		//  set attribute include setFilter and basedOn attributes
		HashSet<String> queryAttributesForGlobalXMLAttributes = new HashSet<String>(); 
		queryAttributesForGlobalXMLAttributes.add("RAP_setFilterItem");
		queryAttributesForGlobalXMLAttributes.add("RAP_basedOnItem");
		queryAttributesForGlobalXMLAttributes.add("RAP_filterLocale");
		// The same set object backs both entries, so a name added to it becomes global for
		// dataItemMemberSet and dataItemSet alike.
		queryElementsForGlobalXMLAttributes.put("dataItemMemberSet", queryAttributesForGlobalXMLAttributes); 
		queryElementsForGlobalXMLAttributes.put("dataItemSet", queryAttributesForGlobalXMLAttributes); 
	}
	
	/* pattern of a MUN, valid or not
	 */
	private static final Pattern MUNLHS   = Pattern.compile("\\[.*[^\\]]\\]->");
	
	/* pattern of a partial MUN assuming it is a valid MUN
	 * Looking for occurrences of "].["
	 * This would not match 'abc[x].["def"]' which is also a valid MUN component
	 *  
	 *  This pattern is useful when not caring what comes after the '].[' 
	 *  and only interested in the prefix up to ']'
	 */
	private static final Pattern ModelItemPart = Pattern.compile("[^\\]]\\]\\.\\[");
	
	/**
	 * Returns the equivalent global XMLAttribute name for the specified attrName,
	 * the attrName should be contained in a query element.
	 */
	private static String getGlobalXMLAttributeName(Element parent, String attrName) {
		return getGlobalXMLAttributeName(parent, attrName, null);
	}
	
	/**
	 * Returns the equivalent global XMLAttribute name for the specified attrName,
	 * the attrName should be contained in a query element. If newParentName is specified
	 * then it will be used as the parent name instead of the parent name located at location
	 * where the attribute is being set or looked up.
	 */
	private static String getGlobalXMLAttributeName(Element parent, String attrName, String newParentName) {
		
		String parentName = parent.getName();
		HashSet<String> queryAttributesForGlobalXMLAttributes = queryElementsForGlobalXMLAttributes.get(parentName); 
		
		//
		// check if the query item of the specified attribute is one of the query
		// items that we want to treat as global XML attributes 
		//
		if (queryAttributesForGlobalXMLAttributes != null && queryAttributesForGlobalXMLAttributes.contains(attrName)) {
		
			// A query item sits in selection under query, so the grandparent is taken as the
			// query. An item without a grandparent is not treated as global.
			Element query = parent.getParent() != null ? parent.getParent().getParent() : null;
			
			// save the query item XML attribute as a global XML attribute
			if (query != null) {
				// The key is a JSON object holding the attribute, query and item names,
				// XML-encoded and stored on the report root. Because it embeds the item name,
				// renaming an item needs renameGlobalXMLAttribute, or later lookups miss the
				// entry.
				JSONObject attr = new JSONObject();
				attr.put("attr", attrName);
				attr.put("query", query.attributeValue("name"));
				if (newParentName == null) {
					attr.put("item", parent.attributeValue("name"));
				}
				else {
					attr.put("item", newParentName);
				}
				String jsonPath = attr.toString();
				return XMLUtility.xmlencode(jsonPath);
			}
		}
		return null;
	}
	
	/**
	 * <p/>
	 * Set the specified XML attribute.
	 */
	public static void setXMLAttribute(Element parent, String inAttrName, String attrValue, String renderOption) {
		
		String attrName = getGlobalXMLAttributeName(parent, inAttrName);
		
		// save the query item XML attribute as a global XML attribute
		if (attrName != null) {
			// Global attributes are kept on the report root under the generated key instead of on
			// the item.
			parent = parent.getDocument().getRootElement();
		}
		else {
			attrName = inAttrName;
		}
		
		Element xmlAttributes = parent.element("XMLAttributes");
		if (xmlAttributes == null) {
			xmlAttributes = parent.addElement("XMLAttributes");
		}
		Element xmlAttribute = V5X.selectSingleNode(xmlAttributes, "//V5X//CHILD", "XMLAttribute", 
																	          "//V5X//ATTR", "name", attrName);
		if (xmlAttribute == null) {
			xmlAttribute = xmlAttributes.addElement("XMLAttribute");
		}
		// An attribute with the same name is overwritten in place, so a name appears at most once
		// per XMLAttributes.
		xmlAttribute.addAttribute("name", attrName);
		xmlAttribute.addAttribute("value", attrValue);
		// A null renderOption leaves any existing output attribute as it was.
		if (renderOption != null) {
			xmlAttribute.addAttribute("output", renderOption);
		}

		return;
	}
	/**
	 * <p/>
	 * remove the specified XML attribute.
	 */
	public static void removeXMLAttribute(Element inParent, String inAttrName) {

		boolean useGlobal = false;
		Element parent = inParent;
		String  attrName    = getGlobalXMLAttributeName(parent, inAttrName);
		
		// look up the query item XML attribute as a global XML attribute
		if (attrName != null) {
			useGlobal = true;
			parent = parent.getDocument().getRootElement();
		}
		else {
			attrName = inAttrName;
		}
		
		Element xmlAttribute = (Element) parent.selectSingleNode( V5X.select("XMLAttributes") +
				                                          V5X.subselect("XMLAttribute", "name", attrName));
		
		// When no global entry exists, an attribute stored on the item itself under the plain name
		// is removed instead.
		if ((xmlAttribute == null) && useGlobal) {
			xmlAttribute = (Element)inParent.selectSingleNode( V5X.select("XMLAttributes") +
                    V5X.subselect("XMLAttribute", "name", inAttrName));
		}
	
		if (xmlAttribute != null) {
		
			Element xmlAttributes = xmlAttribute.getParent();
			xmlAttribute.detach();
			
			// remove attributes node if there are no more attributes
			if (xmlAttributes.elements("XMLAttribute").size() == 0) {
				xmlAttributes.detach();
			}
		}
		
		return;
	}
	
	/**
	 * <p/>
	 * remove the specified XML attribute.
	 */
	public static void removeXMLAttribute(Document doc, String attrName) {
		removeXMLAttribute(doc.getRootElement(), attrName);
		return;
	}

	/**
	 * <p/>
	 * @return The XML attribute value of the specified XML attribute.
	 */
	public static String getXMLAttribute(Element parent, String attrName) {
		return(getXMLAttribute(parent, attrName, false));
	}

	/**
	 * <p/>
	 * @return The XML attribute value of the specified XML attribute.
	 */
	public static String getXMLAttribute(Element inParent, String inAttrName, boolean bStartsWith) {
		
		// A null parent gives null rather than an exception.
		if ( inParent == null ) {
			return null;
		}
	
		Element parent = inParent;
		boolean useGlobal = false;
		String attrName = getGlobalXMLAttributeName(parent, inAttrName);
		
		// get the query item XML attribute as a global XML attribute at artifact level
		if (attrName != null) {
			useGlobal = true;
			parent = parent.getDocument().getRootElement();
		}
		else {
			attrName = inAttrName;
		}
		
		// With bStartsWith, the first attribute whose name begins with attrName is returned.
		Element xmlAttribute = V5X.selectSingleNode(parent, "//V5X//CHILD", "XMLAttributes", 
																  "XMLAttribute", 
																  bStartsWith ? "//V5X//ATTR_STARTSWITH" : "//V5X//ATTR", 
																  "name", attrName);
		// Falls back to an attribute kept on the item itself under the plain name.
		if ((xmlAttribute == null) && useGlobal ) {
			xmlAttribute = V5X.selectSingleNode(inParent, "//V5X//CHILD", "XMLAttributes", 
					  "XMLAttribute", 
					  bStartsWith ? "//V5X//ATTR_STARTSWITH" : "//V5X//ATTR", 
					  "name", inAttrName);
		}
		if (xmlAttribute != null) {
			return(xmlAttribute.attributeValue("value"));
		}
		else {
			return(null);
		}
	}

	/**
	 * <p/>
	 * rename the specified global XML attribute with a new parent name
	 */
	public static void renameGlobalXMLAttribute(Element inParent, String inAttrName, String newParentName) {
		
		// create the current  global XML attribute name 
		String attrName = getGlobalXMLAttributeName(inParent, inAttrName);
		
		// verify that an XML attribute exists  
		if (attrName != null) {
			
			// Nothing changes unless an entry exists under the key built from the item's current
			// name. Call this before the item's name attribute is changed, since that key is
			// derived from it.
			Element parent = inParent.getDocument().getRootElement();
			Element xmlAttribute = V5X.selectSingleNode(parent, "//V5X//CHILD", "XMLAttributes", 
					"XMLAttribute", 
					"//V5X//ATTR", "name", attrName);
			
			// rename the attribute
			if (xmlAttribute != null) {
			
				// create the new global XML attribute name 
				String attrNewName = getGlobalXMLAttributeName(inParent, inAttrName, newParentName);
				xmlAttribute.addAttribute("name", attrNewName);
			}
		}
	}
	/**
	 * <p/>
	 * @return The XML attribute value of the specified XML attribute.
	 */
	public static String getXMLAttribute(Document doc, String attrName) {
		
		return(V5SpecHelper.getXMLAttribute(doc.getRootElement(), attrName));
	}
	
	
	/**
	 * Removes the data items referenced under the given node when they are no longer used.
	 */
	public static void deReferenceDataItems(Element reportSpec, V5Query query, Element node) {

		// While node is still attached to reportSpec, its own refDataItem attributes are found by
		// the checks below and keep those items in use.
		List<Element> elementsWithRDI = XMLUtility.selectNodes(node, ".//*[@refDataItem]");
		
		for(Element element : elementsWithRDI) {

			String rdi = element.attributeValue("refDataItem");
			
			defReferenceDataItemAndConditionalStyles(reportSpec, query, rdi);
		}
	}
	
	/** If a data item is unreferenced and the data item and its condition styles and style refs should be removed
	 */
	public static void defReferenceDataItemAndConditionalStyles(Element reportSpec, V5Query query, String rdi) {
		
		// Conditional styles are cleared before the unused check. A conditionalDataItem carries
		// refDataItem and refQuery, so outside the layouts it would otherwise keep the item
		// counted as used by removeDataItemIfUnused.
		if (!isDataItemReferencedInLayout(reportSpec, query.getQueryName(), rdi)) {
			// remove all conditional styles for the data item
			removeStylesForDataItem(reportSpec, query.getQueryName(), rdi);
		}
		
		// remove data item if not used
		V5SpecHelper.removeDataItemIfUnused(reportSpec, query, rdi);
	}
	
	
	/**
	 * Is the data item referenced in the layouts by an element bound to the given query?
	 *
	 */
	public static boolean isDataItemReferencedInLayout(Element reportSpec, String queryName, String rdi) {
		
		// conditionalStyles can be on, attributeRefs, namedConditionalStyleRefs, any of them reference a query and a data item
		// so use:
		//     select element, containing local attribute with rdi, 
		//            which also has ancestor element, containing local attribute with queryName
		//     select any elements with the name rdi, 
		//            which also are located anywhere under layouts element 
		//            which also have ancestor element, containing local attribute with queryName		
		
		// For example:
		/*
				<query name="Query1"> 
					<dataItem name="City" aggregate="none" rollupAggregate="none" rollupProcessing="default">
					<dataItem name="Age"  aggregate="none" rollupAggregate="none" rollupProcessing="default">
				<namedConditionalStyles>
					<namedConditionalStyle name="NamedStyle1">
						<conditionalStyle xsi:type="bands"  refDataItem="City" refQuery="Query1” bands”:1>
						<conditionalStyle xsi:type="bands"  refDataItem="Age"  refQuery="Query1” bands”:1>			
				<layoutAggregates>
					<layoutAggregate xsi:type="firstAggregateRef" refDataItem="City" ...>
					<layoutAggregate xsi:type="firstAggregateRef" refDataItem="Age"  ...>
						<conditionalStyleRef refConditionalStyle="NamedStyle1” refParentNamedConditionalStyles="layoutAggregates">					 
				<layouts>
					<list refQuery="Query1”>
					   <namedConditionalStyles>
					      <namedConditionalStyle name="NamedStyle2">
						      <conditionalStyle xsi:type="bands"  refDataItem="City" refQuery="Query1” bands”:1>
						      <conditionalStyle xsi:type="bands"  refDataItem="Age"  refQuery="Query1” bands”:1>			
						<conditionalStyleRefs refParentNamedConditionalStyles="namedConditionalStyles">
							<conditionalStyleRef refConditionalStyle="NamedStyle1”/>
						</conditionalStyleRefs>
						<conditionalStyleRefs refParentNamedConditionalStyles="headerRow">
							<conditionalStyleRef refConditionalStyle="NamedStyle2”/>
		*/

		List<Element> elementsWithRDI = XMLUtility.selectNodes(reportSpec, ".//*[@refDataItem=" + V5X.safeValue(rdi) + "][ancestor::*[local-name()='layouts']]");
		
		// Every ancestor carrying refQuery is compared, not only the nearest. So a reference
		// inside a nested container bound to another query still counts when an outer container
		// uses queryName.
		for(Element elementWithRDI : elementsWithRDI) {
			
			List<Element> elementsWithRefQuery = XMLUtility.selectNodes(elementWithRDI, "ancestor-or-self::*[@refQuery]");
			
			for(Element elementWithRefQuery : elementsWithRefQuery) {
				if (queryName.equals(elementWithRefQuery.attributeValue("refQuery"))) {
					return true;
				}
			}			
		}
		return false;
	}
	
	/**
	 * Remove named conditional styles from namedConditionalStyles containers for a data item.
	 * 
	 * @param reportSpec Report spec tree.
	 * @param queryName Name of query to remove data item from.
	 * @param dataItem Old name of data item being removed.
	 */
	public static void removeStylesForDataItem(Element reportSpec, String queryName, String dataItem) {

		Collection<String> deadStyles = new ArrayList<String>();
	    List<Element> conditionalDataItems = XMLUtility.selectNodes(reportSpec, ".//*[local-name()='conditionalDataItem'][@refQuery=" + V5X.safeValue(queryName) + "][@refDataItem=" + V5X.safeValue(dataItem) + "]");
		for(Element contditionalDataItem : conditionalDataItems) {
			// The style's name is read before it is detached, because references to it are removed
			// by name afterwards.
			deadStyles.add(contditionalDataItem.getParent().attributeValue("name"));
			contditionalDataItem.getParent().detach();
		}
		
		// Runs after the styles are detached so that containers emptied by that step go too.
		removeNodes(reportSpec, ".//*[local-name()='namedConditionalStyles'][not(*)]");
		
		removeDeadStyleRefs(reportSpec, deadStyles);

 	}
	
	
	/**
	 * <p>Removes the references to the named conditional styles found in the given collection.
	 * <p>
	 * This method also deletes conditionalStyleRefs containers left empty.
	 * 
	 * @param reportSpec Report spec.
	 * @param deadStyles Collection of names of the named conditional styles whose references are deleted.
	 */
	public static void removeDeadStyleRefs(Element reportSpec, Collection<String> deadStyles) {
		
		for(String deadStyle : deadStyles) {
			removeNodes(reportSpec, ".//*[@refConditionalStyle='"+ deadStyle + "']");
		}
		
		// Runs after the loop so conditionalStyleRefs containers emptied by removing the
		// references are dropped as well.
		removeNodes(reportSpec, ".//*[local-name()='conditionalStyleRefs'][not(*)]");
		
	}
	
	/** Removes the data item from the query if it is no longer referenced.
	 */
	public static void removeDataItemIfUnused(Element reportSpec, V5Query query, String dataItemName) {
		
		if (!isDataItemReferencedOutsideDrillBehavior(reportSpec, query.getQueryName(), dataItemName)) {
			removeDataItem(reportSpec, query, dataItemName);
		}
	}
	
	
	/**
	 * Is data item referenced in report, used to determine is the data item can be deleted
	 */
	public static boolean isDataItemReferencedOutsideDrillBehavior(Element reportSpec, String queryName, String dataItemName) {
		
		// conditionalStyles can be on, attributeRefs, namedConditionalStyleRefs, any of them reference a query and a data item
		// so use:
		//     select element, containing local attribute with rdi, 
		//            which also has ancestor element, containing local attribute with queryName
		//     select any elements with the name rdi, 
		//            which also are located anywhere under layouts element 
		//            which also have ancestor element, containing local attribute with queryName				
		List<Element> elementsWithRDI = XMLUtility.selectNodes(reportSpec, ".//*[@refDataItem=" + V5X.safeValue(dataItemName) + "][not(ancestor::drillBehavior | ancestor::drillSetsBehavior)]"); // references in drill behaviors are ignored
		
		// The selection above skips references under drillBehavior or drillSetsBehavior. An item
		// used only for drilling is therefore treated as unused and can be removed.
		for(Element elementWithRDI : elementsWithRDI) {
			
			List<Element> elementsWithRefQuery = XMLUtility.selectNodes(elementWithRDI, "ancestor-or-self::*[@refQuery]");
			
			for(Element elementWithRefQuery : elementsWithRefQuery) {
				if (queryName.equals(elementWithRefQuery.attributeValue("refQuery"))) {
					return true;
				}
			}			
		}
		
		// Expressions are only scanned when no layout or style reference bound to queryName was
		// found.
		if (isDataItemReferencedInQueries(reportSpec, queryName, dataItemName)) {
			return true;
		}
		
		return false;
	}
	
	/** Is the given data item name referenced in the owning query or in any qualified expression of the report
	 */
	public static boolean isDataItemReferencedInQueries(Element reportSpec, String queryName, String dataItemName) {

		// unqualified reference
		// [item]
		String refUnQualified = "[" + V5Query.escapeQueryExpressionReference(dataItemName) + "]";

		// qualified reference
		// [Query].[item]
		String refQualified = "[" + V5Query.escapeQueryExpressionReference(queryName) + "]." + refUnQualified;

		// With a null queryName the owning-query checks are skipped and only the report-wide
		// search below runs.
		Element queryElement = queryName == null ? null : V5X.selectSingleNode(reportSpec, "//V5X//CHILD", "queries", "query", "//V5X//ATTR", "name", queryName);

		if (queryElement != null) {
			
			// check whether the owning query references the data item
			
			// is it a dimension 
			if(V5X.selectSingleNode(queryElement, "dmTuplePartDataItemRef", "//V5X//ATTR", "refDataItem", dataItemName) != null) {
				// A dmTuplePartDataItemRef naming the item counts as a use even if no expression
				// mentions it.
				return true;
			}
			
			// else is it referenced in an expression
			
			String re = V5Query.getRegExForExpressionReferences(refUnQualified);

			List<Element> expressionNodes = XMLUtility.selectNodes(queryElement, QueryExpressionPattern);

			for (Element expressionNode : expressionNodes) {
				
				// String.matches tests the whole text, so the pattern from
				// getRegExForExpressionReferences must account for the entire expression, not just
				// the reference. Inside the owning query the bare form is enough, e.g. "[Year]"
				// for item Year.
				if (expressionNode.getText().matches(re)) {
					return true;
				}
			}
		}

		// check query expressions outside the owning query

		String re = V5Query.getRegExForExpressionReferences(refQualified);
		
		// Every query, including the owning one, plus report expressions and conditions, is
		// scanned for the qualified form only. For query Query1 and item Year that is
		// "[Query1].[Year]", built from names passed through escapeQueryExpressionReference.
		List<Element> expressionElements = XMLUtility.selectNodes(reportSpec, ".//*[local-name()='expression'] | .//*[local-name()='filterExpression'] | .//*[local-name()='reportExpression'] | .//*[local-name()='reportCondition']");

		for (Element expressionElement : expressionElements) {

			if (expressionElement.getText().matches(re)) {
				return true;
			}
		}

		return false;
	}	
	
	/**
	 * Remove the given data item from the specified query.
	 * 
	 * @param reportSpec Report spec tree.
	 * @param query The query containing the data item to remove.
	 * @param dataItemName The name of the data item being removed.

	 * @return The detached data item element.
	 */
	public static Element removeDataItem(Element reportSpec, V5Query query, String dataItemName) {
		
		Element dataItemElement = query.findItem(dataItemName);
		if (dataItemElement != null) {
			
			// remove data item
			dataItemElement.detach();
			
			// A level is dropped here only when it has a single key and that key points at the
			// removed item. Levels with two or more keys survive and just lose the matching key in
			// the next step.
			removeNodes(query.getQuerySelection().getParent(), "./*[local-name()='dimensionInfo']//*[local-name()='level'][not(./*[local-name()='keys']/*[local-name()='key'][2])][./*[local-name()='keys']/*[local-name()='key'][@refDataItem=" + V5X.safeValue(dataItemName) + "]]");
			
			removeNodes(query.getQuerySelection().getParent(), V5X.selectPath("//V5X//CHILD", "dimensionInfo", 
																			  "//V5X//ANY",
																			  "//V5X//ANYCHILD",
																			  "//V5X//ATTR", "refDataItem", dataItemName));
			
			// This must run after the two removals above. It drops levelRefs whose refLevel no
			// longer names any level left in the dimensionInfo.
			removeNodes(query.getQuerySelection().getParent(), "./*[local-name()='dimensionInfo']//*[local-name()='levelRef'][@refLevel][not(@refLevel=ancestor::*[local-name()='dimensionInfo']//*[local-name()='level']/@name)]");

			// The parent of the selection is the query, so its parent is the queries element
			// fixContainers expects. Filter, dimension, fact, member set and slicer containers
			// emptied above are removed.
			fixContainers(query.getQuerySelection().getParent().getParent());
			
			// remove referenced data items
			Set<String> refs = getDataItemReferences(dataItemElement);
			for(String ref : refs) {
				
				removeDataItemIfUnused(reportSpec, query, ref);
			}
		
		}
		
		// return child element, so that cut/paste can be handled easily
		return dataItemElement;
		
	}
	
	/**
	 * Get a list (as a set of unique data item names) referenced by a data item
	 */
	public static Set<String> getDataItemReferences(Element dataItemElement) {
		
		Set<String> refs = null;
		
		// get data item references from an expression
		Element expressionElement = (Element)dataItemElement.selectSingleNode(".//*[local-name()='expression']");
		// Only the first expression is parsed, and dmTuplePartDataItemRef references are added to
		// its result.
		if (expressionElement != null) {
			refs = getDataItemReferencesInExpression(expressionElement.getText());
		}
 
		 if (refs == null) {
			 refs = new HashSet<String>();
		 }
		 
		 
		// add dmTuplePartDataItemRef references
		List<Element> dmTuplePartDataItemRefs = XMLUtility.selectNodes(dataItemElement, ".//*[local-name()='dmTuplePartDataItemRef'][@refDataItem]");
		for(Element dmTuplePartDataItemRef : dmTuplePartDataItemRefs) {
			refs.add(dmTuplePartDataItemRef.attributeValue("refDataItem"));
		}		
		
		return refs;
		
	}
	
	/**
	 * Parse the given expression and return the set of unique bare data item names used within the expression string
	 */
	public static Set<String> getDataItemReferencesInExpression(String expression) {
		
		Set<String> refs = new HashSet<String>();
		
		// bracketed references not preceded or followed by a '.'
		String re = "(?=[^\\.]|^)\\[(.*?[^\\]])\\](?=[^\\.\\]]|$)";
		// For "[Revenue] * [Cost]" this yields {"Revenue", "Cost"}.
		Matcher matcher = Pattern.compile(re).matcher(expression);
		while (matcher.find()) {
			String match = matcher.group();
			refs.add(match.substring(1, match.length()-1)); // remove leading and trailing square brackets e.g. [XXX.YYY] => XXX.YYY
		}
		
        return refs;
	}

	/**
	 * Remove query containers left empty after a child item has been deleted
	 * @param queriesElement The queries element
	 */
	public static void fixContainers(Element queriesElement) {
		
		// The paths starting with *[local-name()='query'] are relative, so the queries element
		// itself must be passed.
		removeNodes(queriesElement, "*[local-name()='query']/*[local-name()='detailFilters'][not(*[local-name()='detailFilter'])]" +
									"  | *[local-name()='query']/*[local-name()='summaryFilters'][not(*[local-name()='summaryFilter'])]");
		
		removeNodes(queriesElement, ".//*[local-name()='dimensionInfo']/*[local-name()='dimensions'][not(*[local-name()='dimension'])]");
		
		removeNodes(queriesElement, ".//*[local-name()='dimensionInfo']/*[local-name()='factList'][not(*[local-name()='fact'])]");
		
	    removeNodes(queriesElement, "*[local-name()='query']/*[local-name()='memberSetStructure']//*[local-name()='memberSets'][not(*[local-name()='memberSet'])]");
		
	    removeNodes(queriesElement, "*[local-name()='query']/*[local-name()='slicer'][not(*[local-name()='slicerMemberSet'] or *[local-name()='contextSlice'])]");

	}
	
	/** Remove nodes from a tree given an xpath
	 */
	public static void removeNodes(Element reportSpec, String xpath) {
	    List<Element> matchingNodes = XMLUtility.selectNodes(reportSpec, xpath);
		for(Element matchingNode : matchingNodes) {
			matchingNode.detach();
		}
	}
	
	/** Remove the first node matching an xpath from a tree
	 */
	public static void removeNode(Element reportSpec, String xpath) {
		Node matchingNode = reportSpec.selectSingleNode(xpath);
		matchingNode.detach();
	}
	
	/**
	 * <p>Removes leaf nodes with a given name, meaning the nodes are not removed if they contain
	 * child nodes.
	 * 
	 * @param parent Parent of the node to remove.
	 * @param nodeName Name of node to remove.
	 */
	public static void removeLeafNodesByName(Element parent, String nodeName) {
		
		// Only element children count, so an element holding only text is still removed.
		removeNodes(parent, V5X.select(nodeName) + "[not(./*)]");
	}
	
	
	/**
	 * <p>Creates a shallow copy of the given element. All of the element's attributes are copied but
	 * none of the element's child elements are copied.
	 * 
	 * @param source Element to copy from.
	 * @return Shallow copy of the element. 
	 */
	public static Element shallowCopy(Element source) {
		
        // The copy has no parent, children or text.
        Element copy = DocumentHelper.createElement(DocumentHelper.createQName(source.getName(), source.getNamespace()));
        copyAttributes(source, copy);
        return copy;
	}
	
	/**
	 * <p>Copy all attributes from the source element to the target element.
	 * 
	 * @param source Element to copy from.
	 * @param target Element to copy to.
	 */
	public static void copyAttributes(Element source, Element target) {

        List<Attribute> attributes = source.attributes();
        for(Attribute attr : attributes) {
        	target.addAttribute(attr.getName(), attr.getValue());
        }
	}
	
	
	/**
	 * Create new query with source and selection elements populated
	 */
	public static Element createNewQuery(V5Query query) {

		// get queries 
		Element queriesElement = (Element)query.getQuerySelection().getDocument().selectSingleNode(V5X.select("queries"));
		
		// create the new query, get unique name for the query
		Element newQueryElement = queriesElement.addElement("query");
		// The name is made unique across the whole document from the root "Query2", so if Query2
		// is taken the new query becomes "Query21".
		newQueryElement.addAttribute("name", findUniqueName(query.getQueryElement().getDocument().getRootElement(), ".//*", "Query2"));
		
		// add a copy of the old query's source, before the selection
		Element sourceElement = (Element)query.getQuerySelection().getParent().selectSingleNode(V5X.selectImmediateChildren("source"));
		// The source copy is added before selection so the children stay in source, selection
		// order. The old query must have a source child.
		newQueryElement.add((Element)sourceElement.clone());
		
		// add selection
		DocumentHelper.makeElement(newQueryElement, "selection");
		
		return newQueryElement;
	}
	
	
	/**
	 * Get the innermost nested crosstab nodes element from an edge
	 * 
	 * @param crosstabEdge
	 */
	public static Element getInnerMostNestedCrosstabNodes(Element crosstabEdge) {
		
		// select nested nodes element without a nested nested nodes element child 
		if (crosstabEdge != null) {
			return (Element)crosstabEdge.selectSingleNode(V5X.select("crosstabNestedNodes") + "[not(" + V5X.select("crosstabNestedNodes") + ")]");
		}
		
		return null;
	}
	
	/**
	 * Tag a query added by change Display Type action as a query added by un-charted to cross tab cell.
	 * @param query V5Query object which will be saved.
	 */
	public static void tagQueryAsAddByChangeDisplayTypeAction(V5Query query) {
		Element report = query.getQueryElement().getDocument().getRootElement();
		// The report-level XMLAttribute is named after the query and holds
		// RAP_CHART_MATRIX_CELL_QUERY as its value, with no output attribute set.
		// deleteQueryAddedByChangeDisplayTypeAction finds it by the query name.
		V5SpecHelper.setXMLAttribute(report, query.getQueryName(), RAP_CHART_MATRIX_CELL_QUERY, null);		
	}
	
	/**
	 * If a query added by change Display Type action now has no means of referencing it, delete it.
	 * @param nodeInReport A node to access the DOM to search for the query.
	 * @param queryName Query name save as the key of a report level XMLAttribute.
	 */
	public static void deleteQueryAddedByChangeDisplayTypeAction(Element nodeInReport, String queryName) {
		Element reportNode = nodeInReport.getDocument().getRootElement();
		String value = getXMLAttribute(reportNode, queryName);
		if (RAP_CHART_MATRIX_CELL_QUERY.equals(value)) {
			// The query is removed only while no element in the document refers to it through
			// refQuery, and its marker attribute goes with it.
			Node elementReferenceQuery = reportNode.getDocument().selectSingleNode(V5X.selectByAttr("refQuery", queryName));
			if (elementReferenceQuery == null) {
				Element query = (Element) reportNode.getDocument().selectSingleNode(V5X.select("query", "name", queryName));
				if (query != null) {
					query.detach();
					removeXMLAttribute(reportNode, queryName);
				}
			}
		}
	}
	
	/**
	 * Detaches nodeToDetach, then climbs the tree. A parent is detached if it has no children
	 * left, and the parent of a detached "contents" element is detached whatever it still holds.
	 * E.g. for cell/contents/text, removing text removes contents once empty, then always removes
	 * cell too. The climb stops at the first non-empty parent not directly above a "contents".
	 */
	public static void detachAndCleanupContents(Element nodeToDetach) {
    	boolean alwaysDetach = true;
    	Element currentNode = nodeToDetach;
        while (currentNode != null) {
        	Element parentNode = currentNode.getParent();
        	
        	if (!alwaysDetach) {
        		List<Element> children = currentNode.elements();
        		if (children.size() > 0) {
        			break;
        		}
        	}
            currentNode.detach();
        	alwaysDetach = "contents".equals(currentNode.getName());
        	currentNode = parentNode;
        }
	}
	
	public static V5DataContainer getDefaultDataContainer(Document report) throws ActionException {
		// Asks GetInfo only for display type ids, shaped as
		// <Action><include><displayTypeId/></include></Action>.
		Element actionArgs = DocumentHelper.createElement("Action");
		actionArgs.addElement("include").addElement("displayTypeId");
		RAPReport rapReport = new RAPReport(report);
		GetInfo getInfo = new GetInfo();
		ReportInfo reportInfo = getInfo.getInfo(rapReport, actionArgs);
		// A default container exists only when the report has exactly one data container;
		// otherwise null is returned.
		if (reportInfo.getNumberOfDataContainer() == 1) {
			String layoutId = (String) reportInfo.getDataContainerIds().iterator().next();
			
			return V5DataContainerFactory.create(report.getRootElement(), layoutId);
		}

		return null;
	}

	public static List<Element> getLayoutComponentsByQuery(Element report, String queryName) {
		
		List<Element> elements = V5X.selectNodes(report, "layouts", 
				                                               "//V5X//ANY", 
				                                               "//V5X//CHILDATTR", "refQuery", queryName);
		// visualizations have multiple layout elements for a query, with only one having the refQuery at the viz node
		// though only want one node per viz
		// so avoid returning more than one node for a viz node and at the same time only traverse the report spec once
		// cache which nodes you have added as you process them
		HashSet<Element> existingLayoutElements = new HashSet<Element>();
		ArrayList<Element> layoutElements = new ArrayList<Element>();
		
		if (elements.size() > 0) {
			// Lists, crosstabs and charts are added as found, and a vizDataSet is replaced by its
			// enclosing viz, added once. Other elements bound to the query are ignored.
			for (Element element : elements) {
				String name = element.getName();
				if ("list".equals(name) ||
					"crosstab".equals(name) ||
					V5RSXChart.isChart(name))
				{
					layoutElements.add(element); 
				}
				else if ("vizDataSet".equals(name)) {
					// retrieves viz element from viz data set element
					Element parentViz = getAncestor(element, "viz");
					if (!existingLayoutElements.contains(parentViz)) {
						existingLayoutElements.add(parentViz);
						layoutElements.add(parentViz);
					}
				}				
			}
		}
		
		return layoutElements; 
	}

	public static List<Element> getListLayoutComponentByQuery(Element report, String queryName) {
		
		List<Element> elements = V5X.selectNodes(report, "layouts", 
				                                               "//V5X//ANY", "list", 
                                                               "//V5X//ATTR", "refQuery", queryName);
				
		return elements; 
	}
	
	/**
	 * <p/>
	 * @param report
	 * @return a list of query references that are being used in the layout
	 */
	public static HashSet<String> getQueriesInLayout(Element report) {
		
		HashSet<String> refQueryNames = new HashSet<String>(); 
		List<Element> layoutElements = V5X.selectNodes(report, "layouts", 
															"//V5X//ANYCHILD", 
															"//V5X//ATTR_DEFINED", "refQuery");
		
		for (Element layoutElement : layoutElements) {
			refQueryNames.add(layoutElement.attributeValue("refQuery"));
		}
		
		return refQueryNames; 
	}
	
	/**
	 * Sets a value to the named CSS name/value pair. If the value already exists it is replaced
	 * @param cssString  the full CSS value string i.e. "color:#666666; text-align:left".
	 * @param name  the name of the name/value pair that we want to set.
	 * @return The full CSS string with the new name/value pair.
	 */
	public static String setCSSValue(String cssString, String name, String value)
	{
		final String separator = ":";
		StringBuilder result = new StringBuilder();
		if (cssString == null || cssString.length() == 0)
		{
			appendCSSNVPair(result, name, value);
		}
		else
		{
			// The old pair is removed and the new one appended at the end. For "color:#666666;
			// text-align:left" with color set to red, the result is " text-align:left;color:red".
			result.append(stripCSSAttribute(cssString, name));
			appendCSSNVPair(result, name, value);
		}
		return result.toString();
	}
	
	/**
	 * Strips the named attribute from the CSS value string.
	 * @param cssString the full CSS value string i.e. "color:#666666; text-align:left".
	 * @param name the name of the name/value pair to remove i.e. "color"
	 * @return returns the CSS value string void of the named the name/value pair.
	 */
	public static String stripCSSAttribute(String cssString, String name)
	{				
		// A null cssString or a null or empty name gives null.
		if (cssString == null || name == null || name.length() == 0)
		{
			return null;
		}
		Matcher nameMatcher = Pattern.compile("(^|[;\\s])" + Pattern.quote(name) + "\\s*:").matcher(cssString);
		int indexOfName = nameMatcher.find() ? nameMatcher.end(1) : -1;
		if (indexOfName == -1)
		{
			return cssString;
		}
		 // Everything from the first property called name up to and including the next ';' is
		 // removed. For a last pair, as in "a:1;color:red", the leftover trailing ';' is trimmed
		 // to give "a:1".
		 int indexOfSparator = cssString.indexOf(';', indexOfName + 1);
		 
		String result = cssString.substring(0,indexOfName);
		if (indexOfSparator > 0)
		{
			result += cssString.substring(indexOfSparator +1, cssString.length()); 
		}
		
		if (result.endsWith(";"))
		{
			result = result.substring(0, result.length() - 1);
		}
		
		return result;
	}
	
	private static void appendCSSNVPair(StringBuilder stringBuilder, String name, String value)
	{
		// A ';' is added only when something precedes the new pair.
		if (stringBuilder.length() > 0)
		{
			stringBuilder.append(";");
		}
		stringBuilder.append(name);
		stringBuilder.append(":");
		stringBuilder.append(value);
	}

	/**
	 * Parse the CSS string and return a Map of properties
	 * @param sCSSValue a CSS string to be parsed
	 * @return Return a Map of name/value pairs.  The map-key contains the property name, the map-value holds the value
	 */
	public static Map<String, String> getCSSProperties (String sCSSValue)
	{
		// StringTokenizer skips empty segments and nothing is trimmed, so "color:red; width:5"
		// yields the keys "color" and " width".
		StringTokenizer stringTokens = new StringTokenizer(sCSSValue, ";");
		Map<String, String>cssPropertiesMap = new HashMap<String, String>();
		while (stringTokens.hasMoreTokens())
		{
			String cssPropertyAndValue = stringTokens.nextToken();
			String[] parms = cssPropertyAndValue.split(":", 2);
			if (parms.length == 2)
			{
				cssPropertiesMap.put(parms[0], parms[1]);
			}
		}
		return cssPropertiesMap;
	}
	
	/**
	 * Finds the linked drill item for the given query and data item.
	 * @param report the current report document to find the linked drill items
	 * @param queryName - the name of the query to which the refDataItem belongs
	 * @param refDataItem - the name of the data item
	 * @return returns the DOM element node for the linked drill item containing the matching refQuery and refDataItem value.
	 */
	public static Element getLinkedDrillItem(Document report, String queryName, String refDataItem)
	{
		return V5X.selectSingleNode(report.getRootElement(), "linkedDrillItem",
								"//V5X//ATTR", "refQuery", queryName, 
								"//V5X//ATTR", "refDataItem", refDataItem);
	}
	
	/**
	 * Sometimes it is necessary to keep the LinkedDrillItem in sync with the name of the data item.
	 * @param queryName - The name of the query to which the data item refDataItem belongs.
	 * @param rdiElement - the conditional data set element  
	 * @param newRefDataItem - The new name of the refDataItem in the render specs.
	 */
	public static void updateRDIOfLinkedDrillItem(String queryName, Element rdiElement, String newRefDataItem)
	{
		// The lookup uses rdiElement's current refDataItem, so this must run before that attribute
		// is renamed.
		Element linkedDrillItem = V5SpecHelper.getLinkedDrillItem(rdiElement.getDocument(), queryName, rdiElement.attributeValue("refDataItem"));
		if (linkedDrillItem != null)
		{
			linkedDrillItem.addAttribute("refDataItem", newRefDataItem);
		}

	}
	/**
	 * Updates the first sortItem with the same refDataItem, or appends a new one at the end. A
	 * null sortOrder removes the attribute from an existing item and omits it from a new one.
	 */
	public static void addSortItem(Element sortList, String refDataItem, String sortOrder) {
		for (Element sortItem : sortList.elements()) {
			if (refDataItem.equals(sortItem.attributeValue("refDataItem"))) {
				if (sortOrder != null) {
					sortItem.addAttribute("sortOrder", sortOrder);
				}
				else {
					Attribute attr = sortItem.attribute("sortOrder");
					if (attr != null) {
						sortItem.remove(attr);
					}
				}
				
				return;
			}
		}
		
		Element newSortItem = sortList.addElement("sortItem");
		newSortItem.addAttribute("refDataItem", refDataItem);
		if (sortOrder != null) {
			newSortItem.addAttribute("sortOrder", sortOrder);
		}
	}
	
	/***
	 * Searches for the first ancestor of an element with the given name.
	 * It steps up the tree and returns the first element that matches.
	 * @param sourceElement - the element whose ancestor we want to find.
	 * @param ancestorNodeName - the name of the ancestor element we are looking for.
	 * @return - the first matching ancestor element.
	 */
	public static Element getAncestor(Element sourceElement, String ancestorNodeName)
	{
		if (sourceElement != null)
		{
			for (Element searchElement = sourceElement.getParent(); searchElement != null; searchElement = searchElement.getParent())
			{
				if (searchElement.getName().equals(ancestorNodeName))
				{
					return searchElement;
				}
			}
		}
		return null;
	}
	
	public static Element getAncestor(Element sourceElement, Collection<String> ancestorNodeNames)
	{
		if (sourceElement != null)
		{
			for (Element searchElement = sourceElement.getParent(); searchElement != null; searchElement = searchElement.getParent())
			{
				if (ancestorNodeNames.contains(searchElement.getName()))
				{
					return searchElement;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns all ancestors of the element that have the given local name.
	 * @param sourceElement the search starts at this element
	 * @param ancestorNodeName the local name of the ancestors to find
	 * @return the matching ancestor elements.
	 */
	public static List<Element> getAncestors(Element sourceElement, String ancestorNodeName)
	{
		List<Element> elAncestors = XMLUtility.selectNodes(sourceElement, "ancestor::*[local-name()='" + ancestorNodeName + "']");
		return elAncestors;
	}
	
	/**
	 * Escapes a text filter value for inclusion in the v5 spec.  
	 * Apostrophe is the ONLY special character which must be escaped using another apostophe, aka quoting the quote.
	 * @param value a value containing zero or more apostrophes within the string.
	 * @return the same string with the apostrophes escaped with another apostrophe.
	 */
	public static String getV5SafeFilterValue(String  value)
	{
	    // The capacity covers the worst case where every character is an apostrophe. "O'Brien"
	    // becomes "O''Brien".
	    int rsize = value.length() * 2;
	    StringBuffer sbuf = new StringBuffer(rsize);

		 for (int i = 0; i < value.length(); i++)
		 {
		   char x = value.charAt(i);
		   switch (x)
		   {
		       case '\'': sbuf.append("''"); break; 
		       default: sbuf.append(x); break;
		   }
		 }
	    return(sbuf.toString());
	}
	
	public static void resetCustomizedLabels(V5DataContainer container, Element layoutNode, String itemName)
	{
		resetCustomizedLabels(container, layoutNode, itemName, null);
	}
	
	public static void resetCustomizedLabels(V5DataContainer container, String itemName, String refVariable) {
		
		if (container != null) {
			Element cdsParent = container.findItemLabelByRDI(itemName);
			resetCustomizedLabels(container, cdsParent, itemName, refVariable);
		}
	}
	
	/**
	 * Removes conditional label sources (all, or only those for refVariable). A static label is
	 * turned back into a member caption for crosstabs, or a data item label bound to itemName
	 * otherwise. The rp_name XMLAttribute two levels above cdsParent is dropped. container must
	 * not be null when cdsParent holds a static label.
	 */
	public static void resetCustomizedLabels(V5DataContainer container, Element cdsParent, String itemName, String refVariable) {
		
		if (cdsParent != null) {
		
			List<Element> localizedDataSources;
			
			if (refVariable == null) {
				localizedDataSources = cdsParent.elements("conditionalDataSources");
			}
			else {
				localizedDataSources = V5X.selectNodes(cdsParent, "conditionalDataSources", "//V5X//ATTR","refVariable",refVariable);
			}
			
			for (Element dataSources : localizedDataSources) {
				dataSources.detach();
			}

			Element staticTextLabel = V5X.selectSingleNode(cdsParent, "dataSource", "staticValue");
			if (staticTextLabel != null) {
				Element dataSourceNode = staticTextLabel.getParent();
				if (container.getType().equals("crosstab")) {
					dataSourceNode.addElement("memberCaption");
				}
				else {
					Element dataItemLabel = dataSourceNode.addElement("dataItemLabel");
					dataItemLabel.addAttribute("refDataItem", itemName);
				}
				staticTextLabel.detach();
			}

			removeXMLAttribute(cdsParent.getParent().getParent(), "rp_name");
		}
	}
	
	/** Sets the drillUpDown flag to true in the report.
	 *
	 * @param report V5 spec report.
	 */
	public static void setDrillUpDownFlag(Document report) {
		
		Element drillBehaviorNode = V5X.selectSingleNode(report, "//V5X//CHILD", "drillBehavior");
		
		// Create new drillBehavior node if one doesn't already exist.
		if (drillBehaviorNode == null) {
			// Create drillBehavior node.
			drillBehaviorNode = report.getRootElement().addElement("drillBehavior");
			
			// specify the drillBehavior is not model based.
			drillBehaviorNode.addAttribute("modelBasedDrillThru", "false");
		}
		
		// An existing drillBehavior keeps its other attributes; only a newly created one gets
		// modelBasedDrillThru="false".
		drillBehaviorNode.addAttribute("drillUpDown", "true");

	}
	
	/**
	 * Finds the container for an object based on its references
	 * @param element The child element
	 * @return The parent container
	 */
	public static Element findParentContainer(Element element) {
		
		// The search starts at the parent. The first data container with refQuery, or any viz even
		// without refQuery, is returned, and reaching a page gives null.
		Element check = element.getParent();
		while (check != null) {
			if ((check.attributeValue("refQuery") != null) && V5DataContainerFactory.isDataContainer(check)) {
				return check;
			}
			else if ("viz".equals(check.getName()) ) {
				return check;
			}
			else if ("page".equals(check.getName())) {
				// stop looking when we hit the page
				return null;
			}
			check = check.getParent();
		}
		return null;
	}
	
	/**
	 * Remove any master detail links that contain a certain dataItemContext
	 * @param dataContainer Layout container for the item being removed, <list>, <repeater>, <crosstab>, etc
	 * @param rdi The refDataItem of the dataItemContext
	 */
	public static void removeContainedMasterDetail(Element dataContainer, String rdi) {
		List<Element> nodes = V5X.selectNodes(dataContainer, "masterDetailLinks", "masterContext", "//V5X//CHILD", "dataItemContext", "//V5X//ATTR", "refDataItem", rdi);
		for (Element node : nodes) {
			// The whole masterDetailLink holding the matching dataItemContext is removed, and its
			// masterDetailLinks container too once it is empty.
			Element masterDetailLink = getAncestor(node, "masterDetailLink");
			Element masterDetailLinks = masterDetailLink.getParent();
			masterDetailLink.detach();
			if (masterDetailLinks.elements().size() == 0) {
				if (masterDetailLinks.getParent() != null) {
					masterDetailLinks.detach();
				}
			}
		}
		
	}
	
	/**
	 * Detail filtering is not available if ignoreFilterContext is true AND a query has a member set structure.
	 * @param report the report spec
	 * @return true if ignoreFilterContext is not true or if no query has a member set structure.
	 */
	public static boolean isDetailFilteringAvailable(Element report) {
		
		// Both conditions must hold to disable detail filtering; a report without
		// ignoreFilterContext="true" always allows it.
		if ("true".equals(report.attributeValue("ignoreFilterContext")) &&
			       (V5X.selectSingleNode(report, "//V5X//CHILD", "queries", "query", "memberSetStructure") != null)) {
			return false;
		}
		return true;
	}
	

	/**
	 * Finds the last prompt page of a layout.
	 * @param layoutElement - The layout for a container.
	 * @return - The last page of the layout's promptPages, or null if there is none.
	 */
	public static Element getLastPromptPage (Element layoutElement)
	{
		Element lastPromptPage = null;
		Element promptPages = layoutElement.element("promptPages");
		
		if (promptPages != null)
		{
			List<Element> pages = promptPages.elements("page");
			if (pages.size() > 0) 
			{
				lastPromptPage = pages.get(pages.size() - 1);
			}
		}
		return lastPromptPage;
	}
	

	/**
	 * Returns true if the detail container uses the master query and contains no nested master detail links.
	 * @param masterQueryName the query name to match.
	 * @param detailContainer the table element whose queryName we want to match the master query.
	 * @return Return true if an innermost detail container has the same query name.
	 */
	public static boolean ifInnerMostDetailContainerWithSameQuery(String masterQueryName, Element detailContainer)
	{
		final String QUERY_XPATH = "//V5X//CHILD";
		// A null masterQueryName gives false. Otherwise the container must use that query and have
		// no masterDetailLink below it.
		return ( masterQueryName != null && 
				 masterQueryName.equals(detailContainer.attributeValue("refQuery")) && 
				 V5X.selectNodes(detailContainer, QUERY_XPATH, 
						 "//V5X//ANYCHILD", 
						 "//V5X//ANY", 
						 "masterDetailLinks", QUERY_XPATH, "masterDetailLink"
						 ).isEmpty() );
	}
	
	/**
	 * Clone the specified query and assign to the given container.
	 * @param container the container whose query we want to clone.
	 * @param v5Query Reference to the v5Query of the container that will be cloned this
	 * is used to find the old query name and to redirect the container to the new query.
	 * @return v5Query the cloned query with a unique query name attached to the DOM.
	 */
	public static V5Query cloneQueryAndRedirectContainer(Element container, V5Query v5Query)
	{

		// createCopy gives a detached deep copy, which is renamed before it is attached.
		Element clonedQuery = (Element)v5Query.getQueryElement().createCopy(); 
		
		// find a new unique name
		String newQueryName = findUniqueName(v5Query.getQueryElement().getParent(), ".//*", "Query");
		clonedQuery.addAttribute("name", newQueryName);
		
		// attach the new entry to the queries element.
		v5Query.getQueryElement().getParent().add(clonedQuery);
		
		//redirect the container object to the new query
		List<Element> elementsWithRefQuery = V5X.selectNodes(container, "//V5X//ANYCHILD", "//V5X//ATTR", "refQuery", v5Query.getQueryName());
		
		for (Element elementWithRefQuery : elementsWithRefQuery)
		{
			elementWithRefQuery.addAttribute("refQuery", newQueryName);
		}

		// finally replace the query on the container
		if (container.attribute("refQuery") != null)
		{ 
			// The container's own refQuery is changed only if it already has one.
			container.addAttribute("refQuery", newQueryName);
		}
		
		return new V5Query(clonedQuery, newQueryName);
			
	}
	
	public static boolean compareLocales(String locale1, String locale2, boolean languageComponentOnly) {
		
		// A null on either side counts as equal.
		if (locale1!=null && locale2 != null) {
			
			if (!languageComponentOnly) {
				return locale1.equals(locale2);
			}
			else {
				// Just compare language root in locale, 
				// might need to do something more robust
				String language1 = locale1.substring(0,2);
				String language2 = locale2.substring(0,2);
				
				return language1.equals(language2);
			}
		}
		else{
			return true;
		}
		
	}
	
	public static String getListSeparator(Document doc)
	{
		String eListSeparator = V5SpecHelper.getXMLAttribute(doc.getRootElement(), "listSeparator");
		return eListSeparator;
	}

	public static boolean useSetFilterForSliders(Document doc)
	{
		// The presence of DesktopV5ReportGenerator is enough; otherwise
		// RAP_SetFilterSlidersEnabled must be exactly "true".
		return V5SpecHelper.getXMLAttribute(doc.getRootElement(), "DesktopV5ReportGenerator") != null || // always set filter if DesktopV5ReportGenerator
			   "true".equals(V5SpecHelper.getXMLAttribute(doc.getRootElement(), "RAP_SetFilterSlidersEnabled"));
	}


	public static Element getLinkedSetItem(V5Query query, Element setElement)
	{
		String linkedElementName = null;
		
		// reports from the desktop generator link items by the no-rollup name prefix
		if (V5SpecHelper.getXMLAttribute(query.getQueryElement().getDocument().getRootElement(), "DesktopV5ReportGenerator") != null){
		
			String elementName = setElement.attributeValue("name");
			
			// For reports from the desktop generator the prefix is toggled, so "Sales" links to
			// "_NOROLLLUP_Sales" and back.
			linkedElementName = elementName.startsWith("_NOROLLLUP_") ? elementName.substring("_NOROLLLUP_".length()) : "_NOROLLLUP_" + elementName;
		}
		else { 
			// RAP_LinkedSetItem is not one of the global attribute names, so it is read from
			// setElement's own XMLAttributes.
			linkedElementName = V5SpecHelper.getXMLAttribute(setElement, "RAP_LinkedSetItem");
		}
		
		if (linkedElementName != null) {
			return query.findItem(linkedElementName);
		}
		return null;
	}

	
	public static boolean isNoRollupItem(V5Query query, String rdiName) {
		if ((rdiName != null) && (query != null)) {
			// Only desktop-generated reports have no-rollup items; every other report gives false.
			if (V5SpecHelper.getXMLAttribute(query.getQueryElement().getDocument().getRootElement(), "DesktopV5ReportGenerator") != null) {
				return rdiName.startsWith("_NOROLLLUP_");
			}
		}
		return false;
	}
	
	public static boolean isMeasureSetItem(boolean isMeasure,boolean checkANSFormOnly, String itemName, V5Query v5Query, 
			                               ActionEnv env) throws ActionException {
		// Non-measures are never set items. A measure with a root member set is one; otherwise,
		// unless checkANSFormOnly, an item the service reports as non-numeric counts. Without env
		// or a service interface that second test is skipped and false is returned.
		if (isMeasure) {
		  if (V5DrillUpDownWithBehaviors.getRootMemberSet(v5Query.getQueryElement().getDocument().getRootElement(), v5Query.getQueryName(), itemName) != null) {
			  return true;
		  }
		  else if(!checkANSFormOnly) {
			  Element dataItem = v5Query.findItem(itemName);
			  if (dataItem != null && env != null && env.hasNorbeviaServiceInterface()) {
				  V5QueryItem queryItem = new V5QueryItem(env, v5Query, dataItem);
				  if (!queryItem.requestIsNumeric()) {
					  return true;
				  }
			  }
		  }
		}
		return false;
		
	}

	/**
	 * Determines the expressionLocale for an element.
	 * @param anyReportNode A part of the report document for which you want the expression locale
	 * @return The expression locale if it exists, null otherwise
	 */
	public static String getExpressionLocale(Element anyReportNode) {
		return anyReportNode.getDocument().getRootElement().attributeValue("expressionLocale");
	}


	/**
	 * Is provided string a valid TM1 MUN broken into dimension and member portions
	 * e.g. "[dimension].[member]"
	 * 
	 * @param s String to test
	 * @return Is string a valid 2 part TM1 MUN
	 */
	public static boolean isTwoPartTM1MunForm(String s) {
		// Requires exactly two bracketed parts with no "]" inside either. "[Product].[Bikes]"
		// matches, while "[A].[B].[C]" and "[a]]b].[c]" do not.
		return(s.matches("^\\[[^\\]]*\\]\\.\\[[^\\]]*\\]$"));
	}
	
	/**
	 * Extract the leading parts of a model item reference, up to the requested number of parts.
	 * Assumes caller already has determined it is a valid two or more member MUN.
	 * 
	 * Input:   [dim1].[hier].[member] ...
	 * Output2: [dim1].[hier]
	 */
	private static String extractModelItemSubString(String validModelItem, int groupToFind) {
		
		// A request for fewer than one part always gives null.
		if(groupToFind < 1)
			return (null);
		
		Matcher mun = MUNLHS.matcher(validModelItem);
		if(mun.find() && mun.start() == 0) {
			// When the text starts with a bracketed part followed by "->", everything from the
			// last "]->" on is cut off first. So "[a].[b]->[c]" is reduced to "[a].[b]" before the
			// parts are counted.
			validModelItem = validModelItem.substring(0, mun.end()-2);
		}
		
		// now manually detect if there are at least two more model items
		Matcher m = ModelItemPart.matcher(validModelItem);
		int idx=0, lastGroupFound;
		// Each ModelItemPart match starts one character before the "]" that closes a part, so
		// idx+2 is just past that "]". For "[dim1].[hier].[member]" with groupToFind 2, the second
		// match starts at 11 and the result is the first 13 characters, "[dim1].[hier]".
		for(lastGroupFound=0; lastGroupFound < groupToFind && m.find(); lastGroupFound++) {
			idx = m.start();
		}
		String result = validModelItem.substring(0, idx+2);		
		if(lastGroupFound == groupToFind) {
			return(result);
		}
		// the whole item has exactly the requested number of parts
		else if(lastGroupFound == groupToFind-1 && validModelItem.length() > idx+2) {
			String restOfResult = validModelItem.substring(idx+2); //starts at the . in '].['rest
			if(restOfResult.matches("^\\.\\[.*\\]")) { //ends with a []
				return(validModelItem);
			}
		}
		return(null);
	}
	
	/**
	 * Returns the first two parts, e.g. "[dim1].[hier]" from "[dim1].[hier].[member]", or null
	 * when there are fewer than two.
	 */
	public static String getDUN(String dunOrMore) {
		return(extractModelItemSubString(dunOrMore, 2));
	}
	
	/**
	 * Returns the first three parts; an item with exactly three parts is returned whole and one
	 * with fewer gives null.
	 */
	public static String getHUN(String hunOrMore) {
		return(extractModelItemSubString(hunOrMore, 3));
	}	

	/**
	 * Escape square brackets and single quotes found inside a query reference term.
	 * i.e. refDataItem, dimension name, level name, hierarchy name, member name, etc
	 * found between a set of square brackets
	 * 
	 *  <br/><br/> 
	 *  E.g. 
	 *  isn't -> isn''t
	 *  Col]umn -> Col]]umn
	 *  
	 * @param rdi Would normally be a refDataItem for a IQueryItem in the RendererSpec model
	 * @return The escaped reference term
	 */
	public static String escapeQueryReferenceTerm(String rdi) {
			
		if(rdi != null) {
			// Only "]" and "'" are doubled and "[" is left as is, so "it's]x" becomes "it''s]]x".
			rdi = escapeSquareBrackets(rdi);
			rdi = escapeSingleQuote(rdi);
		}
		return(rdi);
	}	

	/** Every ']' within a reference is replaced with ']]'.
	 *  
	 *  @param str - String containing reference terms that maybe contain square brackets
	 *  @return the modified string eg. "abc]" as "abc]]"
	 */
	private static String escapeSquareBrackets(String str) {
		if(str != null) {
			// A lone "]" has no special meaning in a Java regex, so replaceAll treats it
			// literally.
			str = str.replaceAll("]", "]]");
		}
		return(str);
	}
	
	/**
	 * Method to double up single quotes in a reference term.
	 * 
	 * @param str - String containing reference terms thay may contain single quotes
	 * @return Modified string eg. <code>This isn't</code> would be 
	 *         <code>This isn''t</code>
	 */
	private static String escapeSingleQuote(String str) {
		if(str != null) {
			str = str.replaceAll("'", "''");
		}
		return(str);
	}
}
