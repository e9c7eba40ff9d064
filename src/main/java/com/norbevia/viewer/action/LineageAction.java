/*
 * Adds context options to the state before the inherited secondary-request preparation runs.
 */
package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;

public class LineageAction extends SecondaryRequestAction
{
	public void prepareRequest() throws NorbeviaViewerException
   {	   
	   ActionHelper.addContextOptions(m_state);
	   super.prepareRequest();
   }

}
