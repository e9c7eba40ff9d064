/*
 * A RARE library that contributes only parameter factories. hasClassification and hasRules return
 * false, and their getters throw UnsupportedOperationException, so callers must check those flags
 * first. The single "v5palette" factory creates RAREPaletteParameter objects bound to the chart
 * groups element held here.
 */
package com.norbevia.rap.actions.viscoachhelpers;

import com.ibm.aurora.rare.IClassificationStreamer;
import com.ibm.aurora.rare.IIndividualParameterFactory;
import com.ibm.aurora.rare.IRARELibrary;
import com.ibm.aurora.rare.core.exception.ParameterCreationException;
import com.ibm.aurora.rare.core.parameter.Parameter;
import com.ibm.aurora.rare.core.rule.RulesLibrary;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

public class ViewerRARELibrary implements IRARELibrary {
	/**
	 * Passed to every palette parameter this library creates.
	 */
	protected final Element mRAPChartsGroup;

	public ViewerRARELibrary(Element rapChartsGroup) {
		mRAPChartsGroup = rapChartsGroup;
	}

	public IClassificationStreamer getClassificationStreamer() {
		throw new UnsupportedOperationException(
				"ViewerRARELibrary has no classifications");
	}

	public InputStream getRules() {
		throw new UnsupportedOperationException("ViewerRARELibrary has no rules");
	}

	/**
	 * Builds a new map with a new factory on each call; "v5palette" is the only key.
	 */
	public Map<String, IIndividualParameterFactory> getParameterFactories(RulesLibrary rulesLibrary) {
		Map<String, IIndividualParameterFactory> parameterFactories = new HashMap<String, IIndividualParameterFactory>();

		// Add the palette parameter factory
		parameterFactories.put("v5palette", new IIndividualParameterFactory () {
			public Parameter createVisParameter(String name,
					Map<String, String> attributes) throws ParameterCreationException {
				return new RAREPaletteParameter(name, attributes, 
						mRAPChartsGroup);
			};
		});

		return parameterFactories;
	}	
	
	public boolean hasClassification() {
		return false;
	}

	public boolean hasRules() {
		return false;
	}

	public boolean hasParameterFactories() {
		return true;
	}
	
}
