package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;

/**
 * A subclass of RunSpecificationAction for BUX requests.
 */
public class BuxRunSpecAction extends RunSpecificationAction
{

    /**
     * Set up the state
     * 
     */
    public void prepareRequest() throws NorbeviaViewerException
    {
        //If required, setup the defaults appropriate for BUX
        ActionHelper.prepareForBUXRunRequest(m_state);
        
        //Add the delayed loading execution parameters to the parameter manager
        ActionHelper.addDelayedLoadingExecutionParamsToParameterManager(m_state);
        
        // The BUX defaults and delayed-loading parameters must be in place before the shared
        // preparation reads the state.
        doPrepareRequest();
    }
}
