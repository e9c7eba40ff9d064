// Stand-in for the chart recommendation library's INode (not served by any registry): a metric, category or attribute node of the model.
package com.ibm.cognos.aurora.api.model;

import com.ibm.cognos.aurora.api.smd.kb.IConcept;

import java.util.List;

public interface INode
{
	String getId();

	ENodeType getType();

	boolean isMetric();

	boolean isCategory();

	boolean isAttribute();

	IConcept getConcept();

	float getConfidenceLevel();

	/** The data item, or null. */
	IDataItem getDataItem();

	/** Edges leaving this node whose label is one of the given ones; no labels gives all. */
	List<IEdge> getOutEdges(String[] labels);

	/** Edges arriving at this node whose label is one of the given ones; no labels gives all. */
	List<IEdge> getInEdges(String[] labels);
}
