package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.actions.DataContainerInfo;
import com.norbevia.rap.actions.DynamicDataFilter;
import com.norbevia.rap.actions.FilterInfo;
import com.norbevia.rap.actions.SelectedCell;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.XMLUtility;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Set Filtering in spec 5 is complicated.<br> This class encapsulates much of
 * the logic and manipulation of the spec in order to keep the actions code
 * separate.<br>
 *
 * Primary uses:<br>
 * - add/update Set filter members<br>
 * - delete a set<br>
 * - refresh based on items after BUA
 */
public class V5SetFiltering
{

    public static final String RAP_Intersect_Descriptor = "RAP_INTERSECT_DESCRIPTOR";

    //XMLAttribute used to keep track of which existing dataItemMemberSets were created by RAP - used to prevent creating nested dataItemMemberSets. - used by user interface to render set that is in set filter mode
    public static final String RAP_setFilterItem = "RAP_setFilterItem";
    //XMLAttribute used to keep track of the based on item on an existing dataItemMemberSet that was filtered.  In other words, if this attribute exists, as well as
    //RAP_setFilterItem, then we know we are handling this set in filter mode.  Also, it includes the name of the based on item on which the filter (ie., dataItemMemberSet) is applied.
    public static final String RAP_basedOnItem = "RAP_basedOnItem";
    //XMLAttribute marking a disabled set filter; holds the name the filter had while it was enabled.
    public static final String RAP_useProhibited = "RAP_useProhibited";

    // This is a mapping from the type of a set to the name of the element under which that set holds
    // its key, so that we don't have to guess.
    private static HashMap<String, String> _setKeyItem = new HashMap<String, String>();
    /**
     * Maps each regular or definition set type to the element holding its key, such as a level,
     * member, expression, member list or hierarchy.
     */
    static
    {
        _setKeyItem.put("dataItemLevelSet", "dmLevel");
        _setKeyItem.put("setLevelMembers", "dmLevel");
        _setKeyItem.put("dataItemChildrenSet", "dmMember");
        _setKeyItem.put("setChildrenMembers", "dmMember");
        _setKeyItem.put("dataItemSetExpression", "expression");
        _setKeyItem.put("setExplicitMembers", "expression");
        _setKeyItem.put("dataItemSet", "dmMembers");
        _setKeyItem.put("setExplicitMembers", "dmMembers");
        _setKeyItem.put("dataItemHierarchySet", "dmHierarchy");
        _setKeyItem.put("setHierarchyMembers", "dmHierarchy");
    };

    /**
     * Two-way mapping between a regular set type and its set definition counterpart. It is used in
     * both directions when filters are added and reverted.
     */
    private static HashMap<String, String> _convertedSetType = null;
    static {
        _convertedSetType =  new HashMap<String, String>();
        _convertedSetType.put("dataItemLevelSet", "setLevelMembers");
        _convertedSetType.put("setLevelMembers", "dataItemLevelSet");
        _convertedSetType.put("dataItemHierarchySet", "setHierarchyMembers");
        _convertedSetType.put("setHierarchyMembers", "dataItemHierarchySet");
        _convertedSetType.put("dataItemChildrenSet", "setChildrenMembers");
        _convertedSetType.put("setChildrenMembers", "dataItemChildrenSet");
        _convertedSetType.put("dataItemSetExpression", "setExpression");
        _convertedSetType.put("setExpression", "dataItemSetExpression");
        _convertedSetType.put("dataItemSet", "setExplicitMembers");
        _convertedSetType.put("setExplicitMembers", "dataItemSet");
    }

    private boolean _setFilteringEnabled = false;
    public static final String setFilteringEnabled = "setFilteringEnabled";
    private ActionEnv _env = null;
    private String _listSeparator = ",";
    private boolean _filterInitialSet = false;

    /**
     * Without an environment, filtering is always enabled. With one, it depends on the action
     * argument.
     */
    public V5SetFiltering()
    {
        initialize();
    }

    public V5SetFiltering(ActionEnv env)
    {
        _env = env;
        if (isSetFilteringArgumentDefined(env))
        {
            initialize();
        }
    }

    public void setFilterInitialSet(boolean flag)
    {
        _filterInitialSet = flag;
    }

    public static boolean isSetFilteringArgumentDefined(ActionEnv env)
    {
        if (env == null)
        {
            return false;
        }
        String setFilteringEnabledValue = env.getActionArg(setFilteringEnabled);
        // Only the exact lowercase value "true" enables set filtering.
        return (setFilteringEnabledValue != null && "true".equals(setFilteringEnabledValue));
    }

    private void initialize()
    {
        _setFilteringEnabled = true;
    }

    /**
     * Used between function arguments and list values in every generated expression.
     */
    public void setListSeparator(String separator)
    {
        _listSeparator = separator;
    }

    public Element addUpdateAttributeFilters(V5Query query, ArrayList<SelectedCell> selectedCells, String attributeName, String attributeDataItemName, JSONObject dimensionInfo) throws ActionException {
        Element originalSetItem = findFilterableSetItem(query, selectedCells);
        if(originalSetItem == null)
        {
            return null;
        }

        Element dataItemMemberSet = null;
        // The selected item is already an attribute filter, so only its expression is rewritten.
        // Its member set is left unchanged.
        if(V5SpecHelper.getXMLAttribute(originalSetItem, "RAP_AttributeOf") != null) 
        {
            /* Existing highLevel Attribute Filter (RAP_AttributeOf attribute, filter expression modifications scenario ) */
            String linkedSetItemName = originalSetItem.attributeValue("name");
            String hun = V5QueryItem.getHun(originalSetItem);
            String attributeExpression = createAttributeFilterExpression(hun, dimensionInfo, attributeName, selectedCells);
            Element linkedSetItem = query.findItem(linkedSetItemName);
            Element expressionElement = linkedSetItem.element("expression");
            expressionElement.setText(attributeExpression);
            return linkedSetItem;
        }

        dataItemMemberSet = prepareDataItemMemberSet(originalSetItem, true); //create based on item or use existing data item filter if already created...
        if(dataItemMemberSet != null)
        {
            String hun = V5QueryItem.getHun(dataItemMemberSet);
            String attributeExpression = createAttributeFilterExpression(hun, dimensionInfo, attributeName, selectedCells);
            Element linkedSetItem = query.findItem(attributeDataItemName);
            if(linkedSetItem == null)
            {
                // A new attribute item is linked back to the member set through RAP_AttributeOf.
                // This branch is how later calls recognise it.
                linkedSetItem = query.getItemList().addDataItemSetExpression(
                            attributeDataItemName, 
                            attributeExpression, 
                            V5QueryItem.getHun(dataItemMemberSet), 
                            V5QueryItem.getDun(dataItemMemberSet)
                        );
                V5SpecHelper.setXMLAttribute(linkedSetItem, "RAP_AttributeOf", dataItemMemberSet.attributeValue("name"), "no");
            }
            else
            {
                Element expressionElement = V5X.selectSingleNode(linkedSetItem, "expression");
                if (expressionElement != null) {
                    expressionElement.setText(attributeExpression);
                }
            }
            // The attribute item becomes an intersect term of the member set's definition.
            completeDefinitionForAttributeFilter(query, dataItemMemberSet.element("setDefinition"), dataItemMemberSet, attributeDataItemName);
            return linkedSetItem;
        }
        return null;
    }

    public Element addUpdateLinkedSet_AttributeFilters(V5Query query, Element linkedSetItem, String attributeDataItemName, JSONObject dimensionInfo)
    {
        Element dataItemMemberSet = prepareDataItemMemberSet(linkedSetItem, true);
        if (dataItemMemberSet != null) 
        {
            completeDefinitionForAttributeFilter(query, dataItemMemberSet.element("setDefinition"), dataItemMemberSet, attributeDataItemName);
        }
        return dataItemMemberSet;
    }

