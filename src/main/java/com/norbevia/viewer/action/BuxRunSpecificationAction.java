/*
 * Prepares a BUX run-specification request. prepareState resets the viewer state, marks the
 * primary action and sets the action to runSpecification, then adds the bux.xsl and BUX asynch
 * options. A dispatcher-handler state also sets up its XSL run options. postExecution hands the
 * response to ActionHelper.handleRunResponse.
 */
package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.SOAPResponse;

/**
 * Subclass of RunSpecificationAction for BUX requests.
 */

public class BuxRunSpecificationAction extends RunSpecificationAction
{
    protected void prepareState() throws NorbeviaViewerException
    {
        cleanViewerState();
        m_state.setFormFieldFromString("ui.primaryAction", "buxRunSpecification");
        m_state.setFormFieldFromString("ui.action", "runSpecification");

        // set xslURL = bux.xsl for CBS option
        m_state.getOptionManager().addOption("run.xslURL", "bux.xsl");     

        ActionHelper.addBUXAsynchOptions(m_state, m_state.getOptionManager());
        
        if (m_state instanceof NorbeviaViewerDispatcherHandlerState)
        {
            ((NorbeviaViewerDispatcherHandlerState) m_state).initializeXslRunOptions();
        }
    }

    public void prepareRequest() throws NorbeviaViewerException
    {
        // prepareState runs first so that doPrepareRequest sees the runSpecification action and
        // the options added there.
        prepareState();
        doPrepareRequest();
    }
    
    protected void postExecution(SOAPResponse soapResponse) throws NorbeviaViewerException
    {
        ActionHelper.handleRunResponse(m_state, m_serviceFactory, soapResponse);
    }
}
