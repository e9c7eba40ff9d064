/*
 * Toggles column grouping on the list container chosen by the "id" argument, for each cell in the
 * selection. apply runs the base implementation before reading the id through getActionArguments.
 * Only a container whose class is exactly V5List is changed. Any other container, or no container
 * found, leaves the report unchanged.
 */
package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.ISelectionManager;
import com.norbevia.rap.actions.SelectedCell;
import com.norbevia.rap.actions.SelectionContextManager;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainer;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainerFactory;
import com.norbevia.rap.actions.v5spechelpers.V5List;
import com.norbevia.rap.exceptions.ActionException;

import java.util.ArrayList;

import org.dom4j.Document;
import org.dom4j.Element;

public class GroupColumn extends BaseAction {

	public GroupColumn() {
		super();
	}


	@Override
	public void apply(Document reportToModify, Element actionArgs) throws ActionException 
	{
		super.apply(reportToModify, actionArgs);
		
		V5DataContainer dataContainer = V5DataContainerFactory.create(reportToModify.getRootElement(), getActionArguments().getArgument("id"));
		if (dataContainer != null && dataContainer.getClass() == V5List.class)
		{
			V5List list = (V5List)dataContainer;
			ISelectionManager selMgr = new SelectionContextManager();
			ArrayList <SelectedCell> selectedCells = selMgr.loadSelectedCells(actionArgs.element("selection"));
			// prepareSelectionsForGrouping decides which cells are toggled. Each returned cell
			// flips grouping for its node name.
			for (SelectedCell selectedCell: list.prepareSelectionsForGrouping(selectedCells)) {
				list.toggleColumnGrouping(getEnv(), selectedCell.nodeName);
			}
		}
	}
	
}
