/*
 * Wraps one chart element of a report spec and edits it in place: it classifies v1, v2 and micro
 * charts, rebuilds palettes, manages sort lists and the default measure, finds axes and items by
 * data item, swaps a chart's legend and ordinal edges, and converts the chart to a crosstab.
 * Requests for a different display type go through changeDisplayType, which focuses the query,
 * copies the chart, replaces it in the document by a crosstab built from its edges and measures,
 * and can then hand that crosstab to V5Crosstab for a further conversion. swapEdges first moves
 * chart nodes according to the chart type, then swaps or adds v2 matrix edges, caps their levels,
 * and calls SwapRowsAndColumnsHelper.puffChart last. Two results are cached in fields: the layout
 * items and the nested members that share a HUN. The action environment is also kept in a field.
 */
package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.NameSpaceSetter;
import com.norbevia.rap.utility.XMLUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * The chart element is held in the inherited _container field and is never copied, so every method
 * below changes the live document; the unchecked warnings come from dom4j element lists and the
 * raw ArrayList in getMaxMatrixLevels.
 */
@SuppressWarnings("unchecked")
public class V5Chart extends V5RSXChart {
    /**
     * Stays null until changeDisplayType or collectMeasureElements(ActionEnv) stores the
     * environment; collectMeasureElements passes it to each V5QueryItem, and changeDisplayType
     * passes it to the rules processor.
     */
    private ActionEnv     actionEnv                = null;
    /**
     * Lazy cache filled by collectNodes; once non-null it is returned as is, so nodes added or
     * removed afterwards are not reflected.
     */
    protected List<Element> _layoutItems                = null;
    /**
     * Filled by the first call to getNestedLocationWithSameHUN and returned by every later call
     * whatever its arguments; nothing in this class resets it.
     */
    private List<Element> _nestedLocationWithSameHUN = null;
    
    /**
     * The type ID marks this wrapper as a chart container for the inherited code.
     */
    public V5Chart (Element chartDataContainer) {
        _container = chartDataContainer;
        _typeID    = containerTypeID.chart;
    }
    
    /**
     * Returns the same element as the container; it is not a copy.
     */
    public Element getChartElement() {
        return _container;
    }
    
    /**
     * Example: "combinationChart" is v1, "v2_combinationChart" is not (it contains "v2_"), and
     * "crosstab" is not (it does not end in "Chart").
     */
    static public boolean isV1Chart(Element chartElement) {
        return chartElement.getName().endsWith("Chart")  &&
              !chartElement.getName().contains("v2_");
    }
    
    /**
     * Only the "v2_" prefix is tested, so any element name that starts with it counts, whether or
     * not it ends in "Chart".
     */
    static public boolean isV2Chart(Element chartElement) {
        return chartElement.getName().startsWith("v2_");
    }
    
    /**
     * This method will return true if the chart is a microchart.
     * 
     * The way we derive if a chart is a microchart is based on a few XML constraints:
     * 1) winLossChart is always a microchart
     * 2) combinationChart that begun as microchart will have the "beganAsMicroChart" property set to true
     * as part of the measure conversion.
     * 3) combinationChart, which is of the regular chart flavor has all of the elements, legend, ordinal axis and axis title.
     * If they are all missing the commbination chart, with the definitions of its charcteristics, suggests it is a microchart.
     * A simple rule would be, if they exist it is a regular chart, miss them then it is a misrochart. These are the assumptions
     * we are making, if any of this changes, please refactor.
     * @return true if the chart is a microchart
     */
    public boolean isMicroChart() {
        // A v2 bullet chart is reported as a regular chart before any other test runs.
        if ("v2_bulletChart".equals(_container.getName())) {
            return false;
        }
        if ("winLossChart".equals(_container.getName())) {
            return true;
        } else if ("combinationChart".equals(_container.getName()) || "v2_combinationChart".equals(_container.getName())) {
            // Only the exact string "true" marks a combination chart as a converted microchart; a
            // missing attribute or any other value falls through to the structural tests.
            String value = V5SpecHelper.getXMLAttribute(_container, "beganAsMicroChart");
            if (value != null && value.equals("true")) {
                return true;
            }
            // For v2, the chart is micro when it has no v2_legend and the ordinal axis under
            // v2_commonAxis is missing or has no child elements.
            if (isV2Chart(_container)) {
                // must be v2.
                Element v2OrdinalAxis = V5X.selectSingleNode(_container, "v2_commonAxis", "//V5X//CHILD", "v2_ordinalAxis");
                if (V5X.selectSingleNode(_container, "v2_legend") == null &&
                        (v2OrdinalAxis == null || v2OrdinalAxis.elements().isEmpty()) ) {
                    return true;
                }
            } else if (isV1Chart(_container) ) {
                // For v1, the chart is micro when it has no legend and no axisTitle under
                // ordinalAxis; an ordinalAxis without an axisTitle passes this test too.
                if (   V5X.selectSingleNode(_container, "legend") == null &&
                        V5X.selectSingleNode(_container, "ordinalAxis", "//V5X//CHILD", "axisTitle") == null ) {
                    return true;
                }
            }
        }
        // Every other chart name, and any combination chart that keeps a legend or axis content,
        // is a regular chart.
        return false;
    }
    
    /**
     * A v1 chart always loses its chartPalette, and gets a copy of the argument only when the
     * argument is non-null. For a v2 chart, a null argument leaves the chart untouched. Otherwise
     * the v1-style palette items are turned into a v2 palette under each palette parent that the
     * chart type maps to.
     */
    public void setChartPalette(Element v5ChartPalette) {      
        Element existingPalette = null;
        
        if (isV1Chart(_container)) {
            existingPalette = _container.element("chartPalette");
            
            if (existingPalette != null){
                existingPalette.detach();
            }
            
            if (v5ChartPalette != null) {
                // The argument is cloned so that the caller's element stays where it is; the
                // clone, not the original, is walked by a NameSpaceSetter built from the
                // container's namespace and then added.
                v5ChartPalette = (Element)v5ChartPalette.clone();
                NameSpaceSetter nameSpaceSetter = new NameSpaceSetter(_container.getNamespace());
                v5ChartPalette.accept(nameSpaceSetter);
                _container.add(v5ChartPalette);      
            }
        } else {
            if (v5ChartPalette == null) {
                return;
            }
            // The direct children of the given palette are the items (chartColor, chartGradient,
            // chartPattern) that applyV2Palettes turns into v2 entries, one entry per item, in
            // order.
            List<Element> paletteItemsElements = XMLUtility.selectNodes(v5ChartPalette, "./*");
            // Chart types with no entry in V2PaletteParentPath keep their existing palette
            // unchanged.
            String paletteParentPath = ChartElements.V2PaletteParentPath.get(_container.getName());
            if (paletteParentPath == null) { return; }
            List<Element> paletteParents = XMLUtility.selectNodes(_container, paletteParentPath);
            for(Element paletteParent : paletteParents ) {
                String paletteName = ChartElements.V2PaletteType.get(paletteParent.getName());
                // The old palette is detached but kept in a variable, because its attributes and
                // marker shapes are copied into the new palette.
                Element oldPaletteElement = paletteParent.element(paletteName);
                
                if ( oldPaletteElement != null) {
                    oldPaletteElement.detach();
                }
         
                // New palette content is built only for palette names that have an entries element
                // name in V2PaletteEntriesName.
                String paletteEntriesName = ChartElements.V2PaletteEntriesName.get(paletteName);
                if ( paletteEntriesName != null) {
                    // The old palette was detached above, so paletteParent.element(paletteName) on
                    // the next line finds this newly added palette and receives the old
                    // attributes.
                    Element paletteEntriesElement = paletteParent.addElement(paletteName).addElement(paletteEntriesName);
                    copyPaletteAttributes( oldPaletteElement, paletteParent.element(paletteName));
                    applyV2Palettes(paletteItemsElements, paletteEntriesElement, ChartElements.V2PaletteEntryName.get(paletteName), oldPaletteElement);
                }
            }
        }
    }
    
