// Stand-in for the chart recommendation library's concept inventory (not served by any registry): the concepts a model can use.
package com.ibm.cognos.aurora.api.smd.kb;

public interface IConceptInventory
{
	IConcept getGenericMetric();

	IConcept getGenericCategory();

	/** The concept of that name, or null. */
	IConcept getConcept(String name);
}
