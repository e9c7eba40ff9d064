/*
 * Converts an associative model into a dom4j document of nested dataContainer elements for the
 * visualization coach. processContainer writes a container's name and type and picks root nodes:
 * category or metric nodes that are not the part end of any whole-part edge. It renders each root
 * with processNode, then recurses into child containers. processNode writes dataItem elements with
 * properties, statistics and concepts, and nests whole-part children inside them. A node or
 * concept of an unhandled kind aborts the whole transformation with a RuntimeException.
 */
package com.norbevia.rap.actions.viscoachhelpers;

import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.IDataContainer;
import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.IDataItemStats;
import com.ibm.cognos.aurora.api.model.IEdge;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.smd.kb.IConcept;
import com.ibm.cognos.aurora.core.xml.DOM4JUtil;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class VisCoachModelTransformer 
{
    /**
     * Property names read from each data item and written back as attributes under the same names.
     */
    private final String HAS_MEASURE = "hasMeasure";
    private final String IS_EDGE = "isEdge";
    private final String IS_MEASURE = "isMeasure";
    private final String IS_SUMMARY = "isSummary";
    private final String NUM_CATEGORIES = "numCategories";
    private final String QUERY_NAME = "queryName";
    private final String LABEL = "label";
    private final String CAPTION = "caption";
    private final String CALC_REF = "calcRef";
    private final String CONDITIONAL_ELEMENT_STR = "conditionalElementStr";
	
	private final IAssociativeModel mModel;
	
	public VisCoachModelTransformer(IAssociativeModel model) {
		mModel = model;
	}
	
	/**
	 * Each call builds a new document starting from the model's root container; the model is only
	 * read.
	 */
	public Document process() {
		Document doc = DOM4JUtil.createDocument("UTF8");
		processContainer(mModel.getRootContainer(), doc.addElement("dataContainer"));
		return doc;
	}

	private void processNode(Element elem, INode node) {
		// A metric yields one dataItem element carrying its own concept, with its metric
		// whole-part children nested inside it recursively.
		if (node.isMetric()) {
			List<INode> partNodes = new ArrayList<INode>();
			for (IEdge e:node.getOutEdges(new String[0])) {
				if (e.isWholePart() && e.getEnd().isMetric()) {
					partNodes.add(e.getEnd());
				}
			}
			IDataItem dataItem = node.getDataItem();
			Element dataItemElem = elem.addElement("dataItem");
			Element conceptsElem = dataItemElem.addElement("concepts");
			processDataItem(dataItemElem, dataItem);
			processConcept(conceptsElem, node.getConcept(), node.getConfidenceLevel());
			for (INode part:partNodes) {
				processNode(dataItemElem, part);
			}		
		} else if (node.isCategory()) {
			List<INode> attributeNodes = new ArrayList<INode>();
			List<INode> partNodes = new ArrayList<INode>();
			for (IEdge e:node.getOutEdges(new String[0])) {
				if (e.isWholePart() && (e.getEnd().isMetric() || e.getEnd().isCategory()))  {
					partNodes.add(e.getEnd());
				} else if (e.getEnd().isAttribute()) {
					attributeNodes.add(e.getEnd());
				}
			}
			for (INode attrNode:attributeNodes) {
				// Attribute nodes without a data item are skipped and produce no element.
				if(null == attrNode.getDataItem())
				{
					continue;
				}
				IDataItem dataItem = attrNode.getDataItem();
				Element dataItemElem = elem.addElement("dataItem");
				Element conceptsElem = dataItemElem.addElement("concepts");
				processDataItem(dataItemElem, dataItem);
				processConcept(conceptsElem, node.getConcept(), node.getConfidenceLevel());
				processConcept(conceptsElem, attrNode.getConcept(), attrNode.getConfidenceLevel());
				// Part nodes are rendered again under every attribute, so a category with two
				// attributes and one metric part emits that metric's subtree twice.
				for (INode part:partNodes) {
					processNode(dataItemElem, part);
				}		
			}
		} else {
			// Roots and parts reach this method only as metric or category nodes, so this fires
			// only if a node reports neither.
			throw new RuntimeException("Unexpected node type: " + node.getType());
		}
	}
	
	/**
	 * Writes the name and type, then the optional properties, then counts from the item's
	 * statistics, for example numValues="120" numDistinctValues="4" nullable="false".
	 */
	private void processDataItem(Element dataItemElem, IDataItem dataItem) {
		dataItemElem.addAttribute("name", dataItem.getName());
		dataItemElem.addAttribute("type", dataItem.getDataType().toString());
		addDataItemProperties(dataItem, dataItemElem);
		IDataItemStats stats = dataItem.getStats();
		dataItemElem.addAttribute("numValues", Long.toString(stats.count()));
		dataItemElem.addAttribute("numDistinctValues", Long.toString(stats.distinctCount()));
		dataItemElem.addAttribute("nullable", Boolean.toString(stats.isNullable()));
	}

	/**
	 * The kind is checked as attribute, then metric, then category, so a concept reporting more
	 * than one kind is written as the first that matches.
	 */
	private void processConcept(Element conceptsElem, IConcept concept, float confidence) {
		Element conceptElem;
		if (concept.isAttribute()) {
			conceptElem =  conceptsElem.addElement("attribute");
		} else if (concept.isMetric()) {
			conceptElem = conceptsElem.addElement("metric");
		} else if (concept.isCategory()) {
			conceptElem = conceptsElem.addElement("category");
		} else {
			throw new RuntimeException("Unsupported concept type: " + concept.getName());
		}
		conceptElem.addAttribute("name", concept.getName());
		conceptElem.addAttribute("confidence", Float.toString(confidence));
		for (String isA:concept.getIsAs()) {
			conceptElem.addElement("isA").setText(isA);
		}
		for (String propName:concept.getPropertyNames()) {
			// The signifiedByLabel property is left out of the output.
			if ("signifiedByLabel".equals(propName)) {
				continue;
			}
			conceptElem.addElement("prop").addAttribute("name", propName).addAttribute("value", concept.getProperty(propName));
		}
	}

	private void processContainer(IDataContainer container, Element containerElem) {
		containerElem.addAttribute("name", container.getName());
		if(null!=container.getType())
		{
			containerElem.addAttribute("type", container.getType());
		}
		List<INode> rootNodes = new ArrayList<INode>();
		for (INode n:container.getNodes()) {
			if (isRootNode(n)) {
				rootNodes.add(n);
			}
		}
		Element dataItemsElem = containerElem.addElement("dataItems");
		for (INode root:rootNodes) {
			processNode(dataItemsElem, root);
		}
		for (IDataContainer child:container.getChildren()) {
			processContainer(child, containerElem.addElement("dataContainer"));
		}
	}
	
	private boolean isRootNode(INode n) {
		if (!n.isCategory() && !n.isMetric()) {
			return false;
		}
		// A node with any incoming whole-part edge is reached through its whole, so it is not also
		// rendered at top level.
		for (IEdge e:n.getInEdges(new String[0])) {
			if (e.isWholePart()) {
				return false;
			}
		}
		return true;
	}

	private void addDataItemProperties(IDataItem dataItem, Element dataItemElem)
	{
	    setPropertyStr(LABEL, dataItem.getProperty(LABEL), dataItemElem);
	    setPropertyStr(CAPTION, dataItem.getProperty(CAPTION), dataItemElem);
	    setPropertyStr(QUERY_NAME, dataItem.getProperty(QUERY_NAME), dataItemElem);
	    setPropertyStr(NUM_CATEGORIES, dataItem.getProperty(NUM_CATEGORIES), dataItemElem);
	    
	    setPropertyStr(CALC_REF, dataItem.getProperty(CALC_REF), dataItemElem);
	    setPropertyStr(CONDITIONAL_ELEMENT_STR, dataItem.getProperty(CONDITIONAL_ELEMENT_STR), dataItemElem);
	    
	    setPropertyBool(IS_SUMMARY, dataItem.getProperty(IS_SUMMARY), dataItemElem);
	    setPropertyBool(HAS_MEASURE, dataItem.getProperty(HAS_MEASURE), dataItemElem);
	    setPropertyBool(IS_MEASURE, dataItem.getProperty(IS_MEASURE), dataItemElem);
	    setPropertyBool(IS_EDGE, dataItem.getProperty(IS_EDGE), dataItemElem);
	}
	
	/**
	 * An absent property produces no attribute at all.
	 */
	private void setPropertyStr(String propName, IValue propValue, Element dataItemElem)
	{
	    if(propValue != null)
	    {
	        dataItemElem.addAttribute(propName, propValue.toString());
	    }
	}
	
	/**
	 * Flags are always written, so a missing property becomes "false" and readers cannot tell it
	 * apart from an explicit false.
	 */
	private void setPropertyBool(String propName, IValue propValue, Element dataItemElem)
	{
	    if(propValue != null && propValue.booleanValue())
	    {
	        dataItemElem.addAttribute(propName, "true");
	    }
	    else
	    {
	        dataItemElem.addAttribute(propName, "false");
	    }
	}

}