    /**
     * Adds one entry named v2_paletteEntryName per palette item. Line entries get a v2_lineFill
     * and a nested v2_pointPaletteEntry holding the v2_fillEffect; other entries hold the
     * v2_fillEffect directly. Items with a name other than chartColor, chartGradient or
     * chartPattern still add an entry, with an empty fill effect.
     */
    public void applyV2Palettes(List<Element> paletteItemsElements, Element v2_paletteEntriesElement, String v2_paletteEntryName,  Element oldPaletteElement) {
        // for point palette entries, reuse the marker shapes of the old palette
        List<Element> markerShapeAttrbutes = null ;
        // Advances only when a marker shape is applied. Example: if the old palette has 3 point
        // entries with markerShape and there are 5 items, items 1 to 3 reuse those shapes in order
        // and items 4 and 5 get none.
        int markerShapeIndex = 0;
        for ( int i = 0; i < paletteItemsElements.size(); i++ ) {
            Element paletteItem =  paletteItemsElements.get(i);
            
            Element v2_paletteEntryElement = v2_paletteEntriesElement.addElement(v2_paletteEntryName);
            Element v2_fillEfect = null;
            Element v2_lineFill = null;
            if ( "v2_linePaletteEntry".equals(v2_paletteEntryName)) {
               v2_lineFill = v2_paletteEntryElement.addElement("v2_lineFill");
               v2_fillEfect = v2_paletteEntryElement.addElement("v2_pointPaletteEntry").addElement("v2_fillEffect");
            } else {
                v2_fillEfect = v2_paletteEntryElement.addElement("v2_fillEffect");
            }
            
            // The marker target is the nested point entry for line entries and the entry itself
            // for point entries; for any other entry type it is null and no marker is set.
            Element v2_pointPaletteEntry = "v2_linePaletteEntry".equals(v2_paletteEntryName) ?  v2_paletteEntryElement.element("v2_pointPaletteEntry")  :
                ("v2_pointPaletteEntry".equals(v2_paletteEntryName) ? v2_paletteEntryElement : null ) ;
            
            // handle marker shape for point palette entries
            if (v2_pointPaletteEntry != null) {
                // The old shapes are selected once, on the first entry that needs one; when there
                // is no old palette the list stays null and no markers are copied.
                if ( markerShapeAttrbutes == null  && oldPaletteElement != null) {
                    markerShapeAttrbutes =  V5X.selectNodes(oldPaletteElement, "v2_pointPaletteEntry", "//V5X//ATTR_DEFINED", "markerShape");
                }
                
                if ( markerShapeAttrbutes != null && markerShapeIndex < markerShapeAttrbutes.size() ) {
                    v2_pointPaletteEntry.addAttribute("markerShape", markerShapeAttrbutes.get(markerShapeIndex++).attributeValue("markerShape"));
                }
            }
            
            // A solid colour's value becomes both the fill's defaultColor and its v2_solidColor. A
            // line entry also gets the colour as its line colour and line defaultColor.
            if ("chartColor".equals(paletteItem.getName())) {
                if (v2_lineFill != null) {
                    v2_lineFill.addElement("v2_color").addAttribute("color", paletteItem.attributeValue("value"));
                    v2_lineFill.addAttribute("defaultColor", paletteItem.attributeValue("value"));
                }
                
                v2_fillEfect.addAttribute("defaultColor", paletteItem.attributeValue("value"));
                Element v2_solidColorElement = v2_fillEfect.addElement("v2_solidColor");    
                v2_solidColorElement.addAttribute("color", paletteItem.attributeValue("value"));
            } else if ("chartGradient".equals(paletteItem.getName())) {
                // Line
                if (v2_lineFill != null) {
                    // The line gradient runs at angle 90 and the fill gradient below at 270, and
                    // each starts from fromColor, which also becomes the defaultColor.
                    v2_lineFill.addAttribute("defaultColor", paletteItem.attributeValue("fromColor"));
                    Element v2_linearGradientElement = v2_lineFill.addElement("v2_linearGradient");
                    v2_linearGradientElement.addAttribute("gradientAngle", "90");
                   
                    Element v2_gradientColorFrom = v2_linearGradientElement.addElement("v2_gradientColor");
                    v2_gradientColorFrom.addAttribute("gradientColor", paletteItem.attributeValue("fromColor"));
                    Element v2_gradientColorTo   = v2_linearGradientElement.addElement("v2_gradientColor");
                    v2_gradientColorTo.addAttribute("gradientColor", paletteItem.attributeValue("toColor"));
                    // If the item has no colorPosition, the end colour is placed at position
                    // "100".
                    v2_gradientColorTo.addAttribute("colorPosition", paletteItem.attributeValue("colorPosition","100"));
                }
                
                // Fill
                v2_fillEfect.addAttribute("defaultColor", paletteItem.attributeValue("fromColor"));
                Element v2_linearGradientElement = v2_fillEfect.addElement("v2_linearGradient");
                v2_linearGradientElement.addAttribute("gradientAngle", "270");
               
                Element v2_gradientColorFrom = v2_linearGradientElement.addElement("v2_gradientColor");
                v2_gradientColorFrom.addAttribute("gradientColor", paletteItem.attributeValue("fromColor"));
                Element v2_gradientColorTo   = v2_linearGradientElement.addElement("v2_gradientColor");
                v2_gradientColorTo.addAttribute("gradientColor", paletteItem.attributeValue("toColor"));
                v2_gradientColorTo.addAttribute("colorPosition", paletteItem.attributeValue("colorPosition","100"));
            } else if ("chartPattern".equals(paletteItem.getName())) {
                // A pattern copies its foreground, background and type into v2_pattern, and the
                // foreground also becomes the defaultColor.
                Element v2_patternElement = v2_fillEfect.addElement("v2_pattern");
                v2_patternElement.addAttribute("foregroundColor", paletteItem.attributeValue("foregroundColor"));
                v2_patternElement.addAttribute("backgroundColor", paletteItem.attributeValue("backgroundColor"));
                v2_patternElement.addAttribute("patternType", paletteItem.attributeValue("patternType"));
                v2_fillEfect.addAttribute("defaultColor", paletteItem.attributeValue("foregroundColor"));
                
                // A line cannot hold the pattern here, so it gets the pattern's foreground colour
                // as a solid v2_color.
                if (v2_lineFill != null) {
                    v2_lineFill.addAttribute("defaultColor",  paletteItem.attributeValue("foregroundColor"));
                    v2_lineFill.addElement("v2_color").addAttribute("color", paletteItem.attributeValue("foregroundColor"));
                }
            }
        }
    }
    
    
    /**
     * Clones every attribute of the old palette onto the new one; it does nothing when either
     * element is null, for example when the parent had no earlier palette.
     */
    private void  copyPaletteAttributes(Element oldPaletteElement, Element newPaletteElement) {
        if (  oldPaletteElement != null && newPaletteElement != null ){
            for( Attribute attribute :oldPaletteElement.attributes() ){
                newPaletteElement.add((Attribute) attribute.clone());
            }
        } else {
            return;
        }
    }

    /**
     * Returns the direct child named defaultChartMeasure (v1) or v2_defaultChartMeasure (v2), or
     * null when the chart has none.
     */
    public Element getDefaultMeasure() {
        String nodeName = getNodeNameOfDefaultChartMeasure();
        return _container.element(nodeName);
    }
    
    /**
     * Sorts the item by its own data item, for example addSortList("Revenue", "descending") sorts
     * Revenue by Revenue.
     */
    public void addSortList(String columnName, String sortOrder) {
        addSortList(columnName,  columnName, sortOrder);
    }
    
    
    // ----------------------------------------------------------------------------
    // addSortList: this method is used to add sort list on
    // an Element and associate it to a sorted data item as specific.
    // ----------------------------------------------------------------------------
    public void addSortList(String columnName, String sortedDataItem, String sortOrder) {
        // findItem looks first at chart node members, then at measure elements, then at map
        // layers, so the sort list can land on any of those.
        Element nodeMember = findItem(columnName);  
        if (nodeMember != null) {  
            Element sortList = nodeMember.element("sortList");
            if (sortList != null) {
                // The old list is detached first so that makeElement, which would otherwise reuse
                // the existing sortList, creates an empty one; the item ends up with exactly one
                // sort item.
                sortList.detach();
            }

            sortList = DocumentHelper.makeElement(nodeMember, "sortList");
            // Nothing changes if no item references columnName.
            V5SpecHelper.addSortItem(sortList, sortedDataItem, sortOrder);
        }
    }
    
    
    /**
     * Returns the nearest ancestor of the referencing chartNodeMember that is the legend edge, or
     * failing that the ordinal axis. It returns null when the chart type lacks either mapping,
     * when no chartNodeMember references the data item, or when neither ancestor exists.
     */
    public Element findAxis(String refDataItem) {
        String legendName  = ChartElements.legendEdgeName.get(_container.getName());
        String seriesName  = ChartElements.ordinalAxis.get(_container.getName());
        
        if (legendName == null || seriesName == null ) {
           return null;
        }

        // Only chartNodeMember elements are searched here, so measure elements never resolve to an
        // axis.
        Element chartNodeMember = V5X.selectSingleNode(_container, "chartNodeMember", "//V5X//ATTR", "refDataItem", refDataItem);
        if (chartNodeMember == null) {
            return null;
        }
        Element axisRoot = V5SpecHelper.getAncestor(chartNodeMember, legendName);
        if (axisRoot == null) {
            axisRoot = V5SpecHelper.getAncestor(chartNodeMember, seriesName);
        }
        
        return axisRoot;
    }

    /**
     * Example: if the item sits under the legend edge, the first ordinal axis element of the chart
     * is returned, and for any other found axis the legend element is returned. It is null when
     * the item is not on an axis.
     */
    public Element findOppositeAxis(String refDataItem) {
        Element thisAxis = findAxis(refDataItem);
        
        String legendName = ChartElements.legendEdgeName.get(_container.getName());
        String seriesName = ChartElements.ordinalAxis.get(_container.getName());
        
        if (legendName == null || seriesName == null) {
            return null;
        } else if (thisAxis != null) {
            if (legendName.equals(thisAxis.getName())) {
                return V5X.selectSingleNode(getContainerElement(), seriesName);
            } else {
                return V5X.selectSingleNode(getContainerElement(), legendName);
            }
        }
        
        return null;
    }
    
    /**
     * Returns the chartNodeMember elements of the given axis element.
     */
    public List<Element>  axisNodeMembers(Element axis) {
        return V5X.selectNodes(axis, "chartNodeMember");
    }
    
    /**
     * The first call stores the chart node members followed by the measure elements in
     * _layoutItems; later calls return that same list without searching again.
     */
    public List<Element> collectNodes() {
        if (_layoutItems == null)
        {
            _layoutItems = V5X.selectNodes(_container, "chartNodeMember");
            List<Element>      measureItems = collectMeasureElements(_container);
            if (measureItems != null) {
                // If the member search gave no list, a new one is made so that the measures can
                // still be appended.
                if (_layoutItems == null) {
                        _layoutItems = new ArrayList<Element>();
                }
                _layoutItems.addAll(measureItems);     
            }

        }
        return _layoutItems;
    }
    
