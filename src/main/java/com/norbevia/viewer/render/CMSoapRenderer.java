/*
 * Renders viewer output for the SOAP path by delegating: the report body fragment comes from
 * ReportBodyFragmentFrameURL.buildSoapIFrameURL and the detail output from
 * CMSoapDetailOutput.render.
 */
package com.norbevia.viewer.render;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerResponse;

public class CMSoapRenderer implements Renderer{
    public String renderReportBodyFragment(INorbeviaViewerActionResponse actionResponse) throws NorbeviaViewerException
    {
        // An empty detail output gives an empty URL here.
        StringBuilder iFrameURL = new StringBuilder();
        iFrameURL.append(ReportBodyFragmentFrameURL.buildSoapIFrameURL(actionResponse));
        return iFrameURL.toString();
    }

    public String renderDetailOutput(CMServerResponse response) throws NorbeviaViewerException
    {
        return CMSoapDetailOutput.render(response);
    }
}
