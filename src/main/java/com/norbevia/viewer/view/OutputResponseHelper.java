/*
 * Builds signed, encoded strings from parts of a bus response envelope, and reports whether a
 * request is still running. `getTracking` and `getConversation` both need a passport and an
 * envelope. Each serialises one XML node, encodes it with `web64encode` and passes it to
 * `Protect.cafaction` under a key made from the passport id. Each returns an empty string when any
 * of those pieces is missing.
 */
package com.norbevia.viewer.view;

import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.utility.Protect;
import com.norbevia.xts.ext.XTSExt;

import org.dom4j.Element;

public class OutputResponseHelper {
	public static String getTracking(INorbeviaViewerActionResponse actionResponse)
	{
		BIBusEnvelope busResponse = actionResponse.getBusEnvelope();
		CAMPassport passport = actionResponse.getCAMPassport();
    	String sTracking = "";
		if(passport != null && busResponse != null)
		{
			Element trackingNode = busResponse.getTracking();
			if (trackingNode != null)
			{
				Element conversationContextNode = trackingNode.element(BIBusEnvelope.BUS_CONVERSATION_CONTEXT);					
				if (conversationContextNode != null)
				{
					// The conversation-context element of the tracking header is the only part
					// signed here.
					sTracking = Protect.cafaction("sign_wrap_setpassportid_" + passport.getId(), XTSExt.web64encode(conversationContextNode.asXML(),true));
				}			
			}
		}
    	
    	return sTracking;
	}
	
	public static String getConversation(INorbeviaViewerActionResponse actionResponse)
	{
		BIBusEnvelope busResponse = actionResponse.getBusEnvelope();
		CAMPassport passport = actionResponse.getCAMPassport();
    	String sConversation = "";
    	
		if(passport != null && busResponse != null)
		{
			Element soapBody = busResponse.getBody();				
			if (soapBody != null)
			{
				// `local-name()` matches regardless of namespace prefix; the path goes through any
				// element under the body to its result's primaryRequest, and only the first match
				// is used.
				Element asynchRequestNode = (Element) soapBody.selectSingleNode("./*/*[local-name()='result']/*[local-name()='primaryRequest']");					
				if (asynchRequestNode != null)
				{
					String sConversationXML = asynchRequestNode.asXML();
					sConversation =	Protect.cafaction("sign_wrap_setpassportid_" + passport.getId(), XTSExt.web64encode(sConversationXML, true));
				}
			}
		}
    	
    	return sConversation;
	}
	
	public static boolean isWorking(INorbeviaViewerActionResponse actionResponse)
	{
		String status = actionResponse.getStatus();
		// A null status gives false. "prompting" is not treated as working here, unlike the
		// completeness test in `OutputFactory.getOutput`.
		return ("working".equals(status) || "stillWorking".equals(status));
	}
}