    /**
     * Searches all descendants by local name, so the namespace prefix does not matter; unlike
     * collectNodes, the result is rebuilt on every call.
     */
    public List<Element> collectEdgeNodes() {
        return XMLUtility.selectNodes(_container, ".//*[local-name()='chartNodeMember']");
    }
    public Element findItem(String refDataItem) {
        // The first match wins: a chartNodeMember with the given refDataItem, then a measure
        // element with that exact refDataItem, then for map charts a regionLayer or pointLayer
        // child matched on refDataItem.
        Element layoutItem = V5X.selectSingleNode(_container, "chartNodeMember","//V5X//ATTR" , "refDataItem", refDataItem);
        if (layoutItem == null) {
            List<Element>      measureItems = collectMeasureElements(_container);
            if (measureItems != null) {
                for (Element measureItem : measureItems) {
                    if (refDataItem.equals( measureItem.attributeValue("refDataItem"))) {
                        return measureItem;
                    }
                }
            }   
            // Only map charts keep data items in their region and point layers, so the layer
            // search runs only for them.
            if ( "mapChart".equals(_container.getName()) ){
                // Look at region layer and point layer.
                layoutItem = selectSingleNode("//V5X//CHILD", "regionLayer", "//V5X//OR", "pointLayer" , "//V5X//CHILDATTR" ,"refDataItem", refDataItem);   
            }
        }
        return layoutItem;
    }
    
    
    public Element findItemLabelByRDI(String dataItemName) {
        // Searches direct children of any name for the refDataItem, then returns that child's
        // chartContents/chartTextItem; it is null if either step finds nothing.
        Element nodeMember = V5X.selectSingleNode(_container, "//V5X//ANYCHILD", "//V5X//ATTR", "refDataItem",dataItemName);
        if (nodeMember != null) {
            return  V5X.selectSingleNode(nodeMember, "chartContents",  "//V5X//CHILD", "chartTextItem");
        } 
        return null;
 
    }
    
    public Element findItemLabel(Element chartMemberOrMeasure) {
        // Like findItemLabelByRDI, but it starts from a member or measure that the caller already
        // holds.
        return V5X.selectSingleNode(chartMemberOrMeasure, "chartContents",  "//V5X//CHILD", "chartTextItem");
    }

    
    public boolean isLeafNode(Element thisNodeMember) {
        // A member sits in chartNodeMembers inside a chartNode, so its grandparent is the
        // chartNode; the member is a leaf when that chartNode has no chartNestedNodes. A member
        // with no grandparent counts as not a leaf.
        return thisNodeMember.getParent() != null && thisNodeMember.getParent().getParent() != null && thisNodeMember.getParent().getParent().element("chartNestedNodes") == null;
    }
    
    /**
     * Map charts are never converted: the method returns null without changing anything. Targets
     * other than crosstab, chart or list leave the result null, and the inherited
     * changeDisplayType handles them.
     */
    public Element changeDisplayType(ActionEnv env) throws ActionException {
    	actionEnv    = env;
    	
    	if("mapChart".equals(getContainerElement().getName())){
    	    return null;
    	}
    	
    	V5Query v5Query = new V5Query();
    	// The chart's query is focused before conversion, using the report's root element and the
    	// chart's refQuery.
    	v5Query.focusQuery(env.getRAPReport().getDOM().getRootElement(), getRefQuery());
    	
    	ChangeDisplayTypeHelper.TargetDisplayType targetType =  ChangeDisplayTypeHelper.getTargetDisplayType(env.getActionArguments());
    	
    	Element  newDataContainerElement = null;
    	
    	// The copy is taken before convertToCrosstab runs, because that call merges axes and
    	// detaches the chart; the rules processor later needs the chart as it was.
    	Element originalChart = getContainerElement().createCopy();
    	if ( targetType == ChangeDisplayTypeHelper.TargetDisplayType.crosstab) {
    	    newDataContainerElement =  convertToCrosstab();  
    	} else if (targetType == ChangeDisplayTypeHelper.TargetDisplayType.chart || 
    	        targetType == ChangeDisplayTypeHelper.TargetDisplayType.list) {
    	    // A chart or list target is reached by going through a crosstab, which V5Crosstab then
    	    // converts to the requested type.
    	    Element crosstabElement = convertToCrosstab();
    	    V5Crosstab v5Crosstab = new V5Crosstab(crosstabElement);
    	    newDataContainerElement = v5Crosstab.changeDisplayType(env);
    	}
        
        // set name - if the converted container already has a name,
        //            it is copied to the newly created container.
        if ( newDataContainerElement != null) {
            
            // Conversion rules are applied from the original chart to the new container, and then
            // the rule nodes are stripped so they do not stay in the output.
            ChangeDisplayTypeRulesProcessor rulesProcessor = new ChangeDisplayTypeRulesProcessor(actionEnv);
            rulesProcessor.applyChartConversionRules(originalChart, newDataContainerElement);
            
            // remove the conversion rule nodes
            ChangeDisplayTypeHelper.stripConversionRulesNodes(newDataContainerElement);
            
            // The chart's name attribute is passed on so that the new container can take it,
            // together with the action arguments.
            ChangeDisplayTypeHelper.setDataContainerName(newDataContainerElement, _container.attributeValue("name"), env.getActionArguments());
        } else {
            // If the branches above produced no container, the inherited conversion is used
            // instead.
            return super.changeDisplayType(env);
        }
        
        return newDataContainerElement;
    }
    
    public Collection<Element> getLayoutSortItems() {
        // Returns every sortItem found under a sortList of a chartNodeMember.
        return V5X.selectNodes(getContainerElement(), "chartNodeMember","//V5X//CHILD", "sortList","//V5X//CHILD", "sortItem");
    }
    
    public void removeSortList(String columnName) throws ActionException {
        // Does nothing when no item references columnName or when the item has no sortList.
        Element nodeMember = findItem(columnName);
        if (nodeMember != null) {
            Element sortList = nodeMember.element("sortList");
            if (sortList != null) {
                sortList.detach();
            }
        }
    }
    
    /**
     * This method is used for adding defaultChartMeasure into the container, referencing the given data item.
     * If the given attribute value "rdi" is null or has no length, nothing is changed.
     **/
    public void setDefaultMeasure(String rdi) {
        if (rdi == null || rdi.length() == 0) 
            return;
        
        String  nodeName = getNodeNameOfDefaultChartMeasure();
       
        // create default chart defaultChartMeasure
        Element measureNode = DocumentHelper.makeElement(_container, nodeName);
        measureNode.addAttribute("refDataItem", rdi);    
    }
    
    /**
     * Adds the given data format to the style of the default chart measure, if the container has one.
     */
    public void setDataFormatStyleOnDefaultMeasure( Element dataFormat) {
        if (dataFormat == null) {
            return;
        }
        // getting container's default chart measure node
        String nodeName = getNodeNameOfDefaultChartMeasure();
        // The default measure is not created here; without it the data format is dropped.
        Element defaultMeasureElement = V5X.selectSingleNode(_container,"//V5X//CHILD", nodeName);
        if (defaultMeasureElement != null) {       
            // The measure's style element is reused if present or created, and the format is
            // appended to it.
            Element defaultMeasureStyle = DocumentHelper.makeElement(defaultMeasureElement, "style");        
            defaultMeasureStyle.add(dataFormat);
        }
    }
    /**
     * XML v1 and v2 use different xml element defaultChartMeasure on chart/crosstab
     */
    private String getNodeNameOfDefaultChartMeasure() {
        String nodeName = isV2Chart(_container) ? "v2_defaultChartMeasure" : "defaultChartMeasure";
        return nodeName;
    }
    
    /**
     * This method can be used to remove the defaultChartMeasure from the container
     */
    public void removeDefaultMeasure() {
        // Only a direct child with the v1 or v2 name is removed; deeper matches are left alone.
        String  nodeName = getNodeNameOfDefaultChartMeasure();
        Element measureNode = _container.element(nodeName);
        if ( measureNode != null) {
            measureNode.detach();
        }
    }
    
    public Element getDefaultMeasureDataFormat() {
        String nodeName = getNodeNameOfDefaultChartMeasure();
        // Follows default measure, then style, then dataFormat, and returns null as soon as a step
        // is missing.
        return V5X.selectSingleNode(_container, "//V5X//CHILD", nodeName, "style", "dataFormat");
    }
        
    ////////////////////////////////////////////////
    // Private helper methods for changeDisplayType.
    ////////////////////////////////////////////////
    
