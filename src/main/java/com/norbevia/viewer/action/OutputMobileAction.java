/*
 * A mobile variant of the output action: default output is requested as HTML with only HTML and
 * XHTML accepted, and running the object first sets cv.responseFormat to mobileData.
 */
package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.SOAPResponse;

public class OutputMobileAction extends OutputAction
{
    protected String getOutputFormat()
    {
        return "HTML";
    }
    
    protected String getSupportedOutputFormats()
    {
        return "HTML XHTML";
    }
    
    protected SOAPResponse runObject() throws NorbeviaViewerException
    {
        m_state.setFormFieldFromString("cv.responseFormat", "mobileData");
        return super.runObject();        
    }  
}
