/*
 * Subclass of the specification-run action whose overrides do no work: execute, executeRequest and
 * resumeExecution each return null, and prepareRequest leaves the state untouched, so none of the
 * parent's request building or service calls run.
 */
package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.SOAPResponse;

public class RunMetadataSpecificationAction extends
        RunSpecificationAction {

    @Override
    public SOAPResponse execute() throws NorbeviaViewerException {
        return null;
    }

    @Override
    public void prepareRequest() throws NorbeviaViewerException {

    }

    @Override
    protected SOAPResponse executeRequest() throws NorbeviaViewerException {
        return null;
    }

    @Override
    protected SOAPResponse resumeExecution(SOAPResponse soapInteruptResponse)
            throws NorbeviaViewerException {
        return null;
    }
}
