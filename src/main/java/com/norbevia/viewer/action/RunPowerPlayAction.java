/*
 * Runs a report through the PowerPlay service: executeRequest gets that service from the shared
 * factory and sends the "run" operation with the current state, the action's arguments and
 * "session" as the last argument.
 */
package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;

public class RunPowerPlayAction extends RunAction {
 
    @Override
    protected SOAPResponse executeRequest() throws NorbeviaViewerException 
    {
        INorbeviaViewerRequest powerplayRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.POWERPLAYSERVICEREQUEST);
        
        // m_arguments is sent as inherited from RunAction, because this class builds no arguments
        // of its own.
        return powerplayRequest.executeRequest("run", m_state, m_arguments, "session");   
    }

}
