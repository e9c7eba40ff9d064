package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.utility.IPFLogger;

/**
 * An abstract class used for cached output formats.
 * Cached output is where we first generate a StringBuilder output and then create a response based on that StringBuilder.
 */
abstract public class StringBufferedOutput implements INorbeviaViewerOutput
{
  /**
   * This does nothing here. getOutputObject still calls initialize on every output it creates.
   */
  @Override
  public void initialize(INorbeviaViewerState state) throws NorbeviaViewerException
  {

  }

  /**
   * The main method for this class
   * Generates a INorbeviaViewerOutputResponse out of a INorbeviaViewerActionResponse
   * Uses an intermediate generation of a string buffer
   * @param actionResponse the INorbeviaViewerActionResponse class
   * @returns INorbeviaViewerOutputResponse
   */
  @Override
  public INorbeviaViewerOutputResponse render(INorbeviaViewerActionResponse actionResponse) throws NorbeviaViewerException
  {
    NorbeviaViewerDispatcherHandlerState originalState = null;
    IPFLogger logger = null;
    IPFLogger.PerfData curPerfData = null;

    logger = actionResponse.getIPFLogger();
    if (logger != null)
    {
      // Timing runs only when the response has a logger. It is stopped only if startPerf returned
      // data.
      curPerfData = logger.startPerf(10000,
                                     "Perf.VIEWER",
                                     "Entering " + this.getClass().getName() + " render", "ENTER");
    }

    // The initial capacity of 4096 characters is only a starting size; the builder grows as
    // needed.
    StringBuilder sbOutput = new StringBuilder(4096);
    // If generateOutput throws, the exception propagates and stopPerf is never reached for this
    // render.
    this.generateOutput(actionResponse, sbOutput);
    PageOutputResponse outputResponse = new PageOutputResponse(sbOutput);

    if ((logger != null) && (curPerfData != null))
    {
      logger.stopPerf(curPerfData, "Leaving " + this.getClass().getName() + " render", "EXIT");
    }

    return outputResponse;
  }

  /**
   * Abstract method left for implementation to do the actual output
   * @param actionResponse the INorbeviaViewerActionResponse we want to process
   * @param sbOutput the output StringBuilder
   */
  abstract public void generateOutput(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) throws NorbeviaViewerException;

  /**
   * helper method used for getting an output object of the right type
   * @param actionResponse the <code>INorbeviaViewerActionResponse</code> object that the output method works on
   * @return the <code>CvOutput</code> object
   */
  public static CvOutput getOutputObject(INorbeviaViewerActionResponse actionResponse) throws NorbeviaViewerException
  {
    String sObjectClass = actionResponse.getFormFieldAsString("ui.objectClass");
    CvOutput pageOutput = null;
    // Only these three PowerPlay object classes get PowerPlayOutput. Any other value, including a
    // missing field, gets CvOutput. Either one is initialized before it is returned.
    if ("powerPlayReport".equals(sObjectClass) || "powerPlay8Report".equals(sObjectClass) || "powerPlay8ReportView".equals(sObjectClass))
    {
      pageOutput = new PowerPlayOutput();
    }
    else
    {
      pageOutput = new CvOutput();
    }
    pageOutput.initialize(actionResponse);
    return pageOutput;
  }

  /**
   * Default fault handling; produces no response.
   * @param faultResponse the INorbeviaViewerActionResponse class
   * @returns null
   */
  @Override
  public INorbeviaViewerOutputResponse handleFault(INorbeviaViewerActionResponse faultResponse)
  {
    // Callers must handle a null response. Subclasses such as RsOutput override this to produce a
    // page.
    return null;
  }
  
	protected NorbeviaViewerJavaScriptObject getNorbeviaViewerJavaScriptObject(	INorbeviaViewerState state, StringBuilder sbOutput)
	{
		NorbeviaViewerJavaScriptObject obj;
		// BUX state gets the iWidget variant. Both variants write into the same sbOutput.
		if (state.isBUX())
		{
			obj = new NorbeviaViewerJavaScriptObjectForIWidgets(state, sbOutput);
		}
		else 
		{
			obj = new NorbeviaViewerJavaScriptObject(state, sbOutput);
		}
		
		return obj;
	}

	
}
