package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.actions.DynamicDataFilter;
import com.norbevia.rap.actions.DynamicDataFilterResetter;
import com.norbevia.rap.actions.DynamicDiscreteValuesFilter;
import com.norbevia.rap.actions.FilterableItemsInfo;
import com.norbevia.rap.actions.ItemLabel;
import com.norbevia.rap.actions.SelectedCell;
import com.norbevia.rap.actions.SortInfo;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.exceptions.NorbeviaServiceRequestException;
import com.norbevia.rap.utility.XMLUtility;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Rap Specification Helper class
 */
public class V5Query {

    public static final String _BUSINESS_INSIGHT_QUERY_NAME_ = "_BusinessInsight_"; //$NON-NLS-1$
    protected Element querySelection = null;
    private ActionEnv _envOrNull = null;
    private ItemList _itemList = new ItemList();
    /**
     * Matches one regular-expression metacharacter ([ ] ^ $ * + ? ( ) { } | \ or .) so
     * escapeRegExpression can prefix each one with a backslash.
     */
    private final static Pattern RegExpressionEscapePattern = Pattern.compile("([\\[\\]\\^\\$\\*\\+\\?\\(\\)\\{\\}\\|\\\\.])");
    /**
     * Built on the first findMemberSet call.
     */
    private HashMap<String, Element> _memberSetInfo = null;

    /**
     * Constructor
     * @param env environment
     */
    public V5Query(ActionEnv env) {
        _envOrNull = env;
    }

    /**
     * Constructor
     * @param env environment
     * @param anyReportNode norbevia V5X report node
     * @param queryName query name in the report node
     */
    public V5Query(ActionEnv env, Element anyReportNode, String queryName) {
        _envOrNull = env;
        // If the query is not found, the instance stays unfocused with a null querySelection.
        focusQuery(anyReportNode, queryName);
    }

    /**
     * Constructor
     */
    public V5Query() {
    }

    /**
     * Constructor
     * @param anyReportNode norbevia V5X report node
     * @param queryName query name in the report node
     */
    public V5Query(Element anyReportNode, String queryName) {
        focusQuery(anyReportNode, queryName);
    }

    /**
     * Set environment
     * @param env environment
     */
    public void setEnv(ActionEnv env) {
        _envOrNull = env;
    }

    /**
     * Create new query and focus on it
     * @param anyReportNode uses this to get to the right document level
     * @param queryName new query name
     * @return whether or not queryName was created and focused
     */
    public boolean createNew(Element anyReportNode, String queryName) {

        // Nothing is added when the report has no queries element, and false is returned.
        Document reportDoc = anyReportNode.getDocument();
        Element rootElement = reportDoc.getRootElement();
        Element queries = rootElement.element("queries"); //$NON-NLS-1$
        if (queries!=null) {
            //generate unique name for new query
            String valuesQueryName = V5SpecHelper.findUniqueName(queries, ".//*", queryName); //$NON-NLS-1$
            Element valuesQuery = queries.addElement("query"); //$NON-NLS-1$
            valuesQuery.addAttribute("name", valuesQueryName);
            valuesQuery.addElement("selection"); //$NON-NLS-1$
            Element valuesQuerySource = valuesQuery.addElement("source"); //$NON-NLS-1$
            valuesQuerySource.addElement("model"); //$NON-NLS-1$

            //now focus on the new query
            return focusQuery(valuesQuery);
        }
        return false;
    }

    /**
     * Attempts to find the first child query node that serves as the internal "BusinessInsight" query.
     * @param reportDoc the source report documents to search
     * @param locale the current locale
     * @return the query named for the locale, otherwise the one without a locale suffix, or null.
     */
    public static V5Query findBusinessInsightQuery(Document reportDoc, String locale) {
        // The locale-suffixed query wins, for example "_BusinessInsight_en" before
        // "_BusinessInsight_".
        Element biQueryElement = V5X.selectSingleNode(reportDoc, "queries", "query", "//V5X//ATTR", "name", _BUSINESS_INSIGHT_QUERY_NAME_+locale); //$NON-NLS-1 //$NON-NLS-2
        if (biQueryElement==null) {
            // try it again without locale
            biQueryElement = V5X.selectSingleNode(reportDoc, "queries", "query", "//V5X//ATTR", "name",_BUSINESS_INSIGHT_QUERY_NAME_); //$NON-NLS-1
        }

        if (biQueryElement!=null) {
            V5Query biQuery = new V5Query();
            biQuery.focusQuery(biQueryElement);
            return biQuery;
        }
        return null;
    }

    /**
     * Finds an element with the same name as originalElement in the __BusinessInsight_ query
     *
     * @param originalElement - original element (dataItem or subtype) to be searched for.
     * @param locale
     * @return the element matching originalElement in BusinessInsight query, null if not found.
     */
    public static Element findBusinessInsightQueryItem(Element originalElement, String locale) {
        Element biQueryElement = V5X.selectSingleNode(originalElement.getDocument(), "queries", "query", "//V5X//ATTR", "name", _BUSINESS_INSIGHT_QUERY_NAME_+locale); //$NON-NLS-1 //$NON-NLS-2
        if (biQueryElement==null) {
            // try it again without locale
            biQueryElement = V5X.selectSingleNode(originalElement.getDocument(), "queries", "query", "//V5X//ATTR", "name",_BUSINESS_INSIGHT_QUERY_NAME_); //$NON-NLS-1
        }

        if (biQueryElement!=null) {
            // The match is by name only, among the children of the BI query's selection.
            return V5X.selectSingleNode(biQueryElement, "//V5X//CHILD", "selection", "//V5X//ANYCHILD", "//V5X//ATTR", "name", originalElement.attributeValue("name")); //$NON-NLS-1 //$NON-NLS-2 //$NON-NLS-3 //$NON-NLS-4 //$NON-NLS-5
        }

        return null;
    }

    /**
     * Get a label attached to an item (dataItem or subtype) in query.
     * If the item does not have a label, method will check whether item can be localized to based on current locale and localize it.
     * @param rdiName - dataItem name to find and get label for
     * @param env
     * @param localizeLabel - if true, attempt to localize the label
     * @return the label attached or localized, if not null or empty string.
     *      Otherwise, returns the DIs name attribute, or rdiName if item cannot be found in the query.
     */
    @SuppressWarnings("nls")
    public String getBestItemLabel(String rdiName, ActionEnv env, boolean localizeLabel) throws ActionException {
        // An item missing from the query returns the requested name.
        Element dataItem = findItem(rdiName);
        if (dataItem==null)
            return rdiName;
        // The plain label is trusted first only when the environment locale matches the item's
        // expression locale.
        String itemLabel = V5SpecHelper.compareLocales(env.getLocale(), V5SpecHelper.getExpressionLocale(dataItem), true) ? dataItem.attributeValue("label") : null;
        if (itemLabel==null) {
            String localizedlabelProp = "label_" + env.getLocale();
            itemLabel = V5SpecHelper.getXMLAttribute( findItem(rdiName), localizedlabelProp );
            if (itemLabel == null){
                // Falls back to the language part, for example "label_en" for locale "en_us". The
                // locale must have at least two characters.
                localizedlabelProp = "label_" + env.getLocale().substring(0, 2);
                itemLabel = V5SpecHelper.getXMLAttribute( findItem(rdiName), localizedlabelProp );
            }
        }
        // Only now is the label service called, and only when requested.
        if (localizeLabel && itemLabel==null)
            itemLabel = localizeLabel(env, rdiName);
        if (itemLabel==null)
            itemLabel = dataItem.attributeValue("label");
        // A null or empty label falls back to the item's name attribute.
        return (itemLabel==null || itemLabel.equals("")) ? dataItem.attributeValue("name") : itemLabel;
    }

    @SuppressWarnings("nls")
    private String localizeLabel(ActionEnv env, String rdiName) throws ActionException {

        // Localization runs only when the environment locale differs from the report's
        // expressionLocale.
        if(!V5SpecHelper.compareLocales(env.getLocale(), getQueryElement().getDocument().getRootElement().attributeValue("expressionLocale"), false)) {
            QueryItemPropertyManager qipm = new QueryItemPropertyManager(env, this);
            List<ItemLabel> labels = new ArrayList<ItemLabel>();
            labels.add(new ItemLabel(rdiName));
            qipm.localizeItemLabels(labels);
            String labelProp = "label_" + env.getLocale();
            if(labels.get(0).labelIsCustomized()){
                // The result is stored as label_<locale> so later calls find it without a request.
                V5SpecHelper.setXMLAttribute(findItem(rdiName), labelProp, labels.get(0).getLabel(), "no");
                return labels.get(0).getLabel();
            }
            else
                V5SpecHelper.setXMLAttribute(findItem(rdiName), labelProp, "", "no");
        }
        return null;
    }

    /**
     * Attempts to find the first child query node that serves as the internal "BusinessInsight" query and contains the specified DataItem.
     *
     * @param reportDoc the source report documents to search.
     * @param locale the current locale.
     * @param itemName the named DataItem being sought.
     * @return the BusinessInsight query if it contains the item, otherwise null.
     */
    public static V5Query findBusinessInsightQuery(Document reportDoc, String locale, String itemName) {
        V5Query biQuery = findBusinessInsightQuery(reportDoc, locale);
        if ((biQuery!=null) && (biQuery.findItem(itemName)!=null))
            return biQuery;

        return null;
    }

    public Element getQueryElement() {

        if (querySelection!=null)
            return querySelection.getParent();
        return null;
    }

    public Element getSlicerRootElement() {
        if (querySelection!=null)
            return querySelection.getParent().element("slicer");
           return null;
    }

    /**
     * querySelection is replaced even when no selection exists. A failed call leaves it null and
     * the item cache unchanged.
     */
    public boolean focusQuery(Element queryElement) {
        querySelection = (Element)queryElement.selectSingleNode(V5X.select("selection"));  //$NON-NLS-1$

        if (querySelection!=null) {
            // The cache is cleared before loading so items from the previously focused query are
            // dropped.
            _itemList.clear();
            _itemList.load();
            return true;
        }
        return false;
    }

    public boolean focusQuery(Element anyReportNode, String queryName) {

        if ((anyReportNode!=null) && (queryName!=null)) {
            // The query is looked up by name anywhere under the report's queries, starting from
            // the document of anyReportNode.
            Element queryElement = V5X.selectSingleNode(anyReportNode.getDocument(), "//V5X//CHILD", "queries", "query", "//V5X//ATTR", "name", queryName);  //$NON-NLS-1$ //$NON-NLS-2 //$NON-NLS-3 //$NON-NLS-4 //$NON-NLS-5
            if (queryElement!=null) {
                return focusQuery(queryElement);
            }
        }
        return false;
    }

    private V5QueryFilters _v5QueryFilters = null;

    private static final String _detailFilters = "./*[local-name()='detailFilters']/*[local-name()='detailFilter']";

    /**
     * From the RAP_DataFilterID attribute, "../.." climbs to the owning filter or query item.
     */
    private static final String _dynamicDataFilterCommon = "/*[local-name()='XMLAttributes']/*[local-name()='XMLAttribute'][@name='RAP_DataFilterID']/../..";
    private static final String _dynamicDetailFiltersXPath = _detailFilters + _dynamicDataFilterCommon;
    private static final String _dynamicDataItemFiltersXPath = "./*[local-name()='selection']/*[local-name()='dataItem' or local-name()='dataItemSetExpression' or local-name()='dataItemMemberSet' or local-name()='dataItemMeasure']" + _dynamicDataFilterCommon;

    public V5QueryFilters getFilters(ActionEnv env) {

        // The filters object is created once per instance and bound to the first env passed in;
        // later env arguments are ignored. Nothing is created while no query is focused.
        if ((_v5QueryFilters==null) && (querySelection!=null))
            _v5QueryFilters = new V5QueryFilters(env, this);

        return _v5QueryFilters;
    }

    /**
     * Get the name of the query frequently used for updating queryFilters
     * @return the currently focused query name
     */
    public String getQueryName() {
        // A query must be focused; querySelection is dereferenced.
        return querySelection.getParent().attributeValue("name");
    }

    public Element getQuerySelection() {
        return querySelection;
    }

    /**
     * Get the name of a dataItem type.
     * @param dataItemSubtype dataItemSubtype
     * @return returns the name
     */
    public static String getItemName(Element dataItemSubtype) {

       return dataItemSubtype.attributeValue("name");
    }

    /**
     * Find a unique name of dataItem type.
     * @param rootName rootName
     * @return returns the unique name
     */
    public String findUniqueItemName(String rootName) {
        // Uniqueness is checked against all descendants of the selection.
        return V5SpecHelper.findUniqueName(querySelection, ".//*", rootName); //$NON-NLS-1$
    }

    public void setDimensionalDataItemInfo(Element extendedDataItem, String caption, String mun, String hun, String dun) {

        // dmMember is written only with a MUN and dmHierarchy only with a HUN. dmDimension is
        // always written, with an empty DUN when dun is null. Each written part gets an
        // itemCaption, empty when caption is null.
        if (mun!=null) {
            Element dmMember = extendedDataItem.addElement("dmMember");
            dmMember.addElement("MUN").setText(mun);
            if (caption != null)
                dmMember.addElement("itemCaption").addText(caption);
            else
                dmMember.addElement("itemCaption");
        }

        Element dmDimension = extendedDataItem.addElement("dmDimension");
        Element dunElement = dmDimension.addElement("DUN");
        if (dun!=null)
            dunElement.setText(dun);
        if (caption != null)              //ToDO: Handle Dimension output captions
            dmDimension.addElement("itemCaption").addText(caption);
        else
            dmDimension.addElement("itemCaption");

        if (hun!=null) {
            Element dmHierarchy = extendedDataItem.addElement("dmHierarchy");
            Element hunElement = dmHierarchy.addElement("HUN");
            hunElement.setText(hun);      //ToDo: Handle Hierarchy output captions
            if (caption != null)
                dmHierarchy.addElement("itemCaption").addText(caption);
            else
                dmHierarchy.addElement("itemCaption");
        }
        // Translations are told the document changed. _envOrNull may be null here.
        V5Translations.notifyValuesChanged(_envOrNull,  extendedDataItem.getDocument());

    }

