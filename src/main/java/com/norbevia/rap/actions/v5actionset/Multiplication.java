/*
 * Supplies the "*" operator to the inherited calculation logic, which builds the new calculation
 * and adds it to the report spec.
 */
package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.exceptions.ActionException;

import org.dom4j.Document;
import org.dom4j.Element;

public class Multiplication extends Calculation
{
	public Multiplication()
	{
		super();
		calculationOperator = "*";
	}

	public void apply(Document reportToModify, Element actionArgs) throws ActionException {
		addCalculationToSpec(reportToModify, actionArgs);
	}
}
