package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.actions.SelectedCell;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.XMLUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A chart made of several vizDataSets. The focus index picks the dataset that the overridden
 * accessors delegate to.
 */
public class V5VizChart extends V5Chart {

	private ActionEnv actionEnv = null;
	
	private List <V5VizDataSet> _vizDataSets = new ArrayList<V5VizDataSet>();
	/**
	 * Every accessor checks size() > _focusDataSet, so a chart without datasets gives null, an
	 * empty list or an empty V5Query instead of throwing.
	 */
	private int _focusDataSet = 0; 

	private List<Element> _layoutItems = null;

	private List<Element> _nestedLocationWithSameHUN = null; // Cache the list of nested locations
	
	/**
	 * Handle multiple datasets, since each of them will have their own layout
	 * There are focus methods in the base to work with each of the datasets
	 */
	public V5VizChart(Element chartDataContainer)
	{
		super(chartDataContainer);	

		// Datasets are read once here; vizDataSet elements added to the XML later are not seen.
		for (Element vizDataSetElement : selectNodes("vizDataSet"))
		{
			_vizDataSets.add(new V5VizDataSet(vizDataSetElement));
		}	
	}
	
	/**
	 * This sets the width & height properties onto the viz property list for the chart
	 * @param width may have a "px" suffix; null removes the property
	 * @param height may have a "px" suffix; null removes the property
	 */
	public void setSize(String width, String height)
	{
		setVizPropertyIntegerValue("width", width);
		setVizPropertyIntegerValue("height", height);
	}
	
	@Override
	public Element getChartElement() {
		// Our caller does not need to understand that we are a dataset container,
		// they want the chart proper (or what looks like the chart proper to them)
		return _container; 
	}		
	