    private String createAttributeFilterExpression(String hunOrlun, String attributeName, ArrayList<SelectedCell> selectedCells, boolean isString)
    {
        // TODO: Better to derive the MUN from the qi?
        String attributeTerm = ".[" + attributeName + "]";
        String attributeMPUN = hunOrlun + attributeTerm;

        // Builds filter(<hun>,<attr> in ('v1','v2')). With hun [H], attribute Color, cells Red and
        // Blue, separator "," and a string attribute, the result is filter([H],lower([H].[Color])
        // in (lower('Red'),lower('Blue'))). An empty cell list gives "in ())".
        String expression = "filter(" + hunOrlun + _listSeparator;
            expression += (isString ? "lower(" + attributeMPUN +")" : attributeMPUN);
            expression += " in (";
        for(int i=0; i < selectedCells.size(); i++)
        {
            SelectedCell cell = selectedCells.get(i);
            expression += (i==0 ? "" : _listSeparator);
            // For string attributes both sides are lowered, so the match ignores case. Non-string
            // values stay quoted as they are.
            expression += (isString ? "lower('" : "'");
            expression += V5SpecHelper.getV5SafeFilterValue(cell.nodeUse);
            expression += (isString ? "')" : "'");
        }
        expression += "))";
        return expression;
    }

    protected String createAttributeFilterExpression(String hun, JSONObject dimensionInfo, String attributeName, ArrayList<SelectedCell> selectedCells)
    {
        JSONArray levels = V5Query.getLevels(dimensionInfo);
        boolean isString = V5Query.isString(dimensionInfo, attributeName);

        if(levels == null || levels.size() == 0)
        {
            return createAttributeFilterExpression(hun, attributeName, selectedCells, isString);
        }
        else if(levels.size() == 1)
        {
            JSONObject level0 = (JSONObject) levels.get(0);
            return createAttributeFilterExpression((String)level0.get("_ref"), attributeName, selectedCells, isString);
        }
        else
        {
            // Multi-level case: one filter per level, nested in unions and wrapped in hierarchize.
            // With levels L1, L2, L3 and separator ",", the result is hierarchize(union(F1,
            // union(F2,F3))). With two levels it is hierarchize(union(F1,F2)).
            String expression = "";
            for(int lvl = 0; lvl < levels.size(); lvl++)
            {
                // The first level opens a union, middle levels open a nested union, and the last
                // level adds only the separator. The closing loop below therefore adds one
                // parenthesis fewer than the level count.
                String joiner = lvl == 0 ? "union(" 
                                : _listSeparator + " union(";
                joiner = lvl == levels.size() - 1 ? _listSeparator
                            : joiner;

                JSONObject levelN = (JSONObject)levels.get(lvl);
                expression += joiner
                            + createAttributeFilterExpression( 
                                                (String)levelN.get("_ref"), 
                                                        attributeName, 
                                                        selectedCells, 
                                                        isString);
            }

            for(int cb = levels.size()-1; cb > 0; cb--)
                expression += ")";
            return "hierarchize(" + expression + ")";
        }
    }

    /**
    * Add or modify include or exclude set filters. 
    * Find the data item referred to by the first selected cell.  
    * Then add a filter for that item with the list of selected cells translated into members.
    * @param query
    * @param selectedCells
    * @param include
    * @return data item Element, which may be a new dataItemMemberSet with nested setExceptMember, or an existing dataItemMemberSet
    */
    public Element addUpdateSetFilters(V5Query query, ArrayList<SelectedCell> selectedCells, boolean include) throws ActionException
    {
        Element originalSetItem = findFilterableSetItem(query, selectedCells);
        if(originalSetItem == null)
        {
            return null;
        }

        Element dataItemMemberSet = prepareDataItemMemberSet(originalSetItem, include); //create based on item or use existing data item filter if already created...
        if(dataItemMemberSet != null)
        {
            if (include) 
            {
                if (selectedCellsAreRelational(selectedCells)) {
                    completeDefinitionForIncludedMembersByValue(dataItemMemberSet.element("setDefinition"), selectedCells);
                }
                else
                {
                    completeDefinitionForSetExplicitMembers(query, dataItemMemberSet, dataItemMemberSet.element("setDefinition"), selectedCells);
                }

            } else {
                // Exclude
                completeDefinitionForSetExceptMembers(dataItemMemberSet.element("setDefinition"), selectedCells);
            }
            // Marks the set as a RAP filter. Removal, disabling and locale switching only touch
            // marked sets.
            V5SpecHelper.setXMLAttribute(dataItemMemberSet, RAP_setFilterItem, "true","no");
        }
        return dataItemMemberSet;
    }


    /**
     * Returns true if any selected cell has the same use value as its display value,
     * which is taken to mean the cells come from a relational source.
     *
     * @param selectedCells
     */
    private boolean selectedCellsAreRelational(ArrayList<SelectedCell> selectedCells)
    {
        boolean relationalBaseSet = false;
        for (int i=0;i<selectedCells.size();i++) {
            SelectedCell cell = selectedCells.get(i);
            // One matching cell is enough to treat the whole selection as relational.
            if (cell.nodeUse.equals(cell.nodeDisplay))
            {
                return true;
            }
        }
        return false;
    }

    private Element completeDefinitionForSetExplicitMembers(V5Query query, Element dataItemMemberSet, Element setDefinition, ArrayList<SelectedCell> selectedCells)
    {
        // The derived name is used only when an item with that name exists in the query. Otherwise
        // the first set under the definition is replaced directly.
        String refExplicitMembers = V5SpecHelper.getXMLAttribute(dataItemMemberSet, "RAP_REF_EXPLICITMEMBERS");
        if(refExplicitMembers == null)
        {
            refExplicitMembers = DynamicDataFilter.getRefExplicitMemberName(dataItemMemberSet.attributeValue("name"));
            if(query.findItem(refExplicitMembers) == null)
                refExplicitMembers = null;
        }
        Element explicitMembers = null;
        // When _filterInitialSet is set, the innermost set under the chain of baseSets is
        // rewritten instead of the top of the definition.
        Element setDefinitionOrBaseSet = _filterInitialSet ? findInitialSet(setDefinition) : setDefinition;
        Element setToReplace = findFirstChild(setDefinitionOrBaseSet);

        if(refExplicitMembers == null)
        {
            if(setToReplace != null)
            {
                // Create explicit intersect terms instead of overwriting the attribute filter.
                if("setExpression".equals(setToReplace.getName()) && isIntersectedAttributeFilter(dataItemMemberSet))
                {
                    /* Existing expression/intersected AttributeFilter scenario */
                    explicitMembers = createRefExplicitMembers(query, dataItemMemberSet, setToReplace);
                    addRemoveIntersectTerm(query, dataItemMemberSet, setToReplace.element("expression"), explicitMembers.attributeValue("name"), true);
                }
                else
                {
                    setToReplace.detach();
                    explicitMembers = setDefinitionOrBaseSet.addElement("setExplicitMembers");
                }
            }
        }
        else
        {
            // A reference item that was itself set filtered holds its members in a nested
            // setExplicitMembers. Its previous dmMembers are dropped so the new selection replaces
            // them.
            explicitMembers = query.findItem(refExplicitMembers);
            if ("dataItemMemberSet".equals(explicitMembers.getName()))
            {
                // If this explicitMembers item has been set filtered, we need the setExplitMembers inside it, not the filter itself.
                explicitMembers = V5X.selectSingleNode(explicitMembers, "setExplicitMembers");
            }

            if(explicitMembers!=null && explicitMembers.element("dmMembers") != null)
                explicitMembers.element("dmMembers").detach();
 
            addRemoveIntersectTerm(query, dataItemMemberSet, setToReplace.element("expression"), refExplicitMembers, true);
        }
        
        // Does nothing when explicitMembers is null, for example when the definition had no set to
        // replace.
        addMembersFromSelections(explicitMembers, selectedCells);
        
        return explicitMembers;
    }

