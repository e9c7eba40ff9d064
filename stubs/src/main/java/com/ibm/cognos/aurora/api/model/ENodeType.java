// Stand-in for the chart recommendation library's ENodeType (not served by any registry): the kinds of model nodes.
package com.ibm.cognos.aurora.api.model;

public enum ENodeType
{
	METRIC, CATEGORY, ATTRIBUTE
}