    public static String getExtendedDataItemProperty(Element dataItemSubtype, String propertyName) {

        Element propObject = (Element)V5X.selectSingleNode(dataItemSubtype, "//V5X//CHILD", "//V5X//ANYCHILD", propertyName); //$NON-NLS-1$ //$NON-NLS-2
        if (propObject!=null)
            return propObject.getText();
        return null;
    }

    public List<Element> getDataItemsInHierarchy(String hun) {

        List<Element> itemsWithHun = new ArrayList<Element>();
        List<Element>hunItems = V5X.selectNodes(querySelection, "//V5X//CHILD", "//V5X//ANYCHILD", "dmHierarchy", "HUN");
        for (Element hunItem : hunItems) {
            if (hun.equals(hunItem.getText()))
                itemsWithHun.add(hunItem.getParent().getParent());
        }
        return itemsWithHun;
    }

    /**
     * Find an item named using itemName in the currently focused query.
     * @param itemName itemName to look for (only one in a query)
     * @return returns the element if found, null if nothing found
     */
    public Element findItem(String itemName) {
        return _itemList.findItem(itemName);
    }

    /**
     * Find a context slicer element with the given name.
     * @param contextSliceName contextSliceName to look for (only one in a query). Note:This is not the HUN.
     * @return returns the contextSlice element if found, null if nothing found
     */
    public Element findContextSlicer(String contextSliceName) {
        Element slicerRoot = getSlicerRootElement();
        if (slicerRoot != null) {
            List<Element> contextSlices = slicerRoot.elements("contextSlice"); //$NON-NLS-1
            for (Element contextSlice : contextSlices) {
                if (contextSliceName.equals(V5ContextSlicer.getContextSlicerName(contextSlice)))
                    return contextSlice;
            }
        }
        return null;
    }

    /**
     * Find a context slicer element with the given Hierarchy Unique Name (HUN).
     * @param hun hun to look for (only one in a query).
     * @return returns the contextSlice element if found, null if nothing found
     */
    public Element findContextSlicerByHUN(String hun) {
        Element slicerRoot = getSlicerRootElement();
        if (slicerRoot != null) {
            List<Element> contextSlices = slicerRoot.elements("contextSlice"); //$NON-NLS-1
            for (Element contextSlice : contextSlices) {
                if (hun.equals(getContextSlicerHUN(contextSlice)))
                    return contextSlice;
            }
        }
        return null;
    }

    public String getContextSlicerHUN(Element contextSlice)
    {
        // The contextSlice must contain dmHierarchy/HUN.
        Element contextDUN = V5X.selectSingleNode(contextSlice, "//V5X//CHILD", "dmHierarchy", "HUN");
        return contextDUN.getText();
    }


    /**
     * This will remove a contex slicer based on the HUN
     * and also remove any context items referencing it.
     *
     * @param contextSlicerHUN
     */
    public void removeContextSlicer(String contextSlicerHUN)
    {
        Element contextSlicer = findContextSlicerByHUN(contextSlicerHUN);
        if (contextSlicer==null)
            return;
        Element slicerRootElement = contextSlicer.getParent();
        // The slicer is detached first, so an emptied slicer element can be removed as well.
        contextSlicer.detach();
        if (slicerRootElement.elements().size()==0) {
            // Cleans up empty slicer tag if no more slicers in query.
            slicerRootElement.detach();
        }
        Document report = this.querySelection.getDocument();
        // Only contextItemText layout elements whose refQuery names this query are considered;
        // each is removed when its HUN child matches.
        List<Element> contextTextItemsForQuery = V5X.selectNodes(report, "//V5X//CHILD", "layouts", "layout", "//V5X//ANY", "contextItemText", "//V5X//ATTR", "refQuery", getQueryName());
        if (contextTextItemsForQuery != null) {
             // See if we can remove the contextItemText layout element for this slice if any
            for (Element contextItemText : contextTextItemsForQuery) {
                if (contextSlicerHUN.equals( contextItemText.elementText("HUN")))
                    V5SpecHelper.detachAndCleanupContents( contextItemText );
            }
        }
    }

    /**
     * Get query nodes from anyReportNode that are not used internally
     * @param anyReportNode norbevia V5X report node
     * @return list of query elements
     */
    public static List<Element> getQueryNodes(Element anyReportNode) {

        Document reportDoc = anyReportNode.getDocument();
        Element queriesElement = reportDoc.getRootElement().element("queries"); //$NON-NLS-1$
        List<Element> returnList = new ArrayList<Element>();

        if (queriesElement!=null) {
            List<Element> queries = queriesElement.elements("query"); //$NON-NLS-1$

            for (Element query : queries) {
                // Excludes every query whose name starts with the prefix, which includes
                // locale-suffixed variants.
                if (!query.attributeValue("name").startsWith(_BUSINESS_INSIGHT_QUERY_NAME_))  //$NON-NLS-1$
                    returnList.add(query);
            }
        }
        return returnList;
    }

    /**
     * Finds all dataItem(Subtypes) referenced by param.
     * @param referencers  a List of dataItem(Subtypes) referencers, for example within calculations or agg header/footer
     * @return a list of dataItem(Subtypes) referenced, items not found locally are skipped
     */
    public ArrayList<Element> findRefDataItems(List<Element> referencers) {

        ArrayList<Element> resultList = new ArrayList<Element>();

        ListIterator<Element>referencersIter = referencers.listIterator();
        while (referencersIter.hasNext()) {
            Element referencer = referencersIter.next();
            // Referencers without refDataItem, or naming unknown items, are skipped. Order and
            // duplicates are kept.
            Element queryItem = _itemList.findItem(referencer.attributeValue("refDataItem"));
            if (queryItem!=null)
                resultList.add(queryItem);
        }

        return resultList;
    }

    /**
     * Sets sorting info for a specific QueryItem:  dataItemMeasure, dataItemCalculatedMeasure, dataItemSet, dataItemMemberSet etc.).
     *
     * Note: Context slicers does not support sorting.
     *
     * A common use case here is changing the sorting direction or removing sorting for this item
     * as previous operations may have left a default sorting setting in this data item.
     *
     * @param targetQueryItem - the target for the setSorting information (in RAP DataItem/Subtype)
     * @param ascendingTrueOrFalse - - holds a setSorting ascending true or false value,
     *              if the value is null then the setSorting item is removed.
     * @return the added or updated setSorting element.
     */
    public Element setSorting(Element targetQueryItem, String ascendingTrueOrFalse) {
        Element setSortingElement =  null;
        if(V5QueryItem.isHighLevelSetType(targetQueryItem)) {
            // Only high-level set types carry setSorting; for other items null is returned and
            // nothing changes.
            setSortingElement = targetQueryItem.element("setSorting");
            // A null value removes setSorting; the detached element is still returned.
            if (ascendingTrueOrFalse==null) { //$NON-NLS-1$
                if (setSortingElement != null) {
                    setSortingElement.detach();
                }
            }
            else {
                setSortingElement = DocumentHelper.makeElement(targetQueryItem, "setSorting");  //$NON-NLS-1$
                Attribute v5ascendingAttr = setSortingElement.attribute( "ascending" );  //$NON-NLS-1$
                if (v5ascendingAttr==null)
                    setSortingElement.addAttribute("ascending", ascendingTrueOrFalse); //$NON-NLS-1$
                else
                    v5ascendingAttr.setValue(ascendingTrueOrFalse);
                // Member sets built with a setExpandMember get breakHierarchy="false".
                if("dataItemMemberSet".equals(targetQueryItem.getName()) && V5X.selectSingleNode(targetQueryItem, "setDefinition", "setExpandMember")!=null) { //$NON-NLS-1 //$NON-NLS-2
                    setSortingElement.addAttribute("breakHierarchy", "false");
                }
                //Removes any existing dmTuple in case the sort element refers to a different dimension/measure.
                Element dmTuple = setSortingElement.element("dmTuple");
                if (dmTuple!=null) {
                    dmTuple.detach();
                }
            }
        }
        return setSortingElement;
    }

    /**
     * This method sets the sort information passed by the setSortingTrueOrFalse.
     * If the ascendingTrueOrFalse parameter is null then the query item setSorting element
     * is removed. If the ascendingTrueOrFalse is not null then the ascending attribute
     * is created or updated with the setSortingTrueOrFalse value. In addition the dmTuple
     * element is created if not already there and sorting information is added to reference
     * the selectedCell.  If the setSorting element cannot be created or updated then it is
     * removed (leaving any orginal unchanged).
     *
     * Note: more than one selectedCell is considered since it represents a tree.
     *
     * @param targetQueryItem - the target for the setSorting information (in RAP DataItem/set)
     * @param selectedCell - the selected cell (in SelectedCell format)
     * @param ascendingTrueOrFalse - holds a setSorting ascending true or false value, if the value is null then the setSorting item is removed.
     */
    public void setSorting_ByValue (Element targetQueryItem, SelectedCell selectedCell, String ascendingTrueOrFalse){
        if (ascendingTrueOrFalse==null) {
            setSorting( targetQueryItem,  null);
            return;
        }

        // The clone must be taken before setSorting runs. setSorting edits the existing setSorting
        // element in place, because DocumentHelper.makeElement returns the existing child, so the
        // clone is the only record of the old state.
        Element copyOfOriginalSetSortingElement = null;
        if (targetQueryItem.element("setSorting") != null){ //$NON-NLS-1
            copyOfOriginalSetSortingElement = (Element)targetQueryItem.element("setSorting").clone(); //$NON-NLS-1
        }
        //Create setSorting element or update ascending attribute.
        Element updatedSetSortingElement = setSorting( targetQueryItem,  ascendingTrueOrFalse);
        // At most one tuple part is added per dimension unique name. The selected cell's dimension
        // is registered first, so defining cells on that dimension are skipped.
        HashSet<String> uniqueDimensions = new HashSet<String> ();
        boolean tuplePartAdded = false;
        if( updatedSetSortingElement != null ){
            //add this member to the tuple list
            tuplePartAdded = addTuplePartFromSelection(updatedSetSortingElement, selectedCell);
            uniqueDimensions.add(selectedCell.nodeDimensionUniqueName);
            //find others...
            for( SelectedCell definingCell : selectedCell.definingCells){
                if (!uniqueDimensions.contains(definingCell.nodeDimensionUniqueName)) {
                    // tuplePartAdded becomes true once any part is added, so one usable defining
                    // cell is enough to keep the new sorting.
                    if(addTuplePartFromSelection(updatedSetSortingElement, definingCell) && !tuplePartAdded)
                        tuplePartAdded = true;
                    uniqueDimensions.add(definingCell.nodeDimensionUniqueName);
                }
            }
        }
        // If no tuple part could be built, the edited setSorting is removed and the untouched
        // clone is put back. The caller then sees either a complete sort-by-value or the previous
        // sorting.
        if( tuplePartAdded == false ){
            if (updatedSetSortingElement != null)
                updatedSetSortingElement.detach();
            if (copyOfOriginalSetSortingElement != null)
                targetQueryItem.add(copyOfOriginalSetSortingElement);
        }
    }

    /**
     * This method checks the dataItemSubtype setSorting element and
     * copies it into the passed in sortInfo reference including any sort by value
     * tuple parts.
     *
     * @param si the reference to the SortInfo structure
     * @param dataItemSubtype the dataItemSubtype containing the setSorting element
     * @param translations the translations reference
     */
    public void initializeSortInfo( SortInfo si, Element dataItemSubtype, V5Translations translations )
    {
        // The item must have a setSorting child. Only the exact value "false" makes the sort
        // descending.
        Element setSorting = dataItemSubtype.element("setSorting");
        boolean ascending = true;
        if ("false".equals( setSorting.attributeValue("ascending") )) //$NON-NLS-1
        {
            ascending = false;
            si.setDescending();
        }

        if ( setSorting.element("dmTuple") != null )
        {
            List<Element>tupleParts = setSorting.element("dmTuple").elements();
            for ( Element dmTuplePart : tupleParts )
            {
                // Tuple parts with refDataItem sort by that item. Others sort by the caption of
                // their dmMember.
                Attribute rdiAttr = dmTuplePart.attribute("refDataItem");
                if ( rdiAttr != null )
                    si.addSortByValue( rdiAttr.getValue(), ascending, true );
                else
                    si.addSortByValue( translations.getItemCaption( dmTuplePart.element("dmMember") ), ascending, false );
            }
        }

    }


   /**
    * Adds tuple part elements to the setSorting element using the passed selectedCell as source.
    *
    * @param setSortingElement
    * @param selectedCell - (in SelectedCell format)
    */
    private boolean addTuplePartFromSelection( Element setSortingElement, SelectedCell selectedCell ) {
        Element basedOnQueryItem = findItem(selectedCell.nodeName);

        //Member based context: the selected cell refers to a member rather than a sort reference item.
        if(!V5QueryItem.isHighLevelSortReferenceItemType(basedOnQueryItem) && "memberUniqueName".equals(selectedCell.nodeType)){ //$NON-NLS-1$
            // makeElement reuses an existing dmTuple, so parts from several cells collect in the
            // same tuple.
            Element dmTuple = DocumentHelper.makeElement(setSortingElement, "dmTuple"); //$NON-NLS-1
            Element dmTuplePart = dmTuple.addElement("dmTuplePart"); //$NON-NLS-1
            Element dmMember = dmTuplePart.addElement("dmMember"); //$NON-NLS-1
            Element MUN = dmMember.addElement("MUN"); //$NON-NLS-1
            MUN.setText(selectedCell.nodeUse);
            Element itemCaption = dmMember.addElement("itemCaption"); //$NON-NLS-1
            itemCaption.setText(selectedCell.nodeDisplay);
            // Dimension and hierarchy are taken from the query item when it has a dmDimension.
            // Otherwise the HUN and DUN carried by the selected cell are used.
            if(!copyQueryItemDimensionInfo( basedOnQueryItem, dmTuplePart))
                setDimensionalDataItemInfo(dmTuplePart, selectedCell.nodeDisplay, null, selectedCell.nodeHierarchyUniqueName, selectedCell.nodeDimensionUniqueName);
            return true;
        }
        else if(basedOnQueryItem!=null && (V5QueryItem.isHighLevelSortReferenceItemType(basedOnQueryItem) || V5QueryItem.upgradeIfDataItemCalculatedMeasure(basedOnQueryItem, selectedCell) || V5QueryItem.upgradeIfKnownAggregateItem(basedOnQueryItem, selectedCell))) {
            //this takes care of regular items and dimension items
            Element dmTuple = DocumentHelper.makeElement(setSortingElement, "dmTuple");   //$NON-NLS-1
            Element dmTuplePartDataItemRef = dmTuple.addElement("dmTuplePartDataItemRef"); //$NON-NLS-1
            dmTuplePartDataItemRef.addAttribute("refDataItem", selectedCell.nodeName); //$NON-NLS-1
            return true;
        }
        // A false result lets setSorting_ByValue roll back to the original setSorting.
        return false;
    }

