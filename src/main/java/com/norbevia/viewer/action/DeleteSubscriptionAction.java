/*
 * Deletes the content manager object at the request state's object path, naming its class as
 * "reportDataServiceAgentDefinition" and using forced, recursive delete options, then marks the
 * response format as a successful request and returns the service's reply.
 */
package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.DeleteOptions;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.DeleteRequestMarshaller;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;

public class DeleteSubscriptionAction extends NorbeviaViewerAction {

	/**
	 * Delete a "my subscriptions" report by performing the following steps:
	 * 1) Call the CM service to delete the object from CM database based on the
	 * CM searchpath.
	 */
	protected SOAPResponse executeRequest () throws NorbeviaViewerException {

		DeleteOptions deleteOptions = new DeleteOptions();
		deleteOptions.setForce(true);
		deleteOptions.setRecursive(true);

		// Both arrays hold one entry, so the request names exactly one object path and one class.
		IArgumentMarshaller[] deleteArguments = {
				new DeleteRequestMarshaller(
						new String[] {	m_state.getObjectPath().get_value()	},
						new String[] {	"reportDataServiceAgentDefinition" },
						deleteOptions
						) };

		INorbeviaViewerRequest cmRequest = m_serviceFactory.getService(
				NorbeviaViewerServiceFactory.CMSERVICEREQUEST	);

		SOAPResponse cmResponse = cmRequest.executeRequest("delete", m_state, deleteArguments, "");

		// Set only after the delete call returns; if the call throws, the response format is left
		// unchanged.
		m_state.setFormFieldFromString("cv.responseFormat", "SuccessfulRequest");

		return cmResponse;
	}
}
