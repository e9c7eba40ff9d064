/*
 * Adds a subtraction calculation to the report spec by reusing the inherited calculation logic
 * with the operator set to a minus sign. The one exception is a single selected cell, which
 * becomes a minus applied to that one operand.
 */
package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.actions.SelectedCell;
import com.norbevia.rap.exceptions.ActionException;

import java.util.ArrayList;

import org.dom4j.Document;
import org.dom4j.Element;

public class Subtraction extends Calculation
{
	public Subtraction()
	{
		super();
		// buildCalculation reads this, and its single-cell branch is skipped while it is null.
		calculationOperator = "-";
	}
	
	@Override
	public void apply(Document reportToModify, Element actionArgs) throws ActionException
	{
		addCalculationToSpec(reportToModify, actionArgs);
	}
	
	@Override
	public CalculationData buildCalculation(ArrayList selectedCells) throws ActionException
	{
		CalculationData returnCalculation = null;
		
		if( selectedCells.size() ==  1 && calculationOperator != null)//For the single selection case we handle the calculation differently in V5  
		{
			returnCalculation = new CalculationData();
		    
		    SelectedCell selectedCell = (SelectedCell)selectedCells.get(0);
			// With one cell whose operand label is Revenue, the name becomes "- Revenue" and the
			// expression is "- " followed by the processed operand.
			returnCalculation.name = calculationOperator + " " + getOperandLabel(selectedCell);
			returnCalculation.expression = calculationOperator + " " + processOperand(returnCalculation,selectedCell);			    
			 
			return returnCalculation;
		}
		else
		{
			// Any other selection count, including zero, uses the inherited build.
			return super.buildCalculation(selectedCells);
		}
	}
}