    private Element convertToCrosstab() throws ActionException{

        // Builds a crosstab in the chart's namespace: legend nodes become rows and ordinal nodes
        // become columns. It copies master-detail links, suppression and the no-data handler, and
        // then turns the chart's measures into a default measure (when there is one) or into edge
        // nodes (when there are several). The crosstab then takes the chart's place in its parent,
        // and the chart is detached.
        Element crosstabElement = ChangeDisplayTypeHelper.getNewChartElement("crosstab", getContainerElement().getNamespace());
        V5Crosstab v5Crosstab = new V5Crosstab(crosstabElement);
        

        // copy refQuery
        crosstabElement.addAttribute("refQuery", getContainerElement().attributeValue("refQuery"));
        
        Element crosstabRows = (Element) crosstabElement.selectSingleNode(V5X.select("crosstabRows"));
       
        
        // mergeAxes must run before the edges are read, so that for a v2 combination chart the
        // nodes of the extra axes are already under the top-left axis.
        String seriesName  = ChartElements.legendEdgeName.get(getChartElement().getName());    
        mergeAxes();
        Element seriesElement = (Element)getContainerElement().selectSingleNode(V5X.select(seriesName));
        if (seriesElement != null)
        {
            // Each legend chartNode, with its nested nodes, becomes a crosstab row node.
            populateCrosstabEdgeFromChartEdge(v5Crosstab, seriesElement, crosstabRows);
        }
        
        Element crosstabColumns = (Element)crosstabElement.selectSingleNode(V5X.select("crosstabColumns"));
        // The ordinal axis nodes are copied in the same way into crosstabColumns.
        String categoryName  =  ChartElements.ordinalAxis.get(getContainerElement().getName());
        Element categoryElement = (Element) getContainerElement().selectSingleNode(V5X.select(categoryName));
        if (categoryElement != null)
        {
            populateCrosstabEdgeFromChartEdge(v5Crosstab, categoryElement, crosstabColumns);
        }
        
        
        
        XMLUtility.cloneChildNode(crosstabElement, getContainerElement(), "masterDetailLinks");
        
        // Suppression is copied between the two cloneChildNode calls, so crosstabSuppress comes
        // after masterDetailLinks and before noDataHandler.
        copySuppressionFromChart(crosstabElement);
        
        // copy noDataHandler if it exists
        XMLUtility.cloneChildNode(crosstabElement, getContainerElement(), "noDataHandler");
        
        List<Element> chartElements = new ArrayList<>();
        chartElements.add(getContainerElement());
        // The measure list is read from a clone of the chart, so the chart itself keeps its
        // measure elements.
        Collection<String> measures = collectMeasures(chartElements);
        // Example: a chart with one measure gets a crosstab with no measure node and a default
        // measure on that data item; its data format is cloned, because the original stays in the
        // chart's style.
        if (measures.size() == 1){
            // if there is one measure, turn into a default Chart Measure
            
            Element dataFormat = getDefaultMeasureDataFormat();
            if ( dataFormat != null ) {
                dataFormat  = (Element) dataFormat.clone();
            }
            // use the data format of the chart's default measure
            v5Crosstab.setDefaultMeasureForCrosstab( measures.iterator().next(), dataFormat);
            
        } else if (measures.size()  > 1) {
            // if there is more than one, try to turn into one of the crosstabs
            Element crosstabEdgeRoot = getCrosstabEdgeToAddMeasures(v5Crosstab.getContainerElement());
            
            for (String measure : measures) {
                v5Crosstab.insertCrosstabNodeOfRDI(measure, null, crosstabEdgeRoot);
            }            
        }
        
        // The crosstab is inserted at the chart's index before the chart is detached, so it keeps
        // the chart's place among its siblings.
        Element parent = (Element) getContainerElement().getParent();
        int chartIndex = parent.indexOf(getContainerElement());
        parent.content().add(chartIndex, crosstabElement);
        getContainerElement().detach();
  
        // remove empty axes
        V5SpecHelper.removeLeafNodesByName(crosstabElement, "crosstabColumns");
        V5SpecHelper.removeLeafNodesByName(crosstabElement, "crosstabRows");
        
        return crosstabElement;
    }
    /**
     * Only for v2 combination charts: the chart nodes of the top-right, bottom-left and
     * bottom-right axes are copied, not moved, into chartNodes under the first line, bar or area
     * of the top-left axis. That chartNodes element is reused if present and removed if it is
     * still empty afterwards. Nothing happens when the top-left axis has no line, bar or area.
     */
    private void mergeAxes() {
        if ( getChartElement().getName().equals( "v2_combinationChart" ) ) {
            Element topLeftAxis = V5X.selectSingleNode(getChartElement(), "v2_topLeftAxis");
            Element chartNodesParent = V5X.selectSingleNode(topLeftAxis, "v2_line", "//V5X//OR", "v2_bar", "//V5X//OR", "v2_area");
            if ( chartNodesParent == null ) return;
            
            Element chartNodesTopLeftAxis = DocumentHelper.makeElement(chartNodesParent, "chartNodes");
            
            List<Element> extraAxes = V5X.selectNodes(getChartElement(), "v2_topRightAxis", "//V5X//OR", "v2_bottomLeftAxis", "//V5X//OR", "v2_bottomRightAxis");
            for (Element extraAxis : extraAxes){
                Element chartNodes = V5X.selectSingleNode(extraAxis, "chartNodes");
                if ( chartNodes != null ){
                    for (Element chartNode : chartNodes.elements()){
                        chartNodesTopLeftAxis.add( chartNode.createCopy() );
                    }
                }
            }
            if ( chartNodesTopLeftAxis.elements().size() == 0 )
                chartNodesTopLeftAxis.detach();
        }
    }
    
    private Element getInsertionPointInCrosstab(Element crosstabElement, boolean isColumn) {
        // new edges are added at the inner-most level of the existing edges.
        String edgeElementName = isColumn ? "crosstabColumns"  : "crosstabRows";
        Element crosstabEdgeElement = (Element) crosstabElement.selectSingleNode(V5X.select(edgeElementName));
        if ( crosstabEdgeElement == null ) {
            crosstabEdgeElement = crosstabElement.addElement(edgeElementName);
        }
        
        // When the edge already has nodes, makeElement walks crosstabNode/crosstabNestedNodes
        // under the innermost nested nodes (or under the edge itself). It reuses the first
        // crosstabNode at that level and creates only the parts that are missing.
        if ( crosstabEdgeElement.element("crosstabNode") != null) {
            // there are current columns, find the inner-most nested edges.
            Element crosstabNestedNodes = V5SpecHelper.getInnerMostNestedCrosstabNodes(crosstabEdgeElement);

            Element nodeToAppend = crosstabNestedNodes == null ? crosstabEdgeElement : crosstabNestedNodes;
            return DocumentHelper.makeElement(nodeToAppend, "crosstabNode/crosstabNestedNodes");
        }
        
        return crosstabEdgeElement;
    }

    

    

    /**
     * Recursive copy of one chart edge into a crosstab edge. The root is either a chartNestedNodes
     * element, whose chartNode children are read directly, or an edge element, whose chartNodes
     * children supply the chartNode elements. Each chartNode becomes one crosstabNode, and its
     * nested nodes are copied into a crosstabNestedNodes under that crosstabNode.
     */
    public static void populateCrosstabEdgeFromChartEdge(V5Crosstab    v5Crosstab, 
                                                         Element       chartRoot, 
                                                         Element       crosstabRoot) {
        List<Element> chartNodeElements = new ArrayList<Element>();
        
        // If chartRoot is a chartNestedNodes (nested chartNodes)
        if ("chartNestedNodes".equals(chartRoot.getName())) {
            chartNodeElements.addAll(chartRoot.elements("chartNode"));
        } else {
            List<Element> chartNodesElements = V5X.selectNodes(chartRoot, "chartNodes");
            for(Element chartNodes : chartNodesElements) {
                chartNodeElements.addAll(chartNodes.elements("chartNode"));
            }
        }
        for(Element chartNode : chartNodeElements) {
            // Only the members under the node's own chartNodeMembers are taken; members of nested
            // nodes are picked up by the recursive call.
            List<Element> chartNodeMemberElments = V5X.selectNodes(chartNode, "//V5X//CHILD", "chartNodeMembers", "chartNodeMember");
            
            Element crosstabNode = null;
            if (chartNodeMemberElments.size() > 0) {
               crosstabNode = createCrosstabNodeFromChartNode(v5Crosstab, chartNodeMemberElments, crosstabRoot);
            }
            
            Element chartNestedNodes = chartNode.element("chartNestedNodes");
            if (chartNestedNodes != null){
                Element crosstabNestedNodes = DocumentHelper.makeElement(crosstabNode, "crosstabNestedNodes");
                populateCrosstabEdgeFromChartEdge(v5Crosstab, chartNestedNodes, crosstabNestedNodes);
                // A nested level that produced no crosstab nodes is removed, so the crosstab has
                // no empty crosstabNestedNodes.
                if (crosstabNestedNodes.elements().size() ==  0) {
                    crosstabNestedNodes.detach();
                }
            }
        }
    }

    /**
     * Returns the refDataItem of each measure element, in the order of the chart type's measure
     * names, taking the first match per name. The chart is cloned so that detaching the found
     * measures leaves the document unchanged.
     */
    private static Collection<String> collectMeasures(List<Element> chartElements) {
        Collection<String> measureElements =  new ArrayList<>();
        
        for(Element originalChartElement : chartElements) {
            Element chartElement = (Element) originalChartElement.clone();
            
            String[] measures = ChartElements.measureNames.get(chartElement.getName());
            for(int i = 0; i<measures.length; i++) {
                Element measureElement = (Element) chartElement.selectSingleNode(V5X.select(measures[i]));
                if (measureElement != null) {
                    measureElements.add(measureElement.attributeValue("refDataItem"));
                    measureElement.detach();
                }
            }
        }
        
        return measureElements;
    }
    
    public static List<Element> collectMeasureElements(Element chartElement) {
        String[] measures = ChartElements.measureNames.get(chartElement.getName());
        if ( measures != null ) {
            StringBuilder   xPath = new StringBuilder( ".//*[local-name()='");
            
            xPath.append(measures[0]);
            for (int i = 1 ; i < measures.length; i++) {
                     xPath.append("' or local-name()='").append(measures[i]);
            }
            xPath.append("']");
            return XMLUtility.selectNodes(chartElement, xPath.toString());
        }
       
        return null;
    }
    
