/*
 * Locates context slicers (contextSlice elements) in a report or a single query and rewrites,
 * removes, hides and restores them for dynamic filters such as sliders, checkboxes and facets.
 * SliderInfo keeps per-slicer state as named XML attributes on the document's root element: an
 * encoded snapshot of the slicer before dynamic changes (initial), one of the last generated
 * slicer (current), and a descriptor holding control type and client id. Hidden facets are stored
 * under a separate name built from query name and client id. A slicer counts as dynamic only while
 * its current entry exists. updateDynamicContextSlicer writes these entries,
 * removeDynamicContextSlicer and resetFacet consume them, and refresh reconciles them with the
 * report after edits.
 */
package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.actions.DynamicDataFilter;
import com.norbevia.rap.actions.DynamicDataFilterResetter;
import com.norbevia.rap.actions.DynamicDiscreteValuesFilter;
import com.norbevia.rap.actions.FilterableItemsInfo;
import com.norbevia.rap.utility.XMLUtility;
import com.norbevia.xts.ext.XTSExt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class V5ContextSlicer {

    /**
     * all context slicers contained in <query>/slicer/contextSlice or <report>/<listname>/queries/query/slicer/contextSlice;
     * Note - for simple query mode support, <query> is supported
     * @param documentOrQuery XML element
     * @return the context slicers found, or an empty list
     */
    public static List<Element> findContextSlicers(Element documentOrQuery) {
        // A query element holds its slicers directly; any other root is treated as a report whose
        // queries hold them.
        List<Element> contextSlicers =  "query".equals(documentOrQuery.getName()) // simple query support
                ? (List<Element>)V5X.selectNodes( documentOrQuery, "//V5X//CHILD", "slicer", "contextSlice" )
                : (List<Element>)V5X.selectNodes( documentOrQuery, "//V5X//CHILD", "queries", "query", "slicer", "contextSlice" );
        // A null selection becomes an empty list, so callers can iterate without a null check.
        return contextSlicers == null ? new ArrayList<Element>() : contextSlicers;
    }

    /**
     * a V5X subset of findContextSlicers, only returning the dynamic contextSlicers (those created dynamically by wc api)
     * @param documentOrQuery  XML element
     * @return the dynamic context slicers
     */
    public static List<Element> findDynamicContextSlicers(Element documentOrQuery) {
        ArrayList<Element> dynamicContextSlicers = new ArrayList<Element>();
        List<Element> contextSlicers = findContextSlicers(documentOrQuery);
        for (Element contextSlicer : contextSlicers) {
            // Dynamic means SliderInfo has a current snapshot stored for this slicer; slicers
            // without one are skipped.
            if (SliderInfo.exists(contextSlicer))
                dynamicContextSlicers.add(contextSlicer);
        }
        return dynamicContextSlicers;
    }

    /**
     * Returns the first dynamic slicer whose stored descriptor carries clientID, or null; clientID
     * must not be null, since equals is called on it.
     */
    public static Element findDynamicContextSlicer(Element docOrQuery, String clientID) {
        for (Element dynamicSlicer : findDynamicContextSlicers(docOrQuery))
            if (clientID.equals(SliderInfo.getClientId(dynamicSlicer)))
                return dynamicSlicer;
        return null;
    }

    /**
     * tries to find a context slicer (dynamic or not) that can be manipulated to effect slicing by a DataFilter instance
     * @param query
     * @param dynamicDataFilter
     * @return Element - a context slicer, or null
     */
    public static Element findSlicerForDynamicFiltering(V5Query query, DynamicDataFilter dynamicDataFilter) {
        // First pass: a slicer already bound to this filter's client id wins over any name match,
        // so a filter keeps editing the slicer it generated before.
        List<Element> contextSlicers = findContextSlicers(query.getQueryElement());
        for (Element contextSlicer : contextSlicers)
            if (SliderInfo.exists(contextSlicer) && dynamicDataFilter.getClientId().equals(SliderInfo.getClientId(contextSlicer)))
                return contextSlicer;

        // Second pass: match by the item caption next to the LUN or HUN or, for facets, by the
        // HUN's last segment. Example: RDI name Year matches HUN [Sales].[Time].[Year] because it
        // ends with .[Year].
        for (Element contextSlicer : contextSlicers) {
            if (isContextSlicerName(contextSlicer, dynamicDataFilter.getRDIName()))
                return contextSlicer;
            else if (dynamicDataFilter.isFacet()) {
                String HUN = getContextSlicerHUN(contextSlicer);
                if (HUN.endsWith(".[" + dynamicDataFilter.getRDIName() + "]")) // supports slicing any item from a Facet HUN
                    return contextSlicer;
            }
        }

        return null;
    }

    /**
     * derived from a contextSlicer, specifically it will look at the itemCaption next to the dmLevel LUN,
     * or else next to the dmHierarchy HUN
     * @param contextSlice
     * @return the caption, or "" if none
     */
    public static String getContextSlicerName(Element contextSlice) {
        // Only contextSlice elements are examined; the LUN caption wins, and the HUN caption is
        // used only when there is no LUN. dom4j's elementText gives null when the parent has no
        // itemCaption child, so callers can get null as well as an empty string.
        if ("contextSlice".equals(contextSlice.getName())) {
            Element contextLUN = (Element)V5X.selectSingleNode( contextSlice, "//V5X//CHILD", "dmLevel", "LUN");
            if (contextLUN == null) {
                Element contextHUN = (Element)V5X.selectSingleNode( contextSlice, "//V5X//CHILD", "dmHierarchy", "HUN");
                return contextHUN == null ? "" : contextHUN.getParent().elementText("itemCaption");
            }
            else
                return contextLUN.getParent().elementText("itemCaption");
        }
        else
            return "";
    }

    /**
     * Returns the raw HUN text, or empty when the element is not a contextSlice or has no HUN.
     */
    public static String getContextSlicerHUN(Element contextSlice) {
        if ("contextSlice".equals(contextSlice.getName())) {
            Element contextHUN = (Element)V5X.selectSingleNode( contextSlice, "//V5X//CHILD", "dmHierarchy", "HUN");
            return contextHUN == null ? "" : contextHUN.getText();
        }
        else
            return "";
    }

    /**
     * An empty result here is what makes getContextSlicerXMLAttributeName fall back from the LUN
     * to the HUN as the key.
     */
    public static String getContextSlicerLUN(Element contextSlice) {
        if ("contextSlice".equals(contextSlice.getName())) {
            Element contextLUN = (Element)V5X.selectSingleNode( contextSlice, "//V5X//CHILD", "dmLevel", "LUN");
            return contextLUN == null ? "" : contextLUN.getText();
        }
        else
            return "";
    }

    /**
     * Unlike getContextSlicerName, both captions are checked: a match on either the LUN caption or
     * the HUN caption is enough, and the element name is not checked.
     */
    public static boolean isContextSlicerName(Element contextSlice, String rdi) {
        Element contextLUN = (Element)V5X.selectSingleNode( contextSlice, "//V5X//CHILD", "dmLevel", "LUN");
        if (contextLUN != null) {
            String captionLUN = contextLUN.getParent().elementText("itemCaption");
            if (captionLUN != null && captionLUN.equals(rdi))
                return true;
        }
        Element contextHUN = (Element)V5X.selectSingleNode( contextSlice, "//V5X//CHILD", "dmHierarchy", "HUN");
        if (contextHUN != null) {
            String captionHUN = contextHUN.getParent().elementText("itemCaption");
            if (captionHUN != null && captionHUN.equals(rdi))
                return true;
        }
        return false;
    }

    /**
     * retrieves all dmMember xml elements from context slicer
     * @param contextSlicer
     * @return the dmMember elements, or an empty list
     */
    public static List<Element> getMembers(Element contextSlicer) {
        // Reads the same contextSliceDefinition/dmMembers/dmMember structure that
        // updateDynamicContextSlicer writes; never returns null.
        List<Element> slicerMembers = (List<Element>)V5X.selectNodes( contextSlicer, "//V5X//CHILD", "contextSliceDefinition", "dmMembers", "dmMember");
        return slicerMembers == null ? new ArrayList<Element>() : slicerMembers;
    }

    /**
     * finds (or for facets restores) the context slicer for the filter and lets the filter regenerate it
     * @param query
     * @param dynamicDataFilter
     */
    public static void updateDynamicSlicerIfApplicable(V5Query query, DynamicDiscreteValuesFilter dynamicDataFilter) {

        // resetFacet detaches hidden facets from the query, so when no slicer is found a facet
        // filter first tries to bring back its saved copy.
        Element contextSlicer = findSlicerForDynamicFiltering(query, dynamicDataFilter);
        if (contextSlicer == null && dynamicDataFilter.isFacet())
            contextSlicer = restoreFacet(query.getQueryElement(), dynamicDataFilter.getClientId());
        // SliderInfo.exists is false for null, so only a found or restored slicer reaches
        // generateV5Slicer.
        if (contextSlicer != null || SliderInfo.exists(contextSlicer))
            dynamicDataFilter.generateV5Slicer(contextSlicer);
    }

    /**
     *
     * @param contextSlicer -- a context slicer
     * @param controlType -- slider, checkbox, facet
     * @param clientID - client id
     * @param parmValues -- list of parmValues
     */
    public static void updateDynamicContextSlicer(Element contextSlicer, String controlType, String clientID, List<DynamicDiscreteValuesFilter.ParmValue> parmValues) {
        // nothing to do for an empty list or a single value without a use value
        if (parmValues.size() == 0 || (parmValues.size() == 1 && parmValues.get(0).getUseValueAttribute() == null))
            return;

        // Must run before the rewrite so the snapshot holds the slicer as it was before this
        // update.
        SliderInfo.saveInitial(contextSlicer, false);
        Element contextSliceDefinition = (Element)contextSlicer.element("contextSliceDefinition");
        if (contextSliceDefinition != null) {
            // lets try to get the tm1 hierarchy so that wc calc yields correct results
            Element firstMember = (Element)V5X.selectSingleNode( contextSlicer, "dmMember");
            // The first member's MUN is read before the old definition is detached, because
            // getV5Mun uses it as the template for facet members.
            String firstMun = (firstMember == null) ? null : firstMember.elementText("MUN");

            // The whole definition is replaced rather than edited, so earlier members are dropped;
            // each choice becomes one dmMember with a MUN and an itemCaption.
            contextSliceDefinition.detach();
            contextSliceDefinition = contextSlicer.addElement("contextSliceDefinition");
            if (parmValues.size() > 0) {
                Element dmMembers = contextSliceDefinition.addElement("dmMembers");
                for (DynamicDiscreteValuesFilter.ParmValue choice : parmValues) {
                    Element dmMember = dmMembers.addElement("dmMember");
                    Element MUN = dmMember.addElement("MUN");
                    MUN.setText(getV5Mun(controlType, firstMun, choice.getUseValueAttribute()));
                    Element itemCaption = dmMember.addElement("itemCaption");
                    itemCaption.setText(choice.getDisplayValueAttribute());
                }
            }
        }
        // Current and descriptor are written after the rewrite, so the current snapshot holds the
        // new members and exists() now reports the slicer as dynamic.
        SliderInfo.saveCurrent(contextSlicer);
        SliderInfo.saveDescriptor(contextSlicer, SliderInfo.getControlTypeId(controlType), clientID);

    }

    private static String getV5Mun(String controlType, String firstMun, String useValue) {
        if ("facet".equals(controlType) && firstMun != null && firstMun.indexOf("]->:[TM].[") > 0 && useValue.matches("^\\[[^\\]]*\\]\\.\\[[^\\]]*\\]$")) {
            String[] v5MunLHRH = firstMun.split("\\.\\[@MEMBER\\]");
            if (v5MunLHRH.length == 2) {
                String[] tm1MunLHRH = useValue.split("\\].\\[");
                String v5Mun = v5MunLHRH[0] + ".[@MEMBER].[" + tm1MunLHRH[1];
                return v5Mun;
            }
        }

        return useValue;
    }

    /**
     * Returns false when no dynamic slicer carries sliderClientId.
     */
    public static boolean removeDynamicContextSlicer(Element query, String sliderClientId) {
        return removeDynamicContextSlicer(findDynamicContextSlicer(query, sliderClientId));
    }

    public static boolean removeDynamicContextSlicer(Element contextSlicer) {
        if (contextSlicer != null) {
            Element initialContextSlicer = (Element)SliderInfo.loadInitial(contextSlicer);
            if (initialContextSlicer != null) {
                // Slider info is removed before detaching because its attribute names are built
                // from the slicer's document and parent query, both lost once it is detached.
                SliderInfo.removeSliderInfo(contextSlicer);
                Element parent = contextSlicer.getParent();
                contextSlicer.detach();
                // The original goes at the end of the parent's children, not at the slicer's
                // former position.
                parent.add(initialContextSlicer);
                return true;
            }
        }
        return false;
    }

    /**
     * Hides a facet's slicer: its XML is saved under query name and client id, then it is
     * detached, together with its slicer parent when it was that parent's only child. A slicer
     * bound to the client id also loses its slider info; otherwise the slicer the filter would
     * pick by name is hidden. Returns false when neither applies.
     */
    public static boolean resetFacet(V5Query query, DynamicDataFilterResetter facet) {
        Element contextSlicer = findDynamicContextSlicer(query.getQueryElement(), facet.getClientId());
        if (contextSlicer == null) {
            if ( (contextSlicer = findSlicerForDynamicFiltering(query, facet)) != null ) {
                // saveFacet must run before detaching, since it needs the document root and the
                // parent query's name.
                SliderInfo.saveFacet(contextSlicer, facet.getClientId());
                if ( contextSlicer.getParent().elements().size() == 1 )
                    contextSlicer.getParent().detach();
                contextSlicer.detach();
                return true;
            }
        }
        else if (SliderInfo.exists(contextSlicer)){
            SliderInfo.saveFacet(contextSlicer, facet.getClientId());
            SliderInfo.removeSliderInfo(contextSlicer);
            if ( contextSlicer.getParent().elements().size() == 1 )
                contextSlicer.getParent().detach();
            contextSlicer.detach();
            return true;
        }
        return false;
    }

    /**
     * Ensures a slicer element exists to receive the facet, then removes that element again if
     * nothing was restored and it has no children, so a failed restore leaves no empty slicer.
     * Returns the restored contextSlice or null.
     */
    public static Element restoreFacet(Element targetQuery, String clientId) {
        Element targetSlicers = (Element)targetQuery.element("slicer");
        if (targetSlicers == null) {
            targetSlicers = targetQuery.addElement("slicer");
        }
        // The query's name attribute must equal what getQueryName gave when the facet was saved,
        // since both feed the saved-facet key.
        Element contextSlice = SliderInfo.restoreFacet(targetSlicers, targetQuery.attributeValue("name"), clientId);
        if (contextSlice == null && targetSlicers.elements().size() == 0)
            targetSlicers.detach();
        return contextSlice;
    }

    public static void addFilterableItemForSliders(ActionEnv env, FilterableItemsInfo filterableItems, Element contextSlice, String label) {
        String name = V5ContextSlicer.getContextSlicerName(contextSlice);
        // Slicers whose caption lookup yields null are not offered as filterable items; an empty
        // name still passes.
        if (name != null) {
            filterableItems.add(name, label, false, true);
        }
    }

    /**
     * Relies on the nesting query, slicer, contextSlice; a detached slicer has no parent, and this
     * call then throws.
     */
    protected static String getQueryName(Element contextSlicer) {
        return contextSlicer.getParent().getParent().attributeValue("name");
    }

    /**
     * Values are web64-encoded serialized XML, except the descriptor, which is stored as plain
     * text.
     */
    public static class SliderInfo {

        /**
         * refresh looks for stale entries by the slicer-definition prefix, and getResetFacetIDs
         * scans for the saved-facet prefix.
         */
        public static final String RAP_slicerDefinition = "RAP_slicerDefintion.", RAP_savedFacet = "RAP_savedFacet." ;
        /**
         * Subtypes go right after the slicer-definition prefix; current is empty, so its key is
         * just prefix, query name and slicer key.
         */
        public static final String _initial = "initial.", _current = "" , _descriptor = "descriptor."; // context slicer initial values; context slicer current values; context slicer descriptor (type of context slicer - slider,checkbox,facet; client id);
        /**
         * Stored as the first character of the descriptor; the rest of the descriptor is the
         * client id.
         */
        private static final char controlTypeID_slider = '0', controlTypeID_checkbox = '1', controlTypeID_facet = '2'; // slider, checkbox, facet

        /**
         * makes consistent rules for generating XML attribute name
         * @param contextSlicer
         * @return the encoded attribute name
         */
        private static String getContextSlicerXMLAttributeName(Element contextSlicer, String subType) {
            // Example: subtype initial., query Q1 and LUN [a].[b] give
            // RAP_slicerDefintion.initial.Q1.[a].[b] before XML encoding.
            String key = getContextSlicerLUN(contextSlicer);
            if (key.length() == 0)
                key = getContextSlicerHUN(contextSlicer);
            return XMLUtility.encodeXMLAttribute(RAP_slicerDefinition + subType + getQueryName(contextSlicer) + "." + key);
        }

        /**
         * makes consistent rules for generating XML attribute name
         * @param queryName
         * @param clientId
         * @return the encoded attribute name
         */
        private static String getSavedFacetXMLAttributeName(String queryName, String clientId) {
            // Query name and client id are encoded together so getResetFacetIDs can decode them
            // back; for Q1 and f7 the text Q1.f7 is encoded after the prefix.
            return XMLUtility.encodeXMLAttribute(RAP_savedFacet + XTSExt.web64encode(queryName + "." + clientId, true));
        }

        public static boolean exists(Element contextSlicer) {
            // False for null or detached slicers, which have no document to hold attributes.
            return ( contextSlicer != null && contextSlicer.getDocument() != null && V5SpecHelper.getXMLAttribute( contextSlicer.getDocument().getRootElement(), getContextSlicerXMLAttributeName(contextSlicer, _current)) != null );
        }

        /**
         * saves the initial context slicer definition as an XMLAttribute, unless one already exists and replaceExisting is false
         * @param contextSlicer - the context slicer we want to save it as an XMLAttribute
         * @param replaceExisting - whether to save a new initial slicer info even if one exists
         */
        public static void saveInitial(Element contextSlicer, boolean replaceExisting) {
            // exists checks the current entry, not the initial one, so without replaceExisting the
            // initial snapshot is written only before the first saveCurrent.
            if (replaceExisting || !exists(contextSlicer))
                V5SpecHelper.setXMLAttribute(contextSlicer.getDocument().getRootElement(), getContextSlicerXMLAttributeName(contextSlicer, _initial), XTSExt.web64encode(contextSlicer.asXML(), true), "no");
        }

        public static void saveCurrent(Element contextSlicer) {
            V5SpecHelper.setXMLAttribute(contextSlicer.getDocument().getRootElement(), getContextSlicerXMLAttributeName(contextSlicer, _current), XTSExt.web64encode(contextSlicer.asXML(), true), "no");
        }

        public static void saveDescriptor(Element contextSlicer, char controlType, String clientId) {
            // Example: a slider with client id c9 is stored as 0c9.
            V5SpecHelper.setXMLAttribute(contextSlicer.getDocument().getRootElement(), getContextSlicerXMLAttributeName(contextSlicer, _descriptor), controlType+clientId, "no");
        }

        public static Element loadInfo(Element contextSlicer, String sliderInfoAttrName) {
            String returnValueStr = V5SpecHelper.getXMLAttribute(contextSlicer.getDocument().getRootElement(), sliderInfoAttrName);
            // A missing entry and a parse failure both return contextSlicer itself, never null;
            // callers detect that nothing was stored by comparing identity, as restoreFacet does.
            if ( returnValueStr == null )
                return contextSlicer; // replace nothing, no exception

            try {
                Element returnValue = DocumentHelper.parseText(XTSExt.web64decode(returnValueStr, true)).getRootElement();

                return matchNamespaces(contextSlicer, returnValue);
            }
            catch (Exception ex) {
                return contextSlicer; // replace nothing, no exception
            }
        }

        private static Element matchNamespaces(Element contextSlicer, Element returnValue) {
            // cleanup namespace; we are assigning a contextSlicer to another context slicer xml location...
            List<Element> tree = (List<Element>)XMLUtility.selectNodes(returnValue, ".//*");
            if (tree != null && tree.size() > 0) {
                for (Element treeNode : tree) {
                    treeNode.remove(treeNode.getNamespace());
                    treeNode.setQName(DocumentHelper.createQName(treeNode.getName(), contextSlicer.getNamespace()));
                }
            }
            returnValue.remove(returnValue.getNamespace());
            returnValue.setQName(DocumentHelper.createQName(returnValue.getName(), contextSlicer.getNamespace()));
            return returnValue;
        }

        public static Element loadInitial(Element contextSlicer) {
            return loadInfo(contextSlicer, getContextSlicerXMLAttributeName(contextSlicer, _initial));
        }

        protected static void removeSliderInfo(Element contextSlicer) {
            // With all three entries gone, exists() turns false and the slicer is no longer
            // dynamic; the saved-facet entry has a different name and stays.
            V5SpecHelper.removeXMLAttribute(contextSlicer.getDocument().getRootElement(), getContextSlicerXMLAttributeName(contextSlicer, _initial));
            V5SpecHelper.removeXMLAttribute(contextSlicer.getDocument().getRootElement(), getContextSlicerXMLAttributeName(contextSlicer, _current));
            V5SpecHelper.removeXMLAttribute(contextSlicer.getDocument().getRootElement(), getContextSlicerXMLAttributeName(contextSlicer, _descriptor));
        }

        private static String getDescriptor(Element contextSlicer) {
            return (String)V5SpecHelper.getXMLAttribute(contextSlicer.getDocument().getRootElement(), getContextSlicerXMLAttributeName(contextSlicer, _descriptor));
        }

        protected static void saveFacet(Element contextSlicer, String clientId) {
            // Keyed by query name and client id rather than LUN or HUN, so the facet can be found
            // after its slicer has been detached.
            V5SpecHelper.setXMLAttribute(contextSlicer.getDocument().getRootElement(), getSavedFacetXMLAttributeName(V5ContextSlicer.getQueryName(contextSlicer), clientId), XTSExt.web64encode(contextSlicer.asXML(), true), "no");
        }

        protected static Element restoreFacet(Element targetSlicerRoot, String queryName, String clientId) {
            Element facetContent = (Element)SliderInfo.loadInfo(targetSlicerRoot, getSavedFacetXMLAttributeName(queryName, clientId));
            if (facetContent == targetSlicerRoot)
                return null; // no saved facet for this client id
            if (facetContent != null) {
                // The saved entry is removed once the content is added back, so each saved facet
                // is restored only once.
                targetSlicerRoot.add(facetContent);
                V5SpecHelper.removeXMLAttribute(targetSlicerRoot.getDocument().getRootElement(), getSavedFacetXMLAttributeName(queryName, clientId));
            }
            return facetContent;
        }

        /**  Extracts the client ids of the facets saved for this query
         *
         * @param query
         * @return the client ids
         */
        public static List<String> getResetFacetIDs(Element query) {
            List<String> results = new ArrayList<String>();
            List<Element> xmlAttributes = (List<Element>)V5X.selectNodes( query.getDocument().getRootElement(), "//V5X//CHILD", "XMLAttributes", "XMLAttribute");
            if (xmlAttributes != null) {
                 // The trailing dot keeps query Q1 from also matching facets saved for query Q10.
                 String search = RAP_savedFacet + query.attributeValue("name") + ".";
                 for (Element xmlAttribute : xmlAttributes) {
                     String savedName = xmlAttribute.attributeValue("name");
                     if (savedName.startsWith(RAP_savedFacet)) {
                         // Example: a decoded key RAP_savedFacet.Q1.f7 for query Q1 yields client
                         // id f7.
                         String savedFacetKey = RAP_savedFacet + XTSExt.web64decode(savedName.substring(RAP_savedFacet.length()), true);
                         if (savedFacetKey.startsWith(search))
                             results.add(savedFacetKey.substring(search.length()));
                     }
                 }
            }
            return results;
        }

        public static String getClientId(Element contextSlicer) {
            String descriptor = (String)getDescriptor(contextSlicer);
            // The first character is the control type id, so the client id is everything after it;
            // null when no descriptor is stored.
            return descriptor == null ? null : descriptor.substring(1);
        }

        public static String getControlType(Element contextSlicer) {
            String descriptor = (String)getDescriptor(contextSlicer);
            // Any id other than the slider or facet character maps to checkbox.
            return descriptor == null ? null : getControlTypeString(descriptor.charAt(0));
        }

        /**
         * Null or unknown control types are stored as checkbox.
         */
        protected static char getControlTypeId(String controlType) {
            if ("slider".equals(controlType))
                return controlTypeID_slider;
            else if ("facet".equals(controlType))
                return controlTypeID_facet;
            else
                return controlTypeID_checkbox;
        }

        private static String getControlTypeString(char controlTypeId) {
            switch (controlTypeId) {
                case controlTypeID_slider: return "slider";
                case controlTypeID_facet: return "facet";
                default: return "checkbox";
            }
        }

        /**
         * After report edits, a dynamic slicer whose XML no longer equals its current snapshot
         * becomes the new baseline for both current and initial, and slicer-definition entries
         * that belong to no slicer still in the report are deleted.
         */
        public static void refresh(Document report) {
            HashSet<String> rapSlicerDefinitionXMLAttributes = new HashSet<String> ();
            for (Element contextSlicer : findContextSlicers(report.getRootElement())) {
                Element xmlAttribute = (Element)V5X.selectSingleNode( report, "//V5X//CHILD", "XMLAttributes", "XMLAttribute", "//V5X//ATTR", "name", getContextSlicerXMLAttributeName(contextSlicer,_current) );
                if (xmlAttribute == null)
                    continue; // its not of interest

                // Encoded the same way saveCurrent encodes it, so an unmodified slicer gives the
                // same string.
                String currentContextSlicerInfo = XTSExt.web64encode(contextSlicer.asXML(), true);
                if ( !currentContextSlicerInfo.equals(xmlAttribute.attributeValue("value") )) {
                    // we do an update
                    saveCurrent(contextSlicer);
                    // replaceExisting is needed because the current entry already exists, which
                    // would otherwise block saveInitial.
                    saveInitial(contextSlicer, true);
                }

                // Names of unchanged slicers are recorded too, so their entries survive the
                // cleanup below.
                rapSlicerDefinitionXMLAttributes.add(getContextSlicerXMLAttributeName(contextSlicer, _current));
                rapSlicerDefinitionXMLAttributes.add(getContextSlicerXMLAttributeName(contextSlicer, _initial));
                rapSlicerDefinitionXMLAttributes.add(getContextSlicerXMLAttributeName(contextSlicer, _descriptor));
            }

            // now remove any left overs if there were any
            List<Element> xmlAttributes = (List<Element>)V5X.selectNodes( report, "//V5X//CHILD", "XMLAttributes", "XMLAttribute");
            if (xmlAttributes != null) {
                for (Element xmlAttribute : xmlAttributes) {
                    // Only names starting with the slicer-definition prefix are removed, and only
                    // when no slicer above claimed them.
                    if (xmlAttribute.attributeValue("name").startsWith(RAP_slicerDefinition) && !rapSlicerDefinitionXMLAttributes.contains(xmlAttribute.attributeValue("name")) )
                        xmlAttribute.detach();
                }
            }

        }

    }

}