    private boolean copyQueryItemDimensionInfo(Element sourceQueryItem, Element target) {
        // A missing source item or one without dmDimension returns false and leaves target
        // unchanged.
        if (sourceQueryItem == null) {
            return(false);
        }
        Element source_dmDimension = sourceQueryItem.element("dmDimension");  //$NON-NLS-1$
        if (source_dmDimension != null) {
            Element target_dmDimension = target.element("dmDimension");  //$NON-NLS-1$
            if (target_dmDimension !=null)
                target_dmDimension.detach();
            // Clones replace the target's parts, because an element can have only one parent. The
            // target's dmHierarchy stays if the source has none.
            target_dmDimension = (Element) source_dmDimension.clone();
            target.add(target_dmDimension);

            Element source_dmHierarchy = sourceQueryItem.element("dmHierarchy");  //$NON-NLS-1$
            if (source_dmHierarchy != null) {
                Element target_dmHierarchy = target.element("dmHierarchy");  //$NON-NLS-1$
                if (target_dmHierarchy !=null)
                    target_dmHierarchy.detach();
                target_dmHierarchy = (Element) source_dmHierarchy.clone();
                target.add(target_dmHierarchy);
            }
            V5Translations.notifyValuesChanged(_envOrNull, sourceQueryItem.getDocument());
            return(true);
        }
        return(false);
    }

    /**
     * The method puts the query item dimension information into the passed refDataItem target.
     * It attempts to extract and add the information from the query item, named by the rdi name,
     * to the target element with the dataItem member information.
     * Otherwise, if does not have that ability as a side effect it will put the
     * passed dimension information in the target.
     * @param rdiName - the data item name of the query item element
     * @param selectedCell - the selected cell for pulling dimensional information.
     * @param target - target element for the dataItemMember information
     * @return true if it was able to set/extract the query item dimension information successfully.
     */
    public boolean setQueryItemDimensionInfo(String rdiName,  SelectedCell selectedCell, Element target ){
        boolean dimensionInfoSet = false;
        Element queryItem = findItem(rdiName);
        if(queryItem!=null){
            //Give priority to the source query item dimension information
            dimensionInfoSet = copyQueryItemDimensionInfo( queryItem, target);
        }
        if(dimensionInfoSet==false){
            //else use the passed dimensional information
            setDimensionalDataItemInfo( target, selectedCell.nodeDisplay, null, selectedCell.nodeHierarchyUniqueName, selectedCell.nodeDimensionUniqueName );
            // With the fallback, success requires the selected cell to carry a HUN.
            if (selectedCell.nodeHierarchyUniqueName != null)
                dimensionInfoSet = true;
        }
        return dimensionInfoSet;
    }



    /**
     * Adds a total across all members of a list.
     * @param itemToBeTotalled itemToBeTotalled
     * @return returns the list aggregate query item
     * @throws ActionException if there is capability issues if being used
     */
    public Element addListTotalDataItem(String itemToBeTotalled) throws ActionException {
        // The item must exist in the query; its name attribute is dereferenced.
        Element item = _itemList.findItem(itemToBeTotalled);

        return _itemList.addDataItemListSummary( findUniqueItemName(itemToBeTotalled), "aggregate", item.attributeValue("name"));
    }

    /**
     * Determines if the element passed is a single value item, we look for the most obvious cases.
     * The cases are:
     *
     * <dataItemMember name="">
     * <dataItemCalculatedMeasure name="">
     * <dataItemCalculatedMember name="">
     * <dataItemTuple name="">
     * <dataItem name=""> CONDITIONAL if it is a model item reference and is absolutely a measure
     *
     * Other cases are not yet handled like calculations that aggregate and others as such (e.g. some block math)
     *
     * @param dataItemElement the element to check
     * @return the simple single value result
     */
    public static boolean isSingValue( Element dataItemElement )
    {
        String nodeName = dataItemElement.getName();
        // Member, calculated member, calculated measure and tuple items are always single values.
        // A dataItem needs a model reference that is also a measure.
        if ( "dataItemMember".equals( nodeName ) || "dataItemCalculatedMember".equals( nodeName ) || "dataItemCalculatedMeasure".equals( nodeName ) || "dataItemTuple".equals( nodeName ) )
            return true;
        else
            return (isModelItemReference( dataItemElement ) && isAbsolutelyMeasure( dataItemElement ));

    }

    /**
     * Determines if the element passed is a measure, we look for the most obvious cases.
     * The cases are:
     *
     * <dataItemCalculatedMeasure name="">
     * <dataItemMeasure name="">
     * <dataItem name=""> CONDITIONAL on its aggregate and rollupAggregate attributes
     *
     * Other cases are not yet handled like calculations that aggregate and others as such (e.g. some block math)
     *
     * @param dataItemElement the element to check
     * @return the simple measure result
     */
    public static boolean isAbsolutelyMeasure( Element dataItemElement )
    {
        String nodeName = dataItemElement.getName();
        // For a dataItem: aggregate "none" means not a measure. "automatic" means a measure only
        // when rollupAggregate is present and is neither "none" nor "automatic". Any other
        // aggregate, including a missing one, means a measure.
        if ( "dataItem".equals( nodeName ) )
        {
            String aggregateAttribute = dataItemElement.attributeValue("aggregate"); //$NON-NLS-1
            if ("none".equals( aggregateAttribute ))
                return false;
            else if ("automatic".equals( aggregateAttribute ))
            {
                String rollupAggregateAttribute = dataItemElement.attributeValue("rollupAggregate");
                if ("none".equals( rollupAggregateAttribute ) || "automatic".equals( rollupAggregateAttribute ))
                    return false;
                else
                    return true;
            }
            else
                return true;
        }
        else if ( "dataItemMeasure".equals( nodeName ) || "dataItemCalculatedMeasure".equals( nodeName ))
            return true;
        else
            return false;
    }

    /**
     * Determines if the element passed is a model item reference, we look for the most obvious cases.
     * The cases are:
     *
     * <dataItem name=""> true only when the expression is a model reference
     * everything else is a true
     *
     * @param dataItemElement the element to check
     * @return the model item reference result
     */
    public static boolean isModelItemReference( Element dataItemElement )
    {
        if ( "dataItem".equals( dataItemElement.getName() )) //$NON-NLS-1
            return dataItemElement.selectSingleNode(".//*[local-name()='expression']").getText().matches("^\\s*\\[.*\\]\\s*$"); //$NON-NLS-1
        else
            return true;
    }

    /**
     * Very simplistically tests if the query item is a likely measure, tries to veer towards yes if possible
     * without spending a lot of time even on dataItems.
     *
     * Types supported: dataItem, dataItemMeasure, dataItemCalculatedMeasure
     *
     * @param dataItemElement
     * @return the likelihood of being a measure
     */
    public static boolean isLikelyMeasure( Element dataItemElement )
    {
        String nodeName = dataItemElement.getName();
        if ( "dataItem".equals( nodeName ) )
        {
            String aggregateAttribute = dataItemElement.attributeValue("aggregate");
            // Unlike isAbsolutelyMeasure, only aggregate "none" rules a dataItem out.
            if ("none".equals( aggregateAttribute ))
                return false;
            else
                return true;
        }
        else if ( "dataItemMeasure".equals( nodeName ) || "dataItemCalculatedMeasure".equals( nodeName ))
            return true;
        else
            return false;
    }

    /**
     * Checks the dataItem if it is flagged as a a dynamic filter via hasDynamicDataFilter
     * @param nameToGetValuesFor the name of the dataItem to inspect
     * @return if it is flagged as a filter by the spec
     */
    public boolean isAdditionalDynamicFilterItem(String nameToGetValuesFor) {
        Element item = findItem(nameToGetValuesFor);
        // True for items carrying a filter parameter or the RAP_FilterableItem flag.
        if(item!= null &&
                (DynamicDataFilter.extractParamName(item) != null || V5SpecHelper.getXMLAttribute( item, "RAP_FilterableItem") != null))
        {
            return true;
        }
        return false;
    }


    private Element prepareDataItemForDynamicFilterUpdate(ActionEnv env, DynamicDataFilter dynamicDataFilter, boolean bAugment){

        // The filter is looked up by ID first, then by name, so a filter whose ID changed between
        // contexts is still found.
        Element existingFilterForID = findDynamicDataFilter(dynamicDataFilter.getId());
        if ( existingFilterForID == null )
        {
            // Search by name to cover ID changes over context changes.
            existingFilterForID = findDynamicDataFilter( dynamicDataFilter.getName() );
        }

        String rdiNameToFilter = dynamicDataFilter.getRDIName();
        Element queryItemToFilter = findItem(rdiNameToFilter);
        if ( existingFilterForID != null )
        {
            // An inline filter, or a filter that does not exist yet, marks the report modification
            // as not safe for a secondary request.
            if ( DynamicDataFilter.isInline(existingFilterForID) )
                env.getRAPReport().setReportModificationSafeForSecondaryRequest( false );

            // No query item has the filter's RDI name. A custom RDI name stored on the existing
            // filter is used instead, but only when the filter descriptor's name equals the
            // incoming name.
            if ( queryItemToFilter == null )
            {
                // This is a set filter, handle the custom name case.
                String customRDINameToFilter =  V5SpecHelper.getXMLAttribute( existingFilterForID, "RAP_DataFilterCustomRDIName" );
                if ( customRDINameToFilter != null &&
                     dynamicDataFilter.getName().equals( DynamicDataFilter.getFilterDescriptorProperty( existingFilterForID, "name" ) ))
                {
                    // Set the custom name into the filter and get the query item
                    dynamicDataFilter.setCustomRDIName( customRDINameToFilter );
                    rdiNameToFilter = customRDINameToFilter;
                }
            }

            // Outside augment mode, and for non-facets, every filter with this ID is removed, so a
            // query item keeps at most one such filter. Later passes search by ID only.
            if (!bAugment && !dynamicDataFilter.isFacet()){

                // Remove all filters to avoid more than one filter for the same Query Item for non-augment mode
                while ( existingFilterForID != null ) {
                    // This query is passed in, so removing a member set filter reloads this
                    // query's item cache.
                    removeDynamicDataFilter(existingFilterForID, true,this);
                    existingFilterForID = findDynamicDataFilter( dynamicDataFilter.getId() );
                }
            }
            // The item is looked up again because the removals above can reload the item cache.
            queryItemToFilter = findItem(rdiNameToFilter);
        }
        else
        {
            env.getRAPReport().setReportModificationSafeForSecondaryRequest( false );
        }
        return queryItemToFilter;
    }


    /**
     * Updates query filters appropriately for the specified type of dynamic data filter
     * @param env ActionsEnvironment
     * @param dynamicDataFilter instance of DynamicDataFilter being forwarded
     * @param postAutoAggregation flag for handling auto aggregation for attributes
     * @throws ActionException
     */
    public void updateDynamicDataFilter(ActionEnv env, DynamicDataFilter dynamicDataFilter, boolean postAutoAggregation) throws ActionException {

        if ( !dynamicDataFilter.isInitialized() )
            return;

        // Augment mode keeps existing filters and is chosen by the filter itself or by an
        // "augment" action argument.
        boolean bAugment = (dynamicDataFilter.isAdditionalPayloadItem() ||
                ((env != null) && (env.getActionArg( "augment" )!=null)));

        // The environment is stored before any work, because getDimensionInfo and getPUNs need it
        // for metadata requests.
        setEnv(env);

        Element queryItemToFilter = prepareDataItemForDynamicFilterUpdate(env, dynamicDataFilter, bAugment );

        if (queryItemToFilter!=null){

            V5QueryItem queryItem = new V5QueryItem(env, this, queryItemToFilter);

            // Numeric subtypes are not required for filtering.
            queryItem.setNumericSubtypesRequired( false );

            //Pre-Authored-Filters Support
            if (updatePreAuthoredDynamicDataFilter (dynamicDataFilter, queryItem, env)) {
                return;
            }

            // Without detail filtering, a filter is generated only when the business insight query
            // holds the same item.
            if ( !V5SpecHelper.isDetailFilteringAvailable( getQueryElement().getDocument().getRootElement()) &&
                    (findBusinessInsightQueryItem(queryItemToFilter, env.getLocale())==null) ) {
                return;
            }

            boolean isMemberTypeColumn = false;
            if ( dynamicDataFilter instanceof DynamicDiscreteValuesFilter ){
                isMemberTypeColumn =((DynamicDiscreteValuesFilter)dynamicDataFilter).initializeFilterOnMemberTypeColumn(queryItem);
            }

            // Member-type columns become set filters only when the report opts into set filters
            // for sliders. Everything else becomes a detail filter.
            if ( isMemberTypeColumn && V5SpecHelper.useSetFilterForSliders(querySelection.getDocument()) ) { //$NON-NLS-1 //$NON-NLS-2 //$NON-NLS-3
                dynamicDataFilter.updateV5SetFilter ( this, queryItem );
            }
            else {
                // makeElement reuses the query's detailFilters element if present.
                Element detailFilters = DocumentHelper.makeElement(querySelection.getParent(), "detailFilters");
                dynamicDataFilter.generateV5DetailFilter (detailFilters, isMemberTypeColumn, postAutoAggregation);

                // If there are no children, then there is no reason to have the detailFilters element
                if (detailFilters.elements().size()==0) {
                    detailFilters.detach();
                }
            }

            // The flag makes the item show up in isAdditionalDynamicFilterItem and
            // collectFilterableItems.
            V5SpecHelper.setXMLAttribute(queryItemToFilter, "RAP_FilterableItem", "true", "no");
        }
       else if ( ( dynamicDataFilter instanceof DynamicDiscreteValuesFilter ) && !updateAttributeFacetDetailFilter( dynamicDataFilter, dynamicDataFilter.getName() ) ) { //$NON-NLS-1 //$NON-NLS-2
            // The most likely case here is a dynamic slider for a member column that is a dimension.  Make it a context slicer.
            V5ContextSlicer.updateDynamicSlicerIfApplicable( this, (DynamicDiscreteValuesFilter)dynamicDataFilter);
        }
    }