    private Element createRefExplicitMembers(V5Query query, Element dataItemMemberSet, Element setExplicitMembers)
    {
        // The reference item name is derived from the filter name. Any earlier item with that name
        // is removed first, so only one copy exists.
        Element existingRefExpliciMembers = query.findItem(DynamicDataFilter.getRefExplicitMemberName(dataItemMemberSet.attributeValue("name")));
        
        if (existingRefExpliciMembers != null)
            query.getItemList().removeDataItem(existingRefExpliciMembers);    
            
        // The explicit members are cloned without any expression child and retyped as a regular
        // dataItemSet. This lets the set be referenced as an intersect term.
        Element dataItemSet = (Element)setExplicitMembers.clone();            
        if (dataItemSet.element("expression")!=null)
            dataItemSet.element("expression").detach();
        dataItemSet.setQName(DocumentHelper.createQName("dataItemSet", dataItemMemberSet.getNamespace()));

        dataItemSet.addAttribute("name",DynamicDataFilter.getRefExplicitMemberName(dataItemMemberSet.attributeValue("name")));
        String hun = V5QueryItem.getHun(dataItemMemberSet);
        String dun = V5QueryItem.getDun(dataItemMemberSet);

        query.getItemList().addDataItem(dataItemSet);
        query.setDimensionalDataItemInfo(dataItemSet, null, null, hun, dun);
        // Records the name so later edits reuse this item instead of deriving the name again.
        V5SpecHelper.setXMLAttribute(dataItemMemberSet, "RAP_REF_EXPLICITMEMBERS", dataItemSet.attributeValue("name"),"no");
        return dataItemSet;
    }

    private boolean isIntersectedAttributeFilter(Element dataItemMemberSet)
    {
        return V5SpecHelper.getXMLAttribute(dataItemMemberSet, RAP_Intersect_Descriptor) != null;
    }

    private Element completeDefinitionForIncludedMembersByValue(Element setDefinition, ArrayList<SelectedCell> selectedCells)
    {
        Element setDefinitionOrBaseSet = _filterInitialSet ? findInitialSet(setDefinition) : setDefinition;
        Element setToReplace = findFirstChild(setDefinitionOrBaseSet);
        if (setToReplace != null)
        {
            setToReplace.detach();
        }
        Element explicitSetExpression = setDefinitionOrBaseSet.addElement("setExpression");
        Element explicitSet = explicitSetExpression.addElement("expression");

        // The HUN comes from the dmHierarchy kept on the dataItemMemberSet itself, the parent of
        // the setDefinition.
        String hun = setDefinition.getParent().element("dmHierarchy").elementText("HUN");
        // Members are matched by caption. With HUN [H] and cells A and B, the result is
        // filter([H], caption(currentMember([H])) in ('A','B')). Only cells whose use value equals
        // their display value are listed.
        String expression = "filter(" + hun + _listSeparator +" caption(currentMember("+hun+")) in (";
        boolean firstValue = true;
        for (int i=0;i<selectedCells.size();i++) {
            SelectedCell cell = selectedCells.get(i);
            if (cell.nodeUse.equals(cell.nodeDisplay))
            {
                expression += (firstValue ? "'" : (_listSeparator + "'" ));
                expression += V5SpecHelper.getV5SafeFilterValue(cell.nodeUse);
                expression += "'";
                firstValue = false;
            }
        }
        expression += "))";
        explicitSet.setText(expression);

        return explicitSet;
    }


    private Element completeDefinitionForAttributeFilter(V5Query query, Element setDefinition, Element dataItemMemberSet, String attributeDataItemName)
    {
        Element setDefinitionOrBaseSet = _filterInitialSet ? findInitialSet(setDefinition) : setDefinition;
        Element baseSetContent = findFirstChild(setDefinitionOrBaseSet);
        Element expressionElement = null;

        // An existing setExpression is treated as an attribute filter and only gains a term. Any
        // other content is replaced by an intersect expression. Explicit members are first kept as
        // a reference item term, and then the attribute item is added.
        if("setExpression".equals(baseSetContent.getName()))
        {
            /* We already have an attribute filter */
            expressionElement = baseSetContent.element("expression");
            addRemoveIntersectTerm(query, dataItemMemberSet, expressionElement, attributeDataItemName, true);
        }
        else
        {
            baseSetContent.detach();
            
            Element explicitSetExpression = setDefinitionOrBaseSet.addElement("setExpression");
            expressionElement = explicitSetExpression.addElement("expression");

            if("setExplicitMembers".equals(baseSetContent.getName()))
            {
                Element refExplicitMembers = createRefExplicitMembers(query, dataItemMemberSet, baseSetContent);                
                addRemoveIntersectTerm(query, dataItemMemberSet, expressionElement, refExplicitMembers.attributeValue("name"), true);
            }
            addRemoveIntersectTerm(query, dataItemMemberSet, expressionElement, attributeDataItemName, true);
        }

        return expressionElement;
    }

    public boolean addRemoveIntersectTerm(V5Query query, Element dataItem, Element expressionElement, String contributor, boolean addTerm)
    {
        // The descriptor attribute is a JSON object whose "intersect" member maps each contributor
        // name to its "[name]" reference. The expression text is always regenerated from that map,
        // so hand edits to the expression are replaced.
        String intersectDescriptor = V5SpecHelper.getXMLAttribute(dataItem, RAP_Intersect_Descriptor);
        JSONObject descriptorJSON = null;    
        JSONObject intersectObj = null;

        if(expressionElement == null)
            return false;
        
        try {
            // Without a stored descriptor, the terms are recovered from the current expression
            // text. If the stored descriptor cannot be parsed, it starts over empty and keeps only
            // the term handled here.
            descriptorJSON = (intersectDescriptor == null) ?
                                createIntersectDescriptor(query, expressionElement.getText()) :
                                JSONObject.parse(intersectDescriptor);
        } catch (Exception e) {
           descriptorJSON = new JSONObject();
        }
        
        // Reached only when the expression element has no text to recover terms from; the
        // expression is left untouched.
        if(descriptorJSON == null)
            return false;
        
        intersectObj = (JSONObject)descriptorJSON.get("intersect");
        if(intersectObj == null) {
            intersectObj = new JSONObject();
            descriptorJSON.put("intersect", intersectObj );
        }
        
        if (addTerm) {
            intersectObj.put(contributor, "[" + contributor + "]");
        } else {
            intersectObj.remove(contributor);
        }

        String outputExpression = intersectDescriptorToExpression(intersectObj);
        if(!"".equals(outputExpression))
        {
            expressionElement.setText(outputExpression);
            // This may have been empty and we've re-created it from the expression.             
            V5SpecHelper.setXMLAttribute(dataItem, RAP_Intersect_Descriptor, descriptorJSON.toString(),"no");
        }
        else
        {
            // There's no explicit filter on the dataitem. We should still maintain the expression and just set it back to "all rollups"
            Element unfilteredSet = createExpandToLevelSetExpression(query, "_UNFILTERED_"+dataItem.attributeValue("name"), dataItem, 1);
            if (unfilteredSet != null) {
                expressionElement.setText("["+unfilteredSet.attributeValue("name")+"]");
                V5SpecHelper.setXMLAttribute(dataItem, RAP_Intersect_Descriptor, "", "no");
            }
        }
        return true;
    }
 
    /*
     * In case the attribute filter was created manually, treat each query item referenced as a [XXX] term
     * (and not as part of a [YYY].[XXX] reference) as a term of the intersection.
     * 
     * This is called only if we have no RAP_Intersect_Descriptor attribute.
    */
    private JSONObject createIntersectDescriptor(V5Query query, String intersectDescriptorString) 
    {
        if(intersectDescriptorString == null)
            return null;
        
        JSONObject descriptorJSON = new JSONObject();
        JSONObject intersectJSON = new JSONObject();
        descriptorJSON.put("intersect", intersectJSON );
    
        Iterator<Element> queryItems = query.getItemList().getDataItemElements().iterator();
        
        while (queryItems.hasNext()) 
        {
            Element queryItem = (Element)queryItems.next();
            String itemName = queryItem.attributeValue("name");
            // A name counts as an intersect term only when it appears as a bare [name], not as the
            // last part of a [X].[name] reference. For "intersect([Sales],[Geo].[Region])" with
            // items Sales and Region, only Sales becomes a term.
            if(!intersectDescriptorString.contains("].[" + itemName + "]") && 
                intersectDescriptorString.contains("[" + itemName + "]"))
            {
                // Removes the first matched reference from the working copy before the remaining
                // items are checked. Pattern.quote keeps the brackets literal.
                intersectDescriptorString = intersectDescriptorString.replaceFirst(Pattern.quote("[" + itemName + "]"),"");
                intersectJSON.put(itemName, "[" + itemName + "]");
            }
        }
        
        return descriptorJSON;
    } 

