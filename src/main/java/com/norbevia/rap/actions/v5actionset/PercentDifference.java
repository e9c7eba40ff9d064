/*
 * Builds a percent-difference calculation from exactly two selected cells and adds it to the
 * report spec with the "percentFormat" argument.
 */
package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.actions.SelectedCell;
import com.norbevia.rap.exceptions.ActionException;

import java.util.ArrayList;

import org.dom4j.Document;
import org.dom4j.Element;

public class PercentDifference extends Calculation
{
    public void apply(Document reportToModify, Element actionArgs) throws ActionException {
        addCalculationToSpec(reportToModify, actionArgs, "percentFormat");
    }

    /**
     * Returns null unless exactly two cells are selected; operands are processed in selection
     * order.
     */
    CalculationData buildCalculation(ArrayList selectedCells) throws ActionException {
        CalculationData returnCalculation = null;

        if (selectedCells.size() == 2) {
            returnCalculation = new CalculationData();

            SelectedCell firstSelectedNode = (SelectedCell) selectedCells.get(0);
            SelectedCell secondSelectedNode = (SelectedCell) selectedCells.get(1);

            returnCalculation.name =  "% Difference (" + getOperandLabel(firstSelectedNode) + ", " + getOperandLabel(secondSelectedNode) + ")";

            String sOperand1 = processOperand(returnCalculation, firstSelectedNode);
            String sOperand2 = processOperand(returnCalculation, secondSelectedNode);

            // The first cell is the base: operand strings a and b give "(b-a)/a", so values 50 and
            // 60 yield 10/50 = 0.2.
            returnCalculation.expression = "(" + sOperand2 + "-" + sOperand1 + ")/" + sOperand1;
        }

        return returnCalculation;
    }
}
