/*
 * Prepares a modification of a stored report. It queries the content manager, fills the report
 * spec into the state, and makes sure cv.actionContext is set, building one from cv.reportWidth
 * and cv.reportHeight if it is empty. If no context exists afterwards, preparation throws an
 * exception.
 */
package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.utility.DebugLogger;
import com.norbevia.viewer.utility.MessageManager;

public class ModifyCMReportAction extends ModifyReportAction
{

	public void prepareRequest() throws NorbeviaViewerException
	{
		queryContentManager();
		
		//poppulate the report spec in the state
		invokeBuxQueryReportSpecSubAction();
		
		// A context supplied with the request is kept; generation only fills an empty field.
		if (m_state.getFormFieldAsString("cv.actionContext").length() == 0)
		{
			generateActionContext();	
		}
		
		// Checked again because generateActionContext writes a context only when both width and
		// height are non-empty.
		if (m_state.getFormFieldAsString("cv.actionContext").length() == 0)
		{
			DebugLogger.logTrace("ModifyCMReportAction called with no cv.actionContext", DebugLogger.TRACE_ERROR);
			throw new NorbeviaViewerException(m_state.getBusEnvelope(), 
													  MessageManager.convert("RV_NORBEVIA_VIEWER_DISPATCHER_HANDLER_ERROR", 
											  		    NorbeviaViewerDispatcherHandlerState.getFaultLocale(m_state.getBusEnvelope())),
											        null /*cause*/);
		}
	}
	
	//create a cv.actionContext from passed in cv.reportWidth and cv.reportHeight
	private void generateActionContext()
	{
		if ((m_state.getFormFieldAsString("cv.reportWidth").length() > 0) &&
		     (m_state.getFormFieldAsString("cv.reportHeight").length() > 0))
		{
			// Example: a height of 300 and a width of 400 give
			// <reportActions><ChangeDataContainerSize><idSelectAll/><height>300</height><width>400</width></ChangeDataContainerSize></reportActions>.
			StringBuilder actionContext = new StringBuilder();
			//create the xml action context needed to set the report site size via the RAP
			actionContext.append ("<reportActions><ChangeDataContainerSize><idSelectAll/><height>");
			actionContext.append(m_state.getFormFieldAsString("cv.reportHeight"));
			actionContext.append("</height><width>");
			actionContext.append(m_state.getFormFieldAsString("cv.reportWidth"));
			actionContext.append("</width></ChangeDataContainerSize></reportActions>");
			m_state.setFormFieldFromString("cv.actionContext", actionContext.toString());
		}
	}

}
