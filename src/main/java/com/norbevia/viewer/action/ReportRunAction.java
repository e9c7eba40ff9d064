/*
 * Template for running a stored report. prepareRequest cleans the viewer state and lets the
 * subclass query the content manager. It then adds default, parameter, prompt, IROT, output
 * location and subclass options, and packs the search path, parameter values and options as the
 * three run arguments. executeRequest sends "run" in session scope to the service chosen by
 * "ui.objectClass", or returns a blank fragment page when prepareRequest found a blank interactive
 * fragment.
 */
package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.OptionMarshaller;
import com.norbevia.viewer.model.marshallers.ParameterValuesMarshaller;
import com.norbevia.viewer.model.marshallers.SingleSearchPathMarshaller;

public abstract class ReportRunAction extends ReportOutputAction
{

    /**
     * Set by prepareRequest and read by executeRequest, so prepareRequest must run first on the
     * same instance.
     */
    private boolean m_bShowBlankFragmentPage = false;

	public abstract void doCmQuery() throws NorbeviaViewerException;
	public abstract void addOptions() throws NorbeviaViewerException;

	@Override
	public void prepareRequest() throws NorbeviaViewerException
	{
		cleanViewerState();
        doCmQuery();

        // Show a special blank page for a blank interactive fragment.
        if (showBlankInteractiveFragmentPage())
        {
            // Returning here leaves m_arguments unset; executeRequest then builds the blank page
            // and never reads them.
            m_bShowBlankFragmentPage = true;
    		return;
        }

		ActionHelper.setDefaultOptions(m_state);
		ActionHelper.addParameterValues(m_state);
		ActionHelper.setPromptOption(m_state);
		
		if (NorbeviaViewerDispatcherHandlerState.isIROTReport(m_state))
		    ActionHelper.addIROTOptions(m_state);
		
		// Add option to return output to URI if applicable
		ActionHelper.addOutputLocationOption(m_state);
		addOptions();

		m_arguments = new IArgumentMarshaller[3];
		SearchPathSingleObject searchPath = m_state.getObjectPath();
		// A "defaultOutput(" path is cut to the text between that prefix and the first comma, so
		// "defaultOutput(/content/r,x)" becomes "/content/r".
		if (searchPath.get_value().startsWith("defaultOutput("))										
		{
			String sTempSearchPath = searchPath.get_value().substring("defaultOutput(".length());
			sTempSearchPath = sTempSearchPath.substring(0,sTempSearchPath.indexOf(','));
			searchPath.set_value(sTempSearchPath);				
		}
		m_arguments[0] = new SingleSearchPathMarshaller(searchPath);
		m_arguments[1] = new ParameterValuesMarshaller(m_state.getParameterValueManager().toArray());
		m_arguments[2] = new OptionMarshaller(m_state.getOptionManager().toArray());

	}

	@Override
	protected SOAPResponse executeRequest() throws NorbeviaViewerException
	{
	    if (m_bShowBlankFragmentPage)
	            return generateBlankFragmentResponse();
	    
		INorbeviaViewerRequest rsRequest = m_serviceFactory.getServiceFromObjectClass(m_state.getFormFieldAsString("ui.objectClass"));
		return rsRequest.executeRequest("run", m_state, m_arguments, "session");
	}

}