    private Element createExpandToLevelSetExpression(V5Query query, String dataItemName, Element dataItemSet, int depth)
    {
        // Reuses an existing item with that name, so repeated calls do not add duplicates.
        if(query.findItem(dataItemName) != null)
            return query.findItem(dataItemName);

        String hun = V5QueryItem.getHun(dataItemSet);
        if(hun == null)
            return null;
        
        // Depth 0 gives rootMembers([H]). A positive depth n gives
        // descendants(rootMembers([H]),n,self beforewithmember). A negative depth leaves the plain
        // hierarchy.
        String expandTo = hun;
        if(depth == 0) 
            expandTo = "rootMembers(" + hun + ")" ;
        else if (depth > 0)
            expandTo = "descendants(rootMembers(" + hun + ")" + _listSeparator + Integer.toString(depth) + _listSeparator + "self beforewithmember)";
        
        return query.getItemList().addDataItemSetExpression( dataItemName, 
                                                             expandTo,
                                                             hun,
                                                             V5QueryItem.getDun(dataItemSet)
                                                           );
    }   
    
    private String intersectDescriptorToExpression(JSONObject intersectObj)
    {        
    
        // Nests the terms to the right. [A],[B],[C] become intersect([A],intersect([B],[C])), and
        // a single term is returned bare. Term order follows the JSON object's value iteration
        // order. No terms give "", which the caller treats as "no filter left".
        String outputExpression ="";
        Object[] intersects = intersectObj.values().toArray();
        if(intersects.length == 1)
        {
            outputExpression = (String)intersects[0];
        }
        else
        {
            for (int i=0; i<intersects.length; i++) {
                outputExpression += (i>0? _listSeparator : "");
                outputExpression += (i<intersects.length-1? "intersect(" : "");
                outputExpression += intersects[i];
            }
            for (int i=0; i<intersects.length-1; i++) {
                outputExpression += ")";
            }
        }
        return outputExpression;
    }

    private Element findInitialSet(Element setDefinitionOrDataItemMemberSet)
    {
        // Follows nested baseSet elements down. The innermost element without a baseSet is
        // returned. A dataItemMemberSet starts from its setDefinition.
        Element parentNode = setDefinitionOrDataItemMemberSet;
        if ("dataItemMemberSet".equals(parentNode.getName()))
        {
            parentNode = parentNode.element("setDefinition");
        }
        Element baseSet = null;
        Element node = null;
        while (parentNode != null)
        {
            baseSet = V5X.selectSingleNode(parentNode, "baseSet");
            if (baseSet == null)
            {
                node = parentNode;
                // we've found the set we're looking for
                break;
            }
            parentNode = baseSet;
        }
        return node;
    }

    private Element completeDefinitionForSetExceptMembers(Element setDefinition, ArrayList<SelectedCell> selectedCells)
    {
        Element originalSetStructure = findFirstChild(setDefinition);
        if (originalSetStructure == null)
        {
            return null;
        }
        // The existing set moves inside the baseSet of a new setExceptMembers. Repeated excludes
        // nest one level deeper each time. An empty definition is left unchanged and null is
        // returned.
        originalSetStructure.detach();
        Element exceptMembers = setDefinition.addElement("setExceptMembers");
        Element baseSet = exceptMembers.addElement("baseSet");
        baseSet.add(originalSetStructure);

        addMembersFromSelections(exceptMembers, selectedCells);

        return exceptMembers;
    }

    private void addMembersFromSelections(Element parent, ArrayList<SelectedCell> selectedCells)
    {
        if (parent != null)
        {
            // One dmMember per cell, in selection order, with the use value as MUN and the display
            // value as caption. The caption-based removal below relies on this order.
            Element dmMembers = parent.addElement("dmMembers");
            for (SelectedCell cell : selectedCells)
            {
                Element dmMember = dmMembers.addElement("dmMember");
                Element MUN = dmMember.addElement("MUN");
                MUN.setText(cell.nodeUse);
                Element itemCaption = dmMember.addElement("itemCaption");
                itemCaption.setText(cell.nodeDisplay);
            }
        }
    }

    protected Element prepareDataItemMemberSet(Element originalSetItemPassedIn, boolean include)
    {
        Element currentSetItem = originalSetItemPassedIn;

        // This item is already set filtered
        if ("dataItemMemberSet".equals(currentSetItem.getName()))
        {
            // An already filtered item is returned as is. A based on item is added only when
            // including members and none exists yet.
            if (include && BasedOnItem.get(currentSetItem) == null)
            {
                // Create the missing based on item when including members
                String basedOnItemName = BasedOnItem.create(currentSetItem);
                V5SpecHelper.setXMLAttribute(currentSetItem, RAP_basedOnItem, basedOnItemName, "no"); //update flag
            }
            return originalSetItemPassedIn;
        }

        if(!upgradeRegularSetToDataItemMemberSet(currentSetItem, include))
            return null;

        return currentSetItem;
    }

    private boolean upgradeRegularSetToDataItemMemberSet(Element currentSetItem, boolean include)
    {
        if (canConvertSet(currentSetItem))
        {
            String basedOnItemName = null;
            // We create a based on item when including members, or when other filters already refer to this set as their based on item
            if (include || BasedOnItem.getReferencers(currentSetItem).size() > 0)
            {
                basedOnItemName = BasedOnItem.create(currentSetItem);
            }
            Element setDefinition = currentSetItem.addElement("setDefinition");
            // The dmHierarchy key stays on the item itself
            boolean removeOldKey = !"dmHierarchy".equals(_setKeyItem.get(currentSetItem.getName()));
            Element newSet = toggleRegularSetBaseSet(currentSetItem, removeOldKey);
            setDefinition.add(newSet);
            // Retyping happens after the set definition is built, because the key and type lookups
            // use the old element name.
            currentSetItem.setQName(DocumentHelper.createQName("dataItemMemberSet", currentSetItem.getNamespace()));
            if (basedOnItemName != null)
                V5SpecHelper.setXMLAttribute(currentSetItem, RAP_basedOnItem, basedOnItemName, "no");

            // Eliminate rootMembersOnly attribute - it's been inherited from the original regular set, which we're now replacing.  Taking if off, if it exists
            Attribute rootMembersOnly = currentSetItem.attribute("rootMembersOnly");
            if(rootMembersOnly != null)
                currentSetItem.remove(rootMembersOnly);

            return true;
        }
        return false;
    }

    /**
    * Builds the set definition equivalent of a regular set from its key item, so the regular base set can move
    * between the regular set element and a set definition.
    * @param previousParent The regular set to toggle its base set
    * @param removeOldKey If true, remove the regular base set when quitting, otherwise only copy it over to the new item
    */
    private Element toggleRegularSetBaseSet(Element previousParent, boolean removeOldKey)
    {
        // Looks up the key element by the regular set type. A set without its key element yields
        // null.
        Element setKeyItem = previousParent.element(_setKeyItem.get(previousParent.getName()));
        if (setKeyItem != null)
        {
            String newSetType = _convertedSetType.get(previousParent.getName());
            Element newSet = DocumentHelper.createElement(DocumentHelper.createQName(newSetType, previousParent.getNamespace()));
            // setHierarchyMembers has no key child. For a dataItemHierarchySet only its
            // rootMembersOnly attribute is carried over.
            if (!"setHierarchyMembers".equals(newSet.getName()))
            {
                newSet.add((Element)setKeyItem.clone());
            }
            else if ("dataItemHierarchySet".equals(previousParent.getName()))
            {
                // The key item attribute is an empty rootMembersOnly attribute on the set definition itself for setHierarchyMembers,
                // so be sure to copy this attribute if it exists
                newSet.addAttribute("rootMembersOnly", previousParent.attributeValue("rootMembersOnly"));
            }
            if (removeOldKey)
            {
                setKeyItem.detach();
            }
            return newSet;
        }
        return null;
    }

    private boolean canConvertSet(Element setItem)
    {
        // Convertible only when the type has a known key element, the item actually has that
        // element, and the type has a counterpart.
        String setKeyItem = _setKeyItem.get(setItem.getName());
        return (setKeyItem != null) && setItem.element(setKeyItem)!= null && _convertedSetType.get(setItem.getName()) != null;
    }

