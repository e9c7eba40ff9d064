/*
 * Returns the viewer's comments as JSON without a server query: the CommentManager result goes
 * into m_state as "JSONOutput", alongside a blank response.
 */
package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerBlankResponse;
import com.norbevia.viewer.model.CommentManager;
import com.norbevia.viewer.model.SOAPResponse;

/**
 * @see NorbeviaViewerAction
 * 
 */
public class GetAnnotationsAction extends NorbeviaViewerAction {

    // get annotations from server...
    protected SOAPResponse executeRequest() throws NorbeviaViewerException {
        CommentManager mgr = new CommentManager(m_state);
        String jsonObject = mgr.getComments();
        // A null result becomes an empty string, so JSONOutput is always a string.
        if(jsonObject == null) {
            jsonObject = "";
        }
        
        m_state.addObject("JSONOutput", jsonObject);
        CMServerBlankResponse blankResponse = new CMServerBlankResponse(m_state);
        return blankResponse;
    }
}
