/*
 * Releases any tracked conversation and marks "ui.action" as runIcon. It then queries the content
 * manager for the object in "ui.object", but only when "ui.name" is empty, and returns a blank
 * content manager response instead of running the report.
 */
package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerBlankResponse;
import com.norbevia.viewer.model.SOAPResponse;

public class RunIconAction extends ReportOutputAction
{
	@Override
	public void prepareRequest() throws NorbeviaViewerException
	{
		releaseConversation();
		m_state.setFormFieldFromString("ui.action", "runIcon");
	}

	@Override
	protected SOAPResponse executeRequest() throws NorbeviaViewerException
	{
		queryContentManager(m_state.getFormFieldAsString("ui.object"));
        
		return new CMServerBlankResponse(m_state);
	}
}
