/*
 * Queries the content manager for the readable objects under one named report version, requesting
 * their search path, format, locale and burst key. prepareRequest builds both arguments and
 * executeRequest sends them as a "query", so prepareRequest must run first.
 */
package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.PropEnumMarshaller;
import com.norbevia.viewer.model.marshallers.SearchPathMultipleObjectMarshaller;

public class GetAvailableOutputsAction extends NorbeviaViewerAction {
	public void prepareRequest() throws NorbeviaViewerException {
		m_arguments = new IArgumentMarshaller[2];
		SearchPathMultipleObject searchPath = new SearchPathMultipleObject(m_state.getFormFieldAsString("reRunObj") + "/reportVersion[" + "@name=\""+m_state.getFormFieldAsString("ui.reportVersion") + "\"" + "]/*[permission('read')]");
	
		m_arguments[0] = new SearchPathMultipleObjectMarshaller(searchPath);
		PropEnum[] properties = {PropEnum.searchPath, PropEnum.format, PropEnum.locale, PropEnum.burstKey};
		
		m_arguments[1] = new PropEnumMarshaller(properties);
		
	}

	protected SOAPResponse executeRequest() throws NorbeviaViewerException {
		INorbeviaViewerRequest cmRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.CMSERVICEREQUEST);
		return cmRequest.executeRequest("query", m_state, m_arguments, "");
	}
	
}
