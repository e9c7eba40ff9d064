package com.norbevia.viewer.model;

import com.norbevia.pogo.pdk.BIBusEnvelope;

/**
 * Class wraps the response of a multiple server request
 * and also includes an array of individual responses
 */
public class MultipleServerResponse extends SOAPResponse {

	// An array of soap responses, where this response 'wraps' these object and the envelope
	private SOAPResponse[] m_soapResponses;
	
	/**
	 * Constructor
	 * @throws NullPointerException
	 */
	public MultipleServerResponse(INorbeviaViewerState state, SOAPResponse[] soapResponses, BIBusEnvelope busEnvelope) throws NullPointerException {
		super(state, busEnvelope);
		// The array is stored by reference, not copied; if it is null, getSoapResponse throws
		// NullPointerException.
		m_soapResponses = soapResponses;
	}
	
	/**
	 * Get a SOAP response by number, or null if the number is out of range
	 */
	public SOAPResponse getSoapResponse(int iResponse)
	{
		SOAPResponse response = null;
		
		// An index out of range gives null instead of an exception, and an in-range slot may also
		// hold null.
		if(iResponse >= 0 && iResponse < m_soapResponses.length)
		{
			response = m_soapResponses[iResponse];
		}
		
		return response;
	}
	
}
