/*
 * Builds and adjusts report-spec XML when a data container is converted between crosstab, list and
 * chart forms. Chart templates are read once from a configuration file, and the template for each
 * chart type id is cached. A caller copies a template with getNewChartElement and names the
 * container with setDataContainerName. It then fills the chart with puffChart,
 * populateMeasuresForChart and the default-measure methods, and tidies it with
 * stripConversionRulesNodes, fixChartElement and fixRefQuery. The template root and the per-id
 * cache are static fields shared by every caller, and the two synchronized methods guard them with
 * the class lock.
 */
package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.rap.actions.Arguments;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.NameSpaceSetter;
import com.norbevia.rap.utility.XMLUtility;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;

public class ChangeDisplayTypeHelper {
	/**
	 * Kinds of target read from the "target" argument; any value that does not match crosstab or
	 * list is handled as chart.
	 */
	public static enum TargetDisplayType {
		crosstab, list, chart
	}
	
	/**
	 * Argument key; when its value parses as true, the container keeps its old ID instead of
	 * getting a generated one.
	 */
	public static final String useOldName = "useOldName";
	public static final String ChartGroups_target = "target";

	/**
	 * Relative path that the configuration factory resolves to the file holding every chart
	 * template.
	 */
	private static final String CHART_GROUPS_PATH = "../templates/ps/portal/RAPChartGroups.xml";
	
    /**
     * Root element of the templates file; it is loaded on first request and then kept for the life
     * of the class.
     */
    private static Element chartTemplates = null;
    public static final String chartTemplate = "chartTemplate";
    public static final String xmlFragment = "xmlFragment";
    /**
     * Names of conversion-rule elements carried inside templates; stripConversionRulesNodes
     * removes the first six of these names but not the two named-set names.
     */
    public static final String convertMergeNodes = "convertMergeNodes";
    public static final String convertCopyNodes = "convertCopyNodes";
    public static final String convertOverrideNodes = "convertOverrideNodes";
    public static final String convertDeepCopyNodes = "convertDeepCopyNodes";
    public static final String convertOverrideAttributes = "convertOverrideAttributes";
    public static final String convertOverrideStyles = "convertOverrideStyles";
    public static final String convertNamedSetRef = "convertNamedSetRef";
    public static final String convertNamedSet = "convertNamedSet";
    /**
     * Maps a lower-cased chart type id to the first child of its template; the entries are shared
     * originals, so callers must copy one before editing it, as getNewChartElement does.
     */
    private static Map<String, Element> chartIdToElementMap = new HashMap<String, Element>();
    
    /**
     * Synchronized so that concurrent first calls parse the file only once; a failure in resolving
     * or parsing is wrapped in ActionException and leaves the field null, so a later call tries
     * again.
     */
    synchronized static public Element getChartTemplates() throws ActionException {
        if (chartTemplates == null) {
        	try {
		        File file = new File(CCLConfigurationFactory.getInstance().resolveEffectivePath(CHART_GROUPS_PATH));
		        Document document = XMLUtility.createXMLDocument(file);
		        chartTemplates = document.getRootElement();
	    	} catch (Exception e) {
	    		throw new ActionException(e);
	    	}
        }
        return chartTemplates;
    }
	
	/**
	 * Compares both the raw value and its lower-case form, so "Crosstab" or "LIST" match; a value
	 * such as "Pie" falls through to chart.
	 */
	static public TargetDisplayType getTargetDisplayType(Arguments arguments) {
		String type = arguments.getArgument(ChartGroups_target);
		if (TargetDisplayType.crosstab.name().equals(type) || TargetDisplayType.crosstab.name().equals(type.toLowerCase())) {
			return TargetDisplayType.crosstab;
		}
		if (TargetDisplayType.list.name().equals(type) || TargetDisplayType.list.name().equals(type.toLowerCase())) {
			return TargetDisplayType.list;
		}
		
		return TargetDisplayType.chart;
	}
	
	/**
	 * An absent or empty argument means a new name is used; otherwise Boolean.parseBoolean counts
	 * only "true", in any case, as true, so a value like "yes" still yields a new name.
	 */
	static public boolean ifUseNewDataContainerName(Arguments arguments) {
		String value = arguments.getArgument(ChangeDisplayTypeHelper.useOldName);
		if(value == null || value.length() == 0)
			return true;
		
		return !Boolean.parseBoolean(value);
	}
	
