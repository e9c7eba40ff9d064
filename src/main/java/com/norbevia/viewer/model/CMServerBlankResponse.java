/*
 * A response built without an envelope: every lookup gives an empty string, zero or null, and the
 * status is always "complete".
 */
package com.norbevia.viewer.model;

import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.util.List;

import org.dom4j.Element;

public class CMServerBlankResponse extends SOAPResponse {
	public CMServerBlankResponse(INorbeviaViewerState state) {
		super(state, null);
	}
	
	public String getProperty(String propName) {
		return "";
	}
	
	public String getProperty(String propName, int iIndex) {
		return "";
	} 	

	public Element getComplexProperty(String propName) {
		return null;
	}

	public Element getComplexProperty(String propName, int iQueryReply) {
		return null;
	}

	public String getStringValue(String sXpath) {
		return "";
	}

	public int getCount(String sXpath) {
		return 0;
	}

	public List getNodes(String sXpath) {
		return null;
	}

	/**
	 * No envelope was passed to the superclass, so the bus envelope is taken from the viewer state
	 * instead.
	 */
	public BIBusEnvelope getBusEnvelope() {
		return m_state.getBusEnvelope();
	}
	
	public String getContentFormat() {
		return "";
	}

	public String getStatus() {
		return "complete";
	}
}