    /**
     * Strip out any filters that we've put in place
     * 
     * @param v5Query
     */
    public void clearExistingSetFilters(V5Query v5Query)
    {
        for(Element setFilter : getSetFilters(v5Query))
        {
            clearExistingSetFilters(v5Query, setFilter.attributeValue("name"));
        }
    }
    /**
     * Strip out a specific filter that we've put in place on the given item by the given name
     *
     * @param v5Query
     * @param rdiName
     */
    public boolean clearExistingSetFilters(V5Query v5Query, String rdiName)
    {
        Element checkDataItemMemberSet = v5Query.findItem(rdiName);
        if (checkDataItemMemberSet != null && "dataItemMemberSet".equals(checkDataItemMemberSet.getName()))
        {
            // Disabled filters are left in place, and false is returned for them.
            if (!isDisabled(checkDataItemMemberSet))
            {
                dataItemMemberSetToRegularSet(checkDataItemMemberSet);
                return true;
            }
        }
        return false;
    }

    /**
     * Strip out a specific filter that we've put in place for a caption on the given item by the given name
     *
     * Assumes that these members were put in their original order by RAP.
     *
     * @param v5Query
     * @param rdiName
     * @param captionList
     */
    public boolean clearExistingSetFilters(V5Query v5Query, String rdiName, ArrayList<String> captionList)
    {
        Element checkDataItemMemberSet = v5Query.findItem(rdiName);
        if (checkDataItemMemberSet != null && "dataItemMemberSet".equals(checkDataItemMemberSet.getName()))
        {
            //go through the include and exclude set filters
            List<Element> dmMembersList = V5X.selectNodes(checkDataItemMemberSet, "dmMembers");
            for(Element dmMembers : dmMembersList)
            {
                // Check that the member captions match the caption list in order
                List captionsFound = dmMembers.elements("dmMember");
                boolean allCaptionsMatch = true;
                int i=0;
                for (Iterator iter = captionsFound.iterator(); iter.hasNext();)
                {
                    Element captionFound = (Element)iter.next();
                    // Captions must match the list in order. More members than captions fails.
                    // Fewer members than captions still matches, because only the members found
                    // are compared.
                    if ((i == captionList.size()) || (!captionFound.elementText("itemCaption").equals(captionList.get(i++))))
                    {
                        allCaptionsMatch = false;
                        break;
                    }
                }
                if (allCaptionsMatch)
                {
                     // A top-level explicit member set is removed only when the filter has a based
                     // on item to fall back to. Except and nested terms are always removed.
                     if (!"setExplicitMembers".equals(dmMembers.getParent().getName()) || V5SpecHelper.getXMLAttribute(checkDataItemMemberSet, "RAP_basedOnItem") != null)
                        return removeSetTerm(checkDataItemMemberSet, dmMembers.getParent());
                }
            }
        }
        return false;
    }

    /**
     * Convert a dataItemMemberSet back to a regular set, either by replacing it with its based on item
     * or by transforming its set definition.
     *
     * @param dataItemMemberSet The item to change back to a regular set.
     * @return the regular set
     */
    public static Element dataItemMemberSetToRegularSet(Element dataItemMemberSet)
    {
        // With a based on item: sorting moves to it, the filter is detached, and the based on item
        // takes the filter's name so references to that name now reach the unfiltered set. The
        // name is read before the detach.
        Element clone = BasedOnItem.get(dataItemMemberSet);
        if (clone != null)
        {
            // Copy sorting
            transferSetSorting(dataItemMemberSet, clone);

            // Remove our member set
            String name = dataItemMemberSet.attributeValue("name");
            dataItemMemberSet.detach();
            BasedOnItem.renameBasedOnDataItem(clone, name);
            return clone;
        }
        else
        {// If no based on item, we can transform the setDefinition
            // Without a based on item the same element is retyped in place, so the returned
            // element is the argument itself.
            setDefinitionToRegularSet(dataItemMemberSet);
            return dataItemMemberSet;
        }
    }

    /**
     * Converts the setLevelMembers, setExpression, setChildrenMembers or setExplicitMembers directly under the set definition
     * back to the equivalent regular set, and removes the RAP filter attributes.
     *
     * @return false if we couldn't reverse the operation
     */
    private static boolean setDefinitionToRegularSet(Element dataItemMemberSet)
    {
        // Types are tried in this order and the first one whose key element is present wins. The
        // RAP attributes are removed only on success. A setHierarchyMembers definition is not
        // reverted here.
        if (!setDefinitionToRegularSet(dataItemMemberSet, "setLevelMembers", "dmLevel", "dataItemLevelSet") &&
            !setDefinitionToRegularSet(dataItemMemberSet, "setExpression", "expression", "dataItemSetExpression") &&
            !setDefinitionToRegularSet(dataItemMemberSet, "setChildrenMembers", "dmMember", "dataItemChildrenSet") &&
            !setDefinitionToRegularSet(dataItemMemberSet, "setExplicitMembers", "dmMembers", "dataItemSet"))
            return false;

        V5SpecHelper.removeXMLAttribute(dataItemMemberSet, RAP_setFilterItem);
        V5SpecHelper.removeXMLAttribute(dataItemMemberSet, RAP_basedOnItem);
        V5SpecHelper.removeXMLAttribute(dataItemMemberSet, "RAP_filterLocale");

        return true;
    }

    /**
     * Common logic between various types of regular sets
     *
     * @param dataItemMemberSet
     * @param sourceSetType
     * @param setKeyItemName
     * @param outputSetType
     * @return success
     */
    private static boolean setDefinitionToRegularSet(Element dataItemMemberSet, String sourceSetType, String setKeyItemName, String outputSetType)
    {
        Element setDefinitionEl = dataItemMemberSet.element("setDefinition");
        Element baseSetOrSet = V5X.selectSingleNode(setDefinitionEl, sourceSetType);
        if(baseSetOrSet != null)
        {
            // Grab the key item from the element that it is under, take it out of there
            Element setKeyItem = baseSetOrSet.element(setKeyItemName);
            if(setKeyItem != null)
            {
                // Take the key item out of the dataItemMemberSet and set the element on the dataItemMemberSet itself to revert
                baseSetOrSet.detach();
                setKeyItem.detach();
                setDefinitionEl.detach();
                dataItemMemberSet.setQName(DocumentHelper.createQName(outputSetType, dataItemMemberSet.getNamespace()));
                dataItemMemberSet.add(setKeyItem);
                return true;
            }
        }
        return false;
    }

    protected boolean removeSetTerm(Element dataItemMemberSet, Element setTermBeingRemoved)
    {
        Element parentOfTerm = setTermBeingRemoved.getParent();
        if ("setExplicitMembers".equals(setTermBeingRemoved.getName()))
        {
            return removeSetExplicitMembersTerm(dataItemMemberSet, parentOfTerm, setTermBeingRemoved);
        }
        else
        {
            // Any other term is replaced by the set inside its baseSet, moved up into the term's
            // parent. If the baseSet is empty, the term stays and true is still returned.
            Element graduatedChildSet = graduateBaseSet(setTermBeingRemoved);
            if (graduatedChildSet != null)
            {
                parentOfTerm.add(graduatedChildSet);
            }
            return true;
        }
    }

    private boolean removeSetExplicitMembersTerm(Element dataItemMemberSet, Element parentOfTerm, Element setExplicitMembers)
    {
        // The explicit members are the top level of the setDefinition: revert the whole filter to a regular set
        if ("setDefinition".equals(parentOfTerm.getName()))
        {
            Element cloneDataItemMemberSet = dataItemMemberSetToRegularSet(dataItemMemberSet);
            if (cloneDataItemMemberSet != null)
            {
                V5SpecHelper.removeXMLAttribute(cloneDataItemMemberSet, RAP_setFilterItem);
                V5SpecHelper.removeXMLAttribute(cloneDataItemMemberSet, RAP_basedOnItem);
                V5SpecHelper.removeXMLAttribute(cloneDataItemMemberSet, "RAP_filterLocale");
            }
            return true;
        }
        else
        {// Replace the nested explicit members with the set of the based on item
            Element basedOnItem = BasedOnItem.get(dataItemMemberSet);
            if (basedOnItem != null)
            {
                // Nested explicit members are swapped for the based on item's own set. The based
                // on item keeps its key element.
                Element newSet = toggleRegularSetBaseSet(basedOnItem, false);
                setExplicitMembers.detach();
                parentOfTerm.add(newSet);
                return true;
            }
        }
        return false;
    }

