/*
 * Contract for a group of actions: it says which specs and action names it handles, and applies a
 * named action to a report.
 */
package com.norbevia.rap.actions;

import com.norbevia.rap.controller.RAPReport;
import com.norbevia.rap.exceptions.ActionException;

import org.dom4j.Element;

public interface IActionSet {
	
	public boolean isSpecSupported(String spec);

	public boolean isActionSupported(String action);
	
	public void applyAction(RAPReport reportInfo, String actionName, Element actionNode)  throws ActionException;

}
