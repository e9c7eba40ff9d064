/*
 * Returns a CMServerResponse built from the current state with no bus envelope, so no service
 * request is sent.
 */
package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.SOAPResponse;

public class CachedOutputAction extends NorbeviaViewerAction{

	public CachedOutputAction(){
		
	}
	
	protected SOAPResponse executeRequest() throws NorbeviaViewerException {
		
		
		SOAPResponse cmResponse = new CMServerResponse(m_state, null);
		
		return cmResponse;
	}
	
}