    private Element graduateBaseSet(Element setTermBeingRemoved)
    {
        Element childBaseSet = setTermBeingRemoved.element("baseSet");
        if(childBaseSet != null)
        {
            Element childSet = findFirstChild(childBaseSet);
            if(childSet != null)
            {
                childSet.detach();
                setTermBeingRemoved.detach();
            }
            return childSet;
        }
        return null;
    }

    /**
     * Returns the first child element of the given element, or null.
     *
     * @param parent
     * @return
     */
    protected Element findFirstChild(Element parent)
    {
        if (parent == null)
            return null;
        // Returns null for a null parent or one without child elements.
        List<Element> childrenOfSetDef = parent.elements();
        if (childrenOfSetDef.size()>0)
        {
            return childrenOfSetDef.get(0);
        }
        return null;
    }

    public Element findFilterableSetItem(V5Query query, ArrayList<SelectedCell> cells) throws ActionException
    {
        if (cells.size() == 0)
        {
            return null;
        }
        // Only the first cell decides which item is filtered, and it must carry a member unique
        // name.
        SelectedCell firstCell = cells.get(0);
        if(!"memberUniqueName".equals(firstCell.nodeType))
            return null;

        Element dataItemOrSubtype = query.findItem(firstCell.nodeName);
        if(dataItemOrSubtype == null)
            return null;

        if("dataItemMemberSet".equals(dataItemOrSubtype.getName()))
        {
            return dataItemOrSubtype;  // This item is already set filtered
        }
        // Items that are already dataItemMemberSets are returned even when set filtering is off.
        // Nothing else is, in that case.
        if(!_setFilteringEnabled) // If set filtering is not enabled (setFilteringEnabled argument is false), do not look beyond the basic types of items
            return null;
        if(V5QueryItem.isHighLevelSetType(dataItemOrSubtype)) // otherwise, if it is a regular format set, check for filter eligibility
            return dataItemOrSubtype;
        
        if(_env == null) // Without an environment the eligibility test can't be done
            return null;

        // Items that are not high-level set types are checked through V5QueryItem, which needs an
        // environment.
        V5QueryItem qi = new V5QueryItem(_env, query, dataItemOrSubtype); // or if it is a subtype, we need to look at its category
        if(qi.confirmIsSet())
        {
            if (V5QueryItem.isHighLevelSetType(dataItemOrSubtype))
                return dataItemOrSubtype;
        }

        return null;
    }

    /**
     * Copy sorting elements from source to target
     *
     * @param sourceItem
     * @param targetItem
     */
    private static void transferSetSorting(Element sourceItem, Element targetItem)
    {
        Element sourceSorting = sourceItem.element("setSorting");
        Element targetSorting = targetItem.element("setSorting");
        // The target's own sorting is dropped even when the source has none.
        if (targetSorting != null)
        {
            targetSorting.detach();
        }
        if(sourceSorting != null)
        {
            sourceSorting.detach();
            targetItem.add(sourceSorting);
        }
    }

    /**
     * Returns all dataItemMemberSets in the query selection.
     *
     * @param v5Query
     *            The query to look in.
     * @return A list of dataItemMemberSet elements.
     */
    private static List<Element> getSetFilters(V5Query v5Query)
    {
        // Finds every dataItemMemberSet under the query selection, disabled ones included.
        String xpath = V5X.selectPath("//V5X//CHILD", "dataItemMemberSet");
        return XMLUtility.selectNodes(v5Query.getQuerySelection(), xpath);
   }

    /**
     * Collects information about filter values found in the report specification that were added by
     * applying the filter via prompts (which won't show up in the prompt command) and collects
     * them into a data container.
     *
     * @param env  An environment object containing the report spec and locale info
     * @param v5Query An xml object defining the query info for the report
     * @param containerInfo The data container info to fill
     * @param container The data container used to find item labels, may be null
     * @throws ActionException
     */
    public static void collectFilterValueInfo(ActionEnv env, V5Query v5Query, DataContainerInfo containerInfo, V5DataContainer container) throws ActionException
    {
        for (Element dataItemMemberSet : getSetFilters(v5Query))
        {
            // skip disabled filters, then get the original item name and get the best item label
            if (V5SpecHelper.getXMLAttribute(dataItemMemberSet, RAP_useProhibited) != null)
            {
                continue;
            }
            String basedOnItem = V5SpecHelper.getXMLAttribute(dataItemMemberSet, RAP_basedOnItem);
            String itemName = dataItemMemberSet.attributeValue("name");
            // The label falls back to the item name when no data container is given.
            String label = container != null ? container.getBestItemLabel(itemName, env) : itemName;
            // Explicit member terms only count when the filter has a based on item and is not a dynamic filter
            List<Element> dataItemMemberSetTerms = V5X.selectNodes(dataItemMemberSet, "setDefinition", "setExceptMembers", "//V5X//OR", "setExplicitMembers");
            for(Element dataItemMemberSetTerm : dataItemMemberSetTerms)
            {
                // Explicit member terms are reported only for filters with a based on item. They
                // are skipped when the filter or its linked set item carries a dynamic filter tag.
                // Except and other terms are always reported.
                if (("setExplicitMembers".equals(dataItemMemberSetTerm.getName())) && basedOnItem != null )
                {
                    boolean isDynamicFilter = (V5SpecHelper.getXMLAttribute(dataItemMemberSet, "RAP_DataFilterDescriptor") != null);
                    if(!isDynamicFilter) // It could emanate from a high-level facet filter as well as a dynamic filter
                    {
                        Element linkedSetItem = V5SpecHelper.getLinkedSetItem(v5Query, dataItemMemberSet);
                        
                        isDynamicFilter = ((linkedSetItem != null ) && (V5SpecHelper.getXMLAttribute(linkedSetItem, "RAP_DataFilterID") != null));
                    }
                    if (!isDynamicFilter)
                    {
                        FilterInfo fi = new FilterInfo(dataItemMemberSetTerm, label, env.getLocale());
                        containerInfo.addFilterInfo(fi);
                    }
                }
                else if (!"setExplicitMembers".equals(dataItemMemberSetTerm.getName()))
                {
                    FilterInfo fi = new FilterInfo(dataItemMemberSetTerm, label, env.getLocale());
                    containerInfo.addFilterInfo(fi);
                }
            }
        }
    }

    /**
     * Check to see if the specified XML element is part of a Member Set Filter.
     *
     * @param filterMembersElement(setExplicitMembers, setExceptMembers)
     * @return dataItemMemberSet where the items exist
     */
    private static Element getRapFilter_DataItemMemberSet(Element filterMembersElement)
    {
        if(filterMembersElement != null && ("setExplicitMembers".equals(filterMembersElement.getName()) || "setExceptMembers".equals(filterMembersElement.getName()))) // general case to find where the setFilterItem attr is
        {
            Element parentMemberSet = V5SpecHelper.getAncestor(filterMembersElement, "dataItemMemberSet");
            // Only sets marked with RAP_setFilterItem count as member filters.
            if(parentMemberSet != null && V5SpecHelper.getXMLAttribute(parentMemberSet, RAP_setFilterItem) != null)
                return parentMemberSet;
        }
        return null;
    }

    /**
     * Find the name of a filtered member when passed a setExplicitMembers or setExceptMembers element.
     *
     * @param setExplicitOrSetExceptMembers
     * @return String of the name or NULL
     */
    public static String getItemName(Element setExplicitOrSetExceptMembers)
    {
        Element dataItemMemberSet = getRapFilter_DataItemMemberSet(setExplicitOrSetExceptMembers);
        if(dataItemMemberSet != null)
        {
            return dataItemMemberSet.attributeValue("name");
        }
        return null;
    }

    /**
     * Utility method to find out is an element is a Member filter
     * @param filterElement
     * @return
     */
    public static boolean isMemberFilter(Element filterElement)
    {
        return (getRapFilter_DataItemMemberSet(filterElement) != null);
    }
    /**
     * Utility method to find out is an element is a Member filter of an exclude type
     * @param filterElement
     * @return
     */
    public static boolean isExcludeFilter(Element filterElement)
    {
        return (filterElement != null && "setExceptMembers".equals(filterElement.getName()) )
                && isMemberFilter(filterElement);
    }