    // this method collects nodes that have numeric data items -- these are measures
    public  List<Element> collectMeasureElements(ActionEnv env) throws ActionException{
        // Stored because each V5QueryItem below is built with it.
        actionEnv = env;
        
        List<Element> measures = new ArrayList<Element>();
        
        List<Element>  chartNodeMemberElements = V5X.selectNodes(_container, "chartNodeMember");
        
        // A chart node member counts as a measure when its query item confirms a numeric type;
        // members without a refDataItem are skipped.
        for(Element chartNodeMember : chartNodeMemberElements) {
            String rdi = chartNodeMember.attributeValue("refDataItem");
            if (rdi == null) continue;
            
            Element dataItem = getV5Query().findItem(rdi);
            V5QueryItem queryItem = new V5QueryItem(actionEnv, getV5Query(), dataItem);
             
            if (queryItem.confirmIsNumeric()) {
                measures.add(chartNodeMember); 
             }
        }
        
        // The measure elements of the chart type are added after the numeric members.
        measures.addAll (collectMeasureElements(_container));
        
        return measures;
    }


    /**
     * Creates one crosstabNode whose crosstabNodeMembers hold the converted members in their chart
     * order.
     */
    private static Element  createCrosstabNodeFromChartNode(V5Crosstab         v5Crosstab, 
                                                       List<Element>      chartNodeMemberElments, 
                                                       Element            crosstabRoot) {
        Element crosstabNode = crosstabRoot.addElement("crosstabNode");
        Element crosstabNodeMembers = crosstabNode.addElement("crosstabNodeMembers");
        for (Element chartNodeMember : chartNodeMemberElments) {
            createCrosstabNodeMemberFromChartNodeMember(v5Crosstab, chartNodeMember, crosstabNodeMembers);
        }
        
        return crosstabNode;
    }
    
    /**
     * Converts one chart member into a crosstab member. It copies refDataItem, gives the member
     * the crosstab's next free edge location, turns each chartTextItem into a textItem in the
     * member's namespace, clones sortList and propertyList, and sets the "ml" default style. It
     * also moves the member's dataFormat to the fact cell style, copies XMLAttributes, and adds a
     * default indentation.
     */
    private static void createCrosstabNodeMemberFromChartNodeMember(V5Crosstab         v5Crosstab, 
                                                                    Element            chartNodeMember,
                                                                    Element            crosstabNodeMembers) {
        Element crosstabNodeMember = crosstabNodeMembers.addElement("crosstabNodeMember");
        crosstabNodeMember.addAttribute("refDataItem", chartNodeMember.attributeValue("refDataItem"));
        // nextFreeEdge is called once per member, so each member takes the next location the
        // crosstab hands out.
        crosstabNodeMember.addAttribute("edgeLocation", v5Crosstab.nextFreeEdge());
        
        List<Element> chartTextItems = V5X.selectNodes(chartNodeMember, "//V5X//CHILD",  "chartContents", 
                "chartTextItem");
        
        
        Element contents = DocumentHelper.makeElement( crosstabNodeMember, "contents");
        for(Element chartTextItem : chartTextItems) {
            contents.add(chartTextItem.createCopy(new QName("textItem", chartNodeMember.getNamespace())));
        }
    
        XMLUtility.cloneChildNode(crosstabNodeMember, chartNodeMember, "sortList");
        XMLUtility.cloneChildNode(crosstabNodeMember, chartNodeMember, "propertyList");
        
        Element style = DocumentHelper.makeElement(crosstabNodeMember, "style");
        Element defaultStyle = DocumentHelper.makeElement(style, "defaultStyles/defaultStyle");
        defaultStyle.addAttribute("refStyle", "ml");
        

        Element dataFormatOfChartNodeMember = V5X.selectSingleNode(chartNodeMember,"//V5X//CHILD", "style", "dataFormat");
        if (dataFormatOfChartNodeMember != null){
            // A data format on the chart member is applied to the crosstab's fact cells through
            // the path that V5X.getMakeElementPath builds for factCell/style.
            style = DocumentHelper.makeElement(crosstabNodeMember, V5X.getMakeElementPath("factCell", "style"));
            style.add( (Element) dataFormatOfChartNodeMember.clone());
        }
        
       
        Element xmlAttributes = chartNodeMember.element("XMLAttributes");
        if (xmlAttributes != null) {
            crosstabNodeMember.add(xmlAttributes.createCopy());
        }
        //indentation must be set for node members in crosstab edges
        Element indentationElement = V5X.selectSingleNode(crosstabNodeMember,"//V5X//CHILD", "indentation");
        // Without an indentation element, the member gets relative indentation of length 20.
        if (indentationElement == null){
            indentationElement = crosstabNodeMember.addElement("indentation");
            indentationElement.addAttribute("type", "relative");
            indentationElement.addAttribute("indentationLength", "20");
        }
         
    }
    
    /**
     * Clones chartSuppress under the name crosstabSuppress in the crosstab's namespace and maps
     * its type: categoriesAndSeries becomes rowsAndColumns, series becomes rows and categories
     * becomes columns. Any other value is written back unchanged. This matches the
     * rows-from-legend and columns-from-ordinal layout.
     */
    private void copySuppressionFromChart(Element crosstabElement) {
        Element chartSuppress = getContainerElement().element("chartSuppress");
        if (chartSuppress == null) return;
        
        Element crosstabSuppress = (Element) chartSuppress.clone();
        crosstabSuppress.setQName(new QName("crosstabSuppress", crosstabElement.getNamespace()));
        crosstabElement.add(crosstabSuppress);
        String type = crosstabSuppress.attributeValue("type");
        if ("categoriesAndSeries".equals(type)) {
            type = "rowsAndColumns";
        } else if ("series".equals(type)){
            type = "rows";
        } else if ("categories".equals(type)){
            type = "columns";
        }
        crosstabSuppress.addAttribute("type", type);
    }
    
    /**
     * Measures go on the columns if they have no node, else on the rows if they have none, else
     * nested under the innermost column node. Example: a chart with both series and categories
     * fills both edges, so its measures are nested inside the innermost column.
     */
    private Element getCrosstabEdgeToAddMeasures(Element crosstab) {
        Element columns = V5X.selectSingleNode(crosstab,"crosstabColumns");
        if (V5X.selectSingleNode(columns,"crosstabNode") == null) {
            return columns;
        }
        
        Element rows = V5X.selectSingleNode(crosstab,"crosstabRows");
        if (V5X.selectSingleNode(rows,"crosstabNode") == null) {
            return rows;
        }
        
        return getInsertionPointInCrosstab(crosstab, true);
    }
    /**
    •   Both combination and 3D combination charts contain multiple bar, line and area chart node hierarchies. For 
     *  those charts, invert and transpose does the following:

        –   Switch the outer most node hierarchy in each bar, line and area chart node with the common classification chart nodes.
        –   Switches the axis chart node hierarchies: the outer most axis chart node hierarchy with the axis chart node hierarchy that acts as its Y-axis. 
        
        For all other chart types:
        –   Switch the outer most node hierarchy in each of the legend and ordinal axis with each other.
       
    */
    
