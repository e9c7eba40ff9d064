package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.SOAPResponse;

/**
 * Base class for the subactions that are used in the BUX workflow.
 * 
 * To add a new BUX subaction, you must do the following:
 *    1) Create the new class in the com.norbevia.viewer.action package, extending
 *       BuxSubAction
 *    2) Implement handleResponse().  If this subaction does not require
 *       a response to be processed, just return from the handleResponse method.
 *       
 */
public abstract class BuxSubAction extends BuxAction
{
    /**
     * A protected SOAPResponse used by handleResponse.
     */
    protected SOAPResponse soapResponse = null;

    /**
     * handleResponse is expected to process a SOAPResponse and populate
     * the INorbeviaViewerState respectively.
     * 
     * @throws NorbeviaViewerException
     */
    abstract void handleResponse() throws NorbeviaViewerException;

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // The simple class name is the token BuxSubActions.fromString expects, so the list's
        // toString, for example "[A, B]", can be fed back to fromString.
        return this.getClass().getSimpleName();
    }

    /**
     * Sets the 'soapResponse' member variable to a given value.
     * 
     * @param theSoapResponse Value to set 'soapResponse' member variable to.
     */
    public void setSoapResponse(SOAPResponse theSoapResponse)
    {
        // Lets a caller supply the response that handleResponse reads without calling
        // executeRequest.
        soapResponse = theSoapResponse;
    }
}