    /**
     * Disables an existing set filter at the specified existing dataItemMemberSetToDisable
     * @param dataItemMemberSetToDisable
     */
    public static void disableSetFilter(Element dataItemMemberSetToDisable)
    {
        // Only RAP filters that are not yet disabled are changed, so a repeated call does nothing.
        if(V5SpecHelper.getXMLAttribute(dataItemMemberSetToDisable, RAP_setFilterItem) != null &&
            !isDisabled(dataItemMemberSetToDisable))
        {
            // Disabling swaps names. For example, the based on item becomes "Products", and the
            // filter becomes a unique name starting "Products_useprohibited". RAP_useProhibited
            // keeps "Products" so the filter can be enabled again.
            String finalUnfilteredName = dataItemMemberSetToDisable.attributeValue("name");

            Element basedOnItem = BasedOnItem.get(dataItemMemberSetToDisable);
            if(basedOnItem == null) // No based on item: create one from a regular set copy of the filter
            {
                // A copy of the filter is reverted to a regular set to serve as the based on item.
                // When the copy has no parent, it is added next to the filter.
                Element dataItemMemberSetCopy = (Element)dataItemMemberSetToDisable.clone();
                basedOnItem = dataItemMemberSetToRegularSet(dataItemMemberSetCopy);
                if(basedOnItem.getParent() == null)
                    dataItemMemberSetToDisable.getParent().add(basedOnItem);
            }
            else // rename the based on item and its references to the unfiltered name
                BasedOnItem.renameBasedOnDataItem(basedOnItem, finalUnfilteredName);

            String disabledFilterName = V5SpecHelper.findUniqueName(dataItemMemberSetToDisable.getParent(), ".//*", dataItemMemberSetToDisable.attributeValue("name") + "_use"+ "prohibited");

            // Attributes that referred to the filter name are moved to the new name before the
            // rename.
            V5SpecHelper.renameGlobalXMLAttribute(dataItemMemberSetToDisable, RAP_setFilterItem, disabledFilterName); // all attributes that referenced the filter must reference the new name from now on
            V5SpecHelper.renameGlobalXMLAttribute(dataItemMemberSetToDisable, "RAP_filterLocale", disabledFilterName);

            dataItemMemberSetToDisable.addAttribute("name",disabledFilterName);
            
            V5SpecHelper.setXMLAttribute(dataItemMemberSetToDisable, RAP_basedOnItem, finalUnfilteredName, "no");
            V5SpecHelper.setXMLAttribute(dataItemMemberSetToDisable, RAP_useProhibited, finalUnfilteredName,"no" );

            // Set last, after the based on references were updated and the filter's own name was
            // changed.
            basedOnItem.addAttribute("name",finalUnfilteredName); 
        }
    }

    /**
     * Disabled means the RAP_useProhibited attribute is present, whatever its value.
     */
    public static boolean isDisabled(Element dataItemMemberSet)
    {
        return V5SpecHelper.getXMLAttribute(dataItemMemberSet, RAP_useProhibited) != null;
    }

    /*
     * Re-enables a set filter disabled by disableSetFilter, giving it back its original name.
    */
    public static void enableSetFilter(Element dataItemMemberSetToEnable)
    {
        // Only RAP filters that are disabled are changed, so a repeated call does nothing.
        if (V5SpecHelper.getXMLAttribute(dataItemMemberSetToEnable, RAP_setFilterItem) != null
                && isDisabled(dataItemMemberSetToEnable))
        {            
            String filteredName = V5SpecHelper.getXMLAttribute(dataItemMemberSetToEnable, RAP_useProhibited);
            String basedOnName = V5SpecHelper.getXMLAttribute(dataItemMemberSetToEnable, RAP_basedOnItem);
            
            // The based on item still holds the filter's name from disabling. It is renamed to a
            // free name first, so the filter can take its name back.
            if(basedOnName.equals(filteredName))
            {
                String newBasedOnName = V5SpecHelper.findUniqueName(dataItemMemberSetToEnable.getParent(), ".//*", filteredName);
                Element basedOnItem = BasedOnItem.get(dataItemMemberSetToEnable); 
                BasedOnItem.renameBasedOnDataItem(basedOnItem, newBasedOnName);
                basedOnItem.addAttribute("name",newBasedOnName);
            }
            
            V5SpecHelper.renameGlobalXMLAttribute(dataItemMemberSetToEnable, RAP_setFilterItem, filteredName);
            V5SpecHelper.renameGlobalXMLAttribute(dataItemMemberSetToEnable, "RAP_filterLocale", filteredName);
            dataItemMemberSetToEnable.addAttribute("name", filteredName);
            
            V5SpecHelper.removeXMLAttribute(dataItemMemberSetToEnable, RAP_useProhibited);
        }
    }

    /**
     * Disables all set filters of a query, or of all queries of a document
     * @param queryOrDocument
     */
    public static void disableSetFilters(Element queryOrDocument)
    {
        List<Element> filtersList = null;
        if ("query".equals(queryOrDocument.getName()))
        {
            filtersList = V5X.selectNodes(queryOrDocument, "dataItemMemberSet");
        }
        else
        {
            filtersList = V5X.selectNodes(queryOrDocument, "queries", "query", "dataItemMemberSet");
        }
        if (filtersList != null)
        {
            for (Element filter : filtersList)
            {
                disableSetFilter(filter);
            }
        }
    }

    /**
     * Disables the set filters created for another locale and enables those created for this locale
     * @param thisLocale
     * @param document
     */
    public static void updateLocaleBasedFilters(String thisLocale, Element document)
    {
        List<Element> dataItemMemberSets = V5X.selectNodes(document, "//V5X//CHILD", "queries", "query", "selection", "dataItemMemberSet");
        // Two passes: every filter of another locale is disabled before any filter of this locale
        // is enabled. Locales match by substring, so a filter for "en" is enabled under "en-us".
        // Filters without a locale are left alone.
        for (Element dataItemMemberSet : dataItemMemberSets)
        {
            if (V5SpecHelper.getXMLAttribute(dataItemMemberSet, RAP_setFilterItem) != null)
            {
                String filterLocale = V5SpecHelper.getXMLAttribute(dataItemMemberSet, "RAP_filterLocale");
                if (filterLocale != null && !thisLocale.contains(filterLocale))
                {
                    disableSetFilter(dataItemMemberSet);
                }
            }
        }
        for (Element dataItemMemberSet : dataItemMemberSets)
        {
            if (V5SpecHelper.getXMLAttribute(dataItemMemberSet, RAP_setFilterItem) != null)
            {
                String filterLocale = V5SpecHelper.getXMLAttribute(dataItemMemberSet, "RAP_filterLocale");
                if (filterLocale != null && thisLocale.contains(filterLocale))
                {
                    enableSetFilter(dataItemMemberSet);
                }
            }
        }
    }
    
    protected static class BasedOnItem
    {
        /**
         * Adds a clone of the set item next to it under a new unique name and returns that name
         *
         * @param currentSetItem
         *            The soon to be based on item
         */
        protected static String create(Element currentSetItem)
        {
            // The clone is added before the unique name is chosen, so the clone's copy of the name
            // counts as taken.
            Element cloneSetItem = (Element)currentSetItem.clone();
            currentSetItem.getParent().add(cloneSetItem);
            String cloneName = V5SpecHelper.findUniqueName(currentSetItem.getParent(), ".//*", currentSetItem.attributeValue("name"));
            // References to the original name move to the clone, which then gets the new name. The
            // original keeps its name.
            BasedOnItem.renameBasedOnDataItem(cloneSetItem, cloneName);
            cloneSetItem.addAttribute("name", cloneName);
            return cloneName;
        }

        protected static Element get(Element dataItemMemberSet)
        {
            String cloneName = V5SpecHelper.getXMLAttribute(dataItemMemberSet, RAP_basedOnItem);
            if(cloneName != null)
            {
                return V5X.selectSingleNode(dataItemMemberSet.getParent(), "//V5X//CHILDATTR", "name", cloneName);
            }
            return null;
        }

        /**
         * Returns the RAP_basedOnItem XMLAttribute elements whose value is this item's name. These
         * are not the filters themselves.
         */
        protected static List<Element> getReferencers(Element dataItem)
        {
            ArrayList<Element> referencers = new ArrayList<Element>();
            String referenceName = dataItem.attributeValue("name");

            List<Element> basedOnReferencers = V5X.selectNodes(dataItem.getParent(), "//V5X//CHILD", "dataItemMemberSet", "XMLAttributes", "XMLAttribute", "//V5X//ATTR", "name", RAP_basedOnItem);
            for (Element basedOnReferencer : basedOnReferencers)
            {
                if(referenceName.equals(basedOnReferencer.attributeValue("value")))
                    referencers.add(basedOnReferencer);
            }
            return referencers;
        }

