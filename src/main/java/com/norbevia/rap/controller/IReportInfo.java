package com.norbevia.rap.controller;

import com.norbevia.rap.actions.DataContainerInfo;

/**
 * The IReportInfo interface is used to read additional information about a report,
 * that may not be contained in the XML report specification.
 */
public interface IReportInfo {

	/**
	 * Will return true if when generating any secondary requests the existing
	 * run specification should be updated with the new actions
	 */
	public boolean getUpdateExisting();
	
	/**
	 * Will return true if secondary requests should not reuse results
	 */
	public boolean getShouldDisableReuseResults();

	/**
	 * RAPReport.setReportInfo passes its own timer here. That timer is null when RAP timing is
	 * disabled, so implementations must accept null.
	 */
	public void setRAPTimer(RAPTimer timer);
	
	/**
	 * Returns the report information as a JSON string.
	 * 
	 * @return The JSON representation of the information
	 * @throws Exception
	 */
	public abstract String toJSON() throws Exception;

	
	/**
	 * Called with a JSON representation of the information gathered
	 * from some portion of the report.
	 * Updates any new information into the report info.
	 * 
	 * @param sJSON A JSON object representing the portion of the report information to update
	 * @return The JSON string representation of the updated information
	 * @throws Exception
	 */
	public abstract String updateJSON(String sJSON) throws Exception;

	public abstract DataContainerInfo getDataContainerInfo(String containerName);

}
