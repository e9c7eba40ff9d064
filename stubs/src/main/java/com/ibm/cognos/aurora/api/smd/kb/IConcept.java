// Stand-in for the chart recommendation library's IConcept (not served by any registry): a knowledge-base concept that a model node stands for.
package com.ibm.cognos.aurora.api.smd.kb;

import java.util.List;

public interface IConcept
{
	String getName();

	boolean isMetric();

	boolean isCategory();

	boolean isAttribute();

	/** Names of the concepts this one is a kind of. */
	List<String> getIsAs();

	List<String> getPropertyNames();

	String getProperty(String name);
}