	/**
	 * newDataContainer must belong to a document, because its root is searched for a free name.
	 * For example, target "list" gives the prefix "List", and findUniqueName picks an ID from that
	 * prefix among all elements under the root; when the old name is requested, oldName is set as
	 * it stands.
	 */
	static public void setDataContainerName(Element newDataContainer, String oldName, Arguments arguments) {
		V5DataContainer dataContainer = V5DataContainerFactory.create(newDataContainer);
		if(ifUseNewDataContainerName(arguments)) {
			TargetDisplayType targetType = getTargetDisplayType(arguments);
			String prefix = getContainerNamePrefix(targetType);
		
			String containerName = 
				V5SpecHelper.findUniqueName(newDataContainer.getDocument().getRootElement(), ".//*", prefix);

			dataContainer.setID(containerName);
		}
		else
			dataContainer.setID(oldName);
	}
	
	/**
	 * All three enum values are handled, so "DataContainer" comes back only for a null target
	 * type.
	 */
	static public String getContainerNamePrefix(TargetDisplayType targetType) {
		if(targetType == TargetDisplayType.chart)
			return "Chart";
		
		if(targetType == TargetDisplayType.list)
			return "List";
		
		if(targetType == TargetDisplayType.crosstab)
			return "Crosstab";
		
		return "DataContainer";			
	}
	
	/**
	 * Uses the target argument, lower-cased, as the chart type id for the template lookup.
	 */
	static public Element getNewChartElement(Arguments arguments, Namespace namespace) throws ActionException {
        return getNewChartElement(arguments.getArgument(ChartGroups_target).toLowerCase(), namespace);
	}
	
    /**
     * Copies the cached template so that the shared original stays unchanged, then passes the copy
     * through accept to a NameSpaceSetter built from the given namespace; accept visits every node
     * of the copy.
     */
    public static Element getNewChartElement(String chartTypeId, Namespace namespace) throws ActionException  {
        NameSpaceSetter nameSpaceSetter = new NameSpaceSetter(namespace);
        Element templateElement = getChartElement(chartTypeId);
        Element chartElement = (Element)templateElement.createCopy();
        chartElement.accept(nameSpaceSetter);
        return chartElement;
    }
        
    /**
     * Returns the element name of the cached template for the id, loading the templates and the
     * cache entry if needed.
     */
    public static String getChartElementName(String displayTypeId) throws ActionException {
        return getChartElement(displayTypeId).getName();
    }

    /**
     * The cache key is lower-cased, so ids that differ only in case share one entry. The query
     * against the templates still uses the id as given, so the id that fills the entry decides
     * which template is cached. On a miss, the chartTemplate fragment whose name matches is looked
     * up, and its first child element becomes the cached template.
     */
    private synchronized static Element getChartElement(String chartTypeId) throws ActionException {
        Element chartElement = chartIdToElementMap.get(chartTypeId.toLowerCase());
        
        if (chartElement == null) {
            Element element = V5X.selectSingleNode(getChartTemplates(),
                    "//V5X//CHILD", xmlFragment, chartTemplate,
                    "//V5X//ATTR", "name", chartTypeId);
            
            chartElement = (Element) element.elements().get(0);
            chartIdToElementMap.put(chartTypeId.toLowerCase(), chartElement);
        }
        return chartElement;
    }
    
    /**
     * Mirrors the crosstab's defaultMeasure reference onto the chart's default-measure element,
     * whose tag is the last entry in the chart's measure-name list; for a list of three names,
     * that is the third. If the crosstab has no defaultMeasure, any existing chart default measure
     * is detached so no stale reference remains.
     */
    public static void updateDefaultMeasure(Element crosstabElement, Element chartElement) {
        Element defaultMeasureElement = (Element)crosstabElement.selectSingleNode(V5X.select("defaultMeasure"));
        String[] measures = ChartElements.measureNames.get(chartElement.getName());
        String defaultChartMeasureTagName = measures[measures.length - 1];
        Element defaultChartMeasureElement = (Element)chartElement.selectSingleNode(V5X.select(defaultChartMeasureTagName));
        if (defaultMeasureElement != null) {
        	if (defaultChartMeasureElement == null) {
	            defaultChartMeasureElement = chartElement.addElement(defaultChartMeasureTagName);
	        }
            defaultChartMeasureElement.addAttribute("refDataItem", defaultMeasureElement.attributeValue("refDataItem"));
        }
        else if (defaultChartMeasureElement != null) {
        	defaultChartMeasureElement.detach();
        }
    }
    
