// Stand-in for the chart recommendation library's IDataContainer (not served by any registry): a container of model nodes and data items.
package com.ibm.cognos.aurora.api.model;

import java.util.List;

public interface IDataContainer
{
	String getName();

	/** The container type, or null. */
	String getType();

	List<INode> getNodes();

	List<IDataContainer> getChildren();

	void addNode(INode node);

	void addDataItem(IDataItem dataItem);
}