    /**
     * Handles facets that are attributes.
     *
     * @param dynamicDataFilter - the dynamic filtering source reference
     * @param dimension - the dimension id/hrn to add the attribute/facet to
     * @return true if it was processed, possibly stale UI, proceed accordingly
     * @throws NorbeviaServiceRequestException
     */
    public boolean updateAttributeFacetDetailFilter( DynamicDataFilter dynamicDataFilter, String dimension ) throws NorbeviaServiceRequestException
    {
        if ( dynamicDataFilter.isFacet() && dynamicDataFilter.isAttributeType() )
        {
            // Attribute Filter Handling here.

            Element detailFilters = DocumentHelper.makeElement( querySelection.getParent(), "detailFilters" );  //$NON-NLS-1
            Element detailFilterForID = findDynamicDataFilter( dynamicDataFilter.getId() );
            Element newDetailFilterAdded = null;
            // An existing filter with this ID is reused, so repeated updates do not add
            // duplicates.
            if ( detailFilterForID == null )
            {
                detailFilterForID = detailFilters.addElement("detailFilter");  //$NON-NLS-1
                newDetailFilterAdded = detailFilterForID;
            }

            // The namespace is read from the grandparent of the first DUN in the selection (DUN,
            // dmDimension, item). Without any DUN no filter is generated, but the method still
            // returns true.
            Element anyDUN = (Element)V5X.selectSingleNode(querySelection, "DUN");
            if ( anyDUN != null )
            {
                String NS = V5QueryItem.getNameSpace(anyDUN.getParent().getParent());
                String dimName =  ".[" + dimension +"]";  //$NON-NLS-1
                // Example: namespace "ns" and dimension "Products" give
                // "[ns].[Products].[Products]".
                String HUN = "[" + NS + "]" + dimName + dimName ;  //$NON-NLS-1
                JSONObject dimensionInfo = getDimensionInfo( dynamicDataFilter.getReportModelPath(), detailFilterForID, HUN );
                // A detail filter added here is detached again when the dimension has no such
                // attribute. A filter that already existed is left in place.
                if ( hasAttribute( dimensionInfo, dynamicDataFilter.getAttributeName() ) )
                {
                    dynamicDataFilter.generateV5AttributeFilter( HUN, dimensionInfo, detailFilterForID );
                }
                else if ( newDetailFilterAdded != null )
                {
                    newDetailFilterAdded.detach();
                }

            }
            // If there are no children, then there is no reason to have the detailFilters element.
            if ( detailFilters.elements().size()==0 )
            {
                detailFilters.detach();
            }

            return true;
        }

        return false;
    }

    /**
     * @param dynamicDataFilter instance of DynamicDataFilter being forwarded
     * @param queryItem modified queryItem
     * @param env
     * @return true if this routine handled the dynamicDataFilter.
     */
    @SuppressWarnings("nls")
    public boolean updatePreAuthoredDynamicDataFilter (DynamicDataFilter dynamicDataFilter, V5QueryItem queryItem, ActionEnv env) {

        if(dynamicDataFilter==null) return false;

        //Case 1: The filter already exists in the queryItem.
        if ( dynamicDataFilter.initializeFromPreauthoredFilter( (Element)queryItem.getDOM() ) ) {
            dynamicDataFilter.addFilterTags( queryItem.getDOM(), dynamicDataFilter.getClientId(), dynamicDataFilter.generateV5FilterDescriptor(), true, false);
            return true;
        }
        //Case 2: The filter is only available in the business insight query item.
        else {
            Element biQueryItem = findBusinessInsightQueryItem(queryItem.getDOM(), env.getLocale());
            if ( biQueryItem != null && dynamicDataFilter.initializeFromPreauthoredFilter( biQueryItem ) ) {
                String biQueryExpression= biQueryItem.elementText("expression");
                dynamicDataFilter.addFilterTags(queryItem.getDOM(), dynamicDataFilter.getClientId(), dynamicDataFilter.generateV5FilterDescriptor(), false, true);
                Element targetExpression = (Element)queryItem.getDOM().element("expression");
                // The author's expression is saved only once, so repeated applications keep the
                // very first expression. removeDynamicDataFilter writes it back.
                if((targetExpression!=null) && (V5SpecHelper.getXMLAttribute(queryItem.getDOM(),"RAP_OriginalExpression")==null)){
                    V5SpecHelper.setXMLAttribute(queryItem.getDOM(),"RAP_OriginalExpression", targetExpression.getText(), "no");
                    targetExpression.setText(biQueryExpression);
                }
                return true;
            }

        }
        return false;
    }


    public boolean removeDynamicDataFilter(DynamicDataFilterResetter dynamicDataFilterResetter, boolean removeEmptyDetailFilters) {

        // For facets a context slicer reset takes precedence; if it succeeds nothing else is
        // changed.
        if (dynamicDataFilterResetter.isFacet() && V5ContextSlicer.resetFacet( this, dynamicDataFilterResetter))
            return true;

        Element v5DynamicDataFilter = findDynamicDataFilter(dynamicDataFilterResetter.getClientId());

        // Facets without a filter marker are found by item name; attribute facets use the
        // qualified attribute name.
        if ((v5DynamicDataFilter==null)&&(dynamicDataFilterResetter.isFacet())) {
            if ( dynamicDataFilterResetter.isAttributeType() ) {
                // Facet attribute is a queryItem.
                v5DynamicDataFilter = findItem(dynamicDataFilterResetter.getQualifiedAttributeName( this ));
            }
            else
                v5DynamicDataFilter = findItem(dynamicDataFilterResetter.getName());
        }

        if (v5DynamicDataFilter!=null) {
            Element facetBase = dynamicDataFilterResetter.isFacet() && dynamicDataFilterResetter.isAttributeType() ? dynamicDataFilterResetter.getFacetBase(this) : v5DynamicDataFilter;
            Element expressionElement = (Element)V5X.selectSingleNode(facetBase, "expression");

            if (dynamicDataFilterResetter.isFacet()) {
                V5SetFiltering setFiltering = new V5SetFiltering();
                if (expressionElement!=null) {
                    // Attribute facets remove the qualified attribute name from the intersect
                    // terms. Other facets remove the explicit member reference built from the
                    // name.
                    String termToRemove = dynamicDataFilterResetter.isAttributeType() ? dynamicDataFilterResetter.getQualifiedAttributeName( this ) : DynamicDataFilter.getRefExplicitMemberName( dynamicDataFilterResetter.getName() );
                    setFiltering.addRemoveIntersectTerm(this, facetBase, expressionElement, termToRemove, false);
                    // A linked set item gets the same term removed so both items stay in step.
                    Element linkedSetItem = V5SpecHelper.getLinkedSetItem(this, facetBase);
                     if (linkedSetItem!=null) {
                        expressionElement = (Element)V5X.selectSingleNode(linkedSetItem, "expression");
                        setFiltering.addRemoveIntersectTerm(this, linkedSetItem, expressionElement, termToRemove, false);
                     }
                }
                else {
                    //expression has been cleared on client-side for set filters
                    setFiltering.clearFacet(this, dynamicDataFilterResetter.getName(), null);
                    Element linkedSetItem = V5SpecHelper.getLinkedSetItem(this, v5DynamicDataFilter);
                     if (linkedSetItem!=null) {
                       setFiltering.clearFacet(this, linkedSetItem.attributeValue("name"), dynamicDataFilterResetter.getName());
                     }
                }
                DynamicDataFilter.removeFilterTags(v5DynamicDataFilter);
            }
            else {
                // Every element carrying this client ID is removed, not only the first. null is
                // passed, so a member set removal builds its own V5Query.
                while (v5DynamicDataFilter != null ) {
                    removeDynamicDataFilter(v5DynamicDataFilter, removeEmptyDetailFilters,null);
                    v5DynamicDataFilter = findDynamicDataFilter(dynamicDataFilterResetter.getClientId());
                }
            }
            return true;
        }
        else if (!dynamicDataFilterResetter.isFacet())
            return V5ContextSlicer.removeDynamicContextSlicer( getQueryElement(), dynamicDataFilterResetter.getClientId() );

        return false;
    }

    public static void removeAllDynamicContextSlicer(Element report) {
        List<Element> dynamicSlicers = V5ContextSlicer.findDynamicContextSlicers(report);
        // Each slicer is removed from the query that contains it.
        for (Element dynamicSlicer : dynamicSlicers) {
            String clientId = V5ContextSlicer.SliderInfo.getClientId(dynamicSlicer);
            V5ContextSlicer.removeDynamicContextSlicer((Element)dynamicSlicer.selectSingleNode(V5X.selectAncestors("query")), clientId);
        }

    }


    private static void removeDynamicDataFilter(Element v5DynamicDataFilter, boolean removeEmptyDetailFilters, V5Query v5QueryParm) {

        // The detailFilters container is removed only when asked and only once it is empty.
        if  ("detailFilter".equals(v5DynamicDataFilter.getName())) { //$NON-NLS-1$
            Element detailFilters = v5DynamicDataFilter.getParent();
            v5DynamicDataFilter.detach();
            if (removeEmptyDetailFilters && detailFilters.elements().size()==0) {
                detailFilters.detach();
            }
        }
        else if ("dataItem".equals(v5DynamicDataFilter.getName()) || "dataItemSetExpression".equals(v5DynamicDataFilter.getName())) {  //$NON-NLS-1 //$NON-NLS-2
            // Restores the expression saved in updatePreAuthoredDynamicDataFilter before the
            // filter tags are dropped.
            String originalExpression = V5SpecHelper.getXMLAttribute(v5DynamicDataFilter, "RAP_OriginalExpression");
            if (originalExpression!=null) {
                Element dataItemExpression = (Element)v5DynamicDataFilter.element("expression");
                dataItemExpression.setText(originalExpression);
            }
            DynamicDataFilter.removeFilterTags( v5DynamicDataFilter );
        }
        else if ("dataItemMemberSet".equals(v5DynamicDataFilter.getName())) { //$NON-NLS-1
            V5SetFiltering setFiltering = new V5SetFiltering();
            V5Query v5Query = v5QueryParm;
            if (v5Query==null) {
                // The item's grandparent is the query (item, selection, query), which gives the
                // name for a new V5Query.
                Element query = v5DynamicDataFilter.getParent().getParent();
                v5Query = new V5Query(v5DynamicDataFilter, query.attributeValue("name"));
            }
            setFiltering.clearExistingSetFilters(v5Query, v5DynamicDataFilter.attributeValue("name"));
            Element linkedSetItem = V5SpecHelper.getLinkedSetItem(v5Query, v5DynamicDataFilter);
             if (linkedSetItem!=null) {
                setFiltering.clearExistingSetFilters(v5Query, linkedSetItem.attributeValue("name"));
             }
             // Clearing set filters can change the items in the selection, so the item cache is
             // rebuilt.
             v5Query.getItemList().clear();
             v5Query.getItemList().load();
        }
        else if ("contextSlice".equals(v5DynamicDataFilter.getName())) {  //$NON-NLS-1
            V5ContextSlicer.removeDynamicContextSlicer( v5DynamicDataFilter );
        }
    }

    public static void removeAllDynamicDataFilters(Element report, boolean bRemoveContextSlicers) {
        List<Element> nodes = findDynamicDataFilters_AllQueries( report.getDocument());
        if (nodes!=null) {
            for (Element node : nodes) {
                // Empty detailFilters containers are removed too.
                removeDynamicDataFilter(node, true, null);
            }
        }
        if (bRemoveContextSlicers) {
            removeAllDynamicContextSlicer(report);
        }
    }

    /**
     * Removes all detail filters in this query containing refDataItem, non-simple filters only.
     * @param refDataItem
     */
    public void removeFiltersUsingDataItem(String refDataItem) {
        // Example: "Sales" becomes "[Sales]", and filters whose text contains "[Sales]" not next
        // to "." are removed.
        String regExRef = getRegExForExpressionReferences( V5Query.createDataItemReference(refDataItem) );
        List<Element> filterExpressions = (List<Element>) XMLUtility.selectNodes( querySelection.getParent(), ".//*[local-name()='detailFilters']/*[local-name()='detailFilter']/*[local-name()='filterExpression']  | .//*[local-name()='summaryFilters']/*[local-name()='summaryFilter']/*[local-name()='filterExpression'] ");

        for (Element filterExpression : filterExpressions ) {
           //Don't remove simple detailFilters
            if ( V5X.selectSingleNode(filterExpression.getParent(), "XMLAttribute", "//V5X//ATTR", "name", "RAP_DataFilterID" ) != null )
                continue;

            // The whole detailFilter or summaryFilter is detached, not just its expression.
            if (Pattern.matches(regExRef, filterExpression.getText()))
                filterExpression.getParent().detach();
        }

        // Containers left without children are removed after all filters have been processed.
        List<Element> emptyFiltersElements = (List<Element>) XMLUtility.selectNodes( querySelection.getParent(),  ".//*[local-name()='detailFilters' or local-name()='summaryFilters'][not(./*)]");
        for (Element emptyFiltersElement : emptyFiltersElements)
            emptyFiltersElement.detach();
    }

    /**
     * Merges data items from another query to the current query. The items are copied by value.
     * @param sourceQuery source query whose data items needs to be moved
     */
    public void mergeDataItemsFromQuery(V5Query sourceQuery) {
        // Queries with the same name are treated as the same query. Cloned items whose names
        // already exist here are skipped by addDataItem.
        if (getQueryName().equals(sourceQuery.getQueryName())) {
            // No merge is required if the queries are the same
            return;
        }
        Collection<Element> sourceDataItems = sourceQuery.getItemList().getDataItemElements();
        for (Element sourceDataItem : sourceDataItems) {
            // Cloning leaves the source query intact; an element can belong to only one parent.
            getItemList().addDataItem((Element) sourceDataItem.clone());
        }
    }