    /**
     * Picks the tag the same way as updateDefaultMeasure but always writes the given reference,
     * creating the element when it is missing.
     */
    public static void setDefaultMeasureForChart(String measureRDI, Element chartElement) {
        String[] measures = ChartElements.measureNames.get(chartElement.getName());
        String defaultChartMeasureTagName = measures[measures.length - 1];
        Element defaultChartMeasureElement = (Element)chartElement.selectSingleNode(V5X.select(defaultChartMeasureTagName));
    	if (defaultChartMeasureElement == null) {
            defaultChartMeasureElement = chartElement.addElement(defaultChartMeasureTagName);
        }
        defaultChartMeasureElement.addAttribute("refDataItem", measureRDI);
    }
    
    /**
     * selectSingleNode returns one match, so only the first node found for each name is detached
     * in each pass.
     */
    public static void stripConversionRulesNodes(Element chartElement) {
        String [] nodesToRemove = {
            convertMergeNodes,
            convertCopyNodes,
            convertOverrideNodes,
            convertDeepCopyNodes,
            convertOverrideAttributes,
            convertOverrideStyles
        };  
        for (int i = 0; i < nodesToRemove.length; i++) {
            Node node = chartElement.selectSingleNode(V5X.select(nodesToRemove[i]));
            if (node != null) {
                node.detach();
            }
        }
    }
    
    //Creates all children for the chart that is used to hold information like its data area, measures...
    public static void puffChart(Element chartElement) {
        // makeElement reuses an existing child of the given name and creates one only when it is
        // missing, so running this on a partly filled chart adds no duplicates.
        if (chartElement.getName().equalsIgnoreCase("list")) {
            DocumentHelper.makeElement(chartElement, "listColumns");
        }
        else if (chartElement.getName().equalsIgnoreCase("crosstab")) {
            // The crosstab template is expected to already have a crosstabCorner child, which
            // receives the contents element.
            Element crosstabCorner = (Element)chartElement.selectSingleNode(V5X.selectImmediateChildren("crosstabCorner"));
            DocumentHelper.makeElement(crosstabCorner, "contents");
            DocumentHelper.makeElement(chartElement, "crosstabRows");
            DocumentHelper.makeElement(chartElement, "crosstabColumns");
        }
        else {
        	// V2 charts and older charts use different body element names, chosen by the V5Chart
        	// check.
        	if (V5Chart.isV2Chart(chartElement)) {
        		DocumentHelper.makeElement(chartElement, "v2_chartBody");
        	}
        	else {
        		DocumentHelper.makeElement(chartElement, "chartBody");
        	}
            
            // Map charts keep their measures inside region and point layers; every other chart
            // type gets its default-measure slot, plus an ordinal axis and a legend edge when its
            // type defines them.
            if (!chartElement.getName().equals("mapChart")) {            
	            String[] measures = ChartElements.measureNames.get(chartElement.getName());
	            DocumentHelper.makeElement(chartElement, measures[measures.length - 1]);
	            
	            String ordinal = ChartElements.ordinalAxis.get(chartElement.getName());
	            if (ordinal != null) {
	                DocumentHelper.makeElement(chartElement, ordinal);
	            }
	            
	            String legend = ChartElements.legendEdgeName.get(chartElement.getName());
	            if (legend != null) {
	                DocumentHelper.makeElement(chartElement, legend);
	            }
            } else {
            	// Each layer is filled only if the template contains it, so a map holding only one
            	// kind of layer still works.
            	Element regionLayer = (Element)chartElement.selectSingleNode(V5X.selectImmediateChildren("regionLayer"));
                if (regionLayer != null) {
                    DocumentHelper.makeElement(regionLayer, "mapRegionLocation");
                    DocumentHelper.makeElement(regionLayer, "regionMeasure");
                    DocumentHelper.makeElement(regionLayer, "defaultChartMeasure");
                }
                Element pointLayer = (Element)chartElement.selectSingleNode(V5X.selectImmediateChildren("pointLayer"));	
                if (pointLayer != null) {
                    DocumentHelper.makeElement(pointLayer, "mapPointLocation");
                    DocumentHelper.makeElement(pointLayer, "pointMeasure");
                    DocumentHelper.makeElement(pointLayer, "pointSizeMeasure");
                    DocumentHelper.makeElement(pointLayer, "defaultChartMeasure");
                }                 
            }
        
        }
    }
    
