package com.norbevia.viewer.model;

import com.norbevia.pogo.pdk.BIBusEnvelope;

/**
 * A SOAP response whose status is always fault
 */

public class FaultResponse extends SOAPResponse 
{

	public FaultResponse(INorbeviaViewerState state, BIBusEnvelope responseEnvelope) 
	{
		super(state, responseEnvelope);
	}

	/**
	 * The status is always "fault", whatever the envelope contains.
	 */
	public String getStatus()
	{
		return "fault";
	}

}
