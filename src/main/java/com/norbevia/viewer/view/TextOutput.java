package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;

/**
 *  This class is used to do a simple plain text output
 *
 */
abstract public class TextOutput extends StringBufferedOutput
{
  @Override
  public void generateOutput(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) throws NorbeviaViewerException {

    // The header and a blank CRLF line are written ahead of the text, so generateText must append
    // only the body.
    sbOutput.append("Content-Type: text/plain; charset=utf-8");
    sbOutput.append("\r\n\r\n");
    this.generateText(actionResponse, sbOutput);
  }

  /**
   * Abstract method left for implementation to do the actual text output
   * @param actionResponse the INorbeviaViewerActionResponse we want to process
   * @param sbOutput the output StringBuilder
   */
  abstract public void generateText(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) throws NorbeviaViewerException;
}
