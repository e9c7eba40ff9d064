/*
 * Answers with a fixed XML body reporting success, without reading anything from the action
 * response.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;

public class SuccessfulRequestOutput extends XmlOutput
{

  @Override
  public void generateXML(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) throws NorbeviaViewerException
  {
    // Constant text, so every request that reaches this output gets the identical reply.
    sbOutput.append("<xml><response>success</response></xml>");
  }
}
