package com.norbevia.viewer.model;

import com.norbevia.pogo.pdk.BIBusEnvelope;

/**
 * Class wraps the delivery service response actions
 */
public class DeliveryServiceResponse extends SOAPResponse {

	/**
	 * Constructor
	 * @throws NullPointerException 
	 */
	public DeliveryServiceResponse(INorbeviaViewerState state, BIBusEnvelope busResponse) throws NullPointerException {
		super(state, busResponse);
		// Java requires super() to run first, so the superclass receives these arguments before
		// the null check throws.
		if(state == null || busResponse == null)
		{
			throw new NullPointerException();
		}
	}
	
}
