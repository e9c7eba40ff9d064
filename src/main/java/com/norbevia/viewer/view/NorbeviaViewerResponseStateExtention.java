package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.utility.JSONObject;

/**
 * Subclasses contribute extra members to the response state JSON.
 */
public abstract class NorbeviaViewerResponseStateExtention
{
	// Adds this extension's details to the response state JSON
	public abstract void addResponseStateDetails(JSONObject model, INorbeviaViewerActionResponse response);
}
