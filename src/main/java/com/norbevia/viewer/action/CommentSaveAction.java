/*
 * Saves a comment by calling CommentManager.addComment on the request state, keeps the returned
 * string in that state under the key "JSONOutput", and returns a blank content manager response
 * built from the same state.
 */
package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerBlankResponse;
import com.norbevia.viewer.model.CommentManager;
import com.norbevia.viewer.model.SOAPResponse;

public class CommentSaveAction extends NorbeviaViewerAction{

    public CommentSaveAction() {
		super();
	}
 
    protected SOAPResponse executeRequest() throws NorbeviaViewerException 
    {
    	CMServerBlankResponse blankResponse = null;
    	
    	CommentManager mgr = new CommentManager(m_state);
    	String result =  mgr.addComment();
    	m_state.addObject("JSONOutput", result);
    	
    	blankResponse = new CMServerBlankResponse(m_state);
    	return blankResponse;
    }

 

}
