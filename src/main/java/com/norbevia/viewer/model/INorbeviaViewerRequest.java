package com.norbevia.viewer.model;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;

/**
 *  Interface for defining the request
 */
public interface INorbeviaViewerRequest {
	
	
	/**
	 * This method is used to execute the given request.
	 *
	 * @param request the request to be executed
	 * @return SOAPResponse the SOAP
	 * @exception NorbeviaViewerException 
	 */
	public SOAPResponse executeRequest(NorbeviaViewerRequest request) throws NorbeviaViewerException;

	
	/**
	 * This method is used to execute the given request.
	 *
	 * @param String sMethod name of soap method
	 * @param INorbeviaViewerState state current viewer state
	 * @param IArgumentMarshaller[] aArguments
	 * @param String sAffinity
	 * @return SOAPResponse the SOAP
	 * @exception NorbeviaViewerException 
	 */
	public SOAPResponse executeRequest(String sMethod, INorbeviaViewerState state,
			IArgumentMarshaller[] aArguments, String sAffinity) throws NorbeviaViewerException;

}
