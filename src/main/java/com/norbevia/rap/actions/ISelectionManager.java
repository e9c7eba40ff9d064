/*
 * Loads the selected cells described by an LDX element.
 */
package com.norbevia.rap.actions;

import java.util.ArrayList;

import org.dom4j.Element;

public interface ISelectionManager 
{
	ArrayList<SelectedCell> 
		loadSelectedCells(Element ldxInfo);	
}
