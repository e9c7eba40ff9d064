// Stand-in for the chart recommendation library's IRARELibrary (not served by any registry): a library that a provider adds to the recommender.
package com.ibm.aurora.rare;

import com.ibm.aurora.rare.core.rule.RulesLibrary;

import java.io.InputStream;
import java.util.Map;

public interface IRARELibrary
{
	boolean hasClassification();

	IClassificationStreamer getClassificationStreamer();

	boolean hasRules();

	InputStream getRules();

	boolean hasParameterFactories();

	/** Parameter factories by parameter type, e.g. "v5palette". */
	Map<String, IIndividualParameterFactory> getParameterFactories(RulesLibrary rulesLibrary);
}
