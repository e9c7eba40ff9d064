/*
 * Swaps the measure shown in a crosstab or chart layout when a facet on a measure dimension picks
 * a different measure. initialize scans the container's layout nodes and records either measures
 * placed on an edge (node members) or a default measure cell. While scanning it strips dynamic
 * filter tags from the current measures and notes which conditional renderer, trend or traffic
 * light, each one used. Callers then apply each selected value with addUpdateMeasureOnEdge or
 * addUpdateDefaultMeasure; the first edge call detaches the old measure nodes, and later calls
 * only add or restore. The inner Renderer stores the renderer type per query and data item as a
 * document-level XML attribute, and rebuilds the conditional images and the report variable that
 * drives them.
 */
package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.actions.ActionEnv;
import com.norbevia.rap.actions.DiscreteValue;
import com.norbevia.rap.actions.DynamicDataFilter;
import com.norbevia.rap.exceptions.NorbeviaServiceRequestException;
import com.norbevia.rap.utility.RAPMessageManager;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MeasureFacetHelper
{
	/**
	 * Layout element holding the node of the first measure found on an edge; new and restored
	 * measure nodes are added under it, and measures under other parents are skipped.
	 */
	private Element _measureOnEdgeNodeParent = null;
	
	/**
	 * Non-member layout node whose refDataItem names the measure; addUpdateDefaultMeasure rewrites
	 * that attribute. If several qualify during the scan, the last one is kept.
	 */
	private Element _defaultMeasureLayoutNode = null;
	
	/**
	 * First edge member found for a high-level measure; its style element is copied onto each new
	 * edge measure.
	 */
	private Element _referenceMeasureLayoutNodeMember = null;
	/**
	 * Query item of the reference measure, set by either the edge or the default scan; its DUN is
	 * passed when a new measure data item is added to the query.
	 */
	private Element _referenceMeasureDataItem = null;
	/**
	 * Layout nodes of the edge measures found by initialize, keyed by refDataItem, so they can be
	 * detached once and put back when the same name is chosen again.
	 */
	private HashMap<String, Element> _oldMeasureLayoutNodes = new HashMap<String, Element>();
	/**
	 * Reset by initialize and set after each add or update, so the old edge nodes are detached
	 * only on the first addUpdateMeasureOnEdge call.
	 */
	private boolean _newMeasuresAddedToLayout = false;
	
	/**
	 * Created by initialize once the facet applies, and used while scanning the layout to record
	 * renderer types.
	 */
	Renderer _renderer =null;
	ActionEnv _env=null;
	
	public MeasureFacetHelper(ActionEnv env) {
		_env = env;
	}
	
	/**
	 * Returns false without touching the layout when the query's measure is not on the given
	 * dimension. Otherwise it scans every node that carries a refDataItem and returns true. Call
	 * it before the add or update methods, since they rely on the state it collects.
	 */
	public boolean initialize(String dimensionName, V5DataContainer container)
	{
		// Cleared so that the next edge update detaches the old measure nodes again.
		_newMeasuresAddedToLayout = false;
		List<Element> containerNodes = container.collectNodes();
		V5Query containerQuery = container.getV5Query();
		// Does the query have a measure on this edge?
		if(canApplyMeasureFacet(container,dimensionName) == false)
		{
			return false;
		}
		
		_renderer = new Renderer(_env, container);
		
		for(Element containerNodeMember : containerNodes)
		{
			String refDataItem = containerNodeMember.attributeValue("refDataItem");
			if(refDataItem != null)
			{
				// initializeMeasureOnEdge returns false only for nodes that are neither
				// crosstabNodeMember nor chartNodeMember, and initializeDefaultMeasure ignores
				// exactly those member nodes, so each node takes one of the two paths.
				if(initializeMeasureOnEdge(container, containerNodeMember,refDataItem) == false )
				{	
					// The container has an existing measure that isn't on an edge
					initializeDefaultMeasure(container,containerQuery,containerNodeMember,refDataItem);
				}
			}
		}
		return true;
	}
	
	/**
	 * Only the first measure or calculated measure under a selection is checked. Returns true when
	 * its dimension name equals dimensionName, and false when there is none or it belongs to
	 * another dimension.
	 */
	public boolean canApplyMeasureFacet(V5DataContainer container,String dimensionName)
	{
		Element anyMeasure = V5X.selectSingleNode(container.getV5Query().getQueryElement(),
				"//V5X//CHILD","selection","dataItemMeasure","//V5X//OR","dataItemCalculatedMeasure");

		//bail if the query does not have a measure
		if(anyMeasure != null && dimensionName.equals(V5QueryItem.getDimensionName(anyMeasure)))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * The member is set only by the edge scan, so this is true only after initialize has found a
	 * high-level measure on an edge.
	 */
	public boolean isMeasureOnEdgeType()
	{
		//Bail if the layout is somehow missing the information for setting a measure onto the layout
		return (_referenceMeasureLayoutNodeMember != null && _referenceMeasureDataItem != null);
	}
	
	
	/**
	 * Returns false only for nodes that are not edge members; every member node returns true,
	 * whether or not it was recorded. Only high-level measures are recorded.
	 */
	private boolean initializeMeasureOnEdge(V5DataContainer container, Element containerNodeMember, String refDataItem)
	{ 
		// Avoid any modifications to cells with no edges yet
		if(!("crosstabNodeMember".equals(containerNodeMember.getName())
				|| "chartNodeMember".equals(containerNodeMember.getName())))
		{
			return false;
		}
		Element relatedQueryItem = (Element) container.getV5Query().findItem(refDataItem);
		if( V5QueryItem.isHighLevelMeasure(relatedQueryItem)){
			// Initialize the conditional renderer from the layout into localized data structures that can be more easily used
			_renderer.initializeFromLayout(container, containerNodeMember,Renderer._trendsVariableName, "metricTrend", refDataItem);
			_renderer.initializeFromLayout(container, containerNodeMember,Renderer._trafficLightVariableName, "trafficLight", refDataItem);
			
		// Get the node element for the measure and its parent
			boolean isCrosstab = "crosstab".equals(container.getType());
			// Climbs to the enclosing crosstabNode or chartNode. That whole node is what gets
			// detached and restored later, and its parent is where new measure nodes go.
			Element node = V5SpecHelper.getAncestor(containerNodeMember, isCrosstab ? "crosstabNode" : "chartNode");
			Element nodeParent = node == null ? null : node.getParent();			
			
			// The first measure fixes the parent; with measures on two different edges, only those
			// under the first one's parent are swapped.
			if(_measureOnEdgeNodeParent == null)
			{
				_measureOnEdgeNodeParent = nodeParent;
			}
			else if(nodeParent != _measureOnEdgeNodeParent)
			{
				// This measure sits under a different parent than the first measure on an edge; leave it alone
				return true;
			}
			// Only the first recorded member becomes the style and DUN reference.
			if(_referenceMeasureLayoutNodeMember == null)
			{
				_referenceMeasureLayoutNodeMember = containerNodeMember;
				_referenceMeasureDataItem = relatedQueryItem;			
			}
		 
			Element oldMeasure = (Element) container.getV5Query().findItem(refDataItem);
			// Remove the filter tags from the old measure
			if (oldMeasure != null)
		    {
		    	DynamicDataFilter.removeFilterTags(oldMeasure);

		    }
			// A later member with the same refDataItem replaces the earlier node in the map.
			_oldMeasureLayoutNodes.put(refDataItem, node);
		} 
		return true;
	}
	
	/**
	 * Returns null and changes nothing when the value has no MUN. The caption is used as the data
	 * item name, so an old node is restored only when its refDataItem equals the caption and that
	 * item is in the query. For example, with Revenue and Cost on the edge, choosing Cost detaches
	 * both and re-adds the Cost node, while choosing Margin detaches both and builds a new node.
	 * Expects initialize to have recorded an edge parent.
	 */
	public Element addUpdateMeasureOnEdge(V5DataContainer container, DiscreteValue value)
	{ 
		if (value.getMun() == null || value.getMun().length() == 0){
			return null;
		}
		String facetMeasureName = value.getCaption();
		Element measureDataItem = (Element) container.getV5Query().findItem(facetMeasureName);
		// The detach happens only before the first value is applied, so several values can be
		// added in a row without removing each other.
		if(_newMeasuresAddedToLayout == false)
		{
			// Remove the old measures from the layout
			for(Element oldMeasureLayoutNode : _oldMeasureLayoutNodes.values())
			{	
				oldMeasureLayoutNode.detach();
			}		
		}
		
		if(measureDataItem != null &&  _oldMeasureLayoutNodes.get(facetMeasureName) != null)
		{
			//The previous state supported this but it had been removed, restore it
			_measureOnEdgeNodeParent.add(_oldMeasureLayoutNodes.get(facetMeasureName));
		}
		else 
		{
			measureDataItem = addNewMeasureOnEdge(container,value);
		}	
		_newMeasuresAddedToLayout = true;
		return measureDataItem;
	}
	
	/**
	 * Builds a crosstabNode or chartNode holding one member under the recorded edge parent, with
	 * the caption as refDataItem. It then makes sure the query has the matching data item and
	 * reapplies any renderer type already stored under that name.
	 */
	private Element addNewMeasureOnEdge(V5DataContainer container, DiscreteValue value)
	{
		Element cnm = null;
		Element textItem = null;
		String rdi = value.getCaption();

		if(container instanceof V5Crosstab)
		{
			Element cn = _measureOnEdgeNodeParent.addElement("crosstabNode");
			Element cnms = cn.addElement("crosstabNodeMembers");
			cnm = cnms.addElement("crosstabNodeMember");
			textItem =  cnm.addElement("contents").addElement("textItem");
			cnm.addAttribute("refDataItem",  rdi);
			// Only crosstab members get an edgeLocation, supplied by nextFreeEdge.
			cnm.addAttribute("edgeLocation", ((V5Crosstab)container).nextFreeEdge());
		}
		else
		{ 
			Element cn = _measureOnEdgeNodeParent.addElement("chartNode");
			Element cnms = cn.addElement("chartNodeMembers");	
			cnm = cnms.addElement("chartNodeMember");
			textItem =  cnm.addElement("chartContents").addElement("chartTextItem");
			cnm.addAttribute("refDataItem",  rdi );
		} 
		
		// the new measure should inherit the formatting of the old measure.  
		Element origStyle = _referenceMeasureLayoutNodeMember.element("style");
		if(origStyle != null)
		{
			// createCopy gives a detached deep copy, so the reference member keeps its own style
			// element.
			Element style =  _referenceMeasureLayoutNodeMember.element("style").createCopy();
			cnm.add(style);
		}
		
		// The new text item shows the measure's member caption.
		textItem.addElement("dataSource").addElement("memberCaption");
	
		
		Element newMeasure = addUpdateDataItemMeasure(container,value);
		
		// The new Renderer reads the type stored under the caption; when none is stored, no
		// factCell is added.
		Renderer renderer = new Renderer(_env, container);
		renderer.render(cnm, rdi);
		
		return newMeasure;
	}
	
	/**
	 * True only when a default node was recorded and no edge member was, so edge placement takes
	 * precedence when both were seen.
	 */
	public boolean isDefaultMeasureType()
	{
		return (_defaultMeasureLayoutNode != null && _referenceMeasureLayoutNodeMember == null && _referenceMeasureDataItem != null);
	}
	
	/**
	 * Mirror of initializeMeasureOnEdge: returns false for node members and true for every other
	 * node. For a high-level measure it looks for renderers on the container element rather than
	 * on the node, using the default-measure variable names.
	 */
	private boolean initializeDefaultMeasure(V5DataContainer container, V5Query containerQuery, Element containerNode, String refDataItem)
	{
		if(("crosstabNodeMember".equals(containerNode.getName())
				|| "chartNodeMember".equals(containerNode.getName())))
		{
			return false;
		}
		Element relatedQueryItem = (Element) containerQuery.findItem(refDataItem);
		if( V5QueryItem.isHighLevelMeasure(relatedQueryItem)){
			_renderer.initializeFromLayout(container, container._container, Renderer._trendsVariableDefaultMeasure, "metricTrend", refDataItem);
			_renderer.initializeFromLayout(container, container._container, Renderer._trafficLightVariableDefaultMeasure, "trafficLight", refDataItem);
		    _defaultMeasureLayoutNode = containerNode;   
			_referenceMeasureDataItem = relatedQueryItem;
			if (relatedQueryItem != null){
				// This query item is the measure currently in the query.  it should not have any dynamic data filter items.
				DynamicDataFilter.removeFilterTags(relatedQueryItem);			
			}
		}
		return true;
	}
	
	/**
	 * Points the default measure node at the chosen measure's data item name and re-renders the
	 * container's fact cell for it. Returns null and leaves state alone when no default node was
	 * recorded.
	 */
	public Element addUpdateDefaultMeasure(V5DataContainer container,DiscreteValue value)
	{	
		if(_defaultMeasureLayoutNode != null)
		{
			Element measureDataItem = addUpdateDataItemMeasure(container,value );
			_defaultMeasureLayoutNode.addAttribute("refDataItem", measureDataItem.attributeValue("name"));
			_newMeasuresAddedToLayout = true;
			Renderer renderer = new Renderer(_env, container);
			renderer.renderAsDefaultMeasure(measureDataItem.attributeValue("name"));
			return measureDataItem;
		}
		return null;
	}
	public boolean getNewMeasuresAddedToLayout()
	{
		return _newMeasuresAddedToLayout;
	}
	/**
	 * Looks the measure up by caption first, so repeated selections never add duplicate data
	 * items. A new item takes the caption as its name, the value's MUN, and the reference
	 * measure's DUN, so a reference item must have been recorded.
	 */
	private Element addUpdateDataItemMeasure(V5DataContainer container,DiscreteValue value)
	{
		// Does the container already contains the new measure?
    	Element newMeasure = (Element) container.getV5Query().findItem(value.getCaption());
    	if(newMeasure == null)
    	{
    		//Add the new measure to the query.
    		newMeasure = container.getV5Query().getItemList().addDataItemMeasure(value.getCaption(), value.getMun(), V5QueryItem.getDun(_referenceMeasureDataItem));
    	}
    	return newMeasure;
	}
	
	/**
	 * Asks the service for every measure of the dimension and wraps each one as a DiscreteValue
	 * built from its name and _ref; a null reply gives an empty list rather than null.
	 */
	@SuppressWarnings("unchecked")
	public  List<DiscreteValue> loadMeasuresAsDiscreteValues(V5Query v5Query, String sModelPath,String measureDimensionName)
			throws NorbeviaServiceRequestException
	{
		JSONArray measures = v5Query.requestMeasures(sModelPath, measureDimensionName, true);
		ArrayList<DiscreteValue> returnValues = new ArrayList<DiscreteValue>();
		if(measures!= null){
			for (int i=0;i<measures.size();i++)
			{
				JSONObject measure = (JSONObject)measures.get(i);
				returnValues.add(new DiscreteValue((String)measure.get("name"),"" , (String)measure.get("_ref")));
				
			}
		}
		return returnValues;
	}
	/**
	 * Prefers an item already in the query: it returns null if the name belongs to a non-measure
	 * item, and otherwise reads the MUN from the item's dmMember child without a service call.
	 * Only names not in the query are requested from the service, and a null reply yields null.
	 */
	@SuppressWarnings("unchecked")
	public DiscreteValue loadMeasureAsDiscreteValue(V5Query v5Query, String sModelPath, String measureDimensionName, String measureName)
			throws NorbeviaServiceRequestException
	{
		Element existingItem = (Element)v5Query.findItem(measureName);
		if(existingItem != null)
		{
			if(!"dataItemMeasure".equals(existingItem.getName())
					&& !"dataItemCalculatedMeasure".equals(existingItem.getName()))
			{
				return null;
			}
			String measureMUN = V5X.selectSingleNode(existingItem,"//V5X//CHILD","dmMember","MUN").getText();
			return new DiscreteValue(measureName, "",measureMUN);
		}
		JSONObject measure = v5Query.requestMeasure(sModelPath, measureDimensionName, measureName);
		if(measure == null){
			return null;
		}
		return new DiscreteValue((String)measure.get("name"),"" , (String)measure.get("_ref"));
	}
	/**
	 * Unlike canApplyMeasureFacet, checks every measure and calculated measure in every query of
	 * the report. Returns true when any of them belongs to the dimension, and false when there are
	 * none.
	 */
	@SuppressWarnings("unchecked")
	public static boolean isMeasureFacetDimension(String dimensionName, Document reportToModify)
	{
		List<Element> measures = V5X.selectNodes(reportToModify, "//V5X//CHILD","queries","query",
						"selection","dataItemMeasure","//V5X//OR","dataItemCalculatedMeasure");
		for (Element measure : measures)
	    {
			if(dimensionName.equals(V5QueryItem.getDimensionName(measure))){
				return true;
			}
	    }	
	 return false;
	}

	/**
	 * Records and draws the conditional renderer for a measure. The type, metricTrend or
	 * trafficLight, is kept as an XML attribute on the report document per query and data item, so
	 * any new Renderer on the same document sees it. render and renderAsDefaultMeasure read that
	 * type and build images driven by a report string variable.
	 */
	class Renderer
	{ 
		private V5DataContainer _container = null;
		
		private ActionEnv _env = null;
		
		private static final String _rendererType_metricTrend = "metricTrend";
		private static final String _rendererType_trafficLight = "trafficLight";
		/**
		 * Default-measure variable names; the edge names below extend them with a suffix, which
		 * matters for the substring match in initializeFromLayout.
		 */
		private static final String _trendsVariableDefaultMeasure = "Render as trends";
		private static final String _trafficLightVariableDefaultMeasure = "Render as traffic light";
		private static final String _trendsVariableName = "Render as trends_EdgeMeasure";
		private static final String _trafficLightVariableName = "Render as traffic light_EdgeMeasure";
		
		public Renderer(ActionEnv env, V5DataContainer container) { 
			_container = container;
			_env = env;
		}
		
		/**
		 * Example: refQuery Query1 and rdi A"B give Renderer_Query1_A&quot;B.
		 */
		private String getRendererXMLAttributeName(V5DataContainer container, String rdi) {
			// Quotes in the name are replaced by the &quot; entity.
			return ("Renderer_" +container.getRefQuery() + "_" + rdi).replace("\"", "&quot;");
		}
		
		private String getRendererXMLAttribute(V5DataContainer container, String rdi) {
			return (String)V5SpecHelper.getXMLAttribute(container.getContainerElement().getDocument(), getRendererXMLAttributeName(container, rdi));
		}
		
		private void setRendererXMLAttribute(V5DataContainer container, String rdi, String value) {
			V5SpecHelper.setXMLAttribute(container.getContainerElement().getDocument(), getRendererXMLAttributeName(container, rdi),value);
		}
		

		/**
		 * Does nothing once a type is stored for the data item, so the trends call, made first,
		 * wins when both kinds are present. Otherwise, any conditionalRender under a factCell or
		 * crosstabFactCell of containerNode whose refVariable contains rendererName stores
		 * rendererType. Because the match is by substring, Render as trends also matches Render as
		 * trends_EdgeMeasure.
		 */
		protected void initializeFromLayout(V5DataContainer container, Element containerNode, String rendererName, String rendererType, String refDataItem)
		{
			//If the renderer type has already been previously set,  we can no-op.
			if(getRendererXMLAttribute(container, refDataItem) == null){
				List<Element> conditionalRenderList = V5DataContainer.selectNodes(container.getContainerElement(), containerNode,"factCell",
						"//V5X//OR","crosstabFactCell","conditionalRender");
				if (conditionalRenderList != null && conditionalRenderList.size() > 0){
					for (Element conditionalRender : conditionalRenderList)
					{	
						if(conditionalRender.attributeValue("refVariable").contains(rendererName))
						{
							setRendererXMLAttribute(container, refDataItem, rendererType);
						}
					}
				}
			}
		}
		
		/**
		 * Adds or reuses a factCell on the new member and fills it with the images and text for
		 * the stored type; does nothing when no type is stored.
		 */
		@SuppressWarnings("unchecked")
		protected void render(Element cnm, String rdi)
		{
			String renderer = getRendererXMLAttribute(_container, rdi);
			if(renderer != null)
			{
				Element conditionRoot =(Element) DocumentHelper.makeElement(cnm, "factCell");
				renderConditionals(conditionRoot, conditionRoot, renderer, false);
			}
		}
		
		/**
		 * Images go into conditionRoot's contents and the cell-value text into textRoot's
		 * contents. Each image shows for one variable value, and the text shows for 'text'. A
		 * renderer string other than the two known types adds nothing.
		 */
		@SuppressWarnings("unchecked")
		private void renderConditionals(Element conditionRoot, Element textRoot, String renderer, boolean defaultMeasure)
		{	
			String locale = _env.getLocale();
			String variableName = getVariableName(renderer,defaultMeasure);
			Element conditionRootContents = DocumentHelper.makeElement(conditionRoot,"contents");
			// If conditionRoot==textRoot then only add one level of contents, otherwise add two 
			Element textRootContents = (conditionRoot==textRoot)? conditionRootContents:DocumentHelper.makeElement(textRoot,"contents");
			if("metricTrend".equals(renderer))
			{
				addConditionalImage(conditionRootContents,"../icd/feeds/images/icon_metric_trend_down.gif",RAPMessageManager.convert("RAP_TREND_GETTING_WORSE", locale),variableName,"red");
				addConditionalImage(conditionRootContents,"../icd/feeds/images/icon_metric_trend_even.gif",RAPMessageManager.convert("RAP_TREND_NOCHANGE", locale),variableName,"yellow");
				addConditionalImage(conditionRootContents,"../icd/feeds/images/icon_metric_trend_up.gif",RAPMessageManager.convert("RAP_TREND_GETTING_BETTER", locale),variableName,"green");
				addConditionalCellValueText(textRootContents,variableName,"text");
				Element CSS = conditionRoot.addElement("style").addElement("CSS");
				CSS.addAttribute("value", "text-align:center");
				// Trends register the variable with missing cells shown as text, since no
				// missing-value image is added above.
				addRenderVariable(variableName,false);	
				if(defaultMeasure)
				{
					addBlockConditionalRender(conditionRoot,variableName);
				}
			}	
			if("trafficLight".equals(renderer))
			{
				addConditionalImage(conditionRootContents,"../icd/feeds/images/icon_poor_traffic.gif",RAPMessageManager.convert("RAP_TRAFFICLIGHT_POOR", locale),variableName,"red");
				addConditionalImage(conditionRootContents,"../icd/feeds/images/icon_average_traffic.gif",RAPMessageManager.convert("RAP_TRAFFICLIGHT_AVERAGE", locale),variableName,"yellow");
				addConditionalImage(conditionRootContents,"../icd/feeds/images/icon_excellent_traffic.gif",RAPMessageManager.convert("RAP_TRAFFICLIGHT_EXCELLENT", locale),variableName,"green");
				addConditionalImage(conditionRootContents,"../icd/feeds/images/icon_metrics_not_live.gif",RAPMessageManager.convert("RAP_TRAFFICLIGHT_MISSING", locale),variableName,"missing");			
				addConditionalCellValueText(textRootContents,variableName,"text");                                                                                     
				Element CSS = conditionRoot.addElement("style").addElement("CSS");
				CSS.addAttribute("value", "text-align:center");
				// Traffic lights include a missing image, so missing cells resolve to 'missing'.
				addRenderVariable(variableName,true);
				if(defaultMeasure)
				{
					addBlockConditionalRender(conditionRoot,variableName);
				}
			}		
			
		}
		
		/**
		 * Clears the previous default renderer first, then builds crosstabFactCell/contents/block
		 * on the container element. The images go in the block, the cell-value text goes in the
		 * fact cell's contents, and the block itself gets a conditional render over every value.
		 */
		@SuppressWarnings("unchecked")
		protected void renderAsDefaultMeasure(String rdi)
		{
			removeActiveDefaultMeasureRenderer();
			String renderer = getRendererXMLAttribute(_container, rdi);
			if(renderer != null)
			{
				// makeElement returns existing elements along the path and creates only the
				// missing ones.
				Element factCell = (Element)DocumentHelper.makeElement(_container.getContainerElement(),"crosstabFactCell");
				Element imageBlock = (Element)DocumentHelper.makeElement(factCell, "contents/block");
				renderConditionals(imageBlock,factCell, renderer, true);
					
			}
		}
		
		/**
		 * Removes only the first block whose refVariable is one of the two default names. It
		 * detaches the matching conditionalRender on the textItem in the same contents, keeping
		 * the textItem itself, and then detaches the whole block. Returns quietly when nothing
		 * matches.
		 */
		@SuppressWarnings("unchecked")
		private void removeActiveDefaultMeasureRenderer()
		{
			List<Element> conditionalRenderBlocks = V5X.selectNodes(_container.getContainerElement(), "//V5X//CHILD","crosstabFactCell","contents","block","conditionalRender");
			if (conditionalRenderBlocks == null){
				return;
			}

			for (Element conditionalRenderBlock : conditionalRenderBlocks)
			{	
				String conditionalBlockVariableName = conditionalRenderBlock.attributeValue("refVariable");
				if(conditionalBlockVariableName.equals("Render as trends") || conditionalBlockVariableName.equals("Render as traffic light"))
				{						
					Element conditionalRenderText = V5X.selectSingleNode(conditionalRenderBlock.getParent().getParent(), "//V5X//CHILD", "textItem", "conditionalRender", "//V5X//ATTR", "refVariable", conditionalBlockVariableName);
					if(conditionalRenderText != null) {
						conditionalRenderText.detach();
					}
					conditionalRenderBlock.getParent().detach();
					break;
				}
			}
		}
		
		/**
		 * Lists all five variable values so that the block renders for any value; the images
		 * inside still pick one.
		 */
		private void addBlockConditionalRender(Element imageBlock, String rendererName)
		{
			Element conditionalRender = (Element)imageBlock.addElement("conditionalRender");
			conditionalRender.addAttribute("refVariable", rendererName);		
			addRenderFor(conditionalRender,"red");
			addRenderFor(conditionalRender,"yellow");
			addRenderFor(conditionalRender,"green");
			addRenderFor(conditionalRender,"missing");	
			addRenderFor(conditionalRender,"text");
				
		}
		
		private void addRenderFor(Element conditionalRender, String refVariableValue)
		{
			Element renderFor = (Element)conditionalRender.addElement("renderFor");
			renderFor.addAttribute("refVariableValue", refVariableValue);		
		}
		
		private String getVariableName(String renderer, boolean defaultMeasure) {
			if(defaultMeasure) {
				return ("metricTrend".equals(renderer))? _trendsVariableDefaultMeasure: _trafficLightVariableDefaultMeasure;
			}else {
				return ("metricTrend".equals(renderer))? _trendsVariableName: _trafficLightVariableName;
			}

		}
		/**
		 * Adds a report string variable that maps each cell value to a render value. CSV and XML
		 * output always give 'text'. Otherwise -0.5 gives red because the bound is inclusive, 0
		 * and 0.5 give yellow, and 0.51 gives green. A missing cell gives 'missing' when
		 * renderMissingAsImage is set and 'text' when it is not.
		 */
		private void addRenderVariable(String renderVariableName,boolean renderMissingAsImage)
		{
			V5Variables variables = new V5Variables(_container.getContainerElement().getDocument().getRootElement());
			String[] variableValues = new String[]{"red","green","yellow","missing","text"};
			String textAndMissingCases = (renderMissingAsImage)?
						"if (ReportOutput()='CSV' or ReportOutput()='XML') then ('text') else if (cellValue() is missing) then ('missing') else "
						:"if (ReportOutput()='CSV' or ReportOutput()='XML' or cellValue() is missing) then ('text') else ";
			variables.addStringVariable(renderVariableName,textAndMissingCases
					+ "if (cellValue() <= -0.5) then ('red') else "
					+ "if (cellValue() > 0.5) then ('green') else ('yellow')",variableValues);
		
		}
	
		/**
		 * Adds an image with a static URL and alt text that renders only when refVariable equals
		 * refVariableValue.
		 */
		@SuppressWarnings("unchecked")
		private void addConditionalImage(Element contents,String url, String altText,String refVariable, String refVariableValue)
		{		
			Element image = (Element)contents.addElement("image");
			Element imageURL = (Element) image.addElement("dataSource").addElement("staticValue");
			imageURL.setText(url);
			
			Element imageAltText = (Element) image.addElement("alternateText").addElement("defaultText");
			imageAltText.setText(altText);


			Element imageConditionalRender = (Element) image.addElement("conditionalRender");
			imageConditionalRender.addAttribute("refVariable", refVariable);
			Element renderFor = (Element) imageConditionalRender.addElement("renderFor");
			renderFor.addAttribute("refVariableValue", refVariableValue);	
		}
		/**
		 * Reuses any existing textItem under contents and makes sure it shows the cell value, then
		 * appends a conditionalRender for refVariableValue.
		 */
		@SuppressWarnings("unchecked")
		private void addConditionalCellValueText(Element contents,String refVariable, String refVariableValue)
		{		
			Element textItem = (Element)DocumentHelper.makeElement(contents, "textItem");
			DocumentHelper.makeElement(textItem, "dataSource/cellValue");		
			Element textConditionalRender = (Element)textItem.addElement("conditionalRender");
			textConditionalRender.addAttribute("refVariable", refVariable);
			Element renderFor = (Element) textConditionalRender.addElement("renderFor");
			renderFor.addAttribute("refVariableValue", refVariableValue);	
		}
	}
}
