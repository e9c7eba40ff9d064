package com.norbevia.rap.controller;

import com.norbevia.rap.exceptions.ActionControllerException;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.viewer.utility.DebugLogger;

/**
 * This interface provides a standard way of applying
 * actions to a report specification.
 */
public interface IReportActionController {

	
	/**
	 * This method will return the INorbeviaServiceRequest used to
	 * communicate with the Norbevia services.  It's intended use is for
	 * RAP actions to use the service interface to perform round trips
	 * to the service.
	 * 
	 * @return The INorbeviaServiceRequest interface, or null if none was supplied.
	 */
	public abstract INorbeviaServiceRequest getNorbeviaServiceInterface();
	
	/**
	 * Returns the live state object. The string methods read and replace its state.
	 */
	public abstract ReportActionState getReportActionState();
	
	public abstract void setReportActionStateFromString(String sState) throws ActionException;

	public abstract String getReportActionStateAsString();
	
	/**
	 * In ReportActionController this is true only when the last fully applied actions document had
	 * run="false" on its root.
	 */
	public abstract boolean getCallerSetRunFalse();
	
	/**
	 * Apply one or more actions to the given report specification.
	 * 
	 * reportSpec should be a V5X specification.
	 * The modified report specification is returned.
	 */
	public abstract String applyActions(String reportSpec, String actions) throws ActionControllerException;
	
	public abstract DebugLogger getViewerLogger();
}