        /**
         * Rename a based on item and the "basedOnItem" reference made to it
         * @param basedOnDataItem
         * @param newName
         */
        protected static void renameBasedOnDataItem(Element basedOnDataItem, String newName)
        {
            if(basedOnDataItem != null)
            {
                for (Element basedOnReferencer : getReferencers(basedOnDataItem))
                {
                    basedOnReferencer.addAttribute("value",newName);  // update the ref to the based on item
                }
                basedOnDataItem.addAttribute("name",newName); // rename the based on item
            }
        }
    }

    public static List<Element> findDataItemMemberSetsWithBasedOnItems(Element query)
    {
        List<Element> itemsWithBasedOnItems = new ArrayList<Element>();
        // Returns only filters that have a RAP_basedOnItem attribute, whether or not that item
        // exists.
        List<Element> dataItemMemberSets = V5X.selectNodes(query, "//V5X//CHILD", "selection", "dataItemMemberSet");
        for(Element dataItemMemberSet : dataItemMemberSets)
        {
            String basedOnItemName = V5SpecHelper.getXMLAttribute(dataItemMemberSet, RAP_basedOnItem);
            if (basedOnItemName != null)
            {
                itemsWithBasedOnItems.add(dataItemMemberSet);
            }
        }
        return itemsWithBasedOnItems;
    }

    /**
     *  Replaces the based on item of every set filter with a fresh copy of the filter itself,
     *  keeping the based on item name as is for usage elsewhere.
     */
    public void refreshBasedOnItemContents(Element report, boolean preserveInitialSet)
    {
        List<Element> queries = V5X.selectNodes(report, "//V5X//CHILD", "queries", "query");
        for (Element query : queries)
        {
            for(Element dataItemMemberSet : findDataItemMemberSetsWithBasedOnItems(query))
            {
                // Each filter's based on item is replaced by a copy of the filter itself, under
                // the same name.
                V5Query v5Query = new V5Query(query, query.attributeValue("name"));
                String basedOnItemName = V5SpecHelper.getXMLAttribute(dataItemMemberSet, RAP_basedOnItem);
                // Simply check the element exists
                Element basedOnDataItem = v5Query.findItem(basedOnItemName);
                if (basedOnDataItem != null)
                {
                    // The initial set is captured before the old based on item is detached, and
                    // then put in place of the innermost set of the new copy.
                    Element preserveInitialSetElement = preserveInitialSet ? findOrCreateBasedOnItemInitialSet(basedOnDataItem) : null;

                    basedOnDataItem.detach();

                    Element newBasedOnItem = (Element)dataItemMemberSet.clone();
                    if (preserveInitialSetElement != null)
                    {
                        Element setToReplace = findFirstChild(findInitialSet(newBasedOnItem));
                        if (setToReplace != null)
                        {
                            setToReplace.getParent().add(preserveInitialSetElement);
                            setToReplace.detach();
                        }
                    }
                    // Remove filter tags from the copy
                    DynamicDataFilter.removeFilterTags(newBasedOnItem);
                    V5SpecHelper.removeXMLAttribute(newBasedOnItem, RAP_basedOnItem);
                    V5SpecHelper.removeXMLAttribute(newBasedOnItem, "RAP_FilterableItem");

                    dataItemMemberSet.getParent().add(newBasedOnItem);
                    newBasedOnItem.addAttribute("name",basedOnItemName);
                }
            }
        }
    }

    private Element findOrCreateBasedOnItemInitialSet(Element basedOnDataItem)
    {
        Element returnInitialSet = null;
        if ("dataItemMemberSet".equals(basedOnDataItem.getName()))
        {
            // Copy the innermost set of the based on item
            returnInitialSet = findFirstChild(findInitialSet(basedOnDataItem));
            if (returnInitialSet != null)
            {
                returnInitialSet = (Element)returnInitialSet.clone();
            }
        }
        else
        {
            // Build the set definition equivalent of the regular set, leaving the based on item unchanged
            returnInitialSet = toggleRegularSetBaseSet(basedOnDataItem, false);
        }
        return returnInitialSet;
    }

    /**
     * Replaces the initial set of a set filter with all members of the hierarchy, or with a set
     * without rollups when totals are hidden or the item is used as a chart node member.
     * @param v5Query
     * @param rdiName
     * @param baseItem
     * @return true if the initial set was replaced
     */
    public boolean clearFacet(V5Query v5Query, String rdiName, String baseItem)
    {
        Element dataItemMemberSet = v5Query.findItem(rdiName);
        if (dataItemMemberSet != null && !isDisabled(dataItemMemberSet) && "dataItemMemberSet".equals(dataItemMemberSet.getName()))
        {
            Element initialSet = findInitialSet(dataItemMemberSet);
            initialSet = findFirstChild(initialSet);
            if(initialSet != null)
            {
                Element initialSetParent = initialSet.getParent();
                initialSet.detach();
                
                // Totals are treated as hidden when ShowTotals is "none" or when the item is used
                // as a chart node member in any layout.
                boolean hideTotals = "none".equals(V5SpecHelper.getXMLAttribute(dataItemMemberSet, "ShowTotals"));
                hideTotals = hideTotals? hideTotals : (V5X.selectSingleNode(dataItemMemberSet.getDocument(), "//V5X//CHILD", "layouts","layout", "//V5X//ANY", "chartNodeMember", "//V5X//ATTR","refDataItem",rdiName)!=null);

                // With hidden totals the initial set keeps only leaf members. Otherwise it becomes
                // the whole hierarchy.
                if(hideTotals)
                    createAdvancedNoRollupInitialSet(v5Query, initialSetParent, V5QueryItem.getHun(dataItemMemberSet), baseItem);
                else
                    initialSetParent.addElement("setHierarchyMembers");

                return true;
            }

            return false;
        }
        return false;
    }

    /**Adds a set expression keeping only the members without children in the set.
     * @param v5Query
     * @param initialSetParent
     * @param hun
     * @param baseItemName used instead of the hierarchy when it exists in the query.
     */
    private void createAdvancedNoRollupInitialSet(V5Query v5Query, Element initialSetParent, String hun, String baseItemName)
    {
        // The base item reference is escaped and bracketed, and is used only if the item exists in
        // the query. Otherwise the HUN is used.
        String expressionItem = (baseItemName != null && v5Query.findItem(baseItemName) != null) ? 
                                     "[" + V5Query.escapeQueryExpressionReference(baseItemName) + "]" : hun;
        String listSep = V5SpecHelper.getListSeparator(initialSetParent.getDocument());
        // Keeps the members none of whose children are in the set. With base [B] and HUN [H] it
        // reads filter([B], count( 1 within set intersect(children(currentMember([H])) ,[B]) ) =
        // 0). The separator comes from the document, not from setListSeparator.
        String advancedNoRollupExpression = "filter(" + expressionItem + listSep + " count( 1 within set intersect(children(currentMember(" + hun + ")) " + listSep + expressionItem + ") ) = 0)";
        Element expression = initialSetParent.addElement("setExpression").addElement("expression");
        expression.setText(advancedNoRollupExpression);
    }

    /** Restores dataItemMemberSet filters in place of "dataItemSet" where RAP_basedOnItem has been appended.
     * @param dom any BUA spec, the pruned body or a restored one.
     */
    public void refreshSetFiltersAfterBUA(Document dom)
    {
        List<Element> dataItemSets = V5X.selectNodes(dom, "dataItemSet");
        for (Element dataItemSet : dataItemSets) 
        {
            // Only regular sets that still carry a based on reference are turned back into
            // filters.
            String matchValue = V5SpecHelper.getXMLAttribute(dataItemSet, RAP_basedOnItem);
            if (matchValue != null)
            {
                // Include is false, so no new based on item is cloned. The existing
                // RAP_basedOnItem reference is kept.
                upgradeRegularSetToDataItemMemberSet(dataItemSet, false);
            }            
        }
    }
}
