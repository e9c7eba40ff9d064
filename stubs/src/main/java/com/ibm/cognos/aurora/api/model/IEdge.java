// Stand-in for the chart recommendation library's IEdge (not served by any registry): a directed edge between two model nodes.
package com.ibm.cognos.aurora.api.model;

public interface IEdge
{
	boolean isWholePart();

	INode getEnd();
}
