package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.actions.Arguments;
import com.norbevia.rap.actions.SelectedCell;
import com.norbevia.rap.controller.RAPReport;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.RAPMessageManager;
import com.norbevia.rap.utility.XMLUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * Helper class to work with crosstab in a v5 query spec
 * 
 * 
 */
public class V5Crosstab extends V5RSXCrosstab {

    /**
     * Set by setActionEnv or changeDisplayType. Query-item checks below read it, so it must be set
     * before they run.
     */
    private ActionEnv                   actionEnv        = null;
    private List<Element>               nodes            = null;
    private HashSet<String>             edgeLocations    = null;
    private List<Element>               _nestedLocationWithSameHUN = null;

    /**
     * Constructor for a V5 crosstab spec container
     * 
     * @param crosstabDataContainer
     *            V5 crosstab element
     */
    public V5Crosstab(Element crosstabDataContainer) {
        // The fields are inherited. The type id marks this container as a crosstab.
        _container = crosstabDataContainer;
        _typeID = V5DataContainer.containerTypeID.crosstab;
    }

    /**
     * Return the default measure element if there is one, null otherwise
     * 
     * @return default measure element
     */
    @Override
    public Element getDefaultMeasure() {
        // Only a direct defaultMeasure child counts.
        return _container.element("defaultMeasure");
    }

    /**
     * Get and reserve the next free edge location, can be used to generate
     * edgeLocation attribute
     * 
     * @return A string edge location such as "e1"
     */
    public String nextFreeEdge() {
        // The set of used locations is built once per instance from the crosstabNodeMember
        // elements present at that time. Later calls rely on the set alone, so locations written
        // into the spec by other means after the first call are not seen.
        if (edgeLocations == null) {
            edgeLocations = new HashSet<String>();
            List<Element> edges = XMLUtility.selectNodes(_container, ".//*[local-name()='crosstabNodeMember']");
            ListIterator<Element> iterator = edges.listIterator();
            while (iterator.hasNext()) {
                Element crosstabNodeMember = iterator.next();
                String sEdgeLocation = crosstabNodeMember.attributeValue("edgeLocation");
                if (sEdgeLocation != null) {
                    edgeLocations.add(sEdgeLocation);
                }
            }
        }
        // Candidates are tried in ascending order from e1, and the first one not in the set is
        // returned. For example, with e1 and e2 in use the result is e3. It is also added to the
        // set, so repeated calls never hand out the same value.
        int n = 1;
        String sNextFreeEdge = "e" + n;
        while (edgeLocations != null && edgeLocations.contains(sNextFreeEdge)) {
            sNextFreeEdge = "e" + n++;
        }
        edgeLocations.add(sNextFreeEdge);
        return sNextFreeEdge;
    }

    /**
     * Search for an item object in crosstab layout based on the given data item
     * name
     * 
     * @param refDataItem
     *            The reference data item name
     * 
     * @return layout item element if found, otherwise null
     */
    @Override
    public Element findItem(String refDataItem) {
        // Members are searched before the default measure, so a data item used by both resolves to
        // the member.
        Element layoutItem = V5X.selectSingleNode(_container, "crosstabNodeMember", "//V5X//ATTR", "refDataItem", refDataItem);
        if (layoutItem == null) {
            layoutItem = V5X.selectSingleNode(_container, "defaultMeasure", "//V5X//ATTR", "refDataItem", refDataItem);
        }
        return layoutItem;
    }

    /**
     * Result of matching one layout member against a selection: nestDepth is how many ancestor
     * members enclose it, and matchDepth is how many levels agreed with the selection.
     */
    public static class Depth {
        public int nestDepth;
        public int matchDepth;

        public Depth(int nestDepth, int matchDepth) {
            this.nestDepth = nestDepth;
            this.matchDepth = matchDepth;
        }
    }

    /**
     * Returns the enclosing crosstabNodeMember elements from the innermost nesting level outward.
     * The list is empty for a member on a top-level crosstabNode.
     */
    public static List<Element> getNestedLocation(Element crosstabNodeMember) {
        ArrayList<Element> ancestry = new ArrayList<Element>();
        Element crosstabNestedNodeOrAxis = V5SpecHelper.getAncestor(crosstabNodeMember, "crosstabNode").getParent();
        // The walk goes outward one nesting level at a time and records the governing
        // crosstabNodeMember of each level, innermost first. A level headed by a crosstabSpacer is
        // stepped through but not recorded.
        while ("crosstabNestedNodes".equals(crosstabNestedNodeOrAxis.getName())) {
            Element parentNode = V5X.selectSingleNode(crosstabNestedNodeOrAxis.getParent(), "//V5X//CHILD", "crosstabNodeMembers", "crosstabNodeMember");
            if (parentNode != null) {
                ancestry.add(parentNode);
            } else
                parentNode = V5X.selectSingleNode(crosstabNestedNodeOrAxis.getParent(), "//V5X//CHILD", "crosstabNodeMembers", "crosstabSpacer");

            if (parentNode != null) {
                crosstabNestedNodeOrAxis = V5SpecHelper.getAncestor(parentNode, "crosstabNode").getParent();
            } else {
                break;
            }
        }
        return ancestry;
    }

    /**
     * Helper function to match a selection that corresponds to this
     * crosstabNodeMember
     * 
     * @param firstCrosstabNodeMember
     * @param selectedCell
     * @return
     */
    public Depth matchCrosstabNodesToSelection(Element firstCrosstabNodeMember, SelectedCell selectedCell) {
        // match doesn't work as well with the nodename, but we know that the
        // crosstabNodeMember and selectedCell.nodeName must be the same for a
        // complete selection
        if (selectedCell.nodeName == null || !selectedCell.nodeName.equals(firstCrosstabNodeMember.attributeValue("refDataItem"))) {
            // search is done on crosstabNodeMember and selectedCell.nodeName so
            // a mismatch
            // is an early indicator for no match
            return new Depth(0, 0);
        }

        // We know we have depth 1 match, see if we need to do an extended
        // search

        int matchDepth = 1;
        SelectedCell cell = selectedCell;
        List<Element> ancestry = getNestedLocation(firstCrosstabNodeMember);
        for (Element ancestor : ancestry) {

            // When the selection has no more defining cells, the levels matched so far are kept as
            // a partial match rather than treated as a failure.
            if (cell.definingCells.size() == 0) {
                // selectedCell has no more depth so if the ancestry
                // coincides, we
                // have a full match. However, the last element of the ancestry
                // is also the top of the full ancestry, so we count is as a
                // match.
                return new Depth(ancestry.size(), matchDepth);
            }

            // Each step moves one level deeper into the selection's defining cells, in the same
            // innermost-first order as the ancestry.
            cell = cell.findDefiningCell(ancestor.attributeValue("refDataItem"));
            // A single ancestor with no matching defining cell cancels the whole match, giving
            // matchDepth 0.
            if (cell == null) {
                // We found a missing match in the ancestry so return early
                return new Depth(ancestry.size(), 0);
            }

            // We have continued matching, increase match depth
            matchDepth++;

        }

        return new Depth(ancestry.size(), matchDepth);
    }

    /**
     * Search for the layout element that corresponds to a selected cell
     * 
     * @param selectedCell
     *            containing node refDataItem and the defining cell data
     * 
     * @return layout item element if found, otherwise null
     */
    public Element findSelectedNodeMember(SelectedCell selectedCell) {
        Element bestMatch = null;
        Depth bestMatchDepth = new Depth(0, 0);

        // The nodeName is the definitive match for the crosstabNodeMember
        // element that control members this one. This could be a conventional
        // crosstabNodeMember (having the same refDataItem), or one of the other
        // elements of the axis (like crosstabSpacer, crosstabColumn, etc.,
        // having a different refDataItem under nested crosstabNodeMember
        // elements)!

        List<Element> rdiNodes = V5X.selectNodes(_container, "crosstabNodeMember", "//V5X//ATTR", "refDataItem", selectedCell.nodeName);

        // Candidates are visited in document order, and an exact tie keeps the earlier one.
        for (Element rdiNode : rdiNodes) {
            Depth depth = matchCrosstabNodesToSelection(rdiNode, selectedCell);
            // A higher match depth always wins. On equal match depth, the candidate whose nesting
            // depth is closer to the selection's number of defining cells wins. Because the
            // starting best is Depth(0, 0), a candidate with match depth 0 can still be chosen
            // when its nesting depth is closer than 0 to that count.
            if (depth.matchDepth > bestMatchDepth.matchDepth) {
                // New best match
                bestMatchDepth = depth;
                bestMatch = rdiNode;
            } else if (depth.matchDepth == bestMatchDepth.matchDepth) {
                // A depth tie but the one where selectedCell.nodeName is closer
                // in depth should win
                if (Math.abs(depth.nestDepth - selectedCell.definingCells.size()) < Math.abs(bestMatchDepth.nestDepth - selectedCell.definingCells.size())) {

                    bestMatchDepth = depth;
                    bestMatch = rdiNode;
                }
            }
        }

        return bestMatch;
    }

    /**
     * Search for an item label based on the given data item name
     * 
     * @param dataItemName
     *            The reference data item name
     * 
     * @return item label element if found, otherwise null
     */
    @Override
    public Element findItemLabelByRDI(String dataItemName) {
        // The first element of any kind carrying the data item is used. A match without a contents
        // text item gives null.
        Element nodeMember = V5X.selectSingleNode(_container, "//V5X//ANYCHILD", "//V5X//ATTR", "refDataItem", dataItemName);
        if (nodeMember != null) {
            return V5X.selectSingleNode(nodeMember, "contents", "//V5X//CHILD", "textItem");
        }
        return null;
    }

    /**
     * Return the item label for a given layout node (crosstabNodeMember or
     * crosstabCorner)
     * 
     * @param crosstabNodeMemberOrCrosstabCorner
     * @return
     */
    @Override
    public Element findItemLabel(Element crosstabNodeMemberOrCrosstabCorner) {
        return V5DataContainer.selectSingleNode(_container, crosstabNodeMemberOrCrosstabCorner, "contents", "//V5X//CHILD", "textItem");
    }

    /**
     * Build an XPath string literal for the given value, quoting apostrophes
     * properly
     */
    private static String toXPathLiteral(String value) {
        // String.valueOf turns a null argument into the text "null".
        String s = String.valueOf(value);
        if (s.indexOf('\'') < 0) {
            return "'" + s + "'";
        }
        // XPath 1.0 string literals have no escape character, so a value containing an apostrophe
        // is split around each apostrophe and joined with concat(). For example, it's becomes
        // concat('it', "'", 's').
        return "concat('" + s.replace("'", "', \"'\", '") + "')";
    }

    /**
     * Insert a new crosstab node after the one that contains the specified data
     * item
     * 
     * @param sDataItemName
     *            : reference data item
     * @param sNewNodeRDI
     *            : reference data item for new node
     *@returns inserted node
     */
    public Element insertNodeAfter(String sDataItemName, String sNewNodeRDI) throws ActionException {
        try {
            // The lookup matches any descendant carrying the data item, and the first one in
            // document order becomes the template for the new node.
            Element insertionNodeMember = (Element) this._container.selectSingleNode(".//*[@refDataItem=" + toXPathLiteral(sDataItemName) + "]");
            if (insertionNodeMember == null)
                return null;
            Element insertionPoint = V5SpecHelper.getAncestor(insertionNodeMember, "crosstabNode");
            if (insertionPoint == null)
                return null;
            Element newCrosstabNode = DocumentHelper.createElement(DocumentHelper.createQName("crosstabNode", insertionPoint.getNamespace()));
            // A negative result from insertLayoutElementAfter means the new node could not be
            // placed. Nothing else is built in that case.
            if (this.insertLayoutElementAfter(insertionPoint, newCrosstabNode) < 0)
                return null;
            // clone existing member to get the layout - replace with higher
            // level member
            Element newCrosstabNodeMember = (Element) insertionNodeMember.clone();
            // allocate a new edge location for the new crosstab node member
            // element;
            String newMemberEdgeLocation = this.nextFreeEdge();
            Element crosstabNodeMembers = newCrosstabNode.addElement("crosstabNodeMembers");
            crosstabNodeMembers.add(newCrosstabNodeMember);
            Attribute rdiAttribute = newCrosstabNodeMember.attribute("refDataItem");
            // The attribute is removed and added again, so the new value replaces the old one on
            // the clone.
            newCrosstabNodeMember.remove(rdiAttribute);
            newCrosstabNodeMember.addAttribute("refDataItem", sNewNodeRDI);
            Attribute edgeLocationAttribute = newCrosstabNodeMember.attribute("edgeLocation");
            if (edgeLocationAttribute != null) {
                // The clone still carries the source member's edge location. It must be replaced,
                // or two members would share one location and their intersections would be
                // confused.
                newCrosstabNodeMember.remove(edgeLocationAttribute);
            }
            newCrosstabNodeMember.addAttribute("edgeLocation", newMemberEdgeLocation);
            // replace reference to source data item in content / layout element
            // by match reference
            List<Element> rdiNodes = XMLUtility.selectNodes(newCrosstabNodeMember, ".//*[@refDataItem=" + toXPathLiteral(sDataItemName) + "]");
            for (int i = 0; i < rdiNodes.size(); i++) {
                Element rdiNode = rdiNodes.get(i);
                rdiAttribute = rdiNode.attribute("refDataItem");
                rdiNode.remove(rdiAttribute);
                rdiNode.addAttribute("refDataItem", sNewNodeRDI);
            }
            // remove any conditionStyle element
            List<Element> conditionalStyleNodes = XMLUtility.selectNodes(newCrosstabNodeMember, ".//*[local-name()='conditionalStyles']");
            for (int i = 0; i < conditionalStyleNodes.size(); i++) {
                Element conditionalStyleNode = conditionalStyleNodes.get(i);
                conditionalStyleNode.getParent().remove(conditionalStyleNode);
            }
            // Intersection styles are copied from the first member of the insertion point's
            // crosstabNode, which need not be the member that was cloned.
            applyIntersectionStyle(newCrosstabNodeMember, (Element) insertionPoint.element("crosstabNodeMembers").element("crosstabNodeMember"));
            return newCrosstabNodeMember;
        } catch (Exception e) {
            // Any failure while building the node, including a missing crosstabNodeMembers child
            // on the insertion point, is reported as a plain ActionException.
            throw new ActionException();
        }
    }

