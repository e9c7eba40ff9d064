/*
 * A Calculation whose operator is "+", so operands are joined as, for example, "[A] + [B]", with
 * no data format override.
 */
package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.exceptions.ActionException;

import org.dom4j.Document;
import org.dom4j.Element;

public class Addition extends Calculation{

	public Addition() {
		super();
		this.calculationOperator = "+";
	}
	
	public void apply(Document reportToModify,
			   Element actionArgs) throws ActionException{
		
		
		this.addCalculationToSpec(reportToModify, actionArgs);
	}
}
