/*
 * Decides from the response status and report type whether the mobile view should return HTML.
 */
package com.norbevia.viewer.view.helper;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;

public class MobileHelper
{
	public static boolean shouldReturnHTML(INorbeviaViewerActionResponse actionResponse)
    {    	
		String sStatus = actionResponse.getStatus(); 
        // True only when the status is not "working", "stillWorking" or "fault", and the report is
        // either not IROT or is prompting; an IROT report with status "complete" gives false.
        if(!"working".equals(sStatus) && 
        	!"stillWorking".equals(sStatus) && 
        	!"fault".equals(sStatus) &&
        	(!NorbeviaViewerDispatcherHandlerState.isIROTReport(actionResponse) || "prompting".equals(sStatus)))
        {
            return true;
        }

        return false;
    }
}