    // Copies the nearest refQuery onto chart text/baseline elements that lack one
    public static void fixRefQuery(Element layoutElement) {
        // The trailing [not(@refQuery)] filter applies to the whole union, so only elements
        // without the attribute are returned; matching on local-name() ignores namespace prefixes.
        @SuppressWarnings("unchecked")
        List<Element> elements = (List<Element>) XMLUtility.selectNodes(layoutElement, 
                                              "( .//*[local-name()='baseline'] | " +
                                                ".//*[local-name()='noteContent'] | " +
                                                ".//*[local-name()='marker'] | " +
                                                ".//*[local-name()='pointChartBaseline'] | " +
                                                ".//*[local-name()='threeDComboBaseline'] | " +
                                                ".//*[local-name()='chartTitle'] | " +
                                                ".//*[local-name()='chartFooter'] | " +
                                                ".//*[local-name()='chartSubTitle'] | " +
                                                ".//*[local-name()='threeDScatterBaseline'] | " +
                                                ".//*[local-name()='pointChartMarker'] | " +
                                                ".//*[local-name()='v2_axisTitle'] | " +
                                                ".//*[local-name()='v2_legendTitle'] | " +
                                                ".//*[local-name()='axisTitle'] | " +
                                                ".//*[local-name()='legendTitle'] | " +
                                                ".//*[local-name()='regionColorLegendTitle'] | " +
                                                ".//*[local-name()='pointColorLegendTitle'] | " +
                                                ".//*[local-name()='pointSizeLegendTitle'])[not(@refQuery)]");
        for (Element element : elements) {
            // These elements have no refQuery of their own, so ancestor-or-self with [1] yields
            // the nearest ancestor that carries one.
            Element refQueryNode = (Element) element.selectSingleNode("ancestor-or-self::*[@refQuery][1]");
            element.addAttribute("refQuery", refQueryNode.attributeValue("refQuery"));
        }
    }
    
    /**
     * Counts the measure slots for a chart type, less one when the type is in
     * bogusDefaultMeasureCharts; for example, four measure names for such a type gives 3.
     */
    public static int getNumberOfMeasuresForChart(String chartType) {
        int measures = ChartElements.measureNames.get(chartType).length;
        if (ChartElements.bogusDefaultMeasureCharts.contains(chartType)) {
            measures--;
        }
        return measures;
    }
    
