package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.Annotation;
import com.norbevia.developer.schemas.bibus._3.StringProp;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.AnnotationMarshaller;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.UpdateRequestMarshaller;

/**
 * The Norbevia Viewer action to update an existing annotation.
 */
public class UpdateAnnotationAction extends AnnotationAction {
	/**
	 * UpdateAnnotationAction constructor.
	 */
	public UpdateAnnotationAction() {
		super();
	}

	/**
	 * Generates the request to the server and executes it.
	 * 
	 * @exception com.norbevia.viewer.controller.NorbeviaViewerException
	 *                The exception description.
	 */
	protected SOAPResponse executeRequest() throws NorbeviaViewerException {
		//Annotation
		Annotation annotation = new Annotation();
		//Set the search path
		StringProp searchPathStringProp = new StringProp();
		searchPathStringProp.setValue(m_state.getObjectPath().get_value());
		annotation.setSearchPath(searchPathStringProp);

		setAnnotationProperties(annotation);
		SOAPResponse soapResponse = updateAnnotationInCM(annotation);
		m_state.setFormFieldFromString("cv.responseFormat", "SuccessfulRequest");
		return soapResponse;
	}

	/**
	 * Connects to CM and updates the passed in annotation.
	 * 
	 * @param annotation
	 *            The annotation to update
	 * @exception com.norbevia.viewer.controller.NorbeviaViewerException
	 *                The exception description.
	 */
	public SOAPResponse updateAnnotationInCM(Annotation annotation) throws NorbeviaViewerException {
		IArgumentMarshaller[] arguments = new IArgumentMarshaller[1];
		arguments[0] = new UpdateRequestMarshaller(new IArgumentMarshaller[] { new AnnotationMarshaller(annotation) });
		INorbeviaViewerRequest cmRequest = m_serviceFactory
				.getService(NorbeviaViewerServiceFactory.CMSERVICEREQUEST);
		return cmRequest.executeRequest("update", m_state, arguments, "");
	}
}
