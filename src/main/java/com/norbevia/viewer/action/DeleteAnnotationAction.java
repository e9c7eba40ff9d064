package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.DeleteOptions;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.DeleteRequestMarshaller;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;

/**
 * DeleteAnnotationAction deletes an annotation.  In this action, the annotation search path
 * is used to determine the annotation to delete.
 */
public class DeleteAnnotationAction extends NorbeviaViewerAction {

	/** 
	 * Delete an annotation by performing the following steps:
     * 1) Call the CM service to delete the annotation from the CM database based on the CM annotation searchpath.
	 */
	protected SOAPResponse executeRequest () throws NorbeviaViewerException {

		DeleteOptions deleteOptions = new DeleteOptions();
		// Force and recursive are both set, so the delete also covers anything stored beneath the
		// annotation.
		deleteOptions.setForce(true);
		deleteOptions.setRecursive(true);

		// The path and type arrays pair up by index. The state's object path is deleted as an
		// "annotation".
		IArgumentMarshaller[] deleteArguments = {				
				new DeleteRequestMarshaller(
						new String[] {	m_state.getObjectPath().get_value()	},
						new String[] {	"annotation" },
						deleteOptions
						) };

		INorbeviaViewerRequest cmRequest = m_serviceFactory.getService(	NorbeviaViewerServiceFactory.CMSERVICEREQUEST	);
		SOAPResponse cmResponse = cmRequest.executeRequest(	"delete", m_state, deleteArguments, "");

		// The success format is set only after the delete call returns without throwing.
		m_state.setFormFieldFromString("cv.responseFormat", "SuccessfulRequest");

		return cmResponse;
	}
}
