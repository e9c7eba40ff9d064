/*
 * Contract for a viewer output: initialize it with the viewer state, render an action response
 * into an output response, and build a response for a fault.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.INorbeviaViewerState;

public interface INorbeviaViewerOutput
{
	public INorbeviaViewerOutputResponse render(INorbeviaViewerActionResponse actionResponse) throws NorbeviaViewerException;		
	
	public void initialize(INorbeviaViewerState state) throws NorbeviaViewerException;		
	
	public INorbeviaViewerOutputResponse handleFault(INorbeviaViewerActionResponse actionResponse);
}
