/*
 * Emits one "UpdateDataFilter" reportAction for each element that V5X.selectNodes returns for the
 * path "filterValue". Each action carries an empty inlineValues element and a filter/condition
 * that holds a copy of that filterValue.
 */
package com.norbevia.rap.preprocessor;

import com.norbevia.rap.actions.v5spechelpers.V5X;
import com.norbevia.viewer.model.INorbeviaViewerState;

import java.util.List;

import org.dom4j.Element;

public class FilterProperty implements IFlexParamProperty {

	public void convert(INorbeviaViewerState state, Element flexParamProperties, Element eRAPCommand) {
		
		List<Element> filterValuesNodeList = V5X.selectNodes( flexParamProperties, "filterValue" );
		
		for(Element filterValue: filterValuesNodeList)
		{
			Element reportActionNode = eRAPCommand.addElement( "reportAction" ).addAttribute( "name", "UpdateDataFilter" );
			reportActionNode.addElement( "inlineValues" );
			Element filter = reportActionNode.addElement( "filter" );
			Element condition =filter.addElement( "condition" );
			// A clone is added because a dom4j element that already has a parent cannot be added
			// under another one.
			condition.add( (Element) filterValue.clone() );
		}

	}

}