    /**
     * Returns an expression suitable for Regular Expression reference
     * matching to a DataItem. See:
     * getRegExForExpressionReferences
     *
     * @param refDataItem the name of a data item
     * @return the expression suitable for regular expression matching
     */
    public static String createDataItemReference( String refDataItem )
    {
        return ("[" + refDataItem + "]"); //$NON-NLS-1 //$NON-NLS-2
    }

    /**
     *
     * @param ref the item to use as the regular expression search string if need be
     * @return the regular expression to search for item ref
     */
    public static String getRegExForExpressionReferences( String ref ){
        // The pattern must match the whole text, because callers use Pattern.matches; the leading
        // and trailing ".*" allow the reference to appear anywhere. The reference must not follow
        // a "." and must not be followed by "." or "]". Example: ref "[Sales]" matches
        // "total([Sales])" and "[Sales]" alone. It does not match "[Q].[Sales]", "[Sales].[Year]"
        // or "[Sales]]". "." does not match line breaks here, so text containing a line break
        // never matches.
        return (".*([^\\.]|^)" + escapeRegExpression( ref ) + "(?=[^\\.\\]]|$).*");  //$NON-NLS-1 //$NON-NLS-2 //$NON-NLS-3
    }

    /**
     *
     * @param input the string to escape
     * @return the string with escaped Regular Expression characters escaped
     */
    public static String escapeRegExpression( String input ){
        Matcher match = RegExpressionEscapePattern.matcher(input);
        // The Java literal "\\\\$1" is the replacement "\\$1": a literal backslash followed by the
        // captured character. Example: "[A.B]" becomes "\[A\.B\]", which matches the text "[A.B]"
        // literally.
        return match.replaceAll( "\\\\$1");  //$NON-NLS-1
    }

    /*
     * Any Query Expression reference use close brackets to enclose them, thus to be used in a query expression they must be escaped with an additional pair.
     * @param name the name in the query expression need for escape
     * @return the string with escaped query expression escaped
     */
    public static String escapeQueryExpressionReference( String name ){
        //replace is used rather than replaceAll as it ignores regular expression characters.
        return name.replace("]", "]]");
    }

    private static void disableDetailFilter(Element v5DetailFilter) {
        if  ("detailFilter".equals(v5DetailFilter.getName())) {
            // The filter is kept but marked prohibited rather than detached.
            v5DetailFilter.addAttribute("use", "prohibited");
        }
    }

    public static void disableAllDetailFilters(Element report) {
        List<Element> nodes = findDetailFilters_AllQueries(report.getDocument());
        if (nodes!=null) {
            for (Element node : nodes) {
                disableDetailFilter(node);
            }
        }
    }

    public static List<Element> findDetailFilters_AllQueries(Document report) {
        String reportPrefix = "./*[local-name()='queries']/*[local-name()='query']/";
        List<Element> dynamicDataFilters = new ArrayList<Element>();
        // Covers detailFilter elements in every query's detailFilters; summary filters are not
        // included.
        dynamicDataFilters.addAll((List<Element>) XMLUtility.selectNodes(report.getRootElement(), reportPrefix + _detailFilters));
        return dynamicDataFilters;
    }

    /**
     * Get a filter element with the given filter id.
     * @param filterId filterId to look for (only one in a query)
     * @return returns the filter element if found, null if nothing found
     */
    public Element findDynamicDataFilter(String filterId) {

        // A null ID returns null before any lookup.
        if(filterId != null ) {
            String namedXMLAttributePath = V5X.selectPath(
                    "//V5X//SUBSELECT", "//V5X//CHILD", "XMLAttributes", "XMLAttribute",
                    "//V5X//ATTR", "name", "RAP_DataFilterID",
                    "//V5X//AND", "value", filterId);
            String xpath = V5X.selectPath("//V5X//CHILD",
                    "detailFilters", "detailFilter") + namedXMLAttributePath;
            // Detail filters are searched before selection items, so a detail filter wins when
            // both carry the same ID.
            Element nodeMarker = (Element) querySelection.getParent().selectSingleNode(xpath);
            if(nodeMarker == null) { //Add support for simple filters.
                xpath = V5X.selectPath("//V5X//CHILD", "dataItem",
                        "//V5X//OR", "dataItemSetExpression",
                        "//V5X//OR", "dataItemMemberSet") + namedXMLAttributePath;

                nodeMarker = (Element) querySelection.selectSingleNode(xpath);
            }

            if (nodeMarker!=null)
                return nodeMarker.getParent().getParent();

            // When neither search matches, the ID is tried as a dynamic context slicer.
            return V5ContextSlicer.findDynamicContextSlicer( getQueryElement(), filterId );
        }

        return null;
    }


    /**
     * Get all the dynamic filter items for the currently focused query.
     * @return returns a List of dynamic filter items
     */
    public List<Element> findDynamicDataFilters() {
        List<Element> dynamicDataFilters = new ArrayList<Element>();
        dynamicDataFilters.addAll((List<Element>) XMLUtility.selectNodes(querySelection.getParent(), _dynamicDetailFiltersXPath));
        dynamicDataFilters.addAll((List<Element>) XMLUtility.selectNodes(querySelection.getParent(), _dynamicDataItemFiltersXPath));

        return dynamicDataFilters;
    }

    /**
     * Get all the dynamic filter items for all queries in the report.
     * @param report report to get the filters for
     * @return returns a List of dynamic filter items
     */
    public static List<Element> findDynamicDataFilters_AllQueries(Document report) {

        String reportPrefix = "./*[local-name()='queries']/*[local-name()='query']/";
        List<Element> dynamicDataFilters = new ArrayList<Element>();
        // Detail filters come before data item filters in the list.
        // findDynamicDataFilterDescriptors_AllQueries keeps the first entry per ID, so a detail
        // filter's descriptor wins.
        dynamicDataFilters.addAll((List<Element>) XMLUtility.selectNodes(report.getRootElement(), reportPrefix + _dynamicDetailFiltersXPath));
        dynamicDataFilters.addAll((List<Element>) XMLUtility.selectNodes(report.getRootElement(), reportPrefix + _dynamicDataItemFiltersXPath));

        return dynamicDataFilters;
    }

    /**
     * Get the expression element from the given element. If the element is a filter
     * it would return the filterExpression under the filter. If it is a dataItem or
     * dataItemSetExpression it would return the expression under it.
     * @param rootElement rootElement
     * @return returns an expression element
     */
    public static Element getExpressionElement(Element rootElement) {

        // Other element types return null.
        if ("detailFilter".equals( rootElement.getName() ) || "summaryFilter".equals( rootElement.getName() )) {  //$NON-NLS-1 //$NON-NLS-2
            return rootElement.element("filterExpression"); //$NON-NLS-1
        }
        else if ("dataItem".equals( rootElement.getName() ) || "dataItemSetExpression".equals( rootElement.getName() )) {  //$NON-NLS-1 //$NON-NLS-2
            return rootElement.element("expression"); //$NON-NLS-1
        }
        return null;
    }

    /**
     * Get the filter parameter name for the given filter id.
     * @param filterId filterId to look for (only one in a query)
     * @return returns a filterParam if found
     */
    public String getDynamicDataFilterParameterName(String filterId) {

        Element ddf = findDynamicDataFilter(filterId);
        if (ddf!=null)
            return V5SpecHelper.getXMLAttribute(ddf, "RAP_DataFilterParam");
        return null;
    }

    /**
     * Get a list of filter descriptors for the report passed in.
     * @param report report
     * @return returns a list of filter descriptor
     */
    public static List<String> findDynamicDataFilterDescriptors_AllQueries(Document report) {
        HashSet<String> uniqueFilterControlIDSet = new HashSet<String>();
        List<String> filterDescriptors = null;
        List<Element> dynamicDataFilters = findDynamicDataFilters_AllQueries(report);

        if(dynamicDataFilters.size() > 0){
            List<Element> uniqueDynamicDataFilters = new ArrayList<Element>();
            for(Element df:dynamicDataFilters){
                // Entries without an ID are skipped, and only the first entry per ID is used. If
                // no descriptor is found the result is null, not an empty list.
                String filterControlID = V5SpecHelper.getXMLAttribute(df,"RAP_DataFilterID");
                if (filterControlID!=null){
                    if(!uniqueFilterControlIDSet.contains(filterControlID)){ //If this is not yet in the Unique list
                        uniqueFilterControlIDSet.add(filterControlID);
                        String descriptor = V5SpecHelper.getXMLAttribute(df,"RAP_DataFilterDescriptor");
                        if(descriptor != null) {
                            if(filterDescriptors==null){
                                filterDescriptors = new ArrayList<String>();
                            }
                            filterDescriptors.add(descriptor);
                        }
                    }
                }
            }
        }
        return filterDescriptors;
    }


    public ItemList getItemList(){
        return _itemList;
    }


    /**
     * Adds a dataItem to the itemInfo object, filterableItems, if the item is usable in a dynamic filter.
     */
    public void addFilterableItem(ActionEnv env, FilterableItemsInfo filterableItems, Element dataItemOrSubtype,
            boolean visible, String label, boolean includeMembers) throws ActionException {

        // Members are listed by hierarchy and need both a HUN and an itemCaption under
        // dmHierarchy.
        if (includeMembers && "dataItemMember".equals(dataItemOrSubtype.getName())) {
            Element name = (Element) dataItemOrSubtype.selectSingleNode(V5X.select("dmHierarchy") + V5X.subselect("HUN"));
            Element caption = (Element) dataItemOrSubtype.selectSingleNode(V5X.select("dmHierarchy") + V5X.subselect("itemCaption"));
            if ((name != null) && (caption != null)) {
                 FilterableItemsInfo.FilterableItemInfo info = (FilterableItemsInfo.FilterableItemInfo)filterableItems.add(name.getText(), caption.getText(), V5QueryItem.isHighLevelMeasure(dataItemOrSubtype), visible);
                 info.setIsModel(true);
            }
        }
        // TODO: handle dataItemTuple
        if (!"dataItemMember".equals(dataItemOrSubtype.getName()) && !"dataItemTuple".equals(dataItemOrSubtype.getName())) {
            boolean isRange = false;
            V5QueryItem queryItem = new V5QueryItem(env, this, dataItemOrSubtype);


            if(NorbeviaViewerDispatcherHandler.getConfigValues().getBoolean("VIEWER_USE_GET_PARAMS_REQ_FOR_FILTERITEM")){
                queryItem.setUseGetParamReqForFiltItem(true);
            }
            if ( queryItem.confirmIsNumeric() )
            {
               // Numeric measures and calculations are listed as ranges. Aggregates are not listed
               // at all.
               if ((queryItem.getNumericSubType() == V5QueryItem.NumericSubType.measure ) ||
                    (queryItem.getNumericSubType() == V5QueryItem.NumericSubType.calculation ) ||
                    (queryItem.getNumericSubType() == V5QueryItem.NumericSubType.calculationOrAggregate))
                {
                    isRange = true;
                }
               else if ( queryItem.getNumericSubType() == V5QueryItem.NumericSubType.aggregate )
               {
                   return;
               }
               else
               {
                   // Other numeric items become ranges only when their properties exist but name
                   // no model item.
                   if ( queryItem.getProperties() != null &&
                        queryItem.getProperties().getModelItem() == null  )
                   {
                       isRange = true;
                   }
               }
            }
            else if (queryItem.getItemType() == V5QueryItem.ItemType.dateTime)
                return;

             filterableItems.add(dataItemOrSubtype.attributeValue("name"), label, isRange, visible);
        }
    }


    /**
     * Find the node this data item is based on in the MemberSetStructure.
     * If dataItem is in the MemberSetStructure, method returns the MemberSet node has the reference to the given dataItem
     * Otherwise return null.
     *
     * @param dataItem - the dataItem whose definition we want.
     * @return memberSet node or null.
     */
    public Element findMemberSet(Element dataItem) {

        // The map is built on the first call and kept for the life of this object. Keys are
        // refDataItem values, so with duplicates the later memberSet wins.
        if (_memberSetInfo == null) {
            _memberSetInfo = new HashMap<String, Element>();
            if (querySelection != null)
            {
                Element queryRoot = querySelection.getParent();
                if (queryRoot != null)
                {
                    Element memberSetRoot = queryRoot.element("memberSetStructure");
                    if (memberSetRoot != null)
                    {
                        List<Element> memberSets = V5X.selectNodes( memberSetRoot, "memberSet");
                        if (memberSets!=null && memberSets.size()>0)
                        {
                            for (Element memberSet : memberSets) {
                                _memberSetInfo.put(memberSet.attributeValue("refDataItem"), memberSet);
                            }
                        }
                    }
                }
            }
         }

         return _memberSetInfo.get(dataItem.attributeValue("name"));

    }

    /**
    * This method determines whether the given element
    * is a low level item, a data item itself, and not
    * a member set or other type of item that is built
    * using a dataItem.
    *
    * @param queryDataItem
    * @return true if it is a low level data item
    */
    public static boolean isLowLevelDataItem( Element queryDataItem )
    {
        boolean isLowLevelDataItem = false;
        if (queryDataItem != null)
        {
            if ("dataItem".equals( queryDataItem.getName() ))
                isLowLevelDataItem = true;
        }
        return isLowLevelDataItem;
    }

    /**
     * Simple ItemList Class
     */
    public class ItemList {

        private HashMap<String, Element> _queryItemCache = new HashMap<String, Element>();

