/*
 * Builds an "info bar" of tables in a V5 report layout that describes the filters, sliders, locked
 * filters, parameter values and sorting applied to each report-info container. canAdd parses the
 * ReportInfo JSON argument into the container array and checks the infoBar attribute, and add then
 * reads that array, so canAdd must run first on the same instance. For each container that
 * qualifies, add finds the layout element named by the container key and inserts the rendered
 * table just before it, or wraps both in a new block when that element sits under
 * layoutComponentOverride. Parameter values are parsed once from the ParameterValues argument into
 * m_parameterValues, and slider auto-parameter names collected in a set are used to hide the
 * matching parameter values. The forAnnotationInfoBar flag switches each row from a single plain
 * text cell to an icon plus separate bold name and value texts.
 */
package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.RAPMessageManager;
import com.norbevia.rap.utility.XMLUtility;
import com.ibm.cognos.i18n.util.Bidi;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class InfoBarAdornment implements IV5PageAdornment {

    // This hold ParameterValues
    protected Element m_parameterValues = null;

    /**
     * Attribute read from the action arguments; canAdd returns true only when its value is exactly
     * the string "true".
     */
    private static final String _infoBar = "infoBar";
    private static final String _space = " ";

    // Sort related
    private static final String _sort = "sort";

    // Slider/Filter related
    private static final String _in_range = "in_range";
    /**
     * Slider key whose value is compared with in_range to decide whether the min and max keys
     * describe the slider's selection.
     */
    private static final String _type = "type";
    private static final String _values = "values";
    private static final String _min = "min";
    private static final String _max = "max";

    // List/Filter related
    private static final String _ReportInfo = "ReportInfo";
    /**
     * Child element of the action arguments whose text is itself an XML document of parameter
     * values, parsed in buildParameterValuesSpec.
     */
    private static final String _ParameterValues = "ParameterValues";
    /**
     * Container key holding the name of the layout element that the info bar is inserted in front
     * of.
     */
    private static final String _container = "container";
    private static final String _item = "item";
    private static final String _label = "label";
    private static final String _labels = "labels";
    /**
     * For filters this label is preferred over item; in sort entries it overrides the labels key
     * when the label branch is taken.
     */
    private static final String _itemLabel = "itemLabel";
    private static final String _notIn = "notIn";
    private static final String _range = "range";
    private static final String _notRange = "notRange";
    private static final String _lessThan = "lessThan";
    private static final String _lessThanEqual = "lessThanEqual";
    private static final String _greaterThan = "greaterThan";
    private static final String _greaterThanEqual = "greaterThanEqual";
    private static final String _in = "in";
    private static final String _valuesOf = "valuesOf";
    private static final String _byItems = "byItems";
    private static final String _order = "order";
    private static final String _name = "name";
    private static final String _value = "value";
    private static final String _controlType = "controlType";
    private static final String _checkbox = "checkbox";

    /**
     * An array of filter objects. Each has an item or itemLabel and one operator key (in, notIn, range,
     * notRange, lessThan, lessThanEqual, greaterThan, greaterThanEqual).
     */
    protected static final String _filter = "filter";

    /**
     * An array of slider objects. {name: string, label: string, controlType: string, type: string, min: string,
     * max: string, values: string[]}
     */
    protected static final String _sliders = "sliders";

    /**
     * An array of locked filter objects. {staticText: string}
     */
    protected static final String _lockedFilters = "lockedFilters";

    /**
     * Root name of the empty element used when no parameter values are supplied, so iteration over
     * m_parameterValues never meets null.
     */
    protected static final String _pvs = "pvs";
    /**
     * Joins the byItems of one sort entry and also the items of a valuesOf array when no itemLabel
     * is given.
     */
    protected static final String _itemSeparator = " - ";

    // 'staticText' is used to pass locale-specific text for locked filters.
    protected static final String _staticText = "staticText";

    /**
     * Filter icon used per parameter value row in annotation mode; the sort icon has a mirrored
     * variant chosen for right-to-left locales.
     */
    private static final String _filterIconPath = "../rv/images/action_filter.png";
    private static final String _sortIconPath = "../rv/images/action_sort.png";
    private static final String _sortIconPathRtl = "../rv/images/action_sort_rtl.png";

    /**
     * Header icon shown once beside the whole filter section, whichever mode is active.
     */
    private static final String _promptImage = "../rv/images/action_filter.png"; // for 'Filter Applied'
    /**
     * Annotation-mode icons: the select-value image is used for sliders whose controlType is
     * checkbox, the slider image for every other slider, and the ad hoc image for filter entries.
     */
    private static final String _sliderFilterImage = "../rv/images/infobar_slider.gif"; // for 'Slider Filter Applied'
    private static final String _selectValueFilterImage = "../rv/images/infobar_select.gif"; // for 'Select Value Filter Applied'
    private static final String _adhocFilterImage = "../rv/images/action_filter.png"; // for 'Filter Applied'

    /**
     * Changes how every filter row is drawn; see addNameValueWithIcon.
     */
    private boolean _forAnnotationInfoBar = false;

    @Override
    public boolean canAdd(Element actionArguments) throws ActionException {
        // Fills m_reportInfoContainers from the ReportInfo JSON; parsing failures surface here as
        // ActionException rather than later in add.
        setReportInfoContainers(actionArguments);
        // Null when there is no ReportInfo element or its JSON has no containers key, and then no
        // info bar is added.
        if (m_reportInfoContainers == null) {
            return false;
        }

        // attributeValue gives null when the attribute is missing, which the equals call turns
        // into false; the comparison is case sensitive.
        String addInfoBar = actionArguments.attributeValue(_infoBar);
        return "true".equals(addInfoBar);
    }

    @Override
    public void add(Document v5Report, Element actionArguments, String locale) throws ActionException {

        // Depends on canAdd having set the container array; each container yields at most one info
        // bar.
        Iterator<JSONObject> iterator = m_reportInfoContainers.iterator();

        while (iterator.hasNext()) {
            JSONObject reportInfoItem = iterator.next();
            String displayTypeId = (String) reportInfoItem.get("displayTypeId");
            // A singleton container needs sliders or filter to get a bar; sort or locked filters
            // alone are not enough for it.
            boolean isSingleton = "singleton".equals(displayTypeId);
            if (isSingleton && !reportInfoItem.containsKey(_sliders) && !reportInfoItem.containsKey(_filter)) {
                // No infobar is required for prompt page
                continue;
            }

            // Build parameter spec because V5x is using parameter value element to hold parameter values
            buildParameterValuesSpec(actionArguments);

            // if: sliders, sorting, filter, locked filters or PVs (other than auto parameters from sliders, and business insight parameters)
            if (reportInfoItem.containsKey(_sliders) ||
                reportInfoItem.containsKey(_sort) ||
                reportInfoItem.containsKey(_filter) ||
                reportInfoItem.containsKey(_lockedFilters) ||
                hasNonSliderParameterValueItems()) {
                // Name of the layout element to place the bar before; the bar is silently skipped
                // when no such element is found.
                String layoutContainer = (String) reportInfoItem.get(_container);

                // The layouts node is looked up first and then used as the starting node for
                // finding the element whose name attribute matches the container.
                Element layoutsElement = V5X.selectSingleNode(v5Report.getRootElement(), "//V5X//CHILD", "layouts");
                Element layoutItem = V5X.selectSingleNode(layoutsElement, "//V5X//CHILDATTR", "name", layoutContainer);

                // A null lookup result means the container has no matching layout, so nothing is
                // inserted for it.
                if (layoutItem != null) {
                    Element layoutItemParent = layoutItem.getParent();
                    List<Element> layoutItemSiblings = layoutItemParent.elements();
                    // dom4j's elements() list is live, so inserting into it at this index changes
                    // the document and places the new node immediately before layoutItem.
                    int index = layoutItemSiblings.indexOf(layoutItem);

                    // Under layoutComponentOverride the bar cannot simply be a sibling, so a block
                    // in the parent's namespace is put in the item's place and holds the bar
                    // followed by the item itself.
                    if ("layoutComponentOverride".equals(layoutItemParent.getName())) {
                        // <block> <contents> &lt;layoutComponentOverride&gt;...&lt;/layoutComponentOverride> </contents> </block>
                        Element block = DocumentHelper.createElement(new QName("block", layoutItemParent.getNamespace()));
                        // The block is inserted before the item is moved, so it takes the exact
                        // position the item had.
                        layoutItemSiblings.add(index, block);
                        Element blockContents = block.addElement("contents");
                        // Rendering into contents first keeps the bar ahead of the layout item
                        // appended after it.
                        renderInfoBarDetails(blockContents, reportInfoItem, locale);

                        // A dom4j node can have only one parent, so the item must be detached
                        // before it can be added to the block's contents.
                        layoutItem.detach();
                        blockContents.add(layoutItem);
                    }
                    else {
                        // generate XML for the info bar
                        Element table = renderInfoBarDetails(v5Report.getRootElement(), reportInfoItem, locale);

                        table.detach(); // Detach from current location before adding into layout tree to avoid
                                        // unnecessary copying

                        layoutItemSiblings.add(index, table);

                        // Declares the parent's namespace on the moved table, matching the
                        // namespace of the layout it now sits in.
                        table.add(layoutItemParent.getNamespace());
                    }
                }
            }
        }
    }

    /**
     * Requires m_parameterValues to be set, which buildParameterValuesSpec guarantees; the
     * iterator yields that element's child elements.
     */
    protected Iterator getParameterValuesIterator() {
        return m_parameterValues.elementIterator();
    }

    /**
     * Parses the ParameterValues text only while m_parameterValues is still null, so later calls
     * on the same instance reuse the first result.
     */
    private void buildParameterValuesSpec(Element actionArguments) {
        // parse the parameter values from the action arguments
        if (m_parameterValues == null) {
            Element parameterValuesXmlSpec = actionArguments.element(_ParameterValues);
            if (parameterValuesXmlSpec != null) {
                String pvsXmlSpecText = parameterValuesXmlSpec.getText();
                // If parsing yields no document or no root, the field stays null and the empty
                // fallback below is used.
                Document paramterValuesDocument = XMLUtility.createXMLDocument(pvsXmlSpecText);
                if (paramterValuesDocument != null && paramterValuesDocument.getRootElement() != null) {
                    m_parameterValues = paramterValuesDocument.getRootElement();
                }
            }
        }

        // Ensures every later iteration works on a real element, which has no children when no
        // values were supplied.
        if (m_parameterValues == null) {
            m_parameterValues = DocumentHelper.createElement(_pvs);
        }

    }

    /**
     * Returns one table whose first row, if any, is the filter section and whose next row, if any,
     * is the sort section; each section adds rows only when its data is present.
     */
    private Element renderInfoBarDetails(Element rootNode, JSONObject reportInfoItem, String locale) {
        Element table = V5TableHelper.addTable(rootNode, "");
        addFilteredItemsDetails(table, reportInfoItem, locale);
        addSortDetails(table, reportInfoItem, locale);
        return table;
    }

    /**
     * Uses the same test as add, except for sort, so that a sort-only container gets no empty
     * filter heading.
     */
    private void addFilteredItemsDetails(Element parent, JSONObject reportInfoItem, String locale) {

        // if filters are not applied then don't generate filter xml
        if (reportInfoItem.containsKey(_sliders) ||
            reportInfoItem.containsKey(_filter) ||
            reportInfoItem.containsKey(_lockedFilters) ||
            hasNonSliderParameterValueItems()) {

            // prompts label
            Element tr = V5TableHelper.addRow(parent, "");
            // Layout is nested: an outer row and cell, a borderless table with an icon column and
            // a content column, and in the content column a table holding the header and then one
            // row per condition.
            Element td = V5TableHelper.addColumn(tr, "");

            // main prompt info layout table
            Element table = V5TableHelper.addTable(td, "border: none");
            // Zero padding and spacing keep the icon flush against the condition text.
            V5TableHelper.addXMLAttribute(table, "cellpadding", "0px");
            V5TableHelper.addXMLAttribute(table, "cellspacing", "0");

            // generate image
            tr = V5TableHelper.addRow(table, "");
            td = V5TableHelper.addColumn(tr, "vertical-align:top");
            V5TableHelper.addImage(td, _promptImage, "");

            td = V5TableHelper.addColumn(tr, "vertical-align:top");
            table = V5TableHelper.addTable(td, "");

            // generate label - 'Filter conditions'
            tr = V5TableHelper.addRow(table, "");
            td = V5TableHelper.addColumn(tr, "white-space:nowrap");
            // Localized "Filter conditions" header styled with the shared bold grey header style.
            V5TableHelper.addText(td, RAPMessageManager.convert("IDS_JS_FILTER_CONDITIONS", locale),
                    Style_detailHeaderItem);

            // Cache the slider auto parameter names so they are skipped among the parameter values.
            cacheSliderAutoParameterNames(reportInfoItem, locale);

            // Rows appear in this order: parameter values, locked filters, sliders, then ad hoc
            // filters; the slider names must be cached before parameter values are processed so
            // slider parameters are hidden.
            processParameterValueItems(table, locale);
            processLockedFilterItems(table, reportInfoItem);
            processSliderItems(table, reportInfoItem, locale);
            processFilterItems(table, reportInfoItem, locale);
        }
    }

    /**
     * One row per locked filter that has staticText; entries without it are skipped and add no
     * empty row.
     */
    protected void processLockedFilterItems(Element parent, JSONObject reportInfoItem) {
        // process locked filters details
        JSONArray lockedFilters = (JSONArray) reportInfoItem.get(_lockedFilters);
        if (lockedFilters != null) {
            Iterator iterator = lockedFilters.iterator();
            while (iterator.hasNext()) {
                JSONObject lockedFilter = (JSONObject) iterator.next();
                String staticText = (String) lockedFilter.get(_staticText);
                if (staticText != null) {
                    Element tr = V5TableHelper.addRow(parent, "");
                    Element td = V5TableHelper.addColumn(tr, "white-space:nowrap");

                    V5TableHelper.addText(td, staticText, "");
                }
            }
        }
    }

    /**
     * Each child of m_parameterValues is expected to have name and value children; names in the
     * slider set or starting with BusinessInsight. get no row.
     */
    protected void processParameterValueItems(Element parent, String locale) {
        // process parameter values (filters) details
        Iterator parameterValueIterator = getParameterValuesIterator();
        while (parameterValueIterator.hasNext()) {
            Element parameterValueNode = (Element) parameterValueIterator.next();
            Element name = parameterValueNode.element(_name);
            if (!sliderAutoParameterNames.contains(name.getText()) &&
                !name.getText().startsWith("BusinessInsight.")) {
                Element tr = V5TableHelper.addRow(parent, "");
                Element td = V5TableHelper.addColumn(tr, "white-space:nowrap");

                Element value = parameterValueNode.element(_value);

                // In annotation mode the name with its localized colon and the value are passed
                // separately so they can be styled differently beside a filter icon.
                if (_forAnnotationInfoBar) {
                    String valuesInString = value.getText();

                    // 'name:' (ex: "Product line:" )
                    String nameInString = name.getText() + RAPMessageManager.convert("IDS_JS_COLON", locale) + _space;
                    addNameValueWithIcon(tr, td, _filterIconPath, nameInString, valuesInString);
                }
                else {
                    // Plain mode builds one string: the name, the localized colon, a space, then
                    // the value text, e.g. a name Region and value East give Region, colon, space,
                    // East.
                    String text = name.getText() + RAPMessageManager.convert("IDS_JS_COLON", locale) + _space +
                                  value.getText();
                    V5TableHelper.addText(td, text, "");
                }
            }
        }
    }

    /**
     * Applies the same skip rule as processParameterValueItems and stops at the first visible
     * parameter; with no parameter values it returns false.
     */
    protected boolean hasNonSliderParameterValueItems() {
        Iterator parameterValueIterator = getParameterValuesIterator();
        while (parameterValueIterator.hasNext()) {
            Element parameterValueNode = (Element) parameterValueIterator.next();
            Element name = parameterValueNode.element(_name);
            if (!sliderAutoParameterNames.contains(name.getText()) &&
                !name.getText().startsWith("BusinessInsight.")) {
                return true;
            }
        }
        return false;
    }

    // auto parameter names of the sliders, skipped in ParameterValueItems processing
    private HashSet<String> sliderAutoParameterNames = new HashSet<String>();

    /**
     * Adds BusinessInsight. followed by each slider's name to the set; entries are only added, so
     * names from earlier containers stay in the set for later ones.
     */
    private void cacheSliderAutoParameterNames(JSONObject reportInfoItem, String locale) {
        JSONArray sliders = (JSONArray) reportInfoItem.get(_sliders);
        if (sliders != null) {
            for (int i = 0; i < sliders.size(); ++i) {
                JSONObject sliderItem = (JSONObject) sliders.get(i);
                sliderAutoParameterNames.add("BusinessInsight." + (String) sliderItem.get(_name));
            }
        }
    }

    /**
     * One row per slider, labelled with its label or, if absent, its name, followed by a localized
     * colon and a space.
     */
    protected void processSliderItems(Element parent, JSONObject reportInfoItem, String locale) {
        JSONArray sliders = (JSONArray) reportInfoItem.get(_sliders);
        if (sliders != null) {
            Iterator iterator = sliders.iterator();
            while (iterator.hasNext()) {
                Element tr = V5TableHelper.addRow(parent, "");
                Element td = V5TableHelper.addColumn(tr, "white-space:nowrap");

                JSONObject sliderItem = (JSONObject) iterator.next();

                String filterText = "";

                String name = sliderItem.get(_label) != null ? (String) sliderItem.get(_label)
                        : (String) sliderItem.get(_name);

                // The name always ends with the colon and a space, so the value text is appended
                // directly after it.
                name += RAPMessageManager.convert("IDS_JS_COLON", locale) + _space;

                // handle both cases of in operator
                JSONArray values = (JSONArray) sliderItem.get(_values);
                String valuesInString = null;
                // A values array is shown as a joined list; otherwise an in_range slider uses its
                // min and max keys.
                if (values != null) {
                    // 'in' operator
                    valuesInString = processFilterOperatorItems(values, locale);
                }
                else {
                    String type = (String) sliderItem.get(_type);

                    if (type != null && type.equals(_in_range)) {
                        String minimum = (String) sliderItem.get(_min);
                        String maximum = (String) sliderItem.get(_max);
                        // same minimum and maximum is shown as a single value
                        if (minimum.equals(maximum)) {
                            // When min equals max, e.g. both "2020", the range is shown as the
                            // single value with a leading space rather than as a between phrase.
                            valuesInString = _space + minimum;
                        }
                        else {
                            // Different bounds are formatted through the localized between
                            // message, with min and max as its two arguments.
                            valuesInString = RAPMessageManager.convert("IDS_JS_INFOBAR_BETWEEN_TEXT", locale, new Object[] {
                                minimum, maximum });
                        }
                    }
                }

                if (_forAnnotationInfoBar) {
                    String controlType = (String) sliderItem.get(_controlType);
                    // Only the exact controlType checkbox selects the select-value icon; a missing
                    // or other controlType gets the slider icon.
                    String imagePath = _checkbox.equals(controlType) ? _selectValueFilterImage : _sliderFilterImage;

                    addNameValueWithIcon(tr, td, imagePath, name, valuesInString);
                }
                else {
                    filterText = name + valuesInString;
                    V5TableHelper.addText(td, filterText, "");
                }
            }
        }
    }

    /**
     * One row per ad hoc filter, labelled with itemLabel when present and otherwise with item.
     */
    protected void processFilterItems(Element parent, JSONObject reportInfoItem, String locale) {
        JSONArray filters = (JSONArray) reportInfoItem.get(_filter);
        if (filters != null) {
            Iterator iterator = filters.iterator();
            while (iterator.hasNext()) {
                Element tr = V5TableHelper.addRow(parent, "");
                Element td = V5TableHelper.addColumn(tr, "white-space:nowrap");

                JSONObject filterItem = (JSONObject) iterator.next();
                String filterItemText = (String) filterItem.get(_itemLabel);
                if (filterItemText == null) {
                    filterItemText = (String) filterItem.get(_item);
                }

                if (_forAnnotationInfoBar) {
                    // The operator text starts with a space whenever an operator is recognised, so
                    // it reads correctly after the item name.
                    String valuesInString = processFilterOperator(filterItem, locale);

                    addNameValueWithIcon(tr, td, _adhocFilterImage, filterItemText, valuesInString);
                }
                else {
                    String filterText = filterItemText + processFilterOperator(filterItem, locale);
                    V5TableHelper.addText(td, filterText, "");
                }
            }
        }
    }

    /**
     * Checks the operator keys in a fixed order and uses only the first one present; a filter with
     * none of them gives an empty string.
     */
    private String processFilterOperator(JSONObject filterItem, String locale) {
        StringBuilder filterOperatorText = new StringBuilder("");

        if (filterItem.containsKey(_in)) {
            filterOperatorText.append(_space).append(
                RAPMessageManager.convert("IDS_JS_INFOBAR_INCLUDE_TEXT", locale, new Object[] {
                    processFilterOperatorItems((JSONArray) filterItem.get(_in), locale) }));
        }
        else if (filterItem.containsKey(_notIn)) {
            filterOperatorText.append(_space).append(
                RAPMessageManager.convert("IDS_JS_INFOBAR_EXCLUDE_TEXT", locale, new Object[] {
                    processFilterOperatorItems((JSONArray) filterItem.get(_notIn), locale) }));

        }
        else if (filterItem.containsKey(_range) || filterItem.containsKey(_notRange)) {
            // If an entry has both range and notRange, range wins for both the message and the
            // array used.
            String operatorText = filterItem.containsKey(_range) ? "IDS_JS_INFOBAR_BETWEEN_TEXT"
                    : "IDS_JS_INFOBAR_NOT_BETWEEN_TEXT";
            JSONArray array = filterItem.containsKey(_range) ? (JSONArray) filterItem.get(_range) : (JSONArray) filterItem
                    .get(_notRange);
            // Each from/to pair adds its own space-prefixed between phrase, so two ranges produce
            // two phrases one after the other.
            for (int index = 0; index < array.size(); index++) {
                JSONObject range = (JSONObject) array.get(index);

                String fromValue = (String) range.get("from");
                String toValue = (String) range.get("to");

                filterOperatorText.append(_space).append(
                    RAPMessageManager.convert(operatorText, locale, new Object[] { fromValue, toValue }));
            }
        }
        else if (filterItem.containsKey(_lessThan)) {
            // Comparison filters produce a space, the localized operator word, another space, then
            // the raw value.
            String lessThanValue = (String) filterItem.get(_lessThan);
            filterOperatorText.append(_space).append(
                RAPMessageManager.convert("IDS_JS_FILTER_LESS_THAN", locale)).append(_space).append(
                lessThanValue);
        }
        else if (filterItem.containsKey(_lessThanEqual)) {
            String lessThanValue = (String) filterItem.get(_lessThanEqual);
            filterOperatorText.append(_space).append(
                RAPMessageManager.convert("IDS_JS_FILTER_LESS_THAN_EQUAL", locale)).append(_space).append(
                lessThanValue);
        }
        else if (filterItem.containsKey(_greaterThan)) {
            String greaterThanValue = (String) filterItem.get(_greaterThan);
            filterOperatorText.append(_space).append(
                RAPMessageManager.convert("IDS_JS_FILTER_GREATER_THAN", locale)).append(_space).append(
                greaterThanValue);
        }
        else if (filterItem.containsKey(_greaterThanEqual)) {
            String greaterThanValue = (String) filterItem.get(_greaterThanEqual);
            filterOperatorText.append(_space).append(
                RAPMessageManager.convert("IDS_JS_FILTER_GREATER_THAN_EQUAL", locale)).append(_space).append(
                greaterThanValue);
        }

        return filterOperatorText.toString();
    }

    /**
     * Joins the values as a localized list, e.g. [A, B, C] gives A, comma, space B, comma, space,
     * the and-word, space C; [A, B] gives A, space, the and-word, space B with no comma; one value
     * gives just A; an empty array gives "".
     */
    private String processFilterOperatorItems(JSONArray filterOperatorItems, String locale) {
        String filterOperatorItemsText = "";
        int size = filterOperatorItems.size();
        for (int index = 0; index < size; index++) {
            if (index != 0) {
                // if only two items then don't append comma after first item
                if (size != 2) {
                    filterOperatorItemsText += RAPMessageManager.convert("IDS_JS_COMMA", locale);
                }

                filterOperatorItemsText += _space;

                if ((index + 1) == size) {
                    filterOperatorItemsText += RAPMessageManager.convert("IDS_JS_INFOBAR_AND_TEXT", locale)
                            + _space;
                }

            }

            // truncate long text after 100 characters
            filterOperatorItemsText += (String) filterOperatorItems.get(index);
            // The limit applies to the whole joined text, not to each value: once it passes 100
            // characters it is cut to 100, the localized ellipsis is added, and the remaining
            // values are dropped.
            if (filterOperatorItemsText.length() > 100) {
                filterOperatorItemsText = filterOperatorItemsText.substring(0, 100);
                filterOperatorItemsText += RAPMessageManager.convert("IDS_JS_ELIPSES", locale);
                break;
            }
        }

        return filterOperatorItemsText;
    }

    /**
     * Builds the sort section only when a sort key exists, using the same nested layout as the
     * filter section.
     */
    private void addSortDetails(Element parent, JSONObject reportInfoItem, String locale) {
        // If there is sorting applied
        if (reportInfoItem.containsKey(_sort)) {
            Element tr = V5TableHelper.addRow(parent, "");
            Element td = V5TableHelper.addColumn(tr, "");

            // main sort layout table
            Element table = V5TableHelper.addTable(td, "border: none");
            V5TableHelper.addXMLAttribute(table, "cellpadding", "0px");
            V5TableHelper.addXMLAttribute(table, "cellspacing", "0");

            // generate image
            tr = V5TableHelper.addRow(table, "");
            td = V5TableHelper.addColumn(tr, "vertical-align:top");
            // Right-to-left locales get the mirrored sort icon.
            if (Bidi.isLocaleRTL(locale)) {
                V5TableHelper.addImage(td, _sortIconPathRtl, "");
            }
            else {
                V5TableHelper.addImage(td, _sortIconPath, "");
            }

            td = V5TableHelper.addColumn(tr, "vertical-align:top");
            table = V5TableHelper.addTable(td, "");

            // generate sorting conditons label
            tr = V5TableHelper.addRow(table, "");
            td = V5TableHelper.addColumn(tr, "white-space:nowrap");
            // Localized "Sorting conditions" header styled like the filter header.
            V5TableHelper.addText(td, RAPMessageManager.convert("IDS_JS_SORTING_CONDITIONS", locale),
                    Style_detailHeaderItem);

            // Adds one row per sort entry, below the header, in the same content table.
            buildSortDetailsLabel(table, reportInfoItem, locale);
        }
    }

    /**
     * Each sort entry takes one of two shapes: a labels string or a string valuesOf goes to the
     * first branch, and an array valuesOf goes to the second; an entry matching neither adds no
     * row.
     */
    private void buildSortDetailsLabel(Element parent, JSONObject reportInfoItem, String locale) {
        if (reportInfoItem.containsKey(_sort)) {
            JSONArray sorts = (JSONArray) reportInfoItem.get(_sort);

            Iterator iterator = sorts.iterator();
            while (iterator.hasNext()) {
                JSONObject sortInfo = (JSONObject) iterator.next();

                String sortInfoLabels = null;

                if (sortInfo.containsKey(_labels)) {
                    sortInfoLabels = (String) sortInfo.get(_labels);
                }

                Object sortInfoValues = null;
                if (sortInfo.containsKey(_valuesOf)) {
                    sortInfoValues = sortInfo.get(_valuesOf);
                }

                String sortOrder = (String) sortInfo.get(_order);

                // A string labels key takes precedence, and then an itemLabel replaces it when
                // present.
                if (sortInfoLabels != null || sortInfoValues instanceof String) {
                    if (sortInfo.containsKey(_itemLabel)) {
                        sortInfoLabels = (String) sortInfo.get(_itemLabel);
                    }

                    StringBuilder itemLabel = new StringBuilder();
                    // The row starts with the chosen label, or with the valuesOf string when there
                    // is no label.
                    if (sortInfoLabels != null) {
                        itemLabel.append(sortInfoLabels);
                    }
                    else {
                        itemLabel.append((String) sortInfoValues);
                    }

                    itemLabel.append(" : ");

                    // With byItems, each entry appends its item, a comma and its direction, joined
                    // by the item separator, e.g. Revenue ascending then Year descending give
                    // Revenue, ascending - Year, descending after the colon.
                    JSONArray sortedByitems = (JSONArray) sortInfo.get(_byItems);
                    if (sortedByitems != null) {
                        for (int byItemsIdx = 0; byItemsIdx < sortedByitems.size(); ++byItemsIdx) {
                            if (byItemsIdx > 0) {
                                itemLabel.append(_itemSeparator);
                            }

                            JSONObject sortedByItem = (JSONObject) sortedByitems.get(byItemsIdx);
                            itemLabel.append(sortedByItem.get(_item));

                            itemLabel.append(", ");

                            // Any order other than exactly "ascending", including a missing order,
                            // is shown as descending.
                            if ("ascending".equals(sortedByItem.get(_order))) {
                                itemLabel.append(RAPMessageManager
                                        .convert("IDS_JS_SORT_ASCENDING_ORDER", locale));
                            }
                            else {
                                itemLabel.append(RAPMessageManager.convert("IDS_JS_SORT_DESCENDING_ORDER",
                                        locale));
                            }
                        }

                    }
                    else {
                        // sorted by value or label
                        if (sortInfoValues instanceof String) {
                            // sorted by value
                            itemLabel.append(RAPMessageManager.convert("IDS_JS_SORTED_BY_VALUE", locale));
                        }
                        else {
                            // sorted by label
                            itemLabel.append(RAPMessageManager.convert("IDS_JS_SORTED_BY_LABEL", locale));
                        }

                        // Without byItems the row reads label, colon, by value or by label, a
                        // comma, then the direction from the entry's own order.
                        itemLabel.append(", ");

                        if ("ascending".equals(sortOrder)) {
                            itemLabel.append(RAPMessageManager.convert("IDS_JS_SORT_ASCENDING_ORDER", locale));
                        }
                        else {
                            itemLabel.append(RAPMessageManager.convert("IDS_JS_SORT_DESCENDING_ORDER", locale));
                        }
                    }

                    Element tr = V5TableHelper.addRow(parent, "");
                    Element td = V5TableHelper.addColumn(tr, "white-space:nowrap");

                    V5TableHelper.addText(td, itemLabel.toString(), "");
                }
                else if (sortInfoValues instanceof JSONArray) {
                    // valuesOf holds an array of sorted items
                    @SuppressWarnings("rawtypes")
                    JSONArray sortValuesArray = (JSONArray) sortInfoValues;
                    // valuesOf as an array lists the sorted items, and each of them is read for
                    // its item key.
                    Iterator sortValuesIterator = sortValuesArray.iterator();

                    // A non-empty itemLabel is used as given; otherwise the label is built from
                    // the item values of the array.
                    String existingitemLabel = (String) sortInfo.get(_itemLabel);
                    StringBuilder itemLabel = new StringBuilder();
                    if (existingitemLabel == null || existingitemLabel.length() == 0) {
                        // build item label from sorted items
                        while (sortValuesIterator.hasNext()) {
                            JSONObject sortItem = (JSONObject) sortValuesIterator.next();
                            // Each item is prefixed with the separator, e.g. A and B give " - A -
                            // B".
                            itemLabel.append(_itemSeparator).append(sortItem.get(_item));
                        }
                        if (itemLabel.length() > 0) {
                            // Removes the leading separator so " - A - B" becomes "A - B"; an
                            // empty array leaves the label empty.
                            itemLabel.delete(0, _itemSeparator.length());
                        }
                    }
                    else {
                        // use given item label
                        itemLabel.append(existingitemLabel);
                    }

                    // update sort order
                    itemLabel.append(" : ").append(
                        RAPMessageManager.convert("IDS_JS_SORTED_BY_VALUE", locale));
                    // Array-based sorts are always described as sorted by value, followed by the
                    // entry's direction.
                    itemLabel.append(", ");
                    if ("ascending".equals(sortOrder)) {
                        itemLabel.append(RAPMessageManager.convert("IDS_JS_SORT_ASCENDING_ORDER", locale));
                    }
                    else {
                        itemLabel.append(RAPMessageManager.convert("IDS_JS_SORT_DESCENDING_ORDER", locale));
                    }

                    Element tr = V5TableHelper.addRow(parent, "");
                    Element td = V5TableHelper.addColumn(tr, "white-space:nowrap");

                    V5TableHelper.addText(td, itemLabel.toString(), "");
                }
            }
        }
    }

    /**
     * Shared header style built from bold and grey colour declarations, used by the filter and
     * sort section headers.
     */
    private static final String Style_detailHeaderItem = CSSHelper.concat("font-weight:bold", "color: #808080");
    /**
     * Containers array taken from the ReportInfo JSON; written by canAdd and read by add.
     */
    private JSONArray m_reportInfoContainers;

    /**
     * Must be set before add runs to affect rendering; it applies to every container rendered
     * afterwards.
     */
    public void forAnnotationInfoBar(boolean flag) {
        _forAnnotationInfoBar = flag;
    }

    /**
     * Puts the icon in the existing cell and adds a new cell holding the bold name text followed
     * by the plain value text, both in the same small grey font.
     */
    private void addNameValueWithIcon(Element tr, Element td, String image, String name, String value) {

        V5TableHelper.addImage(td, image, "margin:0px;vertical-align:middle");

        Element newTd = V5TableHelper.addColumn(tr, "white-space:nowrap");
        V5TableHelper.addText(newTd, name, "font-weight:bold;font-size:10pt;color:#666666;");
        V5TableHelper.addText(newTd, value, "font-size:10pt;color:#666666;");
    }

    /**
     * Leaves m_reportInfoContainers unchanged when there is no ReportInfo element; otherwise it
     * parses the element text as JSON.
     */
    private void setReportInfoContainers(Element actionArguments) throws ActionException {
        // get reportInfo action argument
        Element reportInfoNode = actionArguments.element(_ReportInfo);
        if (reportInfoNode == null) {
            // no report info to render
            return;
        }

        // The text is JSON string values
        String reportInfoArgument = reportInfoNode.getText();
        try {
            // The root must be a JSON object and containers, if present, an array; a missing
            // containers key leaves the field null.
            JSONObject reportInfoObject = (JSONObject) JSON.parse(reportInfoArgument);
            m_reportInfoContainers = (JSONArray) reportInfoObject.get("containers");
        }
        catch (Exception e) {
            // Any parse or cast failure is wrapped in ActionException, so canAdd reports it
            // instead of returning false.
            throw new ActionException(e);
        }
    }
}
