// Stand-in for the chart recommendation library's ECardinality (not served by any registry): the cardinality of a model edge.
package com.ibm.cognos.aurora.api.model;

public enum ECardinality
{
	OneOne, OneMany
}
