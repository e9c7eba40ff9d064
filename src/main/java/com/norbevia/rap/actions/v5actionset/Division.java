/*
 * A calculation action whose operator is division.
 */
package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.exceptions.ActionException;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 *
 * @cm.name com.norbevia.rap.actions.v5actionset.Division
 */

public class Division extends Calculation {

	public Division() {
		// The operator is read by the inherited calculation code.
		calculationOperator = "/";
	}
	
	@Override
	public void apply ( Document reportToModify, Element actionArgs ) throws ActionException {
		// numberFormat is passed as the third argument to the inherited helper.
		addCalculationToSpec ( reportToModify, actionArgs, "numberFormat" );
	}

}
