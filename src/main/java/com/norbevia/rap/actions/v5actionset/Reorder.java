/*
 * Moves the selected columns of a list container next to a target column. The target comes from
 * the "after" argument, or failing that from the column that precedes the "before" column. Each
 * selected column is then passed to the list's reorderColumn with that same target.
 */
package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.actions.Arguments;
import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.ISelectionManager;
import com.norbevia.rap.actions.SelectedCell;
import com.norbevia.rap.actions.SelectionContextManager;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainer;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainerFactory;
import com.norbevia.rap.actions.v5spechelpers.V5List;
import com.norbevia.rap.actions.v5spechelpers.V5ListColumn;
import com.norbevia.rap.exceptions.ActionException;

import java.util.ArrayList;
import java.util.ListIterator;

import org.dom4j.Document;
import org.dom4j.Element;

public class Reorder extends BaseAction
{
	public Reorder()
	{
	}
	
	public void apply(Document reportToModify, Element actionArgs) throws ActionException {

		Arguments actionArguments = new Arguments(actionArgs);
		V5DataContainer dataContainer = V5DataContainerFactory.create(reportToModify.getRootElement(), actionArguments.getArgument("id"));
		// The exact-class check means containers that are not V5List itself, including any
		// subclass, are left alone.
		if (dataContainer != null  &&  dataContainer.getClass() == V5List.class) {
			V5List list = (V5List)dataContainer;
			
			ISelectionManager selMgr = new SelectionContextManager();
			ArrayList<SelectedCell> selectedCells = selMgr.loadSelectedCells(actionArgs.element("selection"));					
			ListIterator<SelectedCell> iterator;
			String afterColumnTag = actionArguments.getArgument("after");
			if (afterColumnTag == null) {
				Element listColumn = list.columnBefore(actionArguments.getArgument("before"));
				// With no column before the "before" column, the target stays null and is passed
				// to reorderColumn as is.
				afterColumnTag = (listColumn == null) ? null : new V5ListColumn(listColumn).getColumnId();
			}
			//iterate in reverse order in case we're moving a set of columns. Most common case is a single move
			iterator = selectedCells.listIterator(selectedCells.size());
			while(iterator.hasPrevious()) {
				SelectedCell selectedCell = iterator.previous();
				// A null layout tag falls back to the node name, but an empty tag is still used as
				// the column tag.
				String beforeColumnTag = (selectedCell.rapLayoutTag != null) ? selectedCell.rapLayoutTag : selectedCell.nodeName;
				list.reorderColumn(getEnv(), beforeColumnTag, afterColumnTag);				
			}
		}
	}
}