        /**
         * Collects the items usable in a dynamic filter, including context slicers, into filterableItems.
         */
        public void collectFilterableItems(ActionEnv env, FilterableItemsInfo filterableItems, boolean includeMembers) throws ActionException {

             Collection<Element> dataItemsAndSubtypes = _queryItemCache.values();
             for (Element dataItemOrSubtype : dataItemsAndSubtypes) {
                  // Only items with a filter parameter or the RAP_FilterableItem flag are offered.
                  String paramName = DynamicDataFilter.extractParamName(dataItemOrSubtype);
                  if (paramName != null || V5SpecHelper.getXMLAttribute( dataItemOrSubtype, "RAP_FilterableItem")!=null) {
                      addFilterableItem(env, filterableItems, dataItemOrSubtype, true, dataItemOrSubtype.attributeValue("label"), includeMembers);
                  }
             }
            //Dimensional filters
            V5Translations v5Translations = new V5Translations(env.getLocale());
             String hun;
             // Context slicers are added after the query items, labelled with the translated
             // caption of their HUN.
             List<Element> contextSlices = V5ContextSlicer.findContextSlicers(getQueryElement());
             for ( Element contextSlice : contextSlices ) {
                hun = V5ContextSlicer.getContextSlicerHUN(contextSlice);
                String label = v5Translations.getTranslatedCaptionForMUNorHUN(contextSlice.getDocument(), hun);
                V5ContextSlicer.addFilterableItemForSliders(env, filterableItems, contextSlice, label);
             }
         }

         public void load() {

             if (querySelection!=null) {
                 // Every descendant whose tag starts with "dataItem" is cached, at any depth. With
                 // duplicate names the last one in document order wins. load does not clear the
                 // cache first; focusQuery clears it.
                 List dataItemList = querySelection.selectNodes(".//*[starts-with(local-name(), 'dataItem')] ");  //$NON-NLS-1
                 ListIterator<Element> dataItemIter = dataItemList.listIterator();
                 while (dataItemIter.hasNext()) {
                     Element dataItem = dataItemIter.next();
                     _queryItemCache.put(dataItem.attributeValue("name"), dataItem);
                 }
             }
         }

         public void clear() {
             _queryItemCache.clear();
         }

         public Element findItem(String itemName) {

             // A null name returns null, even if an unnamed item was cached under the null key.
             if (itemName!=null)
                 return _queryItemCache.get(itemName);
             return null;
         }

         public Element addDataItem(String name, String expressionText) throws ActionException {

             try {
                 Element dataItem = add("dataItem", name);  //$NON-NLS-1
                 Element expression = dataItem.addElement("expression"); //$NON-NLS-1
                 expression.setText(expressionText);
                 return dataItem;
             }
             catch (Exception e) {
                 throw new ActionException(e);
             }
         }

         /**
          * Add a calculation.
          * Returns an existing item of the same name, tag and expression if there is one.
          * Otherwise creates a dimensional calculation of type tag when tag is not
          * "dataItem" and dun is given, or a plain dataItem. The new item is placed
          * at the end of the solve order.
          *
          * @param tag the name of the tag to use.
          * @param name the base name of the calculation
          * @param expressionText the calculated expression
          * @param dun the passed in dun
          * @param hun the passed in hun
          * @return the existing or added item
          * @throws ActionException
          */
         public Element addCalculation(String tag, String name, String expressionText, String dun, String hun) throws ActionException {

             // Reuse an existing calculation if its tag and expression match.
             Element existingItem = findItem(name);
             // An existing item is reused only when both its tag and its expression text match.
             // Otherwise a new item gets a unique name based on name.
             if ((existingItem != null) && (tag.equals( existingItem.getName() )))
             {
                 if (expressionText.equals( existingItem.elementText( "expression" ) ))
                     return existingItem;
             }

             Element addedDataItem = null;
             // A dimensional calculation needs a DUN and a tag other than "dataItem". Otherwise a
             // plain dataItem is added.
             if ((!"dataItem".equals(tag)) && (dun != null))
             {
                 addedDataItem = add(tag, name);
                 Element expression = addedDataItem.addElement("expression"); //$NON-NLS-1
                 expression.setText(expressionText);

                 V5Query.this.setDimensionalDataItemInfo( addedDataItem, null, null, hun, dun);
             } else {
                 addedDataItem = addDataItem(name, expressionText);
             }
            //Adding dataItem at the end of the solve order list
            if(addedDataItem!=null){
                // Example: solve orders 2 and 5 give 6; with no solveOrder attributes the new item
                // gets 1.
                int solveOrder = getHighestSolveOrder() + 1;
                addedDataItem.addAttribute("solveOrder",  Integer.toString(solveOrder));
            }
            return addedDataItem;
         }

         /**
          * Returns the highest solve order value among existing dataItems.
          * @return
          */
         public int getHighestSolveOrder(){
             int highest = 0;
             for(Element item:getDataItemElements()){
                 Attribute solveOrderAttr = item.attribute("solveOrder");
                 if(solveOrderAttr!=null){
                     // The value must parse as an integer, or NumberFormatException is thrown.
                     // Items without the attribute count as 0.
                     int solveOrder = Integer.parseInt(solveOrderAttr.getValue());
                     if(solveOrder > highest)
                         highest = solveOrder;
                 }
             }
             return highest;
         }

         /**
          * Add a dataItemListSummary to the query.
          * @param name name requested will be made unique for you
          * @param aggregateMethod the aggregateMethod is one of: aggregate, lowest, highest, max, min, sum, average, count, median
          * @param refDataItem refDataItem must be an item in the query specification (dataItem or dataItemSetExpression)
          * @return added element reference
          * @throws ActionException
          */
         public Element addDataItemListSummary(String name, String aggregateMethod, String refDataItem) throws ActionException {

             try {
                 Element dataItemListSummary = add("dataItemListSummary", name);  //$NON-NLS-1
                 dataItemListSummary.addAttribute("aggregateMethod", aggregateMethod); //$NON-NLS-1
                 dataItemListSummary.addAttribute("refDataItem", refDataItem); //$NON-NLS-1
                 return dataItemListSummary;
             }
             catch (Exception e) {
                 throw new ActionException(e);
             }
         }

         /**
          * Add a children member set to the query.  Creates a dimensional dataItemChildrenSet
          * when dun and hun are given, otherwise a dataItem with a children expression.
          *
          * @param caption caption
          * @param mun mun
          * @param hun hun (may be null to invalidate block format request)
          * @param dun dun (may be null to invalidate block format request)
          * @return reference to the dataItemChildrenSet
          * @throws ActionException
          */
        public Element addDataItemChildrenSet(String caption, String mun, String hun, String dun) throws ActionException
        {
            String childrenSetName = "children(" + caption +")";  //$NON-NLS-1 //$NON-NLS-2
            String expression = "children(" + mun +")";  //$NON-NLS-1 //$NON-NLS-2
            if ((dun != null) && (dun.length() > 0) && (hun != null) && (hun.length() > 0))
                expression = mun;

            Element existingItem = getExistingDataItem( childrenSetName, mun, hun, dun );
            if (existingItem != null)
                return existingItem;

            // Only with both DUN and HUN non-empty is a dimensional children set made, which
            // stores the MUN as a dmMember. Otherwise a dataItem with a children(mun) expression
            // is added.
            if( dun != null && dun.length() > 0 && hun != null && hun.length() > 0 )
            {
                Element dataItemChildrenSet = add("dataItemChildrenSet", childrenSetName);  //$NON-NLS-1
                dataItemChildrenSet.addAttribute("label", caption);
                setDimensionalDataItemInfo( dataItemChildrenSet, childrenSetName, mun, hun, dun);
                return dataItemChildrenSet;
            }
            return addDataItem( childrenSetName, expression );
        }

         /**
          * This method wraps the creation of a dimensional
          * root member set.
          * @param caption
          * @param mun
          * @param hun
          * @param dun
          * @return
          * @throws ActionException
          */
        public Element addDataItemRootMembers(String caption, String mun, String hun, String dun) throws ActionException
        {
            String setName = "root(" + caption +")";  //$NON-NLS-1 //$NON-NLS-2
            String expression = "rootMembers(" + hun +")";  //$NON-NLS-1 //$NON-NLS-2
            if (hun == null)
                expression = mun;

            Element existingItem = getExistingDataItem( setName, mun, hun, dun );
            if (existingItem != null)
                return existingItem;

            // Both DUN and HUN must be non-empty for the dimensional form; otherwise a plain
            // dataItem holding the expression is added.
            if( dun != null && dun.length() > 0 && hun != null && hun.length() > 0 )
            {
                Element dataItemSetExpression = add("dataItemSetExpression", setName);  //$NON-NLS-1
                dataItemSetExpression.addAttribute("label", caption);
                Element expr = dataItemSetExpression.addElement("expression"); //$NON-NLS-1
                expr.setText(expression);
                setDimensionalDataItemInfo( dataItemSetExpression, setName, null, hun, dun);
                return dataItemSetExpression;
            }
            return addDataItem( setName, expression );
        }

        /**
         * This method wraps the creation of a dimensional
         * parent member set.
         * @param caption
         * @param mun
         * @param hun
         * @param dun
         * @return
         * @throws ActionException
         */
        public Element addDataItemParent(String caption, String mun, String hun, String dun) throws ActionException
        {
            //Search for an exisiting item with same MUN and Name first
            String setName = "parent(" + caption +")";   //$NON-NLS-1 //$NON-NLS-2
            String expression = "parent(" + mun +")";  //$NON-NLS-1 //$NON-NLS-2
            Element existingItem = getExistingDataItem( setName, mun, hun, dun );
            if (existingItem != null)
                return existingItem;

            // Both DUN and HUN must be non-empty for the dimensional form; otherwise a plain
            // dataItem with parent(mun) is added.
            if( dun != null && dun.length() > 0 && hun != null && hun.length() > 0 )
            {
                Element dataItemSetExpression = add("dataItemSetExpression", setName);  //$NON-NLS-1
                dataItemSetExpression.addAttribute("label", caption);
                Element expr = dataItemSetExpression.addElement("expression"); //$NON-NLS-1
                expr.setText(expression);
                setDimensionalDataItemInfo( dataItemSetExpression, setName, null, hun, dun);
                return dataItemSetExpression;
            }
            return addDataItem( setName, expression );
        }

        /**
         * Adds a dataItemMeasure and returns it or null if it cannot be done.
         * @param itemName the name to use
         * @param mun the measure unique name itself
         * @param dun the dimension unique name of the measure dimension
         * @return added element reference
         */
        public Element addDataItemMeasure(String itemName, String mun, String dun) {

             Element existingItem = getExistingDataItem( itemName, mun, null, dun );
             if (existingItem != null)
                 return existingItem;

            // A measure needs only a DUN. Without one nothing is added and null is returned.
            if( dun != null && dun.length() > 0 )
            {
                Element dataItemMeasure = add("dataItemMeasure", itemName);  //$NON-NLS-1
                V5Query.this.setDimensionalDataItemInfo( dataItemMeasure, itemName, mun, null, dun);
                addDataItem( dataItemMeasure );
                return dataItemMeasure;
            }
            return null;
        }

        /**
         * Adds a dataItemSetExpression item and returns it.
         * @param itemName the name to use
         * @param expressionText expression text to be used (i.e. function call usually)
         * @param hun the hierarchy unique name
         * @param dun the dimension unique name
         * @return added element reference
         */
        public Element addDataItemSetExpression(String itemName, String expressionText, String hun, String dun)
        {
              Element existingItem = getExistingDataItem( itemName, null, hun, dun );
              if (existingItem != null)
                  return existingItem;

              // A set expression needs only a DUN. Without one nothing is added and null is
              // returned.
              if( dun != null && dun.length() > 0 )
              {
                  Element dataItemSetExpression = add("dataItemSetExpression", itemName);  //$NON-NLS-1
                  V5Query.this.setDimensionalDataItemInfo(dataItemSetExpression, itemName, null, hun, dun);

                  Element expression = dataItemSetExpression.addElement("expression"); //$NON-NLS-1
                  expression.setText(expressionText);
                  addDataItem( dataItemSetExpression );
                  return dataItemSetExpression;
              }
              return null;
        }

        /**
         * Adds a dataItemSet or dataItemMemberSet and returns it.
         * @param itemName the name to use
         * @param asDataItemMemberSet true means use dataItemMemberSet false means use type dataItemSet
         * @param muns the array of member unique names
         * @param captions the array of captions
         * @param hun the hierarchy unique name
         * @param dun the dimension unique name
         * @return added element reference
         */
        public Element addDataItemSet(String itemName, boolean asDataItemMemberSet, String[] muns, String[] captions, String hun, String dun)
        {
              Element existingItem = getExistingDataItem( itemName, null, hun, dun );
              if (existingItem != null)
                  return existingItem;

              // Both DUN and HUN are required; otherwise null is returned and nothing is added.
              if( dun != null && dun.length() > 0 && hun != null && hun.length() > 0 )
              {
                  Element dataItemSet = (asDataItemMemberSet ? add("dataItemMemberSet", itemName) : add("dataItemSet", itemName));  //$NON-NLS-1 //$NON-NLS-2
                  Element setParentNode = dataItemSet;

                  //<dataItemMemberSet name="Members">
                  //  <setDefinition>
                  //     <setExplicitMembers>
                  if (asDataItemMemberSet)
                      setParentNode = dataItemSet.addElement("setDefinition").addElement("setExplicitMembers");   //$NON-NLS-1 //$NON-NLS-2
                  V5Query.this.setDimensionalDataItemInfo( dataItemSet, itemName, null, hun, dun);

                  Element dmMembers = setParentNode.addElement("dmMembers");  //$NON-NLS-1

                  for (int i = 0; i < muns.length; i++)
                  {
                      Element dmMember = dmMembers.addElement("dmMember");  //$NON-NLS-1
                      Element mun = dmMember.addElement("MUN");  //$NON-NLS-1
                      Element caption = dmMember.addElement("itemCaption");  //$NON-NLS-1
                      mun.setText(muns[i]);
                      // captions may be shorter than muns. A missing or null caption leaves
                      // itemCaption empty.
                      if ( (captions.length > i) && (captions[i]!=null) )
                          caption.setText(captions[i]);
                  }

                  addDataItem( dataItemSet );
                  return dataItemSet;
              }
              return null;
        }

