/*
 * Deletes each selected cell from the data container picked by the action's id argument.
 */
package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.ISelectionManager;
import com.norbevia.rap.actions.SelectedCell;
import com.norbevia.rap.actions.SelectionContextManager;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainer;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainerFactory;
import com.norbevia.rap.exceptions.ActionException;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 *
 * @cm.name com.norbevia.rap.actions.v5actionset.Delete
 */

public class Delete extends BaseAction {

	@Override
	public void apply(Document reportToModify, Element actionArgs) throws ActionException {
		super.apply( reportToModify,  actionArgs);
		
		// When the factory finds no container for the id, nothing is deleted.
		V5DataContainer dataContainer = V5DataContainerFactory.create(
			 reportToModify.getRootElement(), 
			 this.getActionArguments().getArgument("id")
		);
		if (dataContainer != null) {		
			ISelectionManager selMgr = new SelectionContextManager();
			// Cells are read from the selection child of the raw action arguments and deleted one
			// at a time, in list order.
			List<SelectedCell> selectedCells = selMgr.loadSelectedCells(actionArgs.element("selection"));
			for (SelectedCell selectedCell : selectedCells) {
				dataContainer.delete(selectedCell);
			}
		}
	}
	
}
