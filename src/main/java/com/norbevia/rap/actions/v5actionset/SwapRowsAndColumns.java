/*
 * Swaps the row and column edges of each crosstab or chart that the action arguments point to. The
 * base apply runs first. Then every layout element found from the arguments is wrapped by the
 * container factory, and only crosstab or chart wrappers are swapped. Any other container kind is
 * left as it is.
 */
package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.v5spechelpers.V5Chart;
import com.norbevia.rap.actions.v5spechelpers.V5Crosstab;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainer;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainerFactory;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.exceptions.ActionException;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 *  Swap rows and columns in the report spec.
 */

public class SwapRowsAndColumns extends BaseAction 
{	
	public SwapRowsAndColumns(){};
	
	@Override
	public void apply(Document reportToModify, Element actionArgs) throws ActionException
	{
		super.apply(reportToModify,actionArgs);
		
		List<Element> containerElements = V5SpecHelper.findLayoutElementsFromActionArguments(reportToModify,actionArgs);
		for (Element container : containerElements) {
			V5DataContainer v5Object = V5DataContainerFactory.create(container);
			// instanceof is false for a null result, so elements the factory returns no wrapper
			// for are skipped.
			if (v5Object instanceof V5Crosstab)
			{
				V5Crosstab crosstab = (V5Crosstab) v5Object;
				crosstab.swapEdges();
			}
			else if (v5Object instanceof V5Chart)
			{	
				  V5Chart chart = (V5Chart) v5Object;
				  chart.swapEdges();
			}
		}
	}
}