    /**
     * Retrieve all intersection elements related to a given crosstab node (it
     * may be a column or a row)
     * 
     * @param crosstabNode
     *            node element
     * @return list of intersection elements
     */
    protected List<Element> getRelatedIntersections(Element crosstabNode) {
        Element intersectionsElement = (Element) this._container.selectSingleNode(".//*[local-name()='crosstabIntersections']");
        // Null, not an empty list, means the crosstab has no crosstabIntersections element.
        // Callers check for null.
        if (intersectionsElement == null)
            return null;
        // collect the style elements for intersections related to the copied
        // node
        String crosstabNodeEdgeLocation = crosstabNode.attributeValue("edgeLocation");
        return XMLUtility.selectNodes(intersectionsElement, ".//*[@row='" + crosstabNodeEdgeLocation + "' or @column='" + crosstabNodeEdgeLocation + "' ]");
    }

    /**
     * Get all the cell styles that would affect the provided layout element.
     * This includes headers of matching rows/columns, crosstab corners, all
     * cells, specific cells.
     * 
     * @param layoutElement
     * @return list of all the style elements
     */
    @Override
    public List<Element> getCellStyles(Element layoutElement) {
        List<Element> styleNodes = new ArrayList<Element>();
        // Intersection styles come first in the list, then the crosstab fact-cell styles.
        List<Element> relatedIntersections = this.getRelatedIntersections(layoutElement);
        if (relatedIntersections != null) {
            for (Element intersection : relatedIntersections) {
                styleNodes.addAll(V5X.selectNodes(intersection, "style"));
            }
        }
        styleNodes.addAll(V5X.selectNodes(_container, "crosstabFactCell", "style"));

        return styleNodes;
    }

    /**
     * Update the data format definition for all intersections related to a
     * crosstab node
     * 
     * @param crosstabNode
     *            for intersection location
     * @param dataFormat
     *            element to apply
     */
    public void updateIntersectionDataFormats(Element crosstabNode, String dataFormat) {
        List<Element> intersectionList = getRelatedIntersections(crosstabNode);
        // Nothing happens when the crosstab has no intersections.
        if (intersectionList == null)
            return;
        V5Style style = new V5Style();
        ListIterator<Element> intersectionIterator = intersectionList.listIterator();
        while (intersectionIterator.hasNext()) {
            Element eIntersection = intersectionIterator.next();
            style.setDataFormat(eIntersection, dataFormat);
        }
    }

    /**
     * returns true if the given crosstabNodeMember object is at the lowest
     * level in its axis
     * 
     * @param thisNodeMember
     * @return
     */

    @Override
    public boolean isLeafNode(Element thisNodeMember) {
        // A member sits under crosstabNodeMembers inside a crosstabNode. It is a leaf only when
        // that crosstabNode has no crosstabNestedNodes child. A member that is not attached under
        // two levels of parents is never a leaf.
        return !(thisNodeMember.getParent() == null || thisNodeMember.getParent().getParent() == null || thisNodeMember.getParent().getParent().element("crosstabNestedNodes") != null);
    }

    /**
     * apply the sourceCrosstabNode's intersection style(s) to targetCrosstabNode
     * 
     * @param targetCrosstabNode
     * @param sourceCrosstabNode
     * 
     */

    public void applyIntersectionStyle(Element targetCrosstabNode, Element sourceCrosstabNode) {
        Element intersectionsElement = (Element) this._container.selectSingleNode(".//*[local-name()='crosstabIntersections']");
        if (intersectionsElement == null)
            return;

        String sourceEdgeLocation = sourceCrosstabNode.attributeValue("edgeLocation");
        String targetEdgeLocation = targetCrosstabNode.attributeValue("edgeLocation");

        List<Element> intersectionList = XMLUtility.selectNodes(intersectionsElement, ".//*[@row='" + sourceEdgeLocation + "' or @column='" + sourceEdgeLocation + "' ]");
        ListIterator<Element> intersectionIterator = intersectionList.listIterator();
        while (intersectionIterator.hasNext()) {
            // The list is selected before any copy is added, so copies added in this loop are not
            // visited again.
            Element newIintersectionElement = (Element) intersectionIterator.next().clone();
            // Each matching intersection must carry both row and column attributes, because their
            // values are compared directly. An intersection whose row and column both equal the
            // source location gets both redirected to the target.
            if (newIintersectionElement.attributeValue("row").equals(sourceEdgeLocation)) {
                newIintersectionElement.addAttribute("row", targetEdgeLocation);
            }
            if (newIintersectionElement.attributeValue("column").equals(sourceEdgeLocation)) {
                newIintersectionElement.addAttribute("column", targetEdgeLocation);
            }
            // The copies are appended, so the source intersections stay in place and the target
            // gains an equal set of styles.
            intersectionsElement.add(newIintersectionElement);
        }
    }

    /**
     * Adds the given sortList element under an item with the same name of given
     * columnName. Sorted column will be the same as columnName.
     * 
     * @param columnName
     *            Name of data item used for sorting
     * @param sortOrder
     *            Supported sort order ("ascending" or "descending")
     */
    @Override
    public void addSortList(String columnName, String sortOrder) {
        addSortList(columnName, columnName, sortOrder);
    }

    /**
     * Adds the given sortList element into the data item with the given
     * columnName. Sorted column will be the one defined by columnName.
     * 
     * @param columnName
     *            Name of data item using the sortList
     * @param sortedDataItem
     *            Name of data item used for sorting
     * @param sortOrder
     *            Supported sort order ("ascending" or "descending")
     */
    @Override
    public void addSortList(String columnName, String sortedDataItem, String sortOrder) {
        Element nodeMember = this.findItem(columnName);
        // Do not support sortList for a fact cell (aka measure)
        if (nodeMember == null || "defaultMeasure".equals(nodeMember.getName())) {
            return;
        }
        Element sortList = nodeMember.element("sortList");
        // Any existing sort list is replaced, not merged.
        if (sortList != null) {
            // Detach the old sortList
            sortList.detach();
        }
        sortList = DocumentHelper.makeElement(nodeMember, "sortList");
        V5SpecHelper.addSortItem(sortList, sortedDataItem, sortOrder);
    }

    /**
     * Removes the sortList element from an item with the given columnName.
     * 
     * @param columnName
     *            Name of data item which should have the sortList removed
     */
    @Override
    public void removeSortList(String columnName) throws ActionException {
        Element nodeMember = this.findItem(columnName);
        if (nodeMember != null) {
            Element sortList = nodeMember.element("sortList");
            if (sortList != null) {
                sortList.detach();
            }
        }
    }

    @Override
    /*
     * This method is required in order to support footer actions for list and
     * crosstab. This method returns the data container element.
     */
    public Element getCrosstabElement() {
        return _container;
    }

    /*
     * Return the crosstab axis that the selected item is in.
     */
    @Override
    public Element findAxis(String refDataItem) {
        // The axis is found from the item's label, so an item without a label text item has no
        // axis. Rows are checked before columns.
        Element rdi = this.findItemLabelByRDI(refDataItem);
        if (rdi == null)
            return null;

        Element axisRoot = V5SpecHelper.getAncestor(rdi, "crosstabRows");
        if (axisRoot == null) {
            axisRoot = V5SpecHelper.getAncestor(rdi, "crosstabColumns");
        }

        return axisRoot;
    }

    /*
     * Return the opposite axis to the specified data item.
     */
    @Override
    public Element findOppositeAxis(String refDataItem) {
        Element thisAxis = findAxis(refDataItem);
        if (thisAxis != null) {
            if ("crosstabRows".equals(thisAxis.getName())) {
                // Null when the crosstab lacks the other axis.
                return thisAxis.getParent().element("crosstabColumns");
            } else {
                return thisAxis.getParent().element("crosstabRows");
            }
        }
        return null;
    }

    /*
     * For a given axis, return the crosstab node members.
     */
    @Override
    public List<Element> axisNodeMembers(Element axis) {
        return XMLUtility.selectNodes(axis, V5X.select("crosstabNodeMember"));
    }

    /*
     * For the given crosstab, return all crosstab node members, including the
     * default measure (if present).
     */
    @Override
    public List<Element> collectNodes() {
        // Built once and cached for this instance. The same list object is returned on every call,
        // so changes made by a caller, or later layout edits, are not reflected in a fresh lookup.
        if (nodes == null) {
            nodes = XMLUtility.selectNodes(_container, V5X.select("crosstabNodeMember"));
            Element defaultMeasure = _container.element("defaultMeasure");
            if (defaultMeasure != null) {
                if (nodes == null) {
                    nodes = new ArrayList<Element>();
                }
                // The default measure, when present, is always the last entry.
                nodes.add(defaultMeasure);
            }
        }
        return nodes;
    }

    /*
     * For the given crosstab, return all crosstab edge node members.
     */
    @Override
    public List<Element> collectEdgeNodes() {
        // Unlike collectNodes, this does a fresh selection on every call and never includes the
        // default measure.
        return XMLUtility.selectNodes(_container, V5X.select("crosstabNodeMember"));
    }

    /**
     * Sets action environment for this container object
     * 
     * @param actionEnv
     */
    @Override
    public void setActionEnv(ActionEnv actionEnv) {
        this.actionEnv = actionEnv;
    }

    @Override
    /**
     * get related layout items that have a sorting property set
     *@return List of related layout items (Element)
     */
    public Collection<Element> getLayoutSortItems() {
        return V5X.selectNodes(this.getContainerElement(), "crosstabNodeMember", "//V5X//CHILD", "sortList", "//V5X//CHILD", "sortItem");
    }

