/*
 * Executes with no service call and returns a blank response built from the current request state.
 */
package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerBlankResponse;
import com.norbevia.viewer.model.SOAPResponse;

public class NoOpAction extends NorbeviaViewerAction
{
    protected SOAPResponse executeRequest() throws NorbeviaViewerException
    {
        CMServerBlankResponse blankResponse = new CMServerBlankResponse(m_state);
        return blankResponse;
    }
}
