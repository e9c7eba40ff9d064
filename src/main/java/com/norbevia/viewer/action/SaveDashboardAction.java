/*
 * Builds JSON replies for dashboard save actions from a SOAP response and the viewer's form
 * fields. Both builders share id, reportId, reportName and dashboard_id. reportId and reportName
 * are read from the storeID and defaultName value elements in the response, and the save variant
 * also adds objectClass and, when needed, permissions.
 */
package com.norbevia.viewer.action;

import com.norbevia.viewer.model.SOAPResponse;
import com.ibm.json.java.JSONObject;

public abstract class SaveDashboardAction extends NorbeviaViewerAction {
	
	public String buildJsonStringResultForSaveAction(SOAPResponse response, String sObjectClass)
	{
		JSONObject jsonResult = new JSONObject();
		addCommonJSONResult(response, jsonResult);
		jsonResult.put("objectClass", sObjectClass);
		// If cv.objectPermissions lacks "write", it is appended, so "read" becomes "read write".
		// When "write" is already present, no permissions key is added at all.
		if (m_state.getFormFieldAsString("cv.objectPermissions").indexOf("write") == -1)
		{
			jsonResult.put("permissions", m_state.getFormFieldAsString("cv.objectPermissions") + " write");
		}
		
		return jsonResult.toString();
	}
	
	public String buildJsonStringResult(SOAPResponse response)
	{
		JSONObject jsonResult = new JSONObject();
		addCommonJSONResult(response, jsonResult);
		return jsonResult.toString();
	}
	
	private void addCommonJSONResult(SOAPResponse response, JSONObject jsonResult)
	{
		jsonResult.put("id", m_state.getFormFieldAsString("cv.id"));
		jsonResult.put("reportId", getPropertyValueFromResponse(response, "storeID"));
		jsonResult.put("reportName", getPropertyValueFromResponse(response, "defaultName"));
		jsonResult.put("dashboard_id", m_state.getFormFieldAsString("dashboard-id"));	
	}
	
	private String getPropertyValueFromResponse(SOAPResponse response, String propertyName)
	{
		// The property name is matched by local name at any depth, so namespace prefixes in the
		// response do not affect the match.
		return response.getStringValue("//*[local-name()='" + propertyName + "']/*[local-name()='value']");
	}
}
