/*
 * Converters append reportAction elements to a RAP command element, built from the flex param
 * properties.
 */
package com.norbevia.rap.preprocessor;

import com.norbevia.viewer.model.INorbeviaViewerState;

import org.dom4j.Element;

public interface IFlexParamProperty
{
	public void convert(INorbeviaViewerState state, Element flexParamProperties, Element eRAPCommand);
}