    @Override
    public Element changeDisplayType(ActionEnv env) throws ActionException {
        this.actionEnv = env;
        Element newDataContainerElement = null;
        ChangeDisplayTypeHelper.TargetDisplayType targetType = ChangeDisplayTypeHelper.getTargetDisplayType(env.getActionArguments());
        
        // Aggregate edges and set-parent nodes are removed before conversion, so only plain
        // members reach the chart edges.
        if(targetType == ChangeDisplayTypeHelper.TargetDisplayType.chart) {
            // Remove edges and set parent nodes
            this.removeAggregateEdges();
            this.removeSetParentNode(env.getRAPReport());
            newDataContainerElement = convertToChart(env.getActionArguments().getArgument("target"));
        } else if (targetType == ChangeDisplayTypeHelper.TargetDisplayType.list) {
            // Convertibility is checked before anything is removed, so a refused conversion leaves
            // the spec unchanged.
            if (!ifCanConvertToList()) {
                throw new ActionException(RAPMessageManager.convert("RAP_CANNOT_CONVERT_TO_LIST", actionEnv.getLocale()));
            }
            // Remove edges and set parent nodes
            this.removeUnionNodesOnNestedEdges();
            this.removeAggregateEdges();
            getV5Query().revertToRegularSet();
            this.removeSetParentNode(env.getRAPReport());
            newDataContainerElement = convertToList();
        } else if (targetType == ChangeDisplayTypeHelper.TargetDisplayType.crosstab) {
            // No conversion done on a crosstab
            return this.getContainerElement();
        }
        // if a new layout element was created - return that
        if (newDataContainerElement != null) {
            // Conversion rules are applied only when the action targets this container by its id.
            // Other containers converted in the same action skip them.
            if (actionEnv.getActionArg("id").equals(this.getID())) {
                ChangeDisplayTypeRulesProcessor rulesProcessor = new ChangeDisplayTypeRulesProcessor(env);
                rulesProcessor.applyChartConversionRules(getContainerElement(), newDataContainerElement);
                ChangeDisplayTypeHelper.stripConversionRulesNodes(newDataContainerElement);
            }
            // The new container takes over the crosstab's name.
            ChangeDisplayTypeHelper.setDataContainerName(newDataContainerElement, this._container.attributeValue("name"), env.getActionArguments());
            return newDataContainerElement;
        }
        
        // else use default implementation of convert data container
        return super.changeDisplayType(env);

    }

    /**
     * Remove the union nodes on the nested edges of both columns and rows.
     * 
     * At each nesting level that contains nested nodes, only the first
     * crosstabNode is kept and all its sibling crosstabNodes are removed.
     *      
     * @throws ActionException
     */
    public void removeUnionNodesOnNestedEdges() throws ActionException {
        Element crosstabColumns = V5X.selectSingleNode(getContainerElement(), "crosstabColumns");
        removeUnionNodesOnNestedEdge(crosstabColumns);
        
        Element crosstabRows = V5X.selectSingleNode(getContainerElement(), "crosstabRows");
        removeUnionNodesOnNestedEdge(crosstabRows);
    }

    /**
     * Helper method to recursively remove the Union nodes.
     * 
     * @param crosstabEdge
     * @throws ActionException
     */
    @SuppressWarnings("unchecked")
    private void removeUnionNodesOnNestedEdge(Element crosstabEdge) throws ActionException {
        if (crosstabEdge == null) {return;}
        // At each level, if any crosstabNode has nested nodes, only the first crosstabNode is kept
        // and its siblings are detached. Recursion follows only that first node, so nothing deeper
        // than a first node without nesting is visited.
        List<Element> crosstabNodeElements = (List<Element>)XMLUtility.selectNodes(crosstabEdge, V5X.selectImmediateChildren("crosstabNode"));
        if (ifContainsNestedNodes(crosstabNodeElements)) {
            Iterator<Element> crosstabNodeIterator = crosstabNodeElements.iterator();
            // ifContainsNestedNodes returned true only for a non-empty list, so this next() always
            // has an element.
            Element remainingCrosstabNode = crosstabNodeIterator.next();
            while (crosstabNodeIterator.hasNext()) {
                crosstabNodeIterator.next().detach();
            }
            removeUnionNodesOnNestedEdge((Element)remainingCrosstabNode.selectSingleNode(V5X.selectImmediateChildren("crosstabNestedNodes")));
        }
    }