        /**
         * Adds a dataItemMember, or a dataItem when dun or hun are missing, under a name
         * not yet used in the query. An existing matching dataItemMember or dataItem is returned instead.
         *
         * @param name
         * @param mun
         * @param hun
         * @param dun
         * @return the existing or added item
         * @throws ActionException
         */
        public Element addDataItemMember(String name, String mun, String hun, String dun) throws ActionException
        {
            Element existingDataItem = getExistingDataItem( name,  mun, hun, dun );
            if ( existingDataItem != null &&
                 ( "dataItemMember".equals(existingDataItem.getName() ) ||
                   "dataItem".equals( existingDataItem.getName() ) )) //dataItem for backward compatibility
            {
                return existingDataItem;
            }

            // Tries name, then name1, name2 and so on, and stops at the first candidate not in the
            // item cache. Example: if "Q" and "Q1" hold non-matching items, "Q2" is used. A
            // matching dataItemMember or dataItem found along the way is returned instead of
            // adding a new item.
            String uniqueName = name;
            int n = 0;
            do
            {
                uniqueName = ( n == 0 ? name : name + n );
                n++;

                existingDataItem = getExistingDataItem( uniqueName,  mun, hun, dun );
                if ( existingDataItem != null &&
                     ( "dataItemMember".equals(existingDataItem.getName() ) ||
                       "dataItem".equals( existingDataItem.getName() )) )
                {
                    return existingDataItem;
                }

            }
            while ( findItem( uniqueName ) != null );

            Element dataItemMember = null;
            if( dun != null && dun.length() > 0 && hun != null && hun.length() > 0 )
            {
                dataItemMember = add("dataItemMember", uniqueName);  //$NON-NLS-1
                // The element's name attribute is uniqueName, while the dimensional captions
                // receive the requested name.
                V5Query.this.setDimensionalDataItemInfo( dataItemMember, name, mun, hun, dun);
            }
            else
            {
                dataItemMember = addDataItem(uniqueName, mun);
            }

            return dataItemMember;
        }

        public Element getExistingDataItem( String name, String mun, String hun, String dun )
        {
             Element existingDataItem = findItem( name );
             if ( existingDataItem == null )
                 return null;

             // Items without an expression match on MUN, DUN and HUN together. Items with an
             // expression match when the expression text equals mun, whatever hun and dun are.
             Element expressionElement = (Element)existingDataItem.element( "expression" );
             if ( expressionElement == null )
             {
                 Element munElement = (Element)V5X.selectSingleNode( existingDataItem, "//V5X//CHILD", "dmMember", "MUN" );
                 Element hunElement = (Element)V5X.selectSingleNode( existingDataItem, "//V5X//CHILD", "dmHierarchy", "HUN" );
                 Element dunElement = (Element)V5X.selectSingleNode( existingDataItem, "//V5X//CHILD", "dmDimension", "DUN" );
                 if ( isMatchingElement( munElement, mun ) && isMatchingElement( dunElement, dun ) && isMatchingElement( hunElement, hun ) )
                     return existingDataItem;
             }
             else if ( expressionElement.getText().equals( mun ) )
             {
                 return existingDataItem;
             }
             return null;
         }

         public boolean addDataItem(Element dataItem) {

             // Adds the element only if no cached item has its name; otherwise it returns false
             // and leaves the element detached. A dom4j element can have only one parent, so
             // callers pass detached elements such as clones.
             if (_queryItemCache.get(dataItem.attributeValue("name"))==null) { //$NON-NLS-1
                 querySelection.add(dataItem);
                 _queryItemCache.put(dataItem.attributeValue("name"), dataItem); //$NON-NLS-1
                 return true;
             }
             return false;
         }

         public boolean removeDataItem(Element dataItem) {

             // remove only affects direct children of the selection. Nested items return false and
             // stay cached.
             boolean removed = querySelection.remove(dataItem);
             if(removed) {
                _queryItemCache.remove(dataItem.attributeValue("name")); //$NON-NLS-1
             }
             return removed;
         }

         public Collection<Element> getDataItemElements() {
             return _queryItemCache.values();
         }

         private Element add(String itemType, String itemName) {

             // The cache key is the unique name, which can differ from itemName. Callers read the
             // name attribute back.
             Element dataItem = querySelection.addElement(itemType);
             String uniqueName = V5Query.this.findUniqueItemName(itemName);
             dataItem.addAttribute("name", uniqueName);  //$NON-NLS-1
             _queryItemCache.put(uniqueName, dataItem);
             return dataItem;
         }

        private boolean isMatchingElement( Element element, String text )
        {
            // A null text matches a missing element or one with null text. A non-null text
            // requires an element with equal text.
            if ( text == null )
            {
                return ( element == null || ( element.getText() == null ) );
            }
            else
            {
                return ( element == null ? false : text.equals( element.getText() ));
            }
        }
    }

    /**
     * Returns a list of expanded members for a dataItemMemberSet
     * @param queryItem
     * @return list of member names
     */
    public static ArrayList<String> getExpandedMembers(Element queryItem) {
        ArrayList<String> setExpandMembers = new ArrayList<String>();
        if (queryItem != null && "dataItemMemberSet".equals( queryItem.getName() ) )
        {
            List<Element> setExpandCollapseMemberList = V5X.selectNodes(queryItem,
                            "setExpandMember", "//V5X//OR",
                            "setCollapseMember");
            // The setExpandMember and setCollapseMember entries are processed from last to first.
            // An expand adds the MUN, and a collapse removes its first occurrence if there is one.
            // Example: [expand A, collapse A] reaches the collapse first, which removes nothing,
            // so A stays in the result. [collapse A, expand A] adds A and then removes it. The
            // result lists MUNs in reverse document order.
            ListIterator<Element> iterator = setExpandCollapseMemberList.listIterator(setExpandCollapseMemberList.size());
            //We iterate over the elements in reverse.
            while (iterator.hasPrevious())
            {
                Element setExpandCollapseMember = iterator.previous();
                Element eMUN = V5X.selectSingleNode(setExpandCollapseMember, "//V5X//CHILD", "dmMember", "//V5X//CHILD", "MUN");
                String sMUN = eMUN.getText();
                if (setExpandCollapseMember.getName().equals("setExpandMember"))
                    setExpandMembers.add(sMUN);
                else
                    setExpandMembers.remove(sMUN);
            }
            return setExpandMembers;
        }
        return setExpandMembers;
    }

    /**
     * Returns the dimensionInfo HRN levels.  See properties for getDimensionInfo
     * @param modelPath
     * @param queryItem
     * @return dimensionInfo.get("levels")
     * @throws NorbeviaServiceRequestException
     */
    public JSONArray getLevels(String modelPath,V5QueryItem queryItem) throws NorbeviaServiceRequestException {
        return getLevels( modelPath, queryItem.getDOM(), V5QueryItem.getHun(queryItem.getDOM()));
    }

    /**
     * Returns the dimensionInfo HRN levels.  See properties for getDimensionInfo
     * @param modelPath
     * @param queryItem
     * @return dimensionInfo.get("levels")
     * @throws NorbeviaServiceRequestException
     */
    @SuppressWarnings("nls")
    public JSONArray getLevels ( String modelPath, Element queryItem, String hun ) throws NorbeviaServiceRequestException
    {
        JSONObject dimInfo = getDimensionInfo ( modelPath, queryItem, hun );
        if ( dimInfo == null )
            return null;
        JSONArray levels = (JSONArray)dimInfo.get( "levels" );
        return levels;
    }

    public JSONArray requestMeasures(String modelPath, String measureDimensionName, boolean refreshMeasures) throws NorbeviaServiceRequestException {
        // Removing the cached value from the root forces getDimensionInfo to send a new request
        // for the measure dimension.
        if (refreshMeasures)
            V5SpecHelper.removeXMLAttribute(getQueryElement().getDocument().getRootElement(), "RAP_DIMENSION_INFO");
        // getMeasureDUN returns null when no measure item has this dimension name, and
        // getDimensionInfo then returns null.
        JSONObject dimInfo = getDimensionInfo ( modelPath, getQueryElement().getDocument().getRootElement(), getMeasureDUN(measureDimensionName) );
        if ( dimInfo == null )
            return null;
        JSONArray measures = (JSONArray)dimInfo.get("measures");
        return measures;
    }

    /**
     * Sends a service request and inspects the response for the measureName measure
     * @param modelPath
     * @param measureDimensionName
     * @param measureName
     * @return the JSONObject for the measure (if found).  Otherwise returns null.
     * @throws NorbeviaServiceRequestException
     */
    public JSONObject requestMeasure(String modelPath, String measureDimensionName, String measureName) throws NorbeviaServiceRequestException {
        JSONArray measures = requestMeasures ( modelPath, measureDimensionName, false );
        if ( measures == null)
            return null;

        // Uses the cached dimension information; the first measure whose name equals measureName
        // is returned.
        for ( int i = 0; i < measures.size(); i++ )
        {
            JSONObject measure = (JSONObject) measures.get( i );
            String thisMeasureName = (String)measure.get("name");
            if (measureName.equals(thisMeasureName))
                return measure;
        }
        return null;
    }

    /**
     * Computes the unique dimension name based given the measure dimension name.
     * @param dimensionName
     * @return the dataItemMeasure/dataItemCalculatedMeasure's DUN for the measure dimension
     */
    public String getMeasureDUN ( String dimensionName )
    {
        List<Element> measures = V5X.selectNodes( getQueryElement(), "//V5X//CHILD", "selection", "dataItemMeasure", "//V5X//OR", "dataItemCalculatedMeasure");
        // The first measure or calculated measure whose dimension name matches supplies the DUN.
        for (Element measure : measures) {
            if (dimensionName.equals(V5QueryItem.getDimensionName(measure)))
                return V5QueryItem.getDun(measure);
        }
        return null;
    }

    /**
     * Checks the dimensionInfo if it has an attribute by the name passed in.
     * @param dimensionInfo
     * @param attributeName
     * @return true if the attribute is in the properties
     */
    @SuppressWarnings("nls")
    public boolean hasAttribute ( JSONObject dimensionInfo, String attributeName )
    {
        // A missing info object, "exists" false or no attributes map all give false.
        if ( (dimensionInfo == null) || Boolean.FALSE.equals( dimensionInfo.get( "exists" ) ))
            return false;

        JSONObject attributes = (JSONObject)dimensionInfo.get( "attributes" );
        return ((attributes != null) && (attributes.get( attributeName )!=null));
    }

    /**
     * Returns the dimensionInfo HRN levels.  See properties for getDimensionInfo
     * @param dimensionInfo
     * @return dimensionInfo.get( "levels" )
     */
    @SuppressWarnings("unchecked")
    public static JSONArray getLevels( JSONObject dimensionInfo )
    {
        if ( dimensionInfo == null )
            return null;

        JSONArray levels = (JSONArray)dimensionInfo.get( "levels" );
        return levels;
    }

    /**
     * Returns the dimensionInfo attribute data type indicator.  See properties for getDimensionInfo
     * @param dimensionInfo
     * @return dimensionInfo.get("attributes")[attributeName]
     */
    @SuppressWarnings("nls")
    public static boolean isString ( JSONObject dimensionInfo, String attributeName )
    {
        // Missing information defaults to true.
        if ( dimensionInfo == null || dimensionInfo.get( "attributes" ) == null )
            return true;
        JSONObject attributes = (JSONObject)dimensionInfo.get( "attributes" );
        Boolean isString = (Boolean)attributes.get( attributeName );
        return (isString == null ? true: isString.booleanValue());
    }

    /**
     * Returns the dimension information for the given HUN.
     * Unknown HUNs are recorded on the document and answered with "exists" false.
     * Information cached on the queryItem as RAP_DIMENSION_INFO is reused; otherwise
     * a metadata request is made and the result is cached on the queryItem.
     *
     * The dimensionInfo JSON object can contain:
     * exists: false if the metadata request gave no response
     * levels: array of objects with the _ref of each level
     * parentChild: true when no levels were returned
     * measures: array of objects with name and _ref
     * attributes: object mapping attribute names to true when the attribute is a string
     *
     * @param modelPath
     * @param queryItem the element used to cache the dimension information
     * @param hun the hierarchy unique name
     * @return the dimensionInfo JSON object which is attached to the queryItem as RAP_DIMENSION_INFO
     * @throws NorbeviaServiceRequestException
     */
    @SuppressWarnings("nls")
    public JSONObject getDimensionInfo( String modelPath, Element queryItem, String hun ) throws NorbeviaServiceRequestException
    {
        // A null or empty HUN yields null, and no metadata request is made.
        if ((hun==null) || "".equals( hun ))
            return null;

        // Only Make an MA Request if the HUN is not marked as unknown.
        String unknownHunProp = V5SpecHelper.getXMLAttribute( queryItem.getDocument(), "RAP_UNKNOWN_HUNS" );
        JSONObject unknownHuns = null;
        if ( unknownHunProp != null )
        {
            try
            {
                unknownHuns = JSONObject.parse( unknownHunProp );
                if (unknownHuns.get( hun )!=null) {
                    JSONObject dimensionDoesNotExist = new JSONObject();
                    dimensionDoesNotExist.put( "exists", Boolean.FALSE );
                    return dimensionDoesNotExist;
                }
            }
            catch ( Exception ex )
            {
            }
        }

        JSONObject rapDimensionInfo = null;
        String dimensionInfoJSON = V5SpecHelper.getXMLAttribute( queryItem, "RAP_DIMENSION_INFO" );

        // An empty cached RAP_DIMENSION_INFO value returns null without a request.
        if ("".equals( dimensionInfoJSON ))
            return null;

        if (dimensionInfoJSON != null)
        {
            try
            {
                // A parsable cached value is returned as is. A parse failure falls through to a
                // fresh request, which then overwrites the cache.
                rapDimensionInfo = JSONObject.parse( dimensionInfoJSON );
                return rapDimensionInfo;
            }
            catch ( Exception ex )
            {
            }
        }
        // Without an environment no request can be made, so uncached HUNs yield null.
        if ( _envOrNull == null )
            return null;

        ActionEnv env = _envOrNull;

        String requestString = _genMaRequestLevelsString( env.getLocale(), modelPath, hun );
        if ( requestString == null )
            return null;

        rapDimensionInfo = new JSONObject();

        Element maResponse = (Element)env.getRapServiceRequestManager().executeMAQuery( requestString, null );

        rapDimensionInfo.put( "exists", (maResponse == null ? Boolean.FALSE : Boolean.TRUE) );
        // An empty response is not cached on the queryItem. Instead the HUN is added to the
        // document's unknown list with the value "0", so later calls for any item stop at the
        // unknown-HUN check.
        if (maResponse == null)
        {
            if (unknownHuns == null)
                unknownHuns = new JSONObject();

            // Marked as unknown to avoid repeated requests.
            unknownHuns.put( hun, "0" );

            V5SpecHelper.setXMLAttribute( queryItem.getDocument(), "RAP_UNKNOWN_HUNS", unknownHuns.toString());
            return rapDimensionInfo;
        }

        List<Element>levels = V5X.selectNodes( maResponse, "level");

        // Levels are recorded only when the response has level elements. Otherwise the hierarchy
        // is flagged parentChild and "levels" is absent.
        if ( levels.size() > 0 )
        {
            JSONArray rapLevels = new JSONArray();
            rapDimensionInfo.put( "levels", rapLevels );
            for ( Element level : levels )
            {
                JSONObject levelobj = new JSONObject();
                levelobj.put( "_ref", level.attributeValue("_ref") );
                rapLevels.add( levelobj );
            }
        }
        else
        {
            rapDimensionInfo.put( "parentChild", Boolean.TRUE );
        }

        List<Element>measures = V5X.selectNodes( maResponse, "measure");
        if ( measures.size() > 0 )
        {
            JSONArray rapMeasures = new JSONArray();
            rapDimensionInfo.put( "measures", rapMeasures );
            for ( Element measure : measures )
            {
                JSONObject measureobj = new JSONObject();
                measureobj.put( "name", measure.attributeValue("name"));
                measureobj.put( "_ref", measure.attributeValue("_ref") );
                rapMeasures.add( measureobj );
            }
        }

        List<Element>attributes = V5X.selectNodes( maResponse, "queryItem");
        if ( attributes.size() > 0 )
        {
            JSONObject rapAttributes = new JSONObject();
            rapDimensionInfo.put( "attributes", rapAttributes );
            for ( Element attribute : attributes )
            {
                // Only datatype "60" is recorded as true. Every other value, including a missing
                // one, is recorded as false.
                Boolean isString = (   "60".equals(attribute.attributeValue("datatype"))   ? Boolean.TRUE : Boolean.FALSE );
                rapAttributes.put( attribute.attributeValue("name"), isString );
            }
        }

        // Cache the dimension information on the query item.
        V5SpecHelper.setXMLAttribute( queryItem, "RAP_DIMENSION_INFO", rapDimensionInfo.toString(), "no" );
        return rapDimensionInfo;
    }

