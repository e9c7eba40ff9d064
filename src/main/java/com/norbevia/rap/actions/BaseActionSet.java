package com.norbevia.rap.actions;

import com.norbevia.rap.controller.IReportActionController;
import com.norbevia.rap.controller.RAPReport;
import com.norbevia.rap.exceptions.ActionException;

import org.dom4j.Element;

/**
  BaseActionSet
 ==============================================================================
  Implements the basic structure of the IActionSet interface for ActionSets to extend.
 */
public abstract class BaseActionSet implements IActionSet
{
	
    /**
     * Null until setReportActionController is called.
     */
    protected IReportActionController reportActionController;

    /**
     * The defaults reject every spec and every action, so a subclass must override both checks to
     * be chosen.
     */
    @Override
    public boolean isSpecSupported(String reportSpec) {
        // Return false by default; subclasses declare the specs they handle
        return false;
    }

    @Override
    public boolean isActionSupported(String actionName) {
        // Return false by default; subclasses declare the actions they handle
        return false;
    }

    /**
     * Reached only when a subclass does not override it. The exception carries no message.
     */
    @Override
    public void applyAction(RAPReport rapReport, String actionName,
            Element actionArgs) throws ActionException {
    	// Throw an exception by default; subclasses must provide the implementation
    	throw new ActionException();
    }

    public void setReportActionController(
            IReportActionController reportActionController) {
        this.reportActionController = reportActionController;
    }
}