    public void swapEdges(){


        // The chart name chooses how the chart nodes are swapped; matrix edges are handled
        // afterwards for every chart type, and puffChart always runs last.
        String chartName = _container.getName();
        
        //  //////////////////////////////////////////////////////
        //      Processing of dual chart hierarchy and combo chart hierachies
        //  ///////////////////////////////////////////////////

        
        if ( chartName.equals("combinationChart") || chartName.equals("threeDCombinationChart") || chartName.equals("metricsChart" ) ) {
            // For v1 combination, 3D combination and metrics charts, the ordinal nodes sit in
            // commonClusters/chartNodes and each child of the *Types container is one combination
            // piece; the first piece is kept for reuse.
            Element eOrdinalNodes = V5X.selectSingleNode(_container,"//V5X//CHILD", "commonClusters", "chartNodes");
            List<Element> elComboPieces = XMLUtility.selectNodes(_container, "*[local-name()='combinationChartTypes' " +
                                                                 "or local-name()='threeDCombinationChartTypes']/*");
            Element eComboPiece = (Element)_container.selectSingleNode("*[local-name()='combinationChartTypes' " +
                                                                 "or local-name()='threeDCombinationChartTypes']/*");
            int noOfComboPieces = elComboPieces.size();
            
            // remove the common axis nodes and
            // move the chart nodes of each combination piece to the common axis
            if ( noOfComboPieces > 0 ) {
                // The old ordinal chartNodes is detached first so that makeElement creates a new,
                // empty chartNodes for the pieces' nodes.
                if (eOrdinalNodes != null){
                    eOrdinalNodes.detach();
                }
                Element ordinalEdge = DocumentHelper.makeElement(_container,"commonClusters/chartNodes");
                
                for ( Element piece : elComboPieces) {            
                    List<Element> chartNodeList = V5X.selectNodes(piece, "//V5X//CHILD", "chartNodes", "chartNode");
                    
                    for ( Element eChartNode : chartNodeList) {
                        // Every chart node of every piece is moved into the common axis, and the
                        // empty piece is then removed.
                        ordinalEdge.add( (Node)eChartNode.detach());
                    }
                    piece.detach();
                }  
            }  
 
            // The legend container is combinationChartTypes for metrics charts and the chart name
            // plus "Types" otherwise, for example threeDCombinationChartTypes.
            Element eLegendEdge = DocumentHelper.makeElement(_container, (chartName.equals("metricsChart") ? "combinationChartTypes" : chartName + "Types"));
            if (eOrdinalNodes != null) {
                if (eComboPiece != null){
                    // The first piece (already detached, and with its chart nodes already moved)
                    // has its empty chartNodes removed and is cloned to hold the old ordinal
                    // nodes. Without a piece, a new "bar" is used for combinationChart and a
                    // "threeDBar" for the other two types.
                    eComboPiece.remove(eComboPiece.element("chartNodes"));
                    eComboPiece = (Element) eComboPiece.clone();
                    eLegendEdge.add(eComboPiece);
                } else {
                    eComboPiece = eLegendEdge.addElement(chartName.equals("combinationChart") ? "bar" : "threeDBar");
                }
                if (eOrdinalNodes.getParent() != null){
                    eOrdinalNodes.detach();
                }
                eComboPiece.add(eOrdinalNodes);
            } else if (elComboPieces.size() > 0 ) {
                eLegendEdge.add(V5SpecHelper.shallowCopy(eComboPiece));
            }
            
            // A commonClusters whose chartNodes ended up empty is removed as a whole.
            String leafChartNodesXPath = "./*[local-name()='commonClusters']/*[local-name()='chartNodes' and not(*)]";
            Node leafChartNodes = _container.selectSingleNode(leafChartNodesXPath);
            
            if ( leafChartNodes != null) {
                leafChartNodes.getParent().detach();
            }
            V5SpecHelper.removeLeafNodesByName(_container, chartName + "Types");
            
        } else if ( chartName.equals("v2_combinationChart") ) {
            // For v2 combination charts the piece nodes are cloned first (aComboNodes), because
            // the originals are detached below while the clones become the new ordinal nodes.
            Element nOrdinalNodes = V5X.selectSingleNode(_container, ChartElements.ordinalAxis.get(chartName), "//V5X//CHILD", "chartNodes");
            List<Element> nlComboPieces = V5X.selectNodes(_container, "v2_combinationChartTypes", "//V5X//CHILD", "//V5X//ANYCHILD");
            Element nComboPiece = V5X.selectSingleNode(_container, "v2_combinationChartTypes", "//V5X//CHILD", "//V5X//ANYCHILD");
            List<Element> nComboPieceNodes = V5X.selectNodes(_container, "v2_combinationChartTypes", "//V5X//CHILD", "//V5X//ANYCHILD", "chartNodes", "chartNode");
            List<Element> aComboNodes = new ArrayList<>();
            for ( Element eComboPieceNode : nComboPieceNodes) {
                aComboNodes.add((Element) eComboPieceNode.clone());
            }
            
            // move the ordinal chart nodes to the combination pieces
            if (nOrdinalNodes != null) {
                if (nOrdinalNodes.getParent() != null) {
                    nOrdinalNodes.detach();
                }
                List<Element> nChartNodes = V5X.selectNodes(nOrdinalNodes, "//V5X//CHILD", "chartNode");
                // When the counts match, the i-th ordinal chartNode is appended to the i-th
                // piece's existing chartNodes, next to the piece's old nodes, which the loop below
                // then removes. Example: 2 ordinal nodes and 2 pieces, so each piece gets one.
                if (nChartNodes.size() == nlComboPieces.size()) {
                    for (int i = 0; i < nChartNodes.size(); i++) {
                        Element nChartNodeElement = nChartNodes.get(i);
                        Element nComboPieceElement = nlComboPieces.get(i);
                        Element chartNodes2 = DocumentHelper.makeElement(nComboPieceElement, "chartNodes");
                        nChartNodeElement.detach();
                        chartNodes2.add(nChartNodeElement);
                    }
                } else {
                    // When the counts differ, the first piece loses its chartNodes and takes the
                    // whole ordinal chartNodes instead.
                    String removeNodes_XPath = V5X.selectImmediateChildren("chartNodes");
                    V5SpecHelper.removeNodes(nComboPiece, removeNodes_XPath);
                    nComboPiece.add(nOrdinalNodes);
                }
            }
            // These are the nodes selected before the move, so the ordinal nodes just moved in
            // stay.
            for ( Element eComboPieceNode : nComboPieceNodes) {
                eComboPieceNode.detach();
            }
            
            // the former combination piece nodes become the ordinal axis nodes
            if (nlComboPieces.size() > 0) {
                // The ordinal axis is reused or created, emptied of chartNodes, and refilled with
                // the saved clones of the former piece nodes.
                Element nOrdinalEdge = DocumentHelper.makeElement(_container, ChartElements.ordinalAxis.get(chartName));
                V5SpecHelper.removeNodes(nOrdinalEdge, V5X.selectImmediateChildren("chartNodes"));
                Element nNewOrdinalNodes = nOrdinalEdge.addElement("chartNodes");
                for ( Element comboNode : aComboNodes) {
                    nNewOrdinalNodes.add(comboNode);
                }
            }
            
            // remove empty chartNodes and combination piece containers
            String xPath = new StringBuilder()
                    .append(V5X.selectImmediateChildren(ChartElements.ordinalAxis.get(chartName)))
                    .append("/*[local-name()='").append("chartNodes").append("' and not(*)]").toString();
            // Empty chartNodes under the ordinal axis, then empty chartNodes under the pieces,
            // then an empty v2_combinationChartTypes are removed, in that order, so that a
            // container emptied by one step is removed by the next.
            V5SpecHelper.removeNodes(_container, xPath);
            xPath = V5X.selectPath("//V5X//ANYCHILD", "v2_combinationChartTypes", "//V5X//ANYCHILD", "chartNodes") + "[not(*)]";
            V5SpecHelper.removeNodes(_container, xPath);
            xPath = V5X.selectPath("//V5X//ANYCHILD", "v2_combinationChartTypes") + "[not(*)]";
            V5SpecHelper.removeNodes(_container, xPath);
        } else if ( "v2_gaugeChart".equals(chartName) ) {
            // For gauges, both selections are made before anything moves, so the ordinal nodes
            // moved to the legend are the original ones and not the legend nodes just moved
            // across.
            List<Element> nlLegendNodes = V5X.selectNodes(_container, ChartElements.legendEdgeName.get(chartName), "//V5X//CHILD", "chartNodes");
            Element nGaugeOrdinalNode = V5X.selectSingleNode(_container, ChartElements.ordinalAxis.get(chartName), "//V5X//CHILD", "chartNodes");
            if (nlLegendNodes.size() > 0) {
                Element nOrdinalEdge = DocumentHelper.makeElement(_container, ChartElements.ordinalAxis.get(chartName));
                for ( Element eLegendNode : nlLegendNodes) {
                    nOrdinalEdge.add((Node) eLegendNode.detach());
                }
            }
            if (nGaugeOrdinalNode != null) {
                Element nGaugeNeedle = V5X.selectSingleNode(_container, ChartElements.legendEdgeName.get(chartName));
                nGaugeNeedle.add((Node) nGaugeOrdinalNode.detach());
            }
        } else if ( "v2_paretoChart".equals(chartName) ) {
            // Pareto charts swap the chartNodes of v2_paretoBars and v2_commonAxis only when both
            // exist; with either missing, the chart is left as is.
            Element eParetoNode = V5X.selectSingleNode(_container, "//V5X//CHILD", "v2_paretoBars", "//V5X//CHILD", "chartNodes");
            Element eAxisNode = V5X.selectSingleNode(_container, "//V5X//CHILD", "v2_commonAxis", "//V5X//CHILD", "chartNodes");
            if (eParetoNode != null && eAxisNode != null) {
                Element eAxisEdge = DocumentHelper.makeElement(_container, "v2_commonAxis");
                eAxisEdge.add((Node) eParetoNode.detach());
                Element eParetoEdge = DocumentHelper.makeElement(_container, "v2_paretoBars");
                eParetoEdge.add((Node) eAxisNode.detach());
            }
        } else {
            // For all other types, the legend and ordinal chartNodes are both selected before
            // either moves; each is then appended to the opposite edge, which is created if
            // missing.
            String sOrdinalAxis = ChartElements.ordinalAxis.get(chartName);
            String sLegendEdgeName = ChartElements.legendEdgeName.get(chartName);
            Element eLegendNode = V5X.selectSingleNode(_container, "//V5X//CHILD", sLegendEdgeName);
            Element eLegendChartNode = V5X.selectSingleNode(_container, "//V5X//CHILD", sLegendEdgeName, "//V5X//CHILD", "chartNodes");
            Element eOrdinalNode = V5X.selectSingleNode(_container, "//V5X//CHILD", sOrdinalAxis);
            Element eOrdinalChartNode = V5X.selectSingleNode(_container, "//V5X//CHILD", sOrdinalAxis, "//V5X//CHILD", "chartNodes");
            
            // swap the chart nodes of the legend and the ordinal axis
            if (eLegendChartNode != null) {
                Element eOrdinalEdge = DocumentHelper.makeElement(_container, sOrdinalAxis);
                eOrdinalEdge.add((Node) eLegendChartNode.detach());
            }
            if (eOrdinalChartNode != null) {
                Element eLegendEdge = DocumentHelper.makeElement(_container, sLegendEdgeName);
                eLegendEdge.add((Node) eOrdinalChartNode.detach());
            }
            
            // remove edges left empty
            if (eLegendNode != null) {
                // An edge element with no child left after the move is removed.
                Element eLegendChild = V5X.selectSingleNode(eLegendNode, "//V5X//ANYCHILD");
                if (eLegendChild == null) {
                    eLegendNode.detach();
                }
            }
            if (eOrdinalNode != null) {
                Element eOrdinalChild = V5X.selectSingleNode(eOrdinalNode, "//V5X//ANYCHILD");
                if (eOrdinalChild == null) {
                    eOrdinalNode.detach();
                }
            }
        }

        //  //////////////////////////////////////////////////////
        //      For v2 chart and corresponding matrix, need to take special care 
        //  ///////////////////////////////////////////////////
        Element eMatrixColumns = V5X.selectSingleNode(_container, "v2_matrix" ,    "//V5X//CHILD", "v2_matrixColumns");
        Element eMatrixRows = V5X.selectSingleNode(_container, "v2_matrix" ,  "//V5X//CHILD", "v2_matrixRows");

        boolean bSeriesMatrix = ChartElements.seriesEdgeIsMatrix.contains(chartName );
        boolean bOrdinalMatrix = ChartElements.ordinalEdgeIsMatrix.contains(chartName);

        // if the old charts have a matrix, its important to 
        // flip it when we swap the categories and series.
        if (eMatrixColumns != null || eMatrixRows != null)
        {
            // The matrix is swapped only when both edges, or neither, are matrix edges for this
            // chart type; when exactly one is, the block below adds or fixes the matrix instead.
            boolean bSwapMatrix = true;
            if ( (bSeriesMatrix && !bOrdinalMatrix) || ( !bSeriesMatrix && bOrdinalMatrix) )
            {
                bSwapMatrix = false;
            }
            if ( bSwapMatrix )
            {
                if ( eMatrixColumns != null)
                {
                    // Columns become rows and their labels become row labels; the rows call below
                    // does the reverse.
                    swapMatrixEdges(eMatrixColumns, "v2_matrixRows", "v2_matrixColumnLabels", "v2_matrixRowLabels");
                }
                if ( eMatrixRows != null)
                {
                    swapMatrixEdges( eMatrixRows, "v2_matrixColumns", "v2_matrixRowLabels", "v2_matrixColumnLabels");
                }
            }
        }

        
        // When exactly one edge is a matrix edge, a missing matrix is added for that edge if it
        // has chart nodes, and then the levels are fixed.
        if ( (bSeriesMatrix && !bOrdinalMatrix)|| (!bSeriesMatrix && bOrdinalMatrix)) 
        {
            Element nSeriesEdge = V5X.selectSingleNode(_container, ChartElements.legendEdgeName.get(chartName ), "//V5X//ANY", "chartNodes" );
            Element nOrdinalEdge = V5X.selectSingleNode(_container, ChartElements.ordinalAxis.get(chartName ), "//V5X//ANY", "chartNodes" );
            if ( eMatrixColumns == null && bOrdinalMatrix && nOrdinalEdge != null)
            {
                // add a category matrix edge
                processV2CategoryAndV2Matrix(_container);
            }
            if ( eMatrixRows == null && bSeriesMatrix && nSeriesEdge != null)
            {
                // add a series matrix edge
                processV2SeriesAndV2Matrix(_container);
            }
            // puff order is important - we need the matrix to exist.
            fixMatrixLevels(_container);
        }
        // puffChart runs after all matrix changes, so it sees the final matrix.
        SwapRowsAndColumnsHelper.puffChart(_container);
    }
    
