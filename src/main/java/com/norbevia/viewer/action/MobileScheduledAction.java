/*
 * Queries the content manager, sets the state's ui.action to view, and returns a blank response
 * built from the state.
 */
package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerBlankResponse;
import com.norbevia.viewer.model.SOAPResponse;

public class MobileScheduledAction extends NorbeviaViewerAction
{
	protected SOAPResponse executeRequest() throws NorbeviaViewerException
	{
		queryContentManager();
		CMServerBlankResponse cmbr = new CMServerBlankResponse(m_state);
		m_state.setFormFieldFromString("ui.action", "view");
		return cmbr;
	}

}