    /**
     * Returns the metadata responses for the batch of requests passed in using MUN array:  munList
     *
     * @param modelPath
     * @param munList
     * @return <b>maResponses</b>
     * <i>memberUniqueName</i>= <b>parentUniqueName</b><br />
     * @throws NorbeviaServiceRequestException
     */
    @SuppressWarnings("nls")
    public ArrayList<Element> getPUNs ( String modelPath, ArrayList<String> munList ) throws NorbeviaServiceRequestException
    {
        if ( _envOrNull == null )
            return null;
        ActionEnv env = _envOrNull;

        // Query the metadata server
        String requestString = _genMaRequestPunQueryString( env.getLocale(), modelPath, munList );
        if ( requestString == null )
            return null;

        ArrayList<Element> maResponses = env.getRapServiceRequestManager().executeMAQuerySet( requestString, null );

        return maResponses;
    }



    /**
     * Returns an JSONObject for the mun list passed in.  The JSONObject contains
     * key (pun).value (List&lt;mun&gt;) pairs for the given MUN
     * @param modelPath
     * @param munList
     * @return <b>maResponses</b>
     * <i>memberUniqueName</i>= <b>parentUniqueName</b><br />
     * @throws NorbeviaServiceRequestException
     */
    @SuppressWarnings({ "unchecked", "nls" })
    public JSONObject getPUNS_JSON ( String modelPath, ArrayList<String> munList ) throws NorbeviaServiceRequestException
    {
        ArrayList<Element> maResponses = getPUNs( modelPath, munList );
        if (maResponses == null)
            return null;

        JSONObject jsonObject = new JSONObject();
        for (Element maResponse : maResponses ) {
            Element member = maResponse.element("member");
            // A response without a member element is skipped; later responses are still read.
            if (member==null)
                continue;
            String mun = member.attributeValue("memberUniqueName");
            String pun = member.attributeValue("parentUniqueName");
            if (mun!=null && pun!=null) {
                // Create the value list or get the value and update it.
                JSONArray munArray = null;
                if (jsonObject.containsKey( pun )) {
                    munArray = (JSONArray)jsonObject.get( pun );
                }
                else {
                    munArray = new JSONArray();
                }
                munArray.add( mun );
                jsonObject.put( pun, munArray );
            }

        }
        return jsonObject;
    }

    /**
     * Returns the metadata request string for the parent unique names of the given members.
     * @param locale - the authoring locale
     * @param modelPath - the model connection path
     * @param munList - member unique names to query
     * @return xml formatted request, or null if an argument is missing or munList is empty
     */
    @SuppressWarnings("nls")
    private String _genMaRequestPunQueryString( String locale, String modelPath, List<String> munList ) {

        // Returns null when any argument is missing or munList is empty, so getPUNs and
        // getPUNS_JSON return null as well.
        if (locale==null || modelPath==null || munList==null || munList.size()==0)
            return null;

        StringBuffer sb = new StringBuffer();
        sb.append( "<metadataRequest connection=\"" + XMLUtility.xmlencode( modelPath ) + "\">" );
        // One Metadata block per MUN at depth 1, asking only for memberUniqueName and
        // parentUniqueName. These are the two values getPUNS_JSON reads.
        for( String memberUniqueName : munList ){
            sb.append( "<Metadata authoringLocale=\"" + locale + "\" " + "xml:lang=\"" + locale + "\" "
                            + "start_at=\""+ XMLUtility.xmlencode( memberUniqueName ) + "\" "
                            + "Depth=\"1\" >"
                            +   "<Properties>"
                                    + "<Property name=\"*/@memberUniqueName\"/>"
                                    + "<Property name=\"*/@parentUniqueName\"/>"
                                + "</Properties>"
                            + "</Metadata>" );
        }
        sb.append( "</metadataRequest>" );

        return sb.toString();
    }

    /*
     * Returns a metadata request string for the levels, measures and attributes
     * below the given start point.
     *
     * @param locale - the authoring locale
     * @param modelPath - the model connection path
     * @param startAt - the unique name to start the request at
     * @return formatted xml string representation, or null if an argument is missing
     */
    @SuppressWarnings("nls")
    private String _genMaRequestLevelsString( String locale, String modelPath, String startAt ) {

        if (locale == null || modelPath == null || startAt == null)
            return null;
        StringBuffer sb = new StringBuffer();
        sb.append( "<metadataRequest connection=\"" + XMLUtility.xmlencode( modelPath ) + "\">" );
        // A depth 3 request from startAt. The level, measure and queryItem entries and their
        // datatype are what getDimensionInfo reads back.
        sb.append( "<Metadata authoringLocale=\"" + locale + "\" " + "xml:lang=\"" + locale + "\" "
                        + "start_at=\"" + XMLUtility.xmlencode( startAt ) + "\" "
                        + "Depth=\"3\" >"
                        + "<Properties>"
                            + "<Property name=\"*/@name\"/>"
                            + "<Property name=\"*/@_path\"/>"
                            + "<Property name=\"*/@_ref\"/>"
                            + "<Property name=\"*/@parentChild\"/>"
                            + "<Property name=\"./dimension\"/>"
                            + "<Property name=\"./hierarchy\"/>"
                            + "<Property name=\"./level\"/>"
                            + "<Property name=\"*/@_IntrinsicPropertiesOff\"/>"


                            + "<Property name=\"./queryItem\"/>"
                            + "<Property name=\"queryItem/@datatype\"/>"
                            + "<Property name=\"*/@memberUniqueName\"/>"
                            + "<Property name=\"*/@parentUniqueName\"/>"

                            + "<Property name=\"./measure\"/>"
                            + "<Property name=\"measure/@datatype\"/>"
                            + "<Property name=\"measure/@currency\"/>"

                            + "<Property name=\"measure/@isHierarchical\"/>"
                            + "<Property name=\"measure/@regularAggregate\"/>"
                            + "<Property name=\"./folder\"/>"
                            + "<Property name=\"./measureFolder\"/>"
                        + "</Properties>"
                        + "</Metadata>" );

        sb.append( "</metadataRequest>" );

        return sb.toString();
    }

    /**
     * Changes all dataItemMemberSet in this query to the corresponding dataItemSet.
     * Also, removes previous setExpandCollapse information that might have been used to
     * create the dataItemMemberSet.
     */
    public void revertToRegularSet(){
        List<Element> dataItemMemberSetList = XMLUtility.selectNodes(getQuerySelection(), V5X.select("dataItemMemberSet"));
        // Set and detail filters are cleared once, before conversion, and only when a member set
        // exists.
        if(dataItemMemberSetList.size() > 0){
            getFilters(_envOrNull).clearSetAndDetailFilters();
            for (Element dataItemSet : dataItemMemberSetList) {
                V5SetFiltering.dataItemMemberSetToRegularSet(dataItemSet);
                V5SpecHelper.removeXMLAttribute(dataItemSet, V5SetExpandCollapse.EXPANDED_MEMBER_INFO_ATTR);
            }
        }
    }

    /**
     * For the dataItemMemberSet with this name, removes previous setExpandCollapse
     * information and clears its existing filters.
     *
     * @param rdiName
     */
    public void revertToRegularSet(String rdiName){
        Element dataItemSet = findItem(rdiName);
        // Only a dataItemMemberSet is changed; other items and unknown names are ignored.
        if(dataItemSet!=null && "dataItemMemberSet".equals(dataItemSet.getName())){ //$NON-NLS-1
            V5SpecHelper.removeXMLAttribute(dataItemSet, V5SetExpandCollapse.EXPANDED_MEMBER_INFO_ATTR);
            getFilters(_envOrNull).clearExistingFilters(rdiName);
        }
    }

    /**
     * Determines whether the given queryItem is a dataItemHierarchySet or has
     * setHierarchyMembers.
     * @param relatedQueryItem - query item element
     * @return
     */
    public static boolean isHierarchySet(Element relatedQueryItem){
        Element eSetHierarchyMembers = V5X.selectSingleNode(relatedQueryItem, "setHierarchyMembers");
        // True when the item has a setHierarchyMembers child or is a dataItemHierarchySet.
        return (eSetHierarchyMembers != null) || ("dataItemHierarchySet".equals(relatedQueryItem.getName()));           //$NON-NLS-1
    }

    /**
     * Determines whether the given queryItem is a hierarchy set with rootMembersOnly option enabled.
     * @param relatedQueryItem - query item element
     * @return
     */
    public static boolean isRootMembersOnlyHierarchySet(Element relatedQueryItem){
        if("dataItemHierarchySet".equals(relatedQueryItem.getName()))
        {
            return "true".equals(relatedQueryItem.attributeValue("rootMembersOnly"))   ;  //$NON-NLS-1
        }
        else if ("dataItemMemberSet".equals(relatedQueryItem.getName()))
        {
            // Member sets carry the flag on their setHierarchyMembers child instead of on the
            // item.
            Element eSetHierarchyMembers = V5X.selectSingleNode(relatedQueryItem, "setHierarchyMembers");    //$NON-NLS-1
            if(eSetHierarchyMembers != null)
                return "true".equals(eSetHierarchyMembers.attributeValue("rootMembersOnly"));    //$NON-NLS-1
        }
        return false;
    }

    /**
     * Removes all detail filters from this query on dataItem=rdiName.
     * @param rdiName
     */
    public void clearDetailFilters(String rdiName) {
        V5QueryFilters filters = getFilters(_envOrNull);
        filters.clearExistingDetailFilters(rdiName);
    }

    /**
     * Check to see if the given queryItem is identified as a RS_drillparent.
     * @param relatedQueryItem query item element being checked
     * @return true/false depending on RS_drillparent set on the queryItem
     */
    public static boolean isRSDrillParent(Element relatedQueryItem){
        return "true".equals(V5SpecHelper.getXMLAttribute( relatedQueryItem, "RS_drillparent"));        //$NON-NLS-1
    }

    /**
     * Check to see if the given queryItem is drilled on
     * @param relatedQueryItem query item element being checked
     * @return true if the query item is drilled on based on attributes
     */
    public static boolean isDrilledOn(Element relatedQueryItem){
        return (V5SpecHelper.getXMLAttribute( relatedQueryItem, "RAP_DrillResetItem") != null)         //$NON-NLS-1
        || (V5SpecHelper.getXMLAttribute( relatedQueryItem, "RAP_DrillResetExpression") != null);       //$NON-NLS-1
    }
    /**
     * Get list of set except members for a given queryItem, if any.
     * @param queryItem query item element being checked
     */
    public static void getSetExceptMembers(Element queryItem, List<String> setExceptMembersList, HashMap<String, Element> getExceptMembersMap){
        if(queryItem == null)
            return;

        List<Element> eSetExceptMembersList = V5X.selectNodes(queryItem, "setExceptMembers");    //$NON-NLS-1
        if(eSetExceptMembersList.size() > 0){
            for (int i = 0; i < eSetExceptMembersList.size(); i++ )
            {
                Element e = eSetExceptMembersList.get( i );
                // Each setExceptMembers must contain dmMembers/dmMember/MUN. Only the first MUN is
                // read. A repeated MUN overwrites its map entry but appears twice in the list.
                String sMUN = V5X.selectSingleNode( e, "//V5X//CHILD", "dmMembers", "//V5X//CHILD", "dmMember", "//V5X//CHILD", "MUN" ).getText();     //$NON-NLS-1 //$NON-NLS-2 //$NON-NLS-3 //$NON-NLS-4 //$NON-NLS-5
                getExceptMembersMap.put( sMUN, e );
                setExceptMembersList.add( sMUN );
            }
        }
    }

    /**
     * Get a dataItem element based on the specified member unique name
     * @param sMUN mun of the element to locate
     * @return dataItem element
     */
    public Element getItem( String dataItemType, String sMUN ){
        // Returns the first item of this type with any descendant MUN whose string value equals
        // sMUN.
        return (Element)querySelection.selectSingleNode( V5X.subselect(dataItemType) + "[.//*[local-name()='" + "MUN" + "'][string()="+ V5X.safeValue( sMUN ) +"]]");     //$NON-NLS-1
    }
}
