/*
 * Renames the label of a selected item in a data container for the current locale. It adds a
 * locale variable, resolves the container from the "id" argument and the label from the first
 * selected cell, and keeps the previous name once per locale. It then sets the new name as
 * conditional text keyed on that variable.
 */
package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.actions.BaseAction;
import com.norbevia.rap.actions.ISelectionManager;
import com.norbevia.rap.actions.SelectedCell;
import com.norbevia.rap.actions.SelectionContextManager;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainer;
import com.norbevia.rap.actions.v5spechelpers.V5DataContainerFactory;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;
import com.norbevia.rap.actions.v5spechelpers.V5Style;
import com.norbevia.rap.actions.v5spechelpers.V5Variables;
import com.norbevia.rap.exceptions.ActionException;

import java.util.ArrayList;
import java.util.ListIterator;

import org.dom4j.Document;
import org.dom4j.Element;

public class Rename extends BaseAction
{
	public Rename()
	{
		super();
	}
	
	/**
	 * Names of the action arguments this action reads.
	 */
	public class Arguments {
		public static final String prevName = "prevName";
		public static final String toName = "toName";
	}

	public void apply(Document reportToModify, Element actionArgs) throws ActionException {

		super.apply(reportToModify, actionArgs);

		V5Variables variables = new V5Variables(reportToModify.getRootElement());
		String localeVariableName = "locale";
		Element eLocale = variables.addLocaleVariable(localeVariableName);
		String localeVariableValue = getLocale();
		variables.addVariableValue(eLocale, localeVariableValue);
		
		// The locale variable has already been added, so it stays in the spec even when no
		// container matches or nothing is selected.
		V5DataContainer dataContainer = V5DataContainerFactory.create(reportToModify.getRootElement(), getActionArguments().getArgument("id"));
		if (dataContainer != null) {
			ISelectionManager selMgr = new SelectionContextManager();
			ArrayList<SelectedCell> selectedCells = selMgr.loadSelectedCells(actionArgs.element("selection"));					
			ListIterator<SelectedCell> iterator = selectedCells.listIterator();
			if (!iterator.hasNext()) return;
			// Only the first selected cell is renamed; any others are ignored.
			SelectedCell selectedCell = iterator.next();
			
			Element eItem = null;
			String tag = selectedCell.rapLayoutTag;
			// A non-empty layout tag takes precedence; a null or empty tag falls back to the
			// cell's node name.
			if (tag != null && tag.length() > 0) {
				eItem = dataContainer.findItemLabelByLayoutTag(tag);
			} else {
				eItem = dataContainer.findItemLabelByRDI(selectedCell.nodeName);
			}
			if (eItem != null) {
				// The original name is written only when none is stored for this locale and
				// prevName was given, so renaming twice keeps the first previous name.
				if ( V5SpecHelper.getXMLAttribute(eItem, "rp_originalName_" + getEnv().getLocale()) == null && getActionArguments().getArgument(Arguments.prevName) != null) {
					V5SpecHelper.setXMLAttribute(eItem, "rp_originalName_" + getEnv().getLocale(), getActionArguments().getArgument(Arguments.prevName), "no");
				}
				V5Style v5Style = new V5Style();
				v5Style.setConditionalText(eItem, localeVariableName, localeVariableValue, getActionArguments().getArgument(Arguments.toName));
			}
		}
	}
}