	private void setVizPropertyIntegerValue(String propName, String propValue)
	{
		// Find the setting node, if it exists
		Element existingProp = selectSingleNode("//V5X//CHILD", "vizPropertyValues",
														  "vizPropertyIntegerValue",
														  "//V5X//ATTR", "name", propName);		
		// moving over to working on the propertyvalue
		if (propValue == null)
		{
			if (existingProp != null)
			{
				Element parentPropertyValues = existingProp.getParent();
				existingProp.detach();
				// The vizPropertyValues container is dropped once its last property is gone, so no
				// empty element is left behind.
				if (parentPropertyValues.elements().size() == 0)
					parentPropertyValues.detach();
			}
		}
		else
		{		
			if (existingProp == null)
			{
				// add it if need be
				existingProp = DocumentHelper.makeElement(
									_container, 
									"vizPropertyValues")
										.addElement("vizPropertyIntegerValue");			
				existingProp.addAttribute("name", propName);
			}
			// Strip any "px" suffix
			existingProp.setText(propValue.replaceFirst("(?i)px;?", "")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * Finds the other category data items on the same edge as the layout node.
	 */
	@Override
	public List<Element> findPotentialChartSummaryNodes(Element layoutNode, String itemName)
	{
		Element edgeNode = V5SpecHelper.getAncestor(layoutNode, "vizCategoryEdge");
		if (edgeNode == null)
			return null;

		// Returns the other category items on the same edge, excluding itemName; null when the
		// node is not inside a vizCategoryEdge.
		return V5X.selectNodes(edgeNode, 
				"vizCategoryDataItem", "//V5X//EXCEPT_ATTR", "refDataItem", itemName);
	}
	
	@Override
	public void focusFirstDomain() {
		_focusDataSet = 0;
	}

	@Override
	public boolean focusNextDomain() {
		// Stops at the last dataset: with 3 datasets the focus goes 0, 1, 2 and the next call
		// returns false.
		if (_focusDataSet < getVizDataSetCount()-1)
		{
			 _focusDataSet++;
			 return true;
		}		
		return false;
	}

	@Override
	public boolean hasNextDomain() {
		return (_focusDataSet+1 < getVizDataSetCount());
	}
	
	public int getVizDataSetCount(){
		return _vizDataSets.size();
	}
	

	/**
	 * Removing sort by label applied to a item or a member.
	 */
	@Override
	public void removeSortByLabel(String columnName) throws ActionException
	{
		// Covers every dataset regardless of focus and leaves the focus unchanged.
		for (int i=0; i < getVizDataSetCount(); i++)
		{
			V5VizDataSet vizDataSet = _vizDataSets.get(i);
			// First I need to remove the sorting from the member definition where it could be applied
			Element nodeMember = vizDataSet.findItem(columnName);
			if (nodeMember != null)
			{
				Element sortList =  nodeMember.element("sortList");
				if (sortList != null)
				{
					sortList.detach();
				}
			}

			// Now remove an empty setSorting from the matching query data item
			Element dataItem = vizDataSet.getV5Query().findItem(columnName);
			if(dataItem != null)
			{
				Element setSorting = dataItem.element("setSorting");
				// setSorting is removed only when it has no child elements left.
				if (setSorting != null
						&& setSorting.elements().size() == 0)
				{
					setSorting.detach();
				}
			}
		}
	}
	
	@Override
	public String getRefQuery()
	{
		return _vizDataSets.size() > _focusDataSet ? _vizDataSets.get(_focusDataSet).getRefQuery() : null;
	}
	
	@Override
	public V5Query getV5Query()
	{
		// A fresh V5Query rather than null, so callers can chain on it.
		return _vizDataSets.size() > _focusDataSet ? _vizDataSets.get(_focusDataSet).getV5Query() : new V5Query();
	}
	
	@Override
	public List<Element> selectNodesInCurrentDomain(String... targetPathAndAttr)
	{
		Element focusDataSetElement = getFocusVizDataSetElement();
		return  focusDataSetElement != null ? V5DataContainer.selectNodes(_container, focusDataSetElement, targetPathAndAttr) : new ArrayList<Element>();
	}

	Element getFocusVizDataSetElement()
	{
		if ( _vizDataSets.size() > _focusDataSet )
			return _vizDataSets.get(_focusDataSet).getVizDataSetElement();
		return null;
	}

	@Override
	public Element getDefaultMeasure()
	{
		return _vizDataSets.size() > _focusDataSet ? _vizDataSets.get(_focusDataSet).getDefaultMeasure() : null;
	}
	
	@Override
	public void setChartPalette(Element v5ChartPalette)
	{
	}
	
	@Override
	public void applyV2Palettes(List<Element> paletteItemsElements,
			Element v2_paletteEntriesElement, String v2_paletteEntryName,
			Element oldPaletteElement)
	{
	}
	
	/*
	 * 	<viz2d:vizDataSet refQuery="originalDataSet">
			<viz2d:vizCategoryEdge refType="RDI">
				<viz2d:vizCategoryDataItem refDataItem="_adl:0">
				</viz2d:vizCategoryDataItem>
			</viz2d:vizCategoryEdge>
	 */
	@Override
	public Element findAxis(String refDataItem)
	{
		return _vizDataSets.size() > _focusDataSet ? _vizDataSets.get(_focusDataSet).findAxis(refDataItem) : null;
	}

	/**
	 * Returns "series" or "categories" for the edge holding the given data item, or null.
	 */
	public String getAxisEdgeName(String refDataItem)
	{
		Element axis = findAxis(refDataItem);
		if (axis != null)
		{
			if ("seriesEdge".equals(axis.attributeValue("refEdge")))
				return "series";
			
			if ("categoriesEdge".equals(axis.attributeValue("refEdge")))
				return "categories";
		}
		
		return null;
	}
	
	public void suppress(List <SelectedCell> selectedCells)
	{
	}

	@Override
	public Element findOppositeAxis(String refDataItem)
	{
		return _vizDataSets.size() > _focusDataSet ? _vizDataSets.get(_focusDataSet).findOppositeAxis(refDataItem) : null;
	}
	
	@Override
	public List<Element> axisNodeMembers(Element axis)
	{
		return V5X.selectNodes(axis, "vizCategoryDataItem");
	}

	@Override
	public List<Element> collectNodes() {
		return _vizDataSets.size() > _focusDataSet ? _vizDataSets.get(_focusDataSet).collectNodes() : null;
	}

	@Override
	public List<Element> collectEdgeNodes() {
		return selectNodes("vizCategoryDataItem");
	}
	
	@Override
	public Element findItem(String refDataItem) {
		return _vizDataSets.size() > _focusDataSet ? _vizDataSets.get(_focusDataSet).findItem(refDataItem) : null;
	}

	@Override
	public Element findItemLabelByRDI(String dataItemName){
		Element item = findItem(dataItemName);
		return item != null ? findItemLabel(item) : null;
	}
	
	@Override
	public String getBestItemLabel(Element collectedParent, String rdiName, ActionEnv env, boolean requestLocalizedLabelsIfNeeded) throws ActionException
	{
		String label = null;
		// Step until you've found the member label that is closest to you
		Element labelNode = collectedParent != null ? findItemLabel(collectedParent) : findItemLabelByRDI(rdiName);
		// findItemLabel returns the item itself when there is no vizLabel; only a real vizLabel
		// supplies text, otherwise rdiName is used.
		if (labelNode != null && "vizLabel".equals(labelNode.getName()))
		{
			// Prefer the text for the current locale, falling back to the default text
			Element localizedLabel = V5X.selectSingleNode (labelNode, 
					"//V5X//CHILD", "localizedText", "localeText", 
					"//V5X//ATTR", "locale", env.getLocale());
			// env must not be null here.
			label = localizedLabel != null ? localizedLabel.getText() : labelNode.elementText("defaultText");
		}
		return label != null ? label : rdiName;
	}
	
	/**
	 * Given a context node, and assuming we get a vizValue, find the vizLabel within
	 */
	@Override
	public Element findItemLabel(Element chartMemberOrMeasure)
	{
		Element vizLabelNodeParent = chartMemberOrMeasure;
		// The vizLabel of a category data item sits on its grandparent, not on its parent.
		if ("vizCategoryDataItem".equals(chartMemberOrMeasure.getName())) 
			vizLabelNodeParent = chartMemberOrMeasure.getParent() == null ? null : chartMemberOrMeasure.getParent().getParent();		
		else
			vizLabelNodeParent = chartMemberOrMeasure;

		Element vizLabelNode = vizLabelNodeParent.element("vizLabel");
		
		// Returns the input element when no vizLabel exists, so callers must check the returned
		// element's name.
		return vizLabelNode == null ? chartMemberOrMeasure : vizLabelNode;
	}

	@Override
	public boolean isLeafNode(Element thisNodeMember) {
		return true;
	}

	@Override
	public Element changeDisplayType(ActionEnv env) throws ActionException {
		return null;
	}
	
	@Override
	public Collection<Element> getLayoutSortItems() {
		return _vizDataSets.size() > _focusDataSet ? _vizDataSets.get(_focusDataSet).getLayoutSortItems() : null;
	}	
	
	@Override
	public void setDefaultMeasure(String rdi) {
	}

	@Override
	public void setDataFormatStyleOnDefaultMeasure(Element dataFormatStyle) {
	}
	
	private String getNodeNameOfDefaultChartMeasure(){
		return "vizDefaultMeasure";
	}	
	
	@Override
	public void removeDefaultMeasure(){
	}	
	
	@Override
	public Element getDefaultMeasureDataFormat(){
		return null;
	}

	private Element convertToCrosstab()
	{
		return null;
	}
		
	private void mergeAxes()
	{
	}
	
	@Override
	public void swapEdges(){
		if ( _vizDataSets.size() > _focusDataSet )
			_vizDataSets.get(_focusDataSet).swapEdges();		
	}	

	/**
	 * Returns the cached list of nested locations, which is currently always empty.
	 */
	@Override
	public List<Element> getNestedLocationWithSameHUN(V5Query v5Query, Element chartNodeMember, String startNodeHUN) throws ActionException
	{
		// Cached on first call: later calls return the same list whatever their arguments.
		if (_nestedLocationWithSameHUN != null)
			return _nestedLocationWithSameHUN;
		
		_nestedLocationWithSameHUN = new ArrayList<Element>();
		
		return _nestedLocationWithSameHUN;
	}

	public static boolean updateLayoutForBUADrill(Element nodeToDrillOn, ArrayList<DimensionalOperations.DataItemRef> dataItemRefList)
	{
		// Precondition checking
		if (!"vizCategoryDataItem".equals(nodeToDrillOn.getName()))
			return false;
		
		// The new items are added next to the drilled node
		Element parent = nodeToDrillOn.getParent();
		
		// Remember the current siblings so they can be removed once the new items are in place
		List<Element> replaceNodes = XMLUtility.selectNodes(nodeToDrillOn, "../*");			
		// The siblings were captured before the new nodes were added, so only the old nodes,
		// including the drilled one, are detached. The old nodes stay in place if nothing was
		// added.
		if (createNodeUnion(dataItemRefList, parent) != null)
		{
			// remove our old nodes in the correct top to bottom order
			if ( (replaceNodes != null) && (replaceNodes.size() > 0)) {
				for (Element replaceNode: replaceNodes) {
					replaceNode.detach();
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * @param dataItemRefs the data items to add as vizCategoryDataItem nodes
	 * @param targetElement the element receiving the new nodes
	 * @return the new nodes, or null when there were no data items
	 */
	public static List<Element> createNodeUnion(List<DimensionalOperations.DataItemRef> dataItemRefs, Element targetElement)
	{
		List<Element> addedNodes = null;
		// A null or empty list adds nothing and returns null.
		if ((dataItemRefs != null) && (dataItemRefs.size() > 0))
		{
			addedNodes = new ArrayList <Element>();
			for (DimensionalOperations.DataItemRef dataItemRef : dataItemRefs)
			{
				// New nodes are appended after the existing children of targetElement.
				Element newVizCategoryDataItem = targetElement.addElement("vizCategoryDataItem");
				newVizCategoryDataItem.addAttribute("refDataItem", dataItemRef.getRefDataItemName());
				addedNodes.add(newVizCategoryDataItem);
			}
		}
		return addedNodes;
	}	

	class V5VizDataSet{	

		private Element _vizDataSetElement = null;
		private V5Query _v5Query = null;
		private List<Element> _layoutItems = null;

		V5VizDataSet(Element vizDataSetElement)	{
			_vizDataSetElement = vizDataSetElement;
		}

		protected List<Element> collectNodes(){
			// Computed once per dataset. Category items and values come first and the default
			// measure last; later XML changes are not reflected.
			if (_layoutItems==null){
				// Category data items and values, followed by the default measure if there is one
				_layoutItems =  V5X.selectNodes(_vizDataSetElement, 
						"vizCategoryDataItem", "//V5X//OR", "vizValue");
				Element measureItem = getDefaultMeasure();

				if (measureItem != null){
					_layoutItems.add(measureItem);
				}
			}
			return _layoutItems;
		}

		protected Element findAxis(String refDataItem)
		{
			Element chartNodeMember = V5X.selectSingleNode(_vizDataSetElement,
					"vizCategoryDataItem", "//V5X//ATTR", "refDataItem", refDataItem);

			if (chartNodeMember == null)
				return null;

			// The direct parent might be the axis, or we might have to to walk the hierarchy
			Element axisRoot =  V5SpecHelper.getAncestor(chartNodeMember, "vizCategoryEdge");

			return axisRoot;
		}

		protected Element findOppositeAxis(String refDataItem)
		{
			String thisAxisEdgeName = getAxisEdgeName(refDataItem);
			
			String oppositeAxisEdgeName = null;
			if ("series".equals(thisAxisEdgeName))
				oppositeAxisEdgeName = "categories";
			else if ("categories".equals(thisAxisEdgeName))
				oppositeAxisEdgeName = "series";
			
			if (oppositeAxisEdgeName != null)
			{
				// look for a node in this layout axis, which is a member of the specified opposite (and distinct) edge name
				List<Element> nodes =  collectNodes();
				for (Element node : nodes)
				{
					// The first collected node on the opposite edge decides. Nodes with no edge,
					// such as values, give a null edge name and are skipped.
					if (oppositeAxisEdgeName.equals(getAxisEdgeName(node.attributeValue("refDataItem"))))
						return findAxis(node.attributeValue("refDataItem"));
				}
			}
			return null;
		}

		protected Element findItem(String refDataItem) {
			_vizDataSetElement.asXML();
			Element layoutItem =  V5X.selectSingleNode(_vizDataSetElement,
					"vizCategoryDataItem",
					"//V5X//OR",
					"vizValue",
					"//V5X//ATTR", "refDataItem",refDataItem);

			// we are altering the behavior here for default measures
			if (layoutItem == null) {
				// The default measure is considered only when no category item or value matches.
				Element defaultMeasureItem = V5X.selectSingleNode(_vizDataSetElement, "//V5X//CHILD", "vizDefaultMeasure");
				// This one fits our criteria
				if (defaultMeasureItem != null && refDataItem.equals(defaultMeasureItem.attributeValue("refDataItem")))
					return defaultMeasureItem;
			}
			// may be null
			return layoutItem;
		}

		protected String getRefQuery() {
			return _vizDataSetElement.attributeValue("refQuery");
		}

		public V5Query getV5Query() {
			// Lazyload a V5Query for this guy
			if (_v5Query == null && getRefQuery()!=null){
				_v5Query = new V5Query();
				_v5Query.focusQuery(_vizDataSetElement, getRefQuery());
			}
			return _v5Query;
		}	

		protected Element getDefaultMeasure() {
			return _vizDataSetElement.element("vizDefaultMeasure");
		}	

		protected Collection<Element> getLayoutSortItems(){
			return V5X.selectNodes(_vizDataSetElement, 
					"vizCategoryDataItem", 
					"//V5X//CHILD", "sortList",  
					"//V5X//CHILD", "sortItem");		
		}

		private Element findVizCategoryDataItems(Element parentVizCategoryEdge, int n)
		{
			List<Element> categoryDataItemsBlocks = V5X.selectNodes(parentVizCategoryEdge, "vizCategoryDataItems");
			// n is zero-based; the method returns null when there are fewer than n+1 blocks.
			if (categoryDataItemsBlocks.size() > n)				
				return categoryDataItemsBlocks.get(n);
			return null;
		}	

		protected Element getVizDataSetElement() {
			return _vizDataSetElement;
		}

		public void swapEdges() {
			// Swap the first two vizCategoryDataItems blocks found across the edges, together with their labels
			List<Element> categoryEdges = V5X.selectNodes(_vizDataSetElement, "vizCategoryEdge");
			if ( (categoryEdges != null) && (categoryEdges.size()>0) )
			{
				Element swap1Edge = null;
				Element vizCategoryDataItems1 = null;
				Element vizCategoryDataItems2 = null;
				
				// An edge without a block does not count: the next edge is tried as the first. The
				// second block comes from a later edge, or else from the first edge's second
				// block.
				for (Element edge : categoryEdges)
				{
					if (vizCategoryDataItems1 == null)
					{
						vizCategoryDataItems1 = findVizCategoryDataItems(edge, 0);
						swap1Edge = edge;
					}
					else
					{
						vizCategoryDataItems2 = findVizCategoryDataItems(edge, 0);
						if (vizCategoryDataItems2 != null)
							break;
					}
				}
				
				if (vizCategoryDataItems1 != null)
				{
					if (vizCategoryDataItems2 == null)
						vizCategoryDataItems2 = findVizCategoryDataItems(swap1Edge, 1);			
					
					if (vizCategoryDataItems2 != null)
					{
						Element swap1Parent = vizCategoryDataItems1.getParent();
						Element swap2Parent = vizCategoryDataItems2.getParent();
						Element swap1VizLabel = swap1Parent.element("vizLabel");
						Element swap2VizLabel = swap2Parent.element("vizLabel");

						// Moved blocks and labels are appended at the end of their new parent, so
						// the original child order is not kept.
						swap1Parent.add(vizCategoryDataItems2.detach());
						swap2Parent.add(vizCategoryDataItems1.detach());
						
						if (swap1VizLabel != null)
							swap2Parent.add(swap1VizLabel.detach());
						
						if (swap2VizLabel != null)
							swap1Parent.add(swap2VizLabel.detach());
					}
				}
			
			}
		}

	}	
	
	/**
	 * Returns the category data items of the last category level.
	 */
	public List<Element> collectInnerMostEdgeNodes(){
		// Only the last vizCategoryLevel is selected, which gives the innermost category items.
		return selectNodes("vizCategoryLevels",
								"vizCategoryLevel", "//V5X//FUNCTION", "last", // last in the collection of any categoryLevels 
									"vizCategoryField",
										"vizCategoryDataItems",
											"vizCategoryDataItem"
								);		
	}
}