    public static void fixChartElement(Element chartElement) {
    	// Removes leaf nodes named chartNodes and, by per-type lookup, the legend edge and ordinal
    	// axis names, then drops a defaultChartMeasure whose refDataItem is missing or empty.
    	V5SpecHelper.removeLeafNodesByName(chartElement, "chartNodes");
    	
        String legendEdgeName = ChartElements.legendEdgeName.get(chartElement.getName());
        V5SpecHelper.removeLeafNodesByName(chartElement, legendEdgeName);
        
        String ordinalAxisName = ChartElements.ordinalAxis.get(chartElement.getName());
        V5SpecHelper.removeLeafNodesByName(chartElement, ordinalAxisName);

        Element defaultChartMeasure = (Element)chartElement.selectSingleNode(V5X.select("defaultChartMeasure"));
        if (defaultChartMeasure != null) {
            String refDataItem = defaultChartMeasure.attributeValue("refDataItem");
            if (refDataItem == null || refDataItem.length() == 0) {
                defaultChartMeasure.detach();
            }
        }
    }
    
    
    /*
     *  for v2 pie and v2 gauge, there is category for matrix, we automatically generate
     *  */
    public static void setMatrixElementForV2Chart(Element chartElement) {
        //if pie or gauge, and with category, insert a matrix
        // create matrix, matrixColumns, matrixColumnLabels, axisTitle, textContents, text
        if (("v2_pieChart".equals(chartElement.getName())||"v2_gaugeChart".equals(chartElement.getName())) 
         && chartElement.element("v2_category")!=null){
                
            // makeElement creates v2_matrix and then v2_matrixColumns inside it and returns the
            // innermost one, so matrixLevels and the children below are placed on
            // v2_matrixColumns.
            Element tMatrix = DocumentHelper.makeElement(chartElement, "v2_matrix/v2_matrixColumns");
            tMatrix.addAttribute("matrixLevels", "1");
          
            Element tMatrixColumnLabels = DocumentHelper.makeElement(tMatrix, "v2_matrixColumnLabels");
            Element tStyle = DocumentHelper.makeElement(tMatrixColumnLabels, "style/defaultStyles/defaultStyle");
            tStyle.addAttribute("refStyle", "al");
           
            Element tAxisTitle = DocumentHelper.makeElement(tMatrix, "v2_axisTitle");
            // The axis title copies the chart's own refQuery, so it already carries the attribute
            // that fixRefQuery would otherwise fill in.
            tAxisTitle.addAttribute("refQuery", chartElement.attributeValue("refQuery"));
            tStyle = DocumentHelper.makeElement(tAxisTitle, "style/defaultStyles/defaultStyle");
            tStyle.addAttribute("refStyle", "at");
          
            // Gives the axis title automatic text content under its text-contents element.
            DocumentHelper.makeElement(tAxisTitle, "v2_chartTextContents/v2_automaticText");
        }
       
    }
    
    // This will get data item for a especially data item
    // queryName: query which this data item is for
    // refDataItem: source column name
    public static Element getDataItem (Element source, String queryName, String refDataItem){
        Element dataItem = null;
        // The path runs from report through queries and the query with the given name to its
        // selection element.
        Element selectionQuery = (Element) source.selectSingleNode(
         V5X.subselectImmediateChildren("report") 
         + V5X.subselectImmediateChildren("queries")   
         + V5X.subselect("query", "name", queryName)
         + V5X.subselectImmediateChildren("selection")); 
        
        // Returns the selection child whose name matches refDataItem, or null when no item
        // matches.
        dataItem =(Element) selectionQuery.selectSingleNode(V5X.selectByName(refDataItem));
        return dataItem;
    }
    
    public static boolean isContainedInCrosstabFactCell(Element layoutElement) {
    	// True when any ancestor of the element is a crosstabFactCell.
    	Element crosstabFactCell = (Element) layoutElement.selectSingleNode(V5X.selectAncestors("crosstabFactCell"));
    	return (crosstabFactCell != null);
    }
    
    public static String getDisplayTypeId(Element dataContainerElement) {
    	return dataContainerElement.getName();
    }
    
    public static Set<String> getPossibleTargetChartTypes(Element containerElement) {
		// V2 charts, crosstabs and lists may convert to the V2 chart types, and other charts only
		// to the older set; a new set is returned each time, so callers can change it without
		// touching the shared lists.
		if (V5Chart.isV2Chart(containerElement)
				|| containerElement.getName().equals("crosstab")
				|| containerElement.getName().equals("list")
		) {
			return new HashSet<String>(ChartElements.targetV2ChartTypes);
		}
		
		return new HashSet<String>(ChartElements.targetChartTypes);
    }
    
    /*
     * Used for converting to v2_multi_*, we would like to get the main chart type from the chart type name
     * */
    public static String getLegendEdgeSubTypeName(String targetDisplayType) {
    	// The "_line_" check comes first. For example, a name containing "_line_" gives v2_line, a
    	// name starting with "v2_point" also gives v2_line, one starting with "v2_area" gives
    	// v2_area, and anything else gives v2_bar.
    	if (targetDisplayType.contains("_line_")) {
			return "v2_line";
		}
		
		if (targetDisplayType.startsWith("v2_point")) {
			return "v2_line";
		}
		
		if (targetDisplayType.startsWith("v2_area")) {
			return "v2_area";
		}
		
		return "v2_bar";
	}
    
    
    
