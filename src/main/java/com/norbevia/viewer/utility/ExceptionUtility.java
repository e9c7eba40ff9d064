/*
 * Detects particular error codes in the fault part of a bus response envelope, reached through an
 * exception, an action response or the envelope itself. isMissingMemberError tests a fixed list of
 * codes with a plain substring search over the fault element's XML.
 */
package com.norbevia.viewer.utility;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;

import org.dom4j.Element;

public class ExceptionUtility {



	public static boolean findInFaultElement(BIBusEnvelope responseEnvelope, String sSearchText){
		if (responseEnvelope != null){
			Element faultElement = responseEnvelope.getFault();
			
			if (faultElement != null){
				String sMessageString = faultElement.asXML();
				
				// Matches anywhere in the serialized fault, including element names and
				// attributes; a null envelope or a missing fault gives false.
				return (sMessageString != null) && (sMessageString.indexOf(sSearchText) != -1);
		
				
			}
			
		}
		return false;
	}

	public static boolean isMissingMemberError(NorbeviaViewerException e){
		// A null e throws NullPointerException, while a null fault envelope simply yields false.
		BIBusEnvelope envelope = e.getFaultEnvelope();
		return isMissingMemberError(envelope);
	}
	
	public static boolean isMissingMemberError(INorbeviaViewerActionResponse faultResponse){
		BIBusEnvelope envelope = faultResponse.getBusEnvelope();
		return isMissingMemberError(envelope);
	}	
	public static boolean isMissingMemberError(BIBusEnvelope envelope){
		// Each test serializes the fault again, up to five times, and the chain stops at the first
		// code found.
		return  findInFaultElement(envelope,"OP-ERR-0181") || 
				findInFaultElement(envelope,"QE-DEF-0359") || 
				findInFaultElement(envelope,"XQE-V5-0005") ||
				findInFaultElement(envelope,"XQE-QRY-0406")   ||
				findInFaultElement(envelope,"TM1-ERR-0015") ;
	}
	
	
}
