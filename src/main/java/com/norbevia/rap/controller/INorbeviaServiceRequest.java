package com.norbevia.rap.controller;

import com.norbevia.rap.exceptions.NorbeviaServiceRequestException;

/**
 * Classes implementing this interface are responsible for
 * wrapping the NorbeviaService request so it can communicate
 * to Norbevia services.
 */
public interface INorbeviaServiceRequest {

	/**
	 * This method takes the given metadata specification and sends it
	 * to the appropriate Norbevia services for processing.
	 * 
	 * @param specification the metadata specification
	 * @param options NorbeviaServiceOptions object
	 * 
	 * @return NorbeviaServiceResponse object instance
	 * @throws NorbeviaServiceRequestException
	 */
	public abstract NorbeviaServiceResponse runMetadataSpecification (
			String specification, NorbeviaServiceOptions options) throws NorbeviaServiceRequestException;

	/**
	 * This method takes the given report specification and sends it
	 * to the appropriate Norbevia services for processing.
	 * 
	 * @param specification the report specification
	 * @param options NorbeviaServiceOptions bag
	 * 
	 * @return NorbeviaServiceResponse object instance
	 * 
	 * @throws NorbeviaServiceRequestException
	 */
	public abstract NorbeviaServiceResponse runReportSpecification(
			String specification, NorbeviaServiceOptions options) throws NorbeviaServiceRequestException;
	
	/**
	 * This method takes the given parameter specification and sends it
	 * to the appropriate Norbevia services for processing.
	 * 
	 * @param specification the parameter specification
	 * @param options NorbeviaServiceOptions bag
	 * 
	 * @return NorbeviaServiceResponse object instance
	 * 
	 * @throws NorbeviaServiceRequestException
	 */
	public abstract NorbeviaServiceResponse runGetParametersSpecification(
			String specification, NorbeviaServiceOptions options) throws NorbeviaServiceRequestException;
}
