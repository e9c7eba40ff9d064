package com.norbevia.rap.actions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/*
 * parses out selection context and building selected cells list, it also tags
 * the selected cell if there is a layout tag
 */
public class SelectionContextManager implements ISelectionManager {
	public static final String ARG_SELECTED_CELL_TAGS = "selectedCellTags";
	public static final String TAG = "tag";
	public static final String TAG_VALUE = "tagValue";
	public static final String DATA_ITEM = "dataItem";

	/**
	 * load the selected cells if the passed in selection context list
	 * an array list of SelectedCell; if there is a selection contextTag then
	 * tag the selection context cell with the layout
	 */
	@Override
	public ArrayList<SelectedCell> loadSelectedCells(
			org.dom4j.Element selectionContext) {
		ArrayList<SelectedCell> selectedCells = loadSelectionContext(selectionContext);
		// The layout tags are read from the selectedCellTags element, a sibling of the selection
		// context under its parent.
		if (selectionContext != null && selectionContext.getParent() != null) {
			loadLayoutTags(selectedCells, selectionContext.getParent()
					.element(ARG_SELECTED_CELL_TAGS));
		}
		return selectedCells;

	}

	/***
	 * Iterates over the selection context and calls SelectedCell.load for each
	 * cell
	 */
	private ArrayList<SelectedCell> loadSelectionContext(
			Element selectionContext) {
		ArrayList<SelectedCell> selectedCells = new ArrayList<SelectedCell>();
		if (selectionContext != null) {
			SelectedCell result = null;
			// space separated list of selected cell ids
			String rSelectedCells = selectionContext
					.attributeValue("rSelectedCells");
			if (rSelectedCells != null) {
				// Ids are separated by single spaces. Ids that match no cell are skipped, so the
				// result can be shorter than the id list.
				String[] sIDs = rSelectedCells.split(" ");
				for (int i = 0; i < sIDs.length; i++) {
					Element scSelectedCell = (Element) selectionContext
							.selectSingleNode("./*[local-name()='cells']/*[@*[local-name()='id']='"
									+ sIDs[i] + "']");
					if (scSelectedCell != null) {
						result = new SelectedCell();
						result.load(selectionContext, scSelectedCell);
						selectedCells.add(result);
					}
				}
			} else {
				// With no rSelectedCells attribute, the flattened selectedCell children are loaded
				// through load(Element) instead.
				List<Element> selectedCellNodeList = (List<Element>) selectionContext
						.elements("selectedCell");
				Iterator<Element> selectedCellNodeListItt = selectedCellNodeList
						.iterator();
				while (selectedCellNodeListItt.hasNext()) {
					result = new SelectedCell();
					result.load(selectedCellNodeListItt.next());
					selectedCells.add(result);
				}
			}
		}

		return selectedCells;
	}

	/***
	 * Load the plugin layout tags and set them on the selected cells
	 */
	private void loadLayoutTags(ArrayList<SelectedCell> selectedCells,
			Element layoutTags) {
		if (layoutTags == null)
			return;
		List<Element> tags = layoutTags.elements(TAG);
		// Tags pair with selected cells by position: tag i applies to cell i.
		for (int i = 0; i < tags.size(); i++) {
			// dom4j getText returns an empty string for an element with no text, so the length
			// check below covers that case.
			String tagValue = tags.get(i).element(TAG_VALUE).getText();
			String dataItem = tags.get(i).element(DATA_ITEM).getText();

			if (tagValue == null || tagValue.length() == 0)
				continue;

			// tag the selected cell at the same position as the tag
			if (dataItem != null && dataItem.length() != 0) {
				if (i < selectedCells.size())
					selectedCells.get(i).rapLayoutTag = tagValue;
			} else {
				// When there are fewer cells than tags, an empty tagged cell is inserted at
				// position i. This shifts later cells so that their indexes still line up with
				// later tags.
				if (selectedCells.size() < tags.size()) {
					SelectedCell taggedCell = new SelectedCell();
					taggedCell.rapLayoutTag = tagValue;
					selectedCells.add(Math.min(i, selectedCells.size()), taggedCell);
				} else {
					// Otherwise the tag goes to the first cell that has no name and no tag yet. If
					// there is no such cell, the tag is dropped.
					tagSelectedCellWithNoDataItem(selectedCells, tagValue);
				}
			}
		}
	}

	// if there is no dataItem, if there is a empty selected cell then tag it
	// with the
	// given layout tag value
	private void tagSelectedCellWithNoDataItem(
			ArrayList<SelectedCell> selectedCells, String tagValue) {
		for (SelectedCell selectedCell : selectedCells) {
			if ((selectedCell.nodeName == null || selectedCell.nodeName
					.length() == 0) && selectedCell.rapLayoutTag == null) {
				selectedCell.rapLayoutTag = tagValue;
				break;

			}
		}

	}

}
