package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.DeliveryServiceResponse;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.SingleSearchPathMarshaller;

/**
 * Execute an 'addNotification' action.
 */
public class AddNotificationAction extends NorbeviaViewerAction 
{
	/**
	 * Prepare SOAP arguments: the search path of the current object.
	 */
	public void prepareRequest()
	{
		// executeRequest sends exactly these arguments, so this must run first.
		m_arguments = new IArgumentMarshaller[1];
		m_arguments[0] = new SingleSearchPathMarshaller(new SearchPathSingleObject(m_state.getObjectPath().get_value()));
	}

	/**
	 * Execute the 'addNotification' SOAP request.
	 * 
	 * @return The delivery service response.
	 * @throws NorbeviaViewerException
	 */
	protected SOAPResponse executeRequest()
		throws NorbeviaViewerException
	{
		INorbeviaViewerRequest dsRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.DELIVERYSERVICEREQUEST);
		DeliveryServiceResponse dsResponse = (DeliveryServiceResponse)dsRequest.executeRequest("addNotification", m_state, m_arguments, "");
		// Set the cv.responseFormat to SuccessfulRequest
		m_state.setFormFieldFromString("cv.responseFormat","SuccessfulRequest");
		return dsResponse;
	}
}
