/*
 * Deletes a notification through the delivery service for the object path held in the request
 * state. prepareRequest must run before executeRequest, since it fills m_arguments with the single
 * search-path argument that the "deleteNotification" call sends; the reply is then marked as a
 * successful request.
 */
package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.DeliveryServiceResponse;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.SingleSearchPathMarshaller;

public class DeleteNotificationAction extends NorbeviaViewerAction
{
    public DeleteNotificationAction() 
	{ 
        super(); 
    }

    public void prepareRequest() throws NorbeviaViewerException
    {
        m_arguments = new IArgumentMarshaller[1];
        m_arguments[0] = new SingleSearchPathMarshaller(new SearchPathSingleObject(m_state.getObjectPath().get_value()));
    }

    protected SOAPResponse executeRequest() throws NorbeviaViewerException
    {
        INorbeviaViewerRequest dsRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.DELIVERYSERVICEREQUEST);
        // The cast throws ClassCastException if the delivery service returns any other
        // SOAPResponse type.
        DeliveryServiceResponse dsResponse = (DeliveryServiceResponse)dsRequest.executeRequest("deleteNotification", m_state, m_arguments, "");

		m_state.setFormFieldFromString("cv.responseFormat", "SuccessfulRequest");

        return dsResponse;
    }
}