    /**
     * Check if the crosstabNodeList contains nested Nodes.
     * 
     * @param crosstabNodeElements
     * @return
     */
    @SuppressWarnings("unchecked")
    private boolean ifContainsNestedNodes(List<Element> crosstabNodeElements) {
        // An empty list gives false, so an edge without nested levels keeps all of its nodes.
        for (Element crosstabNodeElement : crosstabNodeElements) {
            Element crosstabNestedNodes = (Element)crosstabNodeElement.selectSingleNode(V5X.selectImmediateChildren("crosstabNestedNodes"));
            if (crosstabNestedNodes != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walk every cell member, from column to row to nested and remove the aggregations for entire crosstab.
     * 
     */
    @SuppressWarnings("unchecked")
    public void removeAggregateEdges() {
        // The selection is a snapshot taken before any detach, so detaching nodes does not disturb
        // the loop. The all-aggregate test re-reads the tree each time, so it sees earlier
        // removals.
        List<Element> crosstabNodeMemberElements = XMLUtility.selectNodes(this.getContainerElement(), V5X.select("crosstabNodeMember"));
        for (Element crosstabNodeMember: crosstabNodeMemberElements) {
            if (ifAggregateCrosstabNodeMember(crosstabNodeMember)) {
                // Member, then crosstabNodeMembers, then crosstabNode: the whole node that holds
                // the aggregate is removed.
                Element crosstabNode = crosstabNodeMember.getParent().getParent();
                Element parent = crosstabNode.getParent();
                // Aggregate nodes are removed only when the same container also holds a
                // non-aggregate member. Example: with A and total(A) as siblings, the total is
                // removed, while an edge holding only aggregates is left intact.
                if (!ifCrosstabNodeMembersAllAggregate(parent)) {
                    crosstabNode.detach();
                }
            }
        }
    }

    /**
     * Remove the set_to_parent_node(s) in crosstab cells.
     * 
     * @param reportToModify 
     * @throws ActionException
     */
    @SuppressWarnings("unchecked")
    public void removeSetParentNode(RAPReport reportToModify) throws ActionException {
        List<Element> crosstabNodeMemberElements = XMLUtility.selectNodes(this.getContainerElement(), V5X.select("crosstabNodeMember"));
        for (Element crosstabNodeMember: crosstabNodeMemberElements) {
            if(ifHasChildrenSetNode(reportToModify, crosstabNodeMember.attributeValue("refDataItem"))) {
                // The whole crosstabNode holding the parent member is removed when a children set
                // of it is also shown in the crosstab.
                crosstabNodeMember.getParent().getParent().detach();
            }
        }
    }

    /**
     * Check if the item reference by RDI has child node in the query spec.
     * 
     * @param report 
     * @param parentRDI
     * @return
     * @throws ActionException
     */
    @SuppressWarnings("unchecked")
    public boolean ifHasChildrenSetNode(RAPReport report, String parentRDI) throws ActionException {
        V5QueryItem queryItem = new V5QueryItem(actionEnv, getV5Query(), getV5Query().findItem(parentRDI));
        // Two ways of matching. For items below the high-level spec types, look for another data
        // item whose expression is children(<this expression>). For member items, look for a
        // dataItemChildrenSet with the same MUN. In both cases the children set must itself be
        // shown by a crosstabNodeMember.
        if (!queryItem.evaluateHighLevelSpecTypes()) {
            String expression = queryItem.getQueryItemExpression();
            if (expression != null) {
                List<Element> dataItems = XMLUtility.selectNodes(this.getV5Query().getQuerySelection(), V5X.select("dataItem"));
                for(Element dataItem : dataItems) {
                    Element expressionE = (Element)dataItem.selectSingleNode(V5X.select("expression"));
                    if((expressionE) != null &&
                               isChildrenSetForm(expression, expressionE.getText()) &&
                               ifRDIReferencedByCrosstabNodeMember(dataItem.attributeValue("name"))) {
                        return true;
                    }
                }
            }
        } else if(queryItem.evaluate().equals(V5QueryItem.ItemType.member)) {
            Element munE = (Element)queryItem.getDOM().selectSingleNode(V5X.select("MUN"));
            if (munE != null) {
                String mun = munE.getText();
                List<Element> childrenSetDataItems = XMLUtility.selectNodes(this.getV5Query().getQuerySelection(), V5X.select("dataItemChildrenSet"));
                for(Element dataItem : childrenSetDataItems) {
                    Element childrenSetMUN = (Element)dataItem.selectSingleNode(V5X.select("MUN"));
                    if(childrenSetMUN != null &&
                        childrenSetMUN.getText().equals(mun) &&
                        ifRDIReferencedByCrosstabNodeMember(dataItem.attributeValue("name"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Helper to determine if parentExpression is in children looking form.
     * 
     * @param parentExpression
     * @param childrenSetExpression
     * @return
     */
    public static boolean isChildrenSetForm(String parentExpression, String childrenSetExpression) {
        // String.matches must cover the whole expression, with whitespace allowed at both ends and
        // inside the parentheses. For a parent expression X, "children( X )" matches, while
        // "children(X) + 1" does not. The function name is matched case-sensitively.
        parentExpression = V5Query.escapeRegExpression(parentExpression);
        return childrenSetExpression.matches("\\s*children\\(\\s*" + parentExpression + "\\s*\\)\\s*");
    }

    public boolean ifRDIReferencedByCrosstabNodeMember(String rdi) {
        return getContainerElement().selectSingleNode(V5X.select("crosstabNodeMember", "refDataItem", rdi)) != null;
    }

    /**
     * Check if all members of the crosstab edge are all aggregates.
     *  This is to check if the items are all aggregates and we do not
     *  leave last aggregate item on the edge.
     *
     * @param parent
     * @return
     */
    @SuppressWarnings("unchecked")
    private boolean ifCrosstabNodeMembersAllAggregate(Element parent) {
        // Only members of the immediate crosstabNode children are checked. An empty container
        // counts as all aggregate.
        List<Element> crosstabNodeMemberElements = V5X.selectNodes(parent, "//V5X//CHILD", "crosstabNode", "crosstabNodeMembers", "crosstabNodeMember");
        for(Element crosstabNodeMember : crosstabNodeMemberElements) {
            if (!ifAggregateCrosstabNodeMember(crosstabNodeMember)) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private boolean ifAggregateCrosstabNodeMember(Element crosstabNodeMember) {
        String rdi = crosstabNodeMember.attributeValue("refDataItem");
        //test if that node is a set and in drill behavior drill action is replaceItem
        Element dataItem = getV5Query().findItem(rdi);
        if (dataItem.getName().equals("dataItem")) {
            Element memberSet = V5X.selectSingleNode(getV5Query().getQueryElement(), "memberSet", "//V5X//ATTR", "refDataItem", rdi);
            if (memberSet != null) {
                Element drillDataItemBehavior = V5X.selectSingleNode(this._container.getDocument().getRootElement(), "drillQueryBehavior",
                        "//V5X//ATTR", "refQuery", this.getV5Query().getQueryName(), "drillDataItemBehavior", "//V5X//ATTR", "refDataItem", rdi);
                if (drillDataItemBehavior != null) {
                    // A member set whose drill behaviour replaces the item counts as an aggregate.
                    Element drillSimpleType = V5X.selectSingleNode(drillDataItemBehavior, "drillSimpleType", "//V5X//ATTR", "type", "replaceItem");
                    if (drillSimpleType != null) {
                        return true;
                    }
                }
            }
        }
        //test if the expression has aggregates like total/aggregate/average etc.
        V5QueryItem queryItem = new V5QueryItem(actionEnv, getV5Query(), dataItem);
        // Otherwise the member counts as an aggregate only if its expression has a known aggregate
        // form or it is an edge summary item.
        return (queryItem.getQueryItemExpression() != null && queryItem.isKnownAggregateForm()) ||
                dataItem.getName().equals("dataItemDimensionalEdgeSummary") ||
                dataItem.getName().equals("dataItemEdgeSummary");
    }

    /**
     * Create new chart element
     * 
     * @param targetDisplayType
     * @param columnRoot
     * @param rowRoot
     * @param measureNodes
     * @return
     * @throws ActionException
     */
    private Element createNewChart(String targetDisplayType, Element columnRoot, Element rowRoot, List<Element> measureNodes) throws ActionException {
        Element chartElement = ChangeDisplayTypeHelper.getNewChartElement(targetDisplayType, getContainerElement().getNamespace());
        ChangeDisplayTypeHelper.puffChart(chartElement);
        boolean swapAxes = ifSwapAxes(chartElement, rowRoot, columnRoot);
        Element defaultMeasure = getDefaultMeasureForChart(measureNodes);
        // The default measure is taken out of the list so that it is not also added as a plain
        // measure.
        if (defaultMeasure != null) {
            measureNodes.remove(defaultMeasure);
        }
        ChangeDisplayTypeHelper.populateMeasuresForChart(chartElement, measureNodes);
        V5Chart v5Chart = new V5Chart(chartElement);
        if (defaultMeasure != null) {
            v5Chart.setDefaultMeasure(defaultMeasure.attributeValue("refDataItem"));
            // see if there is the data format to apply from style in the header of crosstab list
            Element crosstabElement = defaultMeasure.getParent();
            if (crosstabElement != null) {
                // A data format on the crosstab fact cell takes priority. A member's own fact-cell
                // format is used only when the default is a crosstabNodeMember and the crosstab
                // has none.
                Element dataFormat = V5X.selectSingleNode(crosstabElement, "//V5X//CHILD", "crosstabFactCell", "style", "dataFormat");
                if(dataFormat == null && defaultMeasure.getName().equals("crosstabNodeMember")) {
                    dataFormat = V5X.selectSingleNode(defaultMeasure, "//V5X//CHILD", "factCell", "style", "dataFormat");
                }
                if (dataFormat != null) {
                    v5Chart.setDataFormatStyleOnDefaultMeasure((Element)dataFormat.clone());
                }
            }
            // remove the element after use
            defaultMeasure.detach();
        } else {
            // With no default measure, the template's default measure element is removed from the
            // chart.
            v5Chart.removeDefaultMeasure();
        }
        
        updateChartEdgeFromCrosstab(targetDisplayType, chartElement, columnRoot, rowRoot, swapAxes);
        // refQuery must be set before fixRefQuery runs on the chart.
        chartElement.addAttribute("refQuery", this.getContainerElement().attributeValue("refQuery"));
        ChangeDisplayTypeHelper.fixRefQuery(chartElement);
        ChangeDisplayTypeHelper.fixChartElement(chartElement);
        // if master detail exists - copy it to chart
        XMLUtility.cloneChildNode(chartElement, getContainerElement(), "masterDetailLinks");
        // Suppression is mapped using the same swap decision that placed the edges, so rows and
        // columns keep their meaning.
        copySuppressionToChart(chartElement, swapAxes);
        // clone conditional block - if it exists
        XMLUtility.cloneChildNode(chartElement, getContainerElement(), "noDataHandler");
        
        // If the chartElement is V2 chart, convert matrix definition to chart matrixElement
        ChangeDisplayTypeHelper.setMatrixElementForV2Chart(chartElement);

        return chartElement;
    }

    private Element getDefaultMeasureForChart(List<Element> measureNodes) {
        Element defaultMeasure = null;
        // A single measure becomes the default whatever its element type. With zero or several
        // measures, only an element named defaultMeasure qualifies, and otherwise the result is
        // null.
        if (measureNodes.size() != 1) {
            for (Element measureNode : measureNodes) {
                if ("defaultMeasure".equals(measureNode.getName())) {
                    defaultMeasure = measureNode;
                    break;
                }
            }
        } else {
            defaultMeasure = measureNodes.get(0);
        }
        return defaultMeasure;
    }

    /**
     * Creates a new list from the crosstab, mapping all columns and groups
     * to the new list and matching for each crosstab cell there is the same
     * list cell. The new list has references to the crosstab's query.
     * 
     * @param crosstabColumns
     * @param crosstabRows
     * @param measureNodes
     * @return the new list element
     * @throws ActionException
     */
    private Element createNewList(Element crosstabColumns, Element crosstabRows, List<Element> measureNodes) throws ActionException {
        Arguments arguments = this.actionEnv.getActionArguments();
        Element listElement = ChangeDisplayTypeHelper.getNewChartElement(arguments, this.getContainerElement().getNamespace());

        ChangeDisplayTypeHelper.puffChart(listElement);
        listElement.addAttribute("refQuery", this.getRefQuery());
        ChangeDisplayTypeHelper.fixRefQuery(listElement);
        // Collects copies of every referenced data item across all three passes.
        List<Element> dataItemsList = new ArrayList<Element>();
        // Order of the new list's columns: crosstab columns as groups first, then crosstab rows as
        // plain columns, then measures.
        updateListFromCrosstab(listElement, crosstabColumns, true, dataItemsList);
        updateListFromCrosstab(listElement, crosstabRows, false, dataItemsList);
        updateListFromMeasureNodes(listElement, measureNodes, dataItemsList);

        copySuppressionToList(listElement);

        return listElement;
    }

    /**
     * Called on a crosstab - converting to a chart type
     * 
     * @param targetDisplayType
     * @return
     * @throws ActionException
     */
    private Element convertToChart(String targetDisplayType) throws ActionException {
        // Remove drill-through as drill through points are no longer valid
        this.removeDrillThroughFromCrosstab();

        // get crosstab Rows and Columns nodes
        Element crosstabRows = (Element) this.getContainerElement().selectSingleNode(V5X.select("crosstabRows"));
        Element crosstabColumns = (Element) this.getContainerElement().selectSingleNode(V5X.select("crosstabColumns"));

        // check availability of at least one measure node
        List<Element> measureNodes = collectMeasures(crosstabRows, crosstabColumns);

        if (measureNodes.isEmpty()) {
            throw new ActionException(RAPMessageManager.convert("RAP_NOT_ENOUGH_MEASURES_FOR_CHART", actionEnv.getLocale()));
        }

        // Strip any measure set edge
        Iterator<Element> ite = measureNodes.iterator();
        while (ite.hasNext()) {
            if (isANSMeasureSet(ite.next())) {
                ite.remove();
            }
        }
        
        // Clear all measures if a measure is not used in chart
        if (ChartElements.noneMeasureEdgeCharts.contains(ChangeDisplayTypeHelper.getChartElementName(targetDisplayType))) {
            for (Element measureNode: measureNodes) {
                measureNode.detach();
            }
        }

        // check availability of at least one dimension node (row or column)
        if (crosstabColumns == null && crosstabRows == null) {
            throw new ActionException(RAPMessageManager.convert("RAP_NOT_ENOUGH_DIMENSIONS_FOR_CHART", actionEnv.getLocale()));
        }

        // create a new chart; it will convert axes etc.
        Element changedLayoutElement = createNewChart(targetDisplayType, crosstabColumns, crosstabRows, measureNodes);

        // insert the new changed layout element at the same location
        Element parentElement = this.getContainerElement().getParent();
        // The index is read before insertion. Adding at that index puts the new element exactly
        // where the crosstab was, and the crosstab moves one place later until it is detached.
        int index = parentElement.indexOf(this.getContainerElement());
        parentElement.content().add(index, changedLayoutElement);
        // remove old element
        this.getContainerElement().detach();

        return changedLayoutElement;
    }

    /**
     * Get measure nodes from row and column root
     * 
     * @param rowsRoot
     * @param columnsRoot
     * @return
     * @throws ActionException
     */
    private List<Element> collectMeasures(Element rowsRoot, Element columnsRoot) throws ActionException {
        // Order: row measures, column measures, then the default measure last.
        List<Element> measures = new ArrayList<Element>();
        measures.addAll(getContainedMeasure(rowsRoot));
        measures.addAll(getContainedMeasure(columnsRoot));
        // add default measure to the list if it exists
        Element defaultMeasure = (Element) this.getContainerElement().selectSingleNode(V5X.select("defaultMeasure"));
        if(defaultMeasure != null) {
            measures.add(defaultMeasure);
        }
        return measures;
    }

    /**
     * Called on a crosstab - converting to a list type
     * 
     * @return
     * @throws ActionException
     */
    private Element convertToList() throws ActionException {
        Element changedLayoutElement = null;
        Element crosstabRows = (Element) this.getContainerElement().selectSingleNode(V5X.select("crosstabRows"));
        Element crosstabColumns = (Element) this.getContainerElement().selectSingleNode(V5X.select("crosstabColumns"));
        // collect the measure nodes; measure sets cannot be converted
        List<Element> measureNodes = collectMeasures(crosstabRows, crosstabColumns);
        // Any measure set aborts the conversion before the list is built or the container
        // replaced.
        for (Element measureNode: measureNodes) {
            if (isANSMeasureSet(measureNode)) {
            throw new ActionException(RAPMessageManager.convert("RAP_CANNOT_CONVERT_TO_LIST", this.actionEnv.getLocale()));
            }
        }


        changedLayoutElement = createNewList(crosstabColumns, crosstabRows, measureNodes);
        // insert the new changed layout element at the same location
        Element parentElement = this.getContainerElement().getParent();
        int index = parentElement.indexOf(this.getContainerElement());
        parentElement.content().add(index, changedLayoutElement);
        // remove old element
        this.getContainerElement().detach();

        return changedLayoutElement;

    }

    /**
     * Find first crosstabNestedNode which has atleast first crosstabNode which
     * (or it's children) has atleast one simple measure
     * 
     * @param crosstabNestedNodes
     *            "crosstabRows", "crosstabColumns" or "crosstabNestedNodes"
     * @return contained measure nodes, possibly empty
     * @throws ActionException
     */
    public List<Element> getContainedMeasure(Element crosstabNestedNodes) throws ActionException {
        // Nested levels are followed down to the innermost one, and only its members are
        // considered. The result is never null, and it is empty unless that level qualifies as
        // numeric.
        if (crosstabNestedNodes != null) {
            Element containedNestedNodes = (Element) crosstabNestedNodes.selectSingleNode(V5X.select("crosstabNestedNodes"));
            if (containedNestedNodes != null) {
                return getContainedMeasure(containedNestedNodes);
            }
            if(ifContainedNodesAllNumeric(crosstabNestedNodes)) {
                return V5X.selectNodes(crosstabNestedNodes, "//V5X//CHILD", "crosstabNode", "//V5X//CHILD", "crosstabNodeMembers", "//V5X//CHILD", "crosstabNodeMember");
            }
        }
        return new ArrayList<Element>();
    }

    public boolean ifContainedNodesAllNumeric(Element crosstabEdgeNodes) throws ActionException {
        // Null input, or no members at this level, gives false. Members whose data item is not
        // found in the query are ignored.
        if (crosstabEdgeNodes == null) {
            return false;
        }
        boolean isAllNumeric = false;
        List<Element> crosstabNodeMemberElements = XMLUtility.selectNodes(crosstabEdgeNodes, V5X.selectImmediateChildren("crosstabNode")
                + V5X.subselectImmediateChildren("crosstabNodeMembers") + V5X.subselectImmediateChildren("crosstabNodeMember"));
        if (crosstabNodeMemberElements.size() == 0) {
            return false;
        }
        for (Element crosstabNodeMemberElement : crosstabNodeMemberElements) {
            Element dataItem = this.getV5Query().findItem(crosstabNodeMemberElement.attributeValue("refDataItem"));
            if (dataItem == null) {
                continue;
            }

            V5QueryItem queryItem = new V5QueryItem(actionEnv, this.getV5Query(), dataItem);
            isAllNumeric = false;
            if (queryItem.confirmIsNumeric()) {
                V5QueryItem.NumericSubType subType = queryItem.getNumericSubType();
                //check if it has no model item or is a measure
                if (V5QueryItem.NumericSubType.measure.equals(subType)
                        || ((queryItem.getProperties() != null) && (queryItem.getProperties().getModelItem() == null))) {
                    isAllNumeric = true;
                }
            }
            // If any of the contained nodes are not numeric -- return immediately
            if (!isAllNumeric) {
                break;
            }
        }
        return isAllNumeric;
    }

    /**
     * Creates a new query with a copied selection and copies the
     * detailFilters from the old query to the new one.
     * 
     * @param query
     * @return
     */
    public static V5Query createAndPopulateNewQuery(V5Query query) {
        // copy selection
        Element newQuerySelection = (Element) query.getQuerySelection().clone();
        // copy basic query element
        Element newQueryElement = V5SpecHelper.createNewQuery(query);
        // remove query selection and replace by newQuerySelection
        Element selection = newQueryElement.element("selection");
        selection.detach();
        newQueryElement.add(newQuerySelection);
        String newQueryName = newQueryElement.attributeValue("name");

        // copy also over detailFilters into the new query detailFilters
        Element sourceDetailFilters = query.getQueryElement().element("detailFilters");
        // Detail filters are cloned, so the two queries do not share filter elements.
        if (sourceDetailFilters != null) {
            newQueryElement.add((Element) sourceDetailFilters.clone());
        }

        return new V5Query(newQueryElement, newQueryName);
    }

    /**
     * Method for adding a crosstabNode that contains a reference to a single data item.
     * 
     * @param rdi
     *            to be inserted in the crosstabNodeMember - cannot be null or empty
     * @param dataFormat
     * @param crosstabRoot
     *            - where to add the crosstabNode element
     */
    public void insertCrosstabNodeOfRDI(String rdi, Element dataFormat, Element crosstabRoot) {

        // The new crosstabNode is appended after any existing nodes of the given root.
        Element crosstabNodeMember = crosstabRoot.addElement("crosstabNode").addElement("crosstabNodeMembers").addElement("crosstabNodeMember");
        crosstabNodeMember.addAttribute("refDataItem", rdi);
        crosstabNodeMember.addAttribute("edgeLocation", this.nextFreeEdge());

        Element dataItemLabel = DocumentHelper.makeElement(crosstabNodeMember, "contents/textItem/dataSource/dataItemLabel");
        dataItemLabel.addAttribute("refDataItem", rdi);

        // add default style, and data format to the fact cell only if present
        Element style = DocumentHelper.makeElement(crosstabNodeMember, "style");
        Element defaultStyle = DocumentHelper.makeElement(style, "defaultStyles/defaultStyle");
        defaultStyle.addAttribute("refStyle", "ml");
        if (dataFormat != null) {
            // dataFormat is added as it is, not copied. It must not already have a parent, because
            // dom4j rejects adding an element that already has one.
            Element factCellstyle = DocumentHelper.makeElement(crosstabNodeMember, V5X.getMakeElementPath("factCell", "style"));
            factCellstyle.add(dataFormat);
        }
    }

    /**
     * Adds the given RDI to the crosstab
     * 
     * @param rdi
     *            to be inserted in the crosstabNodeMember - cannot be null or empty
     * @param dataFormat
     */
    public void setDefaultMeasureForCrosstab(String rdi, Element dataFormat) {
        Element crosstabColumns = (Element) this.getContainerElement().selectSingleNode(V5X.select("crosstabColumns"));
        Element crosstabRows = (Element) this.getContainerElement().selectSingleNode(V5X.select("crosstabRows"));
        
        // Both axis elements must already exist. The measure goes onto an empty columns axis
        // first, then an empty rows axis. Only when both are filled does it become the default
        // measure labelled in the corner.
        if (crosstabColumns.elements().size() == 0) {
            insertCrosstabNodeOfRDI(rdi, dataFormat, crosstabColumns);
        } else if (crosstabRows.elements().size() == 0) {
            insertCrosstabNodeOfRDI(rdi, dataFormat, crosstabRows);
        } else {
            Element defaultMeasure = DocumentHelper.makeElement(this.getContainerElement(), "defaultMeasure");
            defaultMeasure.addAttribute("refDataItem", rdi);

            Element contentsElement = V5X.selectSingleNode(this.getContainerElement(), "crosstabCorner", "//V5X//CHILD", "contents");
            Element dataItemLabel = DocumentHelper.makeElement(contentsElement, "textItem/dataSource/dataItemLabel");
            dataItemLabel.addAttribute("refDataItem", rdi);

            // add data format to the fact cell only if present
            if (dataFormat != null) {
                Element crosstabFactCellStyle = DocumentHelper.makeElement(this.getContainerElement(), V5X.getMakeElementPath("crosstabFactCell", "style"));
                // As in insertCrosstabNodeOfRDI, dataFormat must be an element without a parent.
                if (crosstabFactCellStyle != null) {
                    crosstabFactCellStyle.add(dataFormat);
                }
            }
        }
    }

    /**
     * Updates the chart element from a seriesContainer element that can be
     * either columns or rows nodes. It can handle multi series and/or multi
     * values.
     * 
     * @param targetDisplayType
     * @param chartElement
     *            into which crosstab edges will be updated
     * @param columnRoot
     *            for crosstab column root node
     * @param rowRoot
     *            for crosstab row root node
     * @param swapAxes
     */
    private boolean updateChartEdgeFromCrosstab(String targetDisplayType, Element chartElement, Element columnRoot, Element rowRoot, boolean swapAxes) throws ActionException {
        boolean axesSwapped = false;

        Element categoryRoot = columnRoot;
        Element seriesRoot = rowRoot;
        // When swapping, crosstab rows become the chart categories and columns become the series.
        if (swapAxes) {
            categoryRoot = rowRoot;
            seriesRoot = columnRoot;
            axesSwapped = true;
        }

        updateChartCategoryFromCrosstab(chartElement, categoryRoot);
        updateChartSeriesFromCrosstab(targetDisplayType, chartElement, seriesRoot);

        return axesSwapped;
    }

    private boolean ifSwapAxes(Element chartElement, Element rowRoot, Element columnRoot) throws ActionException {
        // only swap rows and columns for pie charts
        if ("pieChart".equals(chartElement.getName()) || "v2_pieChart".equals(chartElement.getName())) {
            if (rowRoot == null) {
                return true;
            }
            // if there is only a single numeric member on the rows, swap
            @SuppressWarnings("unchecked")
            List<Element> crosstabNodeMemberElements = V5X.selectNodes(rowRoot, "crosstabNodeMember");
            if (crosstabNodeMemberElements.size() == 1) {
                V5QueryItem queryItem = new V5QueryItem(actionEnv, this.getV5Query(), this.getV5Query().findItem(crosstabNodeMemberElements.get(0).attributeValue("refDataItem")));
                if (queryItem.confirmIsNumeric()) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Updates the current chartElement from rootElement using the categoryName
     * to address categories edge name. Working for both columns and rows
     * seriesName params. Note that for multi measures conversion, measure names
     * will be come category labels and measure values will be series.
     * 
     * @param chartElement
     * @param crosstabRoot
     * @throws ActionException
     */
    private void updateChartCategoryFromCrosstab(Element chartElement, Element crosstabRoot) throws ActionException {
        Element categoryRoot = null;

        // Charts with no ordinal axis name are left untouched.
        if (ChartElements.ordinalAxis.get(chartElement.getName()) != null) {
            if (crosstabRoot != null) {
                Element ordinalEdge = DocumentHelper.makeElement(chartElement, ChartElements.ordinalAxis.get(chartElement.getName()));
                categoryRoot = DocumentHelper.makeElement(ordinalEdge, "chartNodes");
                populateChartEdgeFromCrosstabEdge(crosstabRoot, categoryRoot);
            } else {
                Element ordinalEdge = (Element) chartElement.selectSingleNode(V5X.select(ChartElements.ordinalAxis.get(chartElement.getName())));
                Element parent = ordinalEdge.getParent();
                // With no crosstab edge, the axis element is replaced by an empty one of the same
                // name, which drops any template content.
                ordinalEdge.detach();
                DocumentHelper.makeElement(parent, ChartElements.ordinalAxis.get(chartElement.getName()));
            }
        }
    }

    /**
     * Updates the current chartElement from rootElement using the seriesName to
     * address series edge name. Working for both columns and rows seriesName
     * params. Will convert series name only when crosstabRoot exists and skip
     * otherwise.
     * 
     * @param targetDisplayType
     * @param chartElement
     * @param crosstabRoot
     */
    private void updateChartSeriesFromCrosstab(String targetDisplayType, Element chartElement, Element crosstabRoot) throws ActionException {
        Element seriesRoot = null;
        if (ChartElements.legendEdgeName.get(chartElement.getName()) != null) {
            if (crosstabRoot != null) {
                Element seriesEdge = V5X.selectSingleNode(chartElement, ChartElements.legendEdgeName.get(chartElement.getName()));
                // Combo charts keep their series under the first child of the legend edge. V2
                // combos go one level further, into the subtype for the target display type, which
                // is created if absent.
                if (ChartElements.comboChart.contains(chartElement.getName())) {
                    seriesEdge = (Element) seriesEdge.elements().get(0);
                    // for V2 charts use the legend edge subtype of the given targetDisplayType
                    if (V5Chart.isV2Chart(chartElement)) {
                        String legendEdgeSubTypeName = ChangeDisplayTypeHelper.getLegendEdgeSubTypeName(targetDisplayType);
                        Element seriesEdgeSubType = (Element) chartElement.selectSingleNode(V5X.select(legendEdgeSubTypeName));
                        if(seriesEdgeSubType == null) {
                            seriesEdgeSubType = seriesEdge.addElement(legendEdgeSubTypeName);
                        }
                        seriesEdge = seriesEdgeSubType;
                    }
                }
                seriesRoot = DocumentHelper.makeElement(seriesEdge, "chartNodes");
                populateChartEdgeFromCrosstabEdge(crosstabRoot, seriesRoot);
            } else {
                Element legendEdge = (Element) chartElement.selectSingleNode(V5X.select(ChartElements.legendEdgeName.get(chartElement.getName())));
                // With no crosstab edge, combo charts lose leaf elements named like the legend
                // edge, gauge charts keep their legend edge, and other charts drop it.
                if (ChartElements.comboChart.contains(chartElement.getName())) {
                    V5SpecHelper.removeLeafNodesByName(chartElement, legendEdge.getName());
                } else if (!"v2_gaugeChart".equals(chartElement.getName())) {
                    legendEdge.detach();
                }
            }
        }
    }

    /**
     * Update the list element columns and grouping from the crosstab element,
     * unless the crosstab edge contains a numeric item.
     * 
     * @param listElement
     *            where to update the columns and grouping
     * @param crosstabElements
     *            the crosstab element containing edge store for group, or
     *            measure column
     * @param group
     *            true for row or column grouping; false for simple columns
     * @param dataItemsList
     *            list of all data items
     */

    public void updateListFromCrosstab(Element listElement, Element crosstabElements, boolean group, List<Element> dataItemsList) throws ActionException {
        if (crosstabElements == null) {
            return;
        }
        List<Element> crosstabNodeMembers = new ArrayList<Element>();
        // Only the first member of the first top-level crosstabNode is taken, followed by the
        // first crosstabNode at each nested level. Sibling nodes are not converted.
        Element crosstabNodeMember = (Element) crosstabElements.selectSingleNode(V5X.selectImmediateChildren("crosstabNode")
                + V5X.subselectImmediateChildren("crosstabNodeMembers") + V5X.subselectImmediateChildren("crosstabNodeMember"));
        if (crosstabNodeMember != null) {
            // make sure we're not adding a measure to the groups
            V5QueryItem queryItem = new V5QueryItem(actionEnv, this.getV5Query(), this.getV5Query().findItem(crosstabNodeMember.attributeValue("refDataItem")));
            // Numeric members are skipped so that measures never become groups.
            if (!queryItem.confirmIsNumeric()) {
                crosstabNodeMembers.add(crosstabNodeMember);
            }
        }
        // drill into the nested elements, keep adding them in the temp list if
        // they aren't measures.
        Element crosstabNestedNodes = (Element) crosstabElements.selectSingleNode(V5X.selectImmediateChildren("crosstabNode")
                + V5X.subselectImmediateChildren("crosstabNestedNodes"));
        while (crosstabNestedNodes != null) {
            Element crosstabNode = (Element) crosstabNestedNodes.selectSingleNode(V5X.selectImmediateChildren("crosstabNode"));
            if (crosstabNode == null)
                break;
            // Every nested crosstabNode followed here must contain a member, because its data item
            // is looked up without a null check.
            crosstabNodeMember = (Element) crosstabNode.selectSingleNode(V5X.selectPath("//V5X//CHILD", "crosstabNodeMembers", "//V5X//CHILD", "crosstabNodeMember"));
            V5QueryItem queryItem = new V5QueryItem(actionEnv, this.getV5Query(), this.getV5Query().findItem(crosstabNodeMember.attributeValue("refDataItem")));
            if (!queryItem.confirmIsNumeric()) {
                crosstabNodeMembers.add(crosstabNodeMember);
            }
            crosstabNestedNodes = (Element) crosstabNode.selectSingleNode(V5X.selectPath("//V5X//CHILD", "crosstabNestedNodes"));
        }

        // Can only create a listGroups element if there's a group
        Element listGroups = null;
        if (group) {
            if (crosstabNodeMembers.size() > 0) {
                // makeElement reuses an existing listGroups, so the column groups and a later call
                // add to the same element.
                listGroups = DocumentHelper.makeElement(listElement, "listGroups");
            } else {
                // check if listGroups element is empty in the listElement, if
                // yes, then remove
                // the empty element from listElement
                Element listGroupsElement = (Element) listElement.selectSingleNode(V5X.select("listGroups"));

                // checking for the empty element
                if (listGroupsElement != null) {
                    // checking if the listGroup element is present or not
                    Element listGroupElement = (Element) listGroupsElement.selectSingleNode(V5X.select("listGroup"));

                    // if it is just an empty listGroups element, remove that
                    if (listGroupElement == null) {
                        listGroupsElement.detach();
                    }
                }

            }
        }
        for (int i = 0; i < crosstabNodeMembers.size(); i++) {
            Element currentCrosstabNodeMember = crosstabNodeMembers.get(i);
            // create a listColumn based on the entire subtree
            createListColumnFromCrosstabNodeMember(listElement, currentCrosstabNodeMember, group, dataItemsList);
            // Groups are added outermost first, matching the nesting order.
            if (group) {
                Element listGroup = listGroups.addElement("listGroup");
                if (listGroup != null) {
                    listGroup.addAttribute("refDataItem", currentCrosstabNodeMember.attributeValue("refDataItem"));
                }
            }
        }

        // to remove listGroups if empty, add it in the last
        Element listGroupsElement = (Element) listElement.selectSingleNode(V5X.select("listGroups"));
        // A listGroups left without any content is removed, so a crosstab without groups leaves no
        // empty element.
        if (listGroupsElement != null) {
            if (listGroupsElement.nodeCount() == 0) {
                listGroupsElement.detach();
            }
        }
    }

    /**
     * Update the list element columns from all measure nodes in the crosstab.
     * 
     * @param listElement
     *            where to update the columns
     * @param measureNodes
     */
    private void updateListFromMeasureNodes(Element listElement, List<Element> measureNodes, List<Element> dataItemsList) {
        if (measureNodes == null) {
            return;
        }
        // The default measure comes from the defaultMeasure element or, failing that, from a
        // crosstabCorner that carries a refDataItem. Its column is written first.
        Element defaultMeasure = (Element) this.getContainerElement().selectSingleNode(V5X.select("defaultMeasure"));
        if (defaultMeasure == null) {
            Element crosstabCorner = (Element) this.getContainerElement().selectSingleNode(V5X.select("crosstabCorner"));
            if (crosstabCorner != null) {
                defaultMeasure = (Element) crosstabCorner.selectSingleNode(V5X.selectByAttr("refDataItem"));
            }
        }
        if (defaultMeasure != null) {
            createListColumnFromCrosstabNodeMember(listElement, defaultMeasure, false, dataItemsList);
        }
        int measureNodesSize = measureNodes.size();
        for (int i = 0; i < measureNodesSize; i++) {
            Element currentMeasureNode = measureNodes.get(i);
            if (defaultMeasure == null) {
                createListColumnFromCrosstabNodeMember(listElement, currentMeasureNode, false, dataItemsList);
            } else {
                // after confirming that defaultMeasure is present, don't add
                // the default measureNode again
                if (!defaultMeasure.attributeValue("refDataItem").equals(currentMeasureNode.attributeValue("refDataItem"))) {
                    createListColumnFromCrosstabNodeMember(listElement, currentMeasureNode, false, dataItemsList);
                }
            }
        }
    }

    /**
     * Creates a <listColumn> element and all its children given a
     * crosstabNodeMember. listColumnTitle and its style and properties akin to
     * the crosstabNodeMember and listColumnBody and its data format and
     * listColumnRowSpan (if grouped) is added.
     * 
     * @param listElement
     *            into which this listColumn will be added
     * @param crosstabNodeMember
     *            on which the crosstab layout elements will be derived
     * @param grouped
     * @param dataItemsList
     *            list collecting copies of the referenced data items
     */

    public void createListColumnFromCrosstabNodeMember(Element listElement, Element crosstabNodeMember, boolean grouped, List<Element> dataItemsList) {
        if (crosstabNodeMember == null) {
            return;
        }
        // The data item must exist in the query. Its copy is recorded even when the list has no
        // listColumns and no column is built.
        Element dataItem = this.getV5Query().findItem(crosstabNodeMember.attributeValue("refDataItem")).createCopy();
        dataItemsList.add(dataItem);
        Element listColumns = (Element) listElement.selectSingleNode(V5X.select("listColumns"));
        if (listColumns == null) {
            return;
        }
        Element listColumn = listColumns.addElement("listColumn");

        Element listColumnTitle = listColumn.addElement("listColumnTitle");
        Element listColumnTitleStyle = listColumnTitle.addElement("style").addElement("defaultStyles").addElement("defaultStyle");
        listColumnTitleStyle.addAttribute("refStyle", "lt");
        Element textItemOfList = listColumnTitle.addElement("contents").addElement("textItem");
        Element dataItemLabel = textItemOfList.addElement("dataSource").addElement("dataItemLabel");
        dataItemLabel.addAttribute("refDataItem", crosstabNodeMember.attributeValue("refDataItem"));
        Element textItem = V5X.selectSingleNode(crosstabNodeMember, "//V5X//CHILD", "contents", "textItem");

        if (textItem != null) {
            @SuppressWarnings("unchecked")
            Iterator<Element> ite = textItem.elements().iterator();
            while (ite.hasNext()) {
                Element child = ite.next();
                // The label is rebuilt from the data item label. Every other child of the crosstab
                // text item is copied, but not its data source.
                if (!child.getName().equals("dataSource")) {
                    textItemOfList.add(child.createCopy());
                }
            }
        }
        Element xmlAttributes = crosstabNodeMember.element("XMLAttributes");
        if (xmlAttributes != null) {
            listColumnTitle.add(xmlAttributes.createCopy());
        }
        Element listColumnBody = listColumn.addElement("listColumnBody");
        Element listColumnBodyStyle = listColumnBody.addElement("style").addElement("defaultStyles").addElement("defaultStyle");
        listColumnBodyStyle.addAttribute("refStyle", "lc");
        Element listColumnBodyContents = listColumnBody.addElement("contents").addElement("textItem").addElement("dataSource").addElement("dataItemValue");
        listColumnBodyContents.addAttribute("refDataItem", crosstabNodeMember.attributeValue("refDataItem"));

        if ("defaultMeasure".equals(crosstabNodeMember.getName())) {
            // Format precedence for the default measure: crosstab fact cell, then the fact cell of
            // the member with the same data item. If no such member exists and the crosstab lacks
            // one of its axes, the first member's fact-cell format is used.
            Element dataFormat = V5X.selectSingleNode(crosstabNodeMember.getParent(), "//V5X//CHILD", "crosstabFactCell", "style", "dataFormat");
            // find matching crosstabNodeMember
            if (dataFormat == null) {
                Element matchingCrosstabNodeMember = selectSingleNode("crosstabNodeMember", "//V5X//ATTR", "refDataItem", crosstabNodeMember.attributeValue("refDataItem"));
                if (matchingCrosstabNodeMember != null) {
                    dataFormat = V5X.selectSingleNode(matchingCrosstabNodeMember, "//V5X//CHILD", "factCell", "style", "dataFormat");
                } else {
                    if (!(this._container.element("crosstabColumns") != null && this._container.element("crosstabRows") != null)) {
                        dataFormat = this.selectSingleNode("crosstabNodeMember", "//V5X//CHILD", "factCell", "style", "dataFormat");
                    }
                }
            }
            if (dataFormat != null) {
                Element style = DocumentHelper.makeElement(listColumn, V5X.getMakeElementPath("listColumnBody", "style"));
                if (style != null) {
                    style.add((Element) dataFormat.clone());
                }
            }
        } else {
            // if data format exists on crosstabNodeMember - apply to list column
            Element dataFormatOfCrosstabNodeMember = V5X.selectSingleNode(crosstabNodeMember, "//V5X//CHILD", "style", "dataFormat");
            if (dataFormatOfCrosstabNodeMember != null) {
                Element style = DocumentHelper.makeElement(listColumn, "style");
                style.add((Element) dataFormatOfCrosstabNodeMember.clone());
            }

            // and if data format exists in fact cell of crosstabNodeMember -
            // apply to list body
            Element dataFormatOfFactCellOfCrosstabNodeMember = V5X.selectSingleNode(crosstabNodeMember, "//V5X//CHILD", "factCell", "style", "dataFormat");
            if (dataFormatOfFactCellOfCrosstabNodeMember != null) {
                Element style = DocumentHelper.makeElement(listColumn, V5X.getMakeElementPath("listColumnBody", "style"));
                style.add((Element) dataFormatOfFactCellOfCrosstabNodeMember.clone());
            }
        }

        // Grouped columns span rows by their own data item.
        if (grouped) {
            Element listColumnRowSpan = listColumnBody.addElement("listColumnRowSpan");
            listColumnRowSpan.addAttribute("refDataItem", crosstabNodeMember.attributeValue("refDataItem"));
        }
    }

    /**
     * Number of measures contained in the crosstab. It may be 0
     */
    public int getNumberOfMeasuresForChangeDisplayType(ActionEnv env) throws ActionException {
        // Counting runs the same pruning as a list conversion, so the spec is changed as a side
        // effect. Counting on a spec that is later converted gives the same pruned edges.
        setActionEnv(env);
        // Remove edges and set parent nodes
        removeUnionNodesOnNestedEdges();
        removeAggregateEdges();
        removeSetParentNode(env.getRAPReport());
        Element columns = getContainerElement().element("crosstabColumns");
        Element rows = getContainerElement().element("crosstabRows");
        Element columnEdge = V5SpecHelper.getInnerMostNestedCrosstabNodes(columns);
        Element rowEdge = V5SpecHelper.getInnerMostNestedCrosstabNodes(rows);
        columnEdge = (columnEdge == null) ? columns : columnEdge;
        rowEdge = (rowEdge == null) ? rows : rowEdge;

        // Example: two numeric members on the innermost column level, a non-numeric innermost row
        // level and a default measure give 2 + 0 + 1 = 3.
        int numberOfMeasures = getContainedMeasure(columnEdge).size();
        numberOfMeasures += getContainedMeasure(rowEdge).size();
        numberOfMeasures += ((getDefaultMeasure() != null) ? 1 : 0);

        return numberOfMeasures;

    }
    
    /**
     * Add a <chartNode> or <chartNestedNodes> to the chart from a crosstab
     * user hierarchy (list of nodes).
     * 
     * @param crosstabRoot
     *            where X,columns and Y,rows hierarchical nodes are stored.
     * @param chartRoot
     *            where to add chart Element.
     * @throws ActionException
     */
    @SuppressWarnings("unchecked")
    private void populateChartEdgeFromCrosstabEdge(Element crosstabRoot, Element chartRoot) throws ActionException {
        List<Element> crosstabNodeElements = XMLUtility.selectNodes(crosstabRoot, V5X.selectImmediateChildren("crosstabNode"));
        for (Element crosstabNode : crosstabNodeElements) {
            List<Element> crosstabNodeMemberElments = XMLUtility.selectNodes(crosstabNode, V5X.selectImmediateChildren("crosstabNodeMembers")
                    + V5X.subselectImmediateChildren("crosstabNodeMember"));
            Element chartNode = null;
            // For axes where only measures are shown
            if (crosstabNodeMemberElments.size() > 0) {
                chartNode = createChartNodeFromCrosstabNode(crosstabNodeMemberElments, chartRoot);
            }
            // check for nested nodes element and recurse into it
            Element crosstabNestedNodes = (Element) crosstabNode.selectSingleNode(V5X.selectImmediateChildren("crosstabNestedNodes"));
            if (crosstabNestedNodes != null && chartNode != null) {
                Element nestedNode = (Element) crosstabNestedNodes.selectSingleNode(V5X.select("crosstabNode"));
                Element chartNestedNodes = DocumentHelper.makeElement(chartNode, "chartNestedNodes");
                populateChartEdgeFromCrosstabEdge(crosstabNestedNodes, chartNestedNodes);
                // A nested level that produced nothing is removed again so that no empty
                // chartNestedNodes remains.
                if (chartNestedNodes.elements().size() == 0) {
                    chartNestedNodes.detach();
                }
            }
        }
    }

    private Element createChartNodeFromCrosstabNode(List<Element> crosstabNodeMemberElments, Element chartRoot) {
        Element chartNode = chartRoot.addElement("chartNode");
        Element chartNodeMembers = chartNode.addElement("chartNodeMembers");
        for (Element crosstabNodeMember : crosstabNodeMemberElments) {
            createChartNodeMemberFromCrosstabNodeMember(crosstabNodeMember, chartNodeMembers);
        }
        return chartNode;
    }
    
    /*
     * For the given crosstab node member, copy the children and add it to the
     * provided chart node members element.
     */
    private static void createChartNodeMemberFromCrosstabNodeMember(Element crosstabNodeMember, Element chartNodeMembers) {
        Element chartNodeMember = chartNodeMembers.addElement("chartNodeMember");
        chartNodeMember.addAttribute("refDataItem", crosstabNodeMember.attributeValue("refDataItem"));
        // copy over all textItems into the chart
        @SuppressWarnings("unchecked")
        List<Element> textItems = V5X.selectNodes(crosstabNodeMember, "//V5X//CHILD", "contents", "textItem");
        Element chartContents = DocumentHelper.makeElement(chartNodeMember, "chartContents");
        for (Element textItem : textItems) {
            // make sure useDetailValue attribute is not included
            Attribute useDetailValueAttr = textItem.attribute("useDetailValue");
            if (useDetailValueAttr != null) {
                textItem.remove(useDetailValueAttr);
            }
            // make sure displayForOrientation attribute is not present
            Attribute displayForOrientationAttr = textItem.attribute("displayForOrientation");
            if (displayForOrientationAttr != null) {
                textItem.remove(displayForOrientationAttr);
            }
            // Copied under the chart element name in the crosstab's namespace.
            chartContents.add(textItem.createCopy(new QName("chartTextItem", crosstabNodeMember.getNamespace())));
        }

        XMLUtility.cloneChildNode(chartNodeMember, crosstabNodeMember, "sortList");
        XMLUtility.cloneChildNode(chartNodeMember, crosstabNodeMember, "propertyList");
        
        // if data format exists on crosstab node member
        Element dataFormatOfCrosstabNodeMember = V5X.selectSingleNode(crosstabNodeMember, "//V5X//CHILD", "style", "dataFormat");
        // if data format exists on crosstab fact cell of crosstab node member - that takes priority
        Element dataFormatOfFactCellOfCrosstabNodeMember = V5X.selectSingleNode(crosstabNodeMember, "//V5X//CHILD", "factCell", "style", "dataFormat");
        Element dataFormat = null;
        // The fact-cell format has priority over the member's own style format.
        if(dataFormatOfFactCellOfCrosstabNodeMember != null) {
            dataFormat = (Element)dataFormatOfFactCellOfCrosstabNodeMember.clone();
        } else if(dataFormatOfCrosstabNodeMember != null) {
            dataFormat = (Element)dataFormatOfCrosstabNodeMember.clone();
        }
        if(dataFormat != null) {
            Element style = DocumentHelper.makeElement(chartNodeMember, "style");
            style.add(dataFormat);
        }

        // copy over XMLAttributes under the chartNodeMember from crosstabNodeMember
        Element xmlAttributes = crosstabNodeMember.element("XMLAttributes");
        if (xmlAttributes != null) {
            chartNodeMember.add(xmlAttributes.createCopy());
        }
    }
    
    /*
     * Copies the crosstab suppress element to the new chart element. The
     * chart suppress uses "categoriesAndSeries", "categories" and "series"
     * where the crosstab uses "rowsAndColumns", "rows" and "columns".
     */
    private void copySuppressionToChart(Element chartElement, boolean axesSwapped) {
        Element crosstabSuppress = this.getContainerElement().element("crosstabSuppress");
        if (crosstabSuppress == null) {
            return;
        }
        Element chartSuppress = (Element) crosstabSuppress.clone();
        chartSuppress.setQName(new QName("chartSuppress", chartElement.getNamespace()));
        chartElement.add(chartSuppress);
        // update the chartSuppresses 'type' attribute to have a valid values
        // instead of the corresponding crosstab values
        String type = crosstabSuppress.attributeValue("type");
        // Mapping of suppression types. With no swap, crosstab rows become chart series and
        // columns become categories. With a swap it is the reverse. Example: "rows" becomes
        // "series" unless the axes were swapped.
        if ("rowsAndColumns".equals(type)) {
            type = "categoriesAndSeries";
        } else if ("rows".equals(type)) {
            type = axesSwapped ? "categories" : "series";
        } else if ("columns".equals(type)) {
            type = axesSwapped ? "series" : "categories";
        }
        chartSuppress.addAttribute("type", type);
    }

    /*
     * Copies the crosstab suppress to the list element, dropping its 'type'
     * attribute.
     */
    private void copySuppressionToList(Element listElement) {
        Element crosstabSuppress = (Element) this.getContainerElement().selectSingleNode(V5X.select("crosstabSuppress"));
        if (crosstabSuppress == null) {
            return;
        }
        Element listSuppress = (Element) crosstabSuppress.clone();
        listSuppress.setQName(new QName("listSuppress", crosstabSuppress.getNamespace()));
        // The crosstab type values have no list equivalent, so the attribute is dropped.
        listSuppress.remove(listSuppress.attribute("type"));
        listElement.add(listSuppress);
    }
    
    /**
     * Apply the conditional block expression on a crosstab based on locale
     * 
     * If the data container is empty, it is translated into 'There is no data
     * for this report.' or applicable text
     * 
     * @param localeValue
     *            locale value for no data text
     */
    @Override
    public void setNoDataHandler(String localeValue) {
        String localeVariableName = "locale";
        // default to locale to English if none is found
        localeValue = localeValue == null || localeValue.length() == 0 ? "en" : localeValue;
        Element noDataHandler = this.getContainerElement().element("noDataHandler");
        Element textItem = null;
        // The handler is created only once. Later calls add only missing locale variants to the
        // text item created here.
        if (noDataHandler == null) {
            // check if conditional block already exists
            // if not, insert new element into layout spec
            textItem = DocumentHelper.makeElement(this.getContainerElement(), "noDataHandler/contents/block/contents/textItem");
            textItem.addAttribute("name", "RAP_NDH_" + this._container.attributeValue("name"));
            Element staticValue = DocumentHelper.makeElement(textItem, "dataSource/staticValue");
            staticValue.setText(RAPMessageManager.convert("NO_DATA_MESSAGE", localeValue));
            // update noDataHandler reference
            noDataHandler = this.getContainerElement().element("noDataHandler");
        }

        // textItem should exist
        textItem = V5X.selectSingleNode(noDataHandler, "textItem", "//V5X//ATTR", "name", "RAP_NDH_" + this._container.attributeValue("name"));
        if (textItem != null) {

            // check if conditional handler for a given locale exists, if not,
            // add a new handler
            Element conditionalDataSource = V5X.selectSingleNode(textItem, "conditionalDataSource", "//V5X//ATTR", "refVariableValue", localeValue);
            // Each locale is added once, both as a variable value and as a conditional text. A
            // repeated call for the same locale changes nothing here.
            if (conditionalDataSource == null) {
                V5Variables v5Variables = new V5Variables(this.getContainerElement().getDocument().getRootElement());
                Element eLocale = v5Variables.addLocaleVariable(localeVariableName);
                v5Variables.addVariableValue(eLocale, localeValue);
                String message = RAPMessageManager.convert("NO_DATA_MESSAGE", localeValue);
                V5Style v5Style = new V5Style();
                v5Style.setConditionalText(textItem, localeVariableName, localeValue, message);

            }
        }
        this.encloseNoDataHandlerWithTaggedBlock();
    }
    
    /**
     * Delete an item from crosstab and related aggregates
     * 
     * @param selectedCell
     *            the cell containing the nested structure for the crosstabNode
     */
    @Override
    public void delete(SelectedCell selectedCell) {
        Element itemToDelete = findSelectedNodeMember(selectedCell);
        
        // Aggregates are looked up before the item is deleted, because findAggregatesOfItem finds
        // the item by name in the layout and walks its siblings. After the deletion that lookup
        // could not succeed.
        if(itemToDelete != null) {
            List<String> aggregates = this.findAggregatesOfItem(itemToDelete.attributeValue("refDataItem"));
            deleteCrosstabNodeMember(itemToDelete);
            if(aggregates != null) {
                for(String aggregate : aggregates) {
                    // findItem can return null here, and deleteCrosstabNodeMember ignores null.
                    Element aggregateElement = this.findItem(aggregate);    
                    deleteCrosstabNodeMember(aggregateElement);
                }
            }
            
            
        }
    }
    
    /*
     * Delete the crosstab node member element and every ancestor that becomes
     * empty, then promote nested nodes of the containing crosstab node.
     */
    public void deleteCrosstabNodeMember(Element itemToDelete) {
        if (itemToDelete != null) {
            String rdi = itemToDelete.attributeValue("refDataItem");
            // Grab its ancestor so we know where to modify things after
            // we've removed the given element
            Element crosstabNode = V5SpecHelper.getAncestor(itemToDelete, "crosstabNode");
            Element parentOfItemToDelete = itemToDelete.getParent();
            itemToDelete.detach();
            // for any empty parent element, we must detach it up the ancestry. The bottom most ancestor is first
            while (parentOfItemToDelete.elements().size() == 0) {
                itemToDelete = parentOfItemToDelete;
                parentOfItemToDelete = parentOfItemToDelete.getParent();
                itemToDelete.detach();
            }
            // Promotion runs after the emptied elements are gone. A crosstabNode that lost its
            // member but still has nested nodes is then replaced by those nested nodes.
            promoteNestedCrosstabNodes(crosstabNode);
            V5SpecHelper.removeContainedMasterDetail(_container, rdi);
            // The shared fact cell is kept only while a default measure exists or both axes
            // remain. Otherwise it is dropped along with the removed member.
            if (!shouldKeepCrosstabFactCell()) {
                Element crosstabFactCell = this._container.element("crosstabFactCell");
                if (crosstabFactCell != null) {
                    crosstabFactCell.detach();
                }
            }
        }
    }

    /*
     * Checks if the crosstab fact cell should remain: 
     *     - if it contains a default measure
     * 
     *  - or if there are rows and columns
     */
    private boolean shouldKeepCrosstabFactCell() {
        if (this._container.element("defaultMeasure") != null) {
            return true;
        }
        if(this._container.element("crosstabRows") != null && this._container.element("crosstabColumns") != null) {
            return true;
        }
        return false;
    }

    /*
     * Search the sibling crosstab nodes of the given item for aggregates that
     * are derived from it.
     */
    @SuppressWarnings("unchecked")
    public List<String> findAggregatesOfItem(String itemName) {
        List<String> aggregatesList = null;

        // The item must be present in the layout, because its crosstabNode ancestor is
        // dereferenced directly.
        Element itemToRemove = this.findItem(itemName);
        Element parentCrosstabNode = V5SpecHelper.getAncestor(itemToRemove, "crosstabNode");
        Element crosstabNodeContainer = parentCrosstabNode.getParent();

        if (crosstabNodeContainer != null) {
            // Only crosstabNodes that share the item's container are examined, including the
            // item's own node. Aggregates placed at other nesting levels are not found.
            for (Element crosstabNode : (List<Element>) crosstabNodeContainer.elements("crosstabNode")) {
                List<Element> crosstabNodeMembers = V5X.selectNodes(crosstabNode, "//V5X//CHILD", "crosstabNodeMembers", "crosstabNodeMember");
                for (Element crosstabNodeMember : crosstabNodeMembers) {
                    V5Query v5Query = this.getV5Query();
                    String otherItemName = crosstabNodeMember.attributeValue("refDataItem");
                    V5QueryItem qi = new V5QueryItem(actionEnv, v5Query, v5Query.findItem(otherItemName));
                    if (qi.isKnownAggregateForm(itemName)) {
                        // The result is null, not an empty list, when no aggregate is found.
                        // Callers must check for null.
                        if (aggregatesList == null) {
                            aggregatesList = new ArrayList<String>();
                        }
                        aggregatesList.add(otherItemName);
                    }
                }
            }
        }

        return aggregatesList;
    }
    
    /**
     * promote nested node up a level - in an edge that had a crosstab node with
     * nested crosstab nodes, the crosstab node is replaced by its nested
     * crosstab nodes
     */
    private void promoteNestedCrosstabNodes(Element crosstabNodeWithNestedNodes) {
        // Check if selected node has any nested nodes -- if so promote them
        Element crosstabNestedNodesElement = crosstabNodeWithNestedNodes.element("crosstabNestedNodes");
        // Only a crosstabNode with a crosstabNestedNodes child is changed. Example: siblings [A,
        // B(nested C, D), E] become [A, C, D, E].
        if ("crosstabNode".equals(crosstabNodeWithNestedNodes.getName()) && crosstabNestedNodesElement != null) {
            // get the list of all the crosstab nodes
            Element originalNodeListContainer = crosstabNodeWithNestedNodes.getParent();
            // get the crosstabNodes 'owner.'
            // Could be crosstabColums or crosstabRows or crosstabNestedNodes
            Element parentOfNodeListContainer = originalNodeListContainer.getParent();
            // Create a copy of nodeList without its contents
            Element finalNodeListContainer = V5SpecHelper.shallowCopy(originalNodeListContainer);
            @SuppressWarnings("unchecked")
            List<Element> originalNodeList = (List<Element>) originalNodeListContainer.elements();
            // Iterate over the contents of the nodeList - adding it to/not adding it to
            // finalNodeList based on condition
            for (Element node : originalNodeList) {
                if (node == crosstabNodeWithNestedNodes) {
                    // In case of a selected crosstabNode with nested nodes;
                    // add its nested trickle-down nodes to finalNodeList
                    @SuppressWarnings("unchecked")
                    List<Element> nodesInNestedNodes = (List<Element>) crosstabNestedNodesElement.elements("crosstabNode");
                    for (Element nestedNode : nodesInNestedNodes) {
                        // Every kept node is a clone. References obtained earlier into the old
                        // container now point at detached elements.
                        finalNodeListContainer.add((Element) nestedNode.clone());
                    }
                } else {
                    // re-add to finalNodeList every other node
                    finalNodeListContainer.add((Element) node.clone());
                }
            }
            // The original container is detached only after all clones have been taken from it.
            originalNodeListContainer.detach();
            // The rebuilt container is appended as the last child of its parent, not put back at
            // its old position among the parent's children.
            parentOfNodeListContainer.add(finalNodeListContainer);
        }
    }
    
    /**
     * Remove out the drill-through element from a crosstab container, as it no
     * longer references valid drill points..
     */
    private void removeDrillThroughFromCrosstab() {
        @SuppressWarnings("unchecked")
        List<Element> reportDrillsNodes = V5X.selectNodes(this.getContainerElement(), "reportDrills");
        if (reportDrillsNodes == null) {
            return;
        }
        for (Element reportDrills : reportDrillsNodes) {
            reportDrills.detach();
        }
    }
    
    /**
     * Swap rows and columns (including style attributes)
     */
    public void swapEdges() {
        Element eRows = V5X.selectSingleNode(this._container, "//V5X//CHILD", "crosstabRows");
        Element eColumns = V5X.selectSingleNode(this._container, "//V5X//CHILD", "crosstabColumns");
        List<Node> elRowContents = null;
        List<Node> elColumnContents = null;
        String sXPath = "";
        if(eRows != null) {
            // Contents are captured before the containers are removed, and are then placed in the
            // opposite container. A missing axis stays missing on the other side.
            sXPath = "./*[local-name()='crosstabRows']/*";
            elRowContents = this._container.selectNodes(sXPath);
        }
        if(eColumns != null) {
            sXPath = "./*[local-name()='crosstabColumns']/*";
            elColumnContents = this._container.selectNodes(sXPath);
        }
        sXPath = "./*[local-name()='crosstabRows' or local-name()='crosstabColumns']";

        // remove crosstabRows, crosstabColumns container elements
        V5SpecHelper.removeNodes(this._container, sXPath);

        // re-create containers and add contents again
        if (elRowContents != null) {
            // Recreated containers are appended to the crosstab, not put back at their old
            // positions.
            eColumns = DocumentHelper.makeElement(this._container, "crosstabColumns");
            eColumns.setContent(elRowContents);
        }
        if (elColumnContents != null) {
            eRows = DocumentHelper.makeElement(this._container, "crosstabRows");
            eRows.setContent(elColumnContents);
        }

        // reverse crosstabRowNodesStyle and crosstabColumnNodesStyle
        // Swap only if there is at least 1 element to use
        String sXPathRowNodeStyle = "./*[local-name()='crosstabRowNodeStyle']/*";
        // Both child lists are taken before anything moves, so the second move does not pick up
        // the children just moved in. If both style elements exist, the children are exchanged.
        List<Element> elRowStyleContents = XMLUtility.selectNodes(this._container, sXPathRowNodeStyle);
        String sXPathColumnNodeStyle = "./*[local-name()='crosstabColumnNodeStyle']/*";
        List<Element> elColumnStyleContents = XMLUtility.selectNodes(this._container, sXPathColumnNodeStyle);
        

        if (elRowStyleContents.size() > 0) {
            Element eColStyle = DocumentHelper.makeElement(this._container, "crosstabColumnNodeStyle");
            for (Element e : elRowStyleContents) {
                eColStyle.add((Node) e.detach());
            }
        }
        if (elColumnStyleContents.size() > 0) {
            Element eRowStyle = DocumentHelper.makeElement(this._container, "crosstabRowNodeStyle");
            for (Element e : elColumnStyleContents) {
                eRowStyle.add((Node) e.detach());
            }
        }

        // now the rows/columns container has been swapped
        // go through each element that has a style to make sure that padding
        // array is rotated: pl,pt,pb,pr becomes pt,pl,pr,pb
        // and rotate the border as well
        sXPath = ".//*[local-name()='crosstabFactCell' or local-name()='crosstabCorner' or " + "local-name()='crosstabIntersection' or local-name()='factCell' or local-name()='crosstabNodeMember'" +
        		"or local-name()='crosstabColumnNodeStyle' or local-name()='crosstabRowNodeStyle']";
        List<Element> elNodesToSwapStyles = XMLUtility.selectNodes(this._container, sXPath);
        swapStyles(elNodesToSwapStyles);
        // also update the crosstab container in case that's where the padding and styles are
        List<Element> elCrosstabNode = new ArrayList<Element>();
        elCrosstabNode.add(this._container);
        swapStyles(elCrosstabNode);
        // swap row and columns attributes in each intersection element as well
        List<Element> elCrosstabIntersectionNodes = V5X.selectNodes(this._container, "crosstabIntersection");
        for (Element node : elCrosstabIntersectionNodes) {
            String sRow = node.attributeValue("row");
            // dom4j addAttribute replaces the existing value, so row and column are exchanged in
            // place.
            node.addAttribute("row", node.attributeValue("column"));
            node.addAttribute("column", sRow);
        } 
    }

    /*
     * Swap the styles for the provided elements of a crosstab.
     */
    private void swapStyles(List<Element> elNodesToSwapStyles) {
        for (Element eNode : elNodesToSwapStyles) {
            // check to see if there is a <style> childnode
            Element eStyleNode = V5X.selectSingleNode(eNode, "//V5X//CHILD", "style");
            if (eStyleNode != null) {
                // format the padding properties based on the appropriate rules
                // and if there is a border - set that based on the rules as well
                Element cssElement = V5X.selectSingleNode(eStyleNode, "//V5X//CHILD", "CSS");
                if (cssElement != null) {
                    String cssString = cssElement.attributeValue("value");
                    // Only CSS mentioning padding or border is rewritten. Any other CSS is kept
                    // exactly as it is.
                    if (cssString.contains("padding") || cssString.contains("border")) {
                        CSSDefinition cssDefinition = new CSSDefinition(cssElement);
                        // update all the padding
                        // pl,pt,pb,pr become pt,pl,pr,pb
                        // first get the values that need to replace, then replace them
                        String sPaddingLeft = cssDefinition.getProperty("padding-left");
                        String sPaddingRight = cssDefinition.getProperty("padding-right");
                        String sPaddingTop = cssDefinition.getProperty("padding-top");
                        String sPaddingBottom = cssDefinition.getProperty("padding-bottom");
                        cssDefinition.setProperty("padding-top", sPaddingLeft);
                        cssDefinition.setProperty("padding-left", sPaddingTop);
                        cssDefinition.setProperty("padding-bottom", sPaddingRight);
                        cssDefinition.setProperty("padding-right", sPaddingBottom);

                        // update the border styles
                        // get then set based on values stored
                        String[] aBorderLeftStyles = this.getBorderStyles(cssDefinition, "left");
                        String[] aBorderTopStyles = this.getBorderStyles(cssDefinition, "top");
                        String[] aBorderBottomStyles = this.getBorderStyles(cssDefinition, "bottom");
                        String[] aBorderRightStyles = this.getBorderStyles(cssDefinition, "right");

                        // Values are all read first and then written, so no side is overwritten
                        // before it has been read.
                        updateBorderStyles(cssDefinition, "top", aBorderLeftStyles);
                        updateBorderStyles(cssDefinition, "left", aBorderTopStyles);
                        updateBorderStyles(cssDefinition, "bottom", aBorderRightStyles);
                        updateBorderStyles(cssDefinition, "right", aBorderBottomStyles);
                        // update the cssElement with the final version
                        cssElement.addAttribute("value", cssDefinition.toString());
                    }
                }
            }
        }
    }

    /*
     * Update the border styles based on: border-(top, left,
     * right or bottom)-(color, style or width)
     */
    private void updateBorderStyles(CSSDefinition cssDef, String side, String[] aBorderValues) {
        cssDef.setProperty("border-" + side + "-color", aBorderValues[0]);
        cssDef.setProperty("border-" + side + "-style", aBorderValues[1]);
        cssDef.setProperty("border-" + side + "-width", aBorderValues[2]);
    }
    
    /*
     * Grab the border styles for the specified side (top, left,
     * right or bottom) and return those styles. The array will be structured
     * {color, style, width}
     */
    private String[] getBorderStyles(CSSDefinition cssDef, String side) {
        // The order {color, style, width} must match the indices used in updateBorderStyles.
        String[] aBorderStyles = { cssDef.getProperty("border-" + side + "-color"), cssDef.getProperty("border-" + side + "-style"),
                cssDef.getProperty("border-" + side + "-width") };
        return aBorderStyles;
    }

    private boolean isANSMeasureSet(Element measureCrosstabNodeMemberElement) {
        // A defaultMeasure element is never treated as a measure set.
        if ("defaultMeasure".equals(measureCrosstabNodeMemberElement.getName())) {
            return false;
        }
        return V5DrillUpDownWithBehaviors.getRootMemberSet(measureCrosstabNodeMemberElement.getDocument().getRootElement(), this.getRefQuery(), measureCrosstabNodeMemberElement.attributeValue("refDataItem")) != null;
    }

    @Override
    public List<Element> getNestedLocationWithSameHUN(V5Query v5Query, Element crosstabNodeMember, String startNodeHUN) throws ActionException {
        // The first result is cached for the life of this instance and returned for every later
        // call, whatever the arguments.
        if (_nestedLocationWithSameHUN != null) {
            return _nestedLocationWithSameHUN;
        }
        
        _nestedLocationWithSameHUN = new ArrayList<Element>();
        
        Element crosstabNode = V5SpecHelper.getAncestor(crosstabNodeMember, "crosstabNode");
        Element crosstabNestedNodeOrAxis = V5SpecHelper.getInnerMostNestedCrosstabNodes(crosstabNode);
        // if getInnerMostNestedCrosstabNodes does not return null - do not include crosstabNodeMember in
        // the list
        if (crosstabNestedNodeOrAxis != null) {
            Element tempCrosstabNode = V5X.selectSingleNode(crosstabNestedNodeOrAxis, "//V5X//CHILD", "crosstabNode", "crosstabNodeMembers", "crosstabNodeMember");
            if (tempCrosstabNode != null && hasSameHUN(v5Query, tempCrosstabNode, startNodeHUN)) {
                _nestedLocationWithSameHUN.add(tempCrosstabNode);
            }
        } else { // if getInnerMostNestedCrosstabNodes does return null - include crosstabNodeMember in the list
            _nestedLocationWithSameHUN.add(crosstabNodeMember);
            crosstabNestedNodeOrAxis = V5SpecHelper.getAncestor(crosstabNodeMember, "crosstabNode").getParent();
        }
        
        while ("crosstabNestedNodes".equals(crosstabNestedNodeOrAxis.getName())) {
            Element parentNodeMember = V5X.selectSingleNode(crosstabNestedNodeOrAxis.getParent(), "//V5X//CHILD", "crosstabNodeMembers", "crosstabNodeMember");
            // A level headed by something other than a member ends the walk.
            if(parentNodeMember == null) {
                // The case of the top item on a vertical axis. This could be a group item
                //  (crosstabNestedNode above is crosstabGroup) or some other arbitrary set
                //  (like crosstabSpacer) that do not logically fit in the nesting slot. 
                break;
            }
            // Levels with a different hierarchy are stepped over without ending the walk, so only
            // matching levels are collected, innermost first.
            if(!hasSameHUN(v5Query, parentNodeMember, startNodeHUN)) {
                crosstabNestedNodeOrAxis = V5SpecHelper.getAncestor(parentNodeMember, "crosstabNode").getParent();
                continue;
            }
            _nestedLocationWithSameHUN.add(parentNodeMember);
            crosstabNestedNodeOrAxis = V5SpecHelper.getAncestor(parentNodeMember, "crosstabNode").getParent();
        }
        return _nestedLocationWithSameHUN;
    }

    /*
     * Check if the crosstab node matches the provided HUN string.
     */
    private boolean hasSameHUN(V5Query v5Query, Element crosstabNode, String sHUN) {
        V5QueryItem queryItem = new V5QueryItem(actionEnv, v5Query, v5Query.findItem(crosstabNode.attributeValue("refDataItem")));
        // An item without a hierarchy name never matches. sHUN must not be null.
        return queryItem.getProperties()._hun != null && sHUN.equals(queryItem.getProperties()._hun);
    }
}