    /**
     * Populate all measures
     */
    public static void populateMeasuresForChart(Element chartElement, List<Element> measureNodes) {
    	// V2 charts may need axis-specific placement, so they take a separate path; all other
    	// charts fill their slots in order.
    	if (V5Chart.isV2Chart(chartElement)) {
        	populateMeasuresForV2Chart(chartElement, measureNodes);
        }
        else {
        	populateMeasuresForV1Chart(chartElement, measureNodes);
        }
    }
    
    /**
     * Fills measure slots in list order, one per measure node, ignores nodes beyond the slot
     * count, and detaches filled slots past the node count. For example, with 3 slots and 2 nodes,
     * the first two slots get references and the third slot is removed if present.
     */
    private static void populateMeasuresForV1Chart(Element chartElement, List<Element> measureNodes) {
        String chartMeasures[] = ChartElements.measureNames.get(chartElement.getName());
        int number = Math.min(chartMeasures.length, measureNodes.size());
        
        for (int i = 0; i < number; i++) {
            Element chartMeasureNode = DocumentHelper.makeElement(chartElement, chartMeasures[i]);
            chartMeasureNode.addAttribute("refDataItem", measureNodes.get(i).attributeValue("refDataItem"));
        }
        for (int i = number; i < chartMeasures.length; i++) {
            Element chartMeasureNode = (Element) chartElement.element(chartMeasures[i]);
            if (chartMeasureNode != null)
            	chartMeasureNode.detach();
        }
    }
    
    @SuppressWarnings("unchecked")
    private static void populateMeasuresForV2Chart(Element chartElement, List<Element> measureNodes) {
    	String chartElementName = chartElement.getName();
    	// Scatter and bubble charts put their first two measures inside the v2_xAxis and v2_yAxis
    	// children, so both axes must exist and at least two measure nodes must be given.
    	if ("v2_scatterChart".equals(chartElementName) || "v2_bubbleChart".equals(chartElementName)) {
            // RDI for x axis
            String chartMeasures[] = ChartElements.measureNames.get(chartElement.getName());
            Element xAxis = (Element) chartElement.element("v2_xAxis");
            Element chartMeasureNode = DocumentHelper.makeElement(xAxis, chartMeasures[0]);
            chartMeasureNode.addAttribute("refDataItem", measureNodes.get(0).attributeValue("refDataItem"));
            
            // RDI for y axis
            Element yAxis = (Element) chartElement.element("v2_yAxis");
            chartMeasureNode = DocumentHelper.makeElement(yAxis, chartMeasures[1]);
            chartMeasureNode.addAttribute("refDataItem", measureNodes.get(1).attributeValue("refDataItem"));
            
            // Optional RDI's for measures like color, size etc
            for (int i = 2; i < measureNodes.size() && i < chartMeasures.length; i++) {
            	chartMeasureNode = (Element)V5X.selectSingleNode(chartElement, chartMeasures[i]);
            	if (chartMeasureNode == null) {
            		chartMeasureNode = DocumentHelper.makeElement(chartElement, chartMeasures[i]);
            	}
                chartMeasureNode.addAttribute("refDataItem", measureNodes.get(i).attributeValue("refDataItem"));
            }
            // Slots with no matching measure node are removed, and a parent left with no child
            // elements is removed as well, so no empty wrappers remain.
            for (int i = measureNodes.size(); i < chartMeasures.length; i++) {
                chartMeasureNode =  (Element)V5X.selectSingleNode(chartElement, chartMeasures[i]);
                if (chartMeasureNode != null) {
                	Element parent = (Element) chartMeasureNode.getParent();
                	chartMeasureNode.detach();
                	if (parent.elements().size() == 0) {
                		parent.detach();
                	}
                }
            }
        }
        else { 
        	// Other V2 chart types keep all their slots directly under the chart, so the ordered
        	// fill used for older charts applies to them too.
        	populateMeasuresForV1Chart(chartElement, measureNodes);
        }
    }
}