    private void processV2CategoryAndV2Matrix(Element eChartNode)
    {
        // Creates or reuses v2_matrix/v2_matrixColumns at one level, with "al" column labels and
        // an "at" axis title.
        Element nMatrixColumns = DocumentHelper.makeElement(eChartNode, "v2_matrix/v2_matrixColumns");
        nMatrixColumns.addAttribute("matrixLevels", "1");
        addMatrixLabels( nMatrixColumns.getParent(), "v2_matrixColumns",  "v2_matrixColumnLabels" );
        createV2AxisTitle(nMatrixColumns);
    }

    private void processV2SeriesAndV2Matrix(Element nChart)
    {
        // The series counterpart: v2_matrix/v2_matrixRows at one level, with row labels and an
        // axis title.
        Element nMatrixRows = DocumentHelper.makeElement(nChart, "v2_matrix/v2_matrixRows");
        nMatrixRows.addAttribute("matrixLevels", "1");
        addMatrixLabels( nMatrixRows.getParent(),"v2_matrixRows", "v2_matrixRowLabels" );
        createV2AxisTitle(nMatrixRows);
    }
    private Element createV2AxisTitle(Element chartNode)
    {
        // The title gets the "at" style and automatic text, and takes refQuery from the element
        // itself if it is in singleEdgeMatrixCharts, else from its nearest ancestor in that set.
        // The matrix edges passed in here are not in the set, so the ancestor is used.
        Element nTitle = DocumentHelper.makeElement(chartNode, "v2_axisTitle");
        setClass( nTitle, "at" );
        // Ensure the refQuery is set by looking to the chart element, or its ancestor
        if ( !ChartElements.singleEdgeMatrixCharts.contains(chartNode.getName()) ) {
            chartNode = V5SpecHelper.getAncestor( chartNode, ChartElements.singleEdgeMatrixCharts );
        }
        nTitle.addAttribute( "refQuery", chartNode.attributeValue("refQuery") );
        Element nChartTextContents = nTitle.addElement("v2_chartTextContents");
        nChartTextContents.addElement("v2_automaticText");
        return nTitle;
    }
    private void addMatrixLabels(Element nMatrix, String sParent, String sLabels)
    {
        // Both the edge and its labels are reused if present, and the labels' style is replaced by
        // "al".
        Element nParent = DocumentHelper.makeElement(nMatrix, sParent);
        Element nLabels = DocumentHelper.makeElement(nParent, sLabels);
        setClass( nLabels,  "al" );
    }
    private void setClass(Element elem, String sClass)
    {
        // Every existing defaultStyle is removed, so the element ends with exactly one,
        // referencing sClass.
        Element nStyle = DocumentHelper.makeElement(elem, "style");
        Element nDefaultStyles = DocumentHelper.makeElement(nStyle, "defaultStyles");
        V5SpecHelper.removeNodes(nDefaultStyles, "*");
        Element nDefaultStyle = nDefaultStyles.addElement("defaultStyle");
        nDefaultStyle.addAttribute("refStyle", sClass);
    }

    
    private void fixMatrixLevels(Element nChartNode)
    {
        // Only chart types in singleEdgeMatrixCharts have their matrix levels fixed; bullet charts
        // use their own rule.
        if (! ChartElements.singleEdgeMatrixCharts.contains( nChartNode.getName() ))
         {
                return;
         }

        if ( "v2_bulletChart".equals(nChartNode.getName())) {
            adjustBulletMatrixLevels (_container);
        } else {
            // Rows are removed when the series edge has no chartNodes; otherwise the level is only
            // lowered, never raised. Example: matrixLevels "3" with a series depth of 2 becomes
            // "2"; a missing attribute reads as -1 and is left alone.
            Element nMatrixRows = V5X.selectSingleNode(_container, "//V5X//CHILD", "v2_matrix", "v2_matrixRows" );
            if ( nMatrixRows != null )
            {
                Element nSeriesEdge = V5X.selectSingleNode(_container, ChartElements.legendEdgeName.get(nChartNode.getName() ), "chartNodes" );
                if (  nSeriesEdge == null )
                {
                    V5SpecHelper.removeNode(_container, "./*[local-name()='v2_matrix']/*[local-name()='v2_matrixRows']");
                }
                else
                {
                    String sMaxRowLevel = getMaxSeriesLevels(_container);
                    int iMaxRowLevel = sMaxRowLevel == null ? -1 : Integer.parseInt(sMaxRowLevel);
                    String sMatrixLevels = nMatrixRows.attributeValue("matrixLevels") ;
                    int iMatrixLevels = sMatrixLevels == null ? -1 : Integer.parseInt( sMatrixLevels);
                    if ( iMatrixLevels > iMaxRowLevel )
                    {
                        nMatrixRows.addAttribute("matrixLevels", sMaxRowLevel );
                    }
                }
            }
            // Columns follow the same rule, with the ordinal axis and getMaxCategoryLevels.
            Element nMatrixColumns = V5X.selectSingleNode(_container, "//V5X//CHILD", "v2_matrix", "v2_matrixColumns" );
            if ( nMatrixColumns != null )
            {
                Element nCategoryEdge = V5X.selectSingleNode(_container, ChartElements.ordinalAxis.get(nChartNode.getName() ), "//V5X//CHILD", "chartNodes" );
                if ( nCategoryEdge == null )
                {
                    V5SpecHelper.removeNode(_container,"./*[local-name()='v2_matrix']/*[local-name()='v2_matrixColumns']");
                }
                else
                {
                    String sMaxColumnLevel = getMaxCategoryLevels(_container);
                    int iMaxColumnLevel = sMaxColumnLevel == null ? -1 : Integer.parseInt( sMaxColumnLevel);
                    String sMatrixLevels = nMatrixColumns.attributeValue("matrixLevels");
                    int matrixLevels = sMatrixLevels == null ? -1 : Integer.parseInt(sMatrixLevels) ;
                    if ( matrixLevels > iMaxColumnLevel )
                    {
                        nMatrixColumns.addAttribute("matrixLevels", sMaxColumnLevel );
                    }
                }
            }

            // A v2_matrix left with no children is removed.
            V5SpecHelper.removeLeafNodesByName(_container, "v2_matrix");
        }
    }

