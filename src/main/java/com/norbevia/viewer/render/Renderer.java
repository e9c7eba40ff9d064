/*
 * Declares the two rendering steps: the report body fragment for the viewer iframe, and the detail
 * output built from a server response.
 */
package com.norbevia.viewer.render;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerResponse;

public interface Renderer {
    String renderReportBodyFragment(INorbeviaViewerActionResponse actionResponse) throws NorbeviaViewerException;
    String renderDetailOutput(CMServerResponse response) throws NorbeviaViewerException;
}
