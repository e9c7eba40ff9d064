// Stand-in for the chart recommendation library's IAssociativeModel (not served by any registry): a graph of metric, category and attribute nodes over data items.
package com.ibm.cognos.aurora.api.model;

import com.ibm.cognos.aurora.api.smd.kb.IConcept;
import com.ibm.cognos.aurora.api.smd.kb.IConceptInventory;

public interface IAssociativeModel
{
	IDataContainer getRootContainer();

	IConceptInventory getConceptInventory();

	/** A new node with a model-unique id; the caller adds it to a container. */
	INode createNode(ENodeType type, IConcept concept, IDataItem dataItem, float confidenceLevel);

	/** A new edge from start to end, recorded on both nodes. */
	IEdge createEdge(INode start, INode end, String label, ECardinality cardinality, boolean wholePart);

	/** The node with the given id, or null. */
	INode findNode(String id);
}