    private void adjustBulletMatrixLevels (Element nChartNode)
    { // adjust matrix levels to the node levels of the series and category edges in the bullet chart
        // Unlike fixMatrixLevels, the bullet chart sets each kept edge's levels to the computed
        // depth, whether that raises or lowers the value; an edge whose chart edge has no
        // chartNodes is removed.
        if ( "v2_bulletChart".equals(nChartNode.getName())) {
            Element nMatrixRows = V5X.selectSingleNode(nChartNode, "//V5X//CHILD", "v2_matrix" , "v2_matrixRows" );
            if (nMatrixRows != null ) {
                Element nSeriesEdge = V5X.selectSingleNode(nChartNode, ChartElements.legendEdgeName.get(nChartNode.getName() ), "//V5X//CHILD", "chartNodes" );
                if ( nSeriesEdge == null )
                {
                    String v2_matrixRows = V5X.selectPath("//V5X//CHILD", "v2_matrix", "v2_matrixRows");
                    V5SpecHelper.removeNode(_container, v2_matrixRows);
                }
                else
                {
                     nMatrixRows.addAttribute("matrixLevels", getMaxSeriesLevels(nChartNode) );
                }
            }
            
            Element nMatrixColumns = V5X.selectSingleNode(nChartNode,  "//V5X//CHILD", "v2_matrix", "v2_matrixColumns" );
            if ( nMatrixColumns != null )
            {
                Element nCategoryEdge = V5X.selectSingleNode(_container, ChartElements.ordinalAxis.get(nChartNode.getName() ), "//V5X//CHILD", "chartNodes" );
                if ( nCategoryEdge == null )
                {
                    String v2_MatrixColumns =   V5X.selectPath("//V5X//CHILD", "v2_matrix", "v2_matrixColumns");
                    V5SpecHelper.removeNode(_container, v2_MatrixColumns);
                }
                else
                {
                    nMatrixColumns.addAttribute("matrixLevels",  getMaxCategoryLevels(nChartNode) );
                }
            }
        }
    }
    private String getMaxCategoryLevels(Element container)
    {
        // The edge name comes from the chart's own type, while the search starts at the given
        // container.
        List<Element> nRootNodes = V5X.selectNodes(container, ChartElements.ordinalAxis.get(_container.getName()));
        return getMaxMatrixLevels(nRootNodes);
    }

    private String getMaxSeriesLevels(Element container)
    {
        // The series counterpart, using the legend edge of the chart's type.
        List<Element> nRootNodes = V5X.selectNodes(container, ChartElements.legendEdgeName.get(_container.getName()));
        return getMaxMatrixLevels(nRootNodes);
    }
    //return max matrix levels
    private String getMaxMatrixLevels( List<Element> rootNodes)
    {
        // Despite the name, the result is the shallowest leaf depth plus one. Each member of a
        // leaf chartNode (one with no non-empty chartNestedNodes) counts its chartNestedNodes
        // ancestors. Example: leaves at depths 1 and 2 give sorted [1, 2], and min 1 + 1 gives
        // "2". With no leaves the sentinel stays and "1" is returned.
        int nDefault = 99999;
        int nMaxLevels = nDefault;
        ArrayList aLevels = new ArrayList();
        for (Element node : rootNodes)
        {
            // Only want the leaf nodes
            List<Element> nlChartNodes = XMLUtility.selectNodes(node,".//*[local-name()='chartNode' ][ not(*[local-name()='chartNestedNodes']/*)]/*[local-name()='chartNodeMembers']/*");
            for ( Element chartNode : nlChartNodes)
            {
                int iCount = V5SpecHelper.getAncestors(chartNode, "chartNestedNodes").size();
                aLevels.add(new Integer( iCount));
            }
            // aLevels is not cleared between roots, so the smallest value over all roots seen so
            // far is used; sorting puts it first.
            if ( !aLevels.isEmpty() )
            {
                Collections.sort(aLevels);
                Integer i = (Integer) aLevels.get(0);
                nMaxLevels =  Math.min(i.intValue() + 1, nMaxLevels );
            }
        }
        if ( nMaxLevels == nDefault )
        {
            nMaxLevels = 1;
        }
        Integer result = new Integer(nMaxLevels);
        return result.toString();
    }

    private void swapMatrixEdges(Element eCurrentEdge, String sNewEdge, String currentEdgeLabels, String newEdgeLabels)
    {
        // Adds the new edge to the chart's first v2_matrix, copying the old edge's attributes. It
        // moves the axis title across, recreates the labels under the new labels name with their
        // attributes and style, and finally detaches the old edge. Example: v2_matrixColumns with
        // v2_matrixColumnLabels becomes v2_matrixRows with v2_matrixRowLabels.
        Element eMatrix = V5X.selectSingleNode(_container, "v2_matrix");
        Element eNewEdge = eMatrix.addElement(sNewEdge);
        V5SpecHelper.copyAttributes( eNewEdge,
                                     eCurrentEdge);

        Element eCurrentEdgeTitle = V5X.selectSingleNode(eCurrentEdge,  "//V5X//CHILD", "v2_axisTitle");
        if (eCurrentEdgeTitle != null)
        {
            eNewEdge.add((Node)eCurrentEdgeTitle.detach());
        }
        Element eCurrentEdgeLabels = V5X.selectSingleNode( eCurrentEdge,  "//V5X//CHILD", currentEdgeLabels);
        if (eCurrentEdgeLabels != null)
        {
            Element eNewEdgeLabels = eNewEdge.addElement(newEdgeLabels);
            V5SpecHelper.copyAttributes(eNewEdgeLabels,
                                        eCurrentEdgeLabels);

            Node eStyle = V5X.selectSingleNode(eCurrentEdgeLabels ,"//V5X//CHILD", "style");
            if (eStyle != null)
            {
                eNewEdgeLabels.add((Node)eStyle.detach());
            }
        }
        eCurrentEdge.detach();
    }
    
    
    /**
     * 
     * This method is used to fetch all of the chartNodeMembers that reference the same hierarchical union node as 
     * the starting chartNodeMember, stored in _nestedLocationWithSameHUN. The result is cached.
     * 
     * It starts at the leaf level below the starting node (or the starting node itself if it has no nested nodes)
     * and walks up through the nesting, collecting each chartNodeMember whose HUN matches startNodeHUN.
     */
    
    public List<Element> getNestedLocationWithSameHUN(V5Query v5Query, Element chartNodeMember, String startNodeHUN) throws ActionException {
        
        // The cache is returned before the arguments are looked at, so a second call with another
        // member or HUN gets the first call's result.
        if (_nestedLocationWithSameHUN != null) {
            return _nestedLocationWithSameHUN;
        }
        
        _nestedLocationWithSameHUN = new ArrayList<>();
	    
        // The search starts from the chartNode that holds the given member.
        Element chartNode = V5SpecHelper.getAncestor(chartNodeMember, "chartNode");
            
        // go down to the leaf level or measure
        Element chartNestedNodeOrAxis = (Element)chartNode.selectSingleNode(V5X.select("chartNestedNodes") 
        		+ "[not(" + V5X.select("chartNestedNodes")+ ")]");

        if (chartNestedNodeOrAxis != null) {
            // At the innermost level, its first member is added only when its query item has the
            // same HUN.
            Element detailChartNode = V5X.selectSingleNode(chartNestedNodeOrAxis,  "//V5X//CHILD", 
                    "chartNode",  "chartNodeMembers",  "chartNodeMember");
            if ((detailChartNode != null)  	&& hasSameHUN(v5Query, detailChartNode,startNodeHUN)){
                _nestedLocationWithSameHUN.add(detailChartNode);
            }
        } else {
            // Without nesting, the start member itself is added and the climb begins at the
            // element that holds its chartNode.
            _nestedLocationWithSameHUN.add(chartNodeMember);
            chartNestedNodeOrAxis = V5SpecHelper.getAncestor(chartNodeMember, "chartNode").getParent();
        }
            
        // go up until we get to the charting element
        while("chartNestedNodes".equals(chartNestedNodeOrAxis.getName())){
            Element parentNodeMember = V5X.selectSingleNode(chartNestedNodeOrAxis.getParent(), "//V5X//CHILD", 
                    "chartNodeMembers", 
                    "chartNodeMember");
            if (parentNodeMember == null)
                break;
            if (!hasSameHUN(v5Query, parentNodeMember, startNodeHUN)){
                chartNestedNodeOrAxis = V5SpecHelper.getAncestor(parentNodeMember, "chartNode").getParent();
                continue;
            }
            _nestedLocationWithSameHUN.add(parentNodeMember);
                
            chartNestedNodeOrAxis = V5SpecHelper.getAncestor(parentNodeMember, "chartNode").getParent();
        }
        
        return _nestedLocationWithSameHUN;
    }
    
    
    private boolean hasSameHUN(V5Query v5Query, Element chartNode, String sHUN){
        // The query item is found by the member's refDataItem; sHUN must not be null, since equals
        // is called on it.
        V5QueryItem queryItem = new V5QueryItem(getActionEnv(), v5Query, v5Query.findItem(chartNode.attributeValue("refDataItem")));
    	return sHUN.equals(queryItem.getProperties()._hun);
    }
    
    @Override
    public List<Element> findPotentialChartSummaryNodes(Element layoutNode, String itemName) {
       // Returns the members of the chartNode that holds layoutNode, filtered on refDataItem
       // against itemName, or null when layoutNode has no chartNode ancestor.
       Element chartNode = V5SpecHelper.getAncestor(layoutNode, "chartNode");
       if (chartNode == null) return null;
       return V5X.selectNodes(chartNode, "//V5X//CHILD", "chartNodeMembers", "chartNodeMember",
    							"//V5X//EXCEPT_ATTR", "refDataItem", itemName);
    }
}
