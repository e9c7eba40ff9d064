/*
 * Resets a report to its original form by dropping the current conversation and delegating to a
 * freshly loaded action. When "reportpart_id" is set it loads "bux", and otherwise
 * "buxDropReportOnCanvas", with "ui.primaryAction" set to match.
 */
package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.SOAPResponse;

public class ResetToOriginalAction extends ReportOutputAction
{
	private NorbeviaViewerAction m_viewerAction;

	@Override
	public void prepareRequest() throws NorbeviaViewerException
	{
		// Parameter values are taken from the conversation before it is released and
		// "ui.conversation" is emptied, unless the reuse flag is exactly "false".
		if (!"false".equals(m_state.getFormFieldAsString("cv.reUseConversationParameterValues")))
		{
			ActionHelper.addParameterValuesFromConversation(m_state);
		}

		releaseAndClearConversationFromState();

		ActionFactory actionFactory = new ActionFactory(m_serviceFactory);
		if (m_state.getFormFieldAsString("reportpart_id").length() > 0)
		{
			m_state.setFormFieldFromString("ui.primaryAction", "bux");
			m_viewerAction = (NorbeviaViewerAction)actionFactory.load("bux", m_state);
		}
		else
		{
			m_state.setFormFieldFromString("ui.primaryAction", "buxDropReportOnCanvas");
			m_viewerAction = (NorbeviaViewerAction)actionFactory.load("buxDropReportOnCanvas", m_state);
		}
	}

	@Override
	protected SOAPResponse executeRequest() throws NorbeviaViewerException
	{
		// Runs the delegate's whole execute, so prepareRequest must have loaded m_viewerAction
		// first.
		return m_viewerAction.execute();
	}

	/**
	 * Empties "ui.conversation", releases the conversation only if tracking is set, and then
	 * clears the tracking.
	 */
	private void releaseAndClearConversationFromState()
	{
		if (m_state.getFormFieldAsString("ui.conversation").length() > 0)
			m_state.setFormFieldFromString("ui.conversation", "");

		releaseConversation();
		clearTrackingFromState();
	}

	public NorbeviaViewerAction getAction()
	{
		return m_viewerAction;
	}
}
