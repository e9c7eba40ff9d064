/*
 * Asks the report service for the lineage of the object in "ui.object". prepareRequest adds
 * context and MIME encoding options and writes a lineageRequest XML into "ui.spec". It then packs
 * the state's specification, parameter values and options as three arguments, which executeRequest
 * sends as "runSpecification" in session scope. The spec is written before the arguments are
 * built.
 */
package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.AsynchSpecificationMarshaller;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.OptionMarshaller;
import com.norbevia.viewer.model.marshallers.ParameterValuesMarshaller;
import com.norbevia.viewer.utility.EncodingUtility;

public class RunLineageSpecificationAction extends NorbeviaViewerAction
{
	@Override
    protected boolean insertAsynchReportOutput()
	{
		return false;
	}

    @Override
	public void prepareRequest() throws NorbeviaViewerException
	{
		ActionHelper.addContextOptions(m_state);
		ActionHelper.addMIMEEncodingOption(m_state);	// add MIMEEncoding option to the request
		
		setLineageSpec();
		
		m_arguments = new IArgumentMarshaller[3];
		m_arguments[0] = new AsynchSpecificationMarshaller(m_state.getSpecification());
		m_arguments[1] = new ParameterValuesMarshaller(m_state.getParameterValueManager().toArray());
		m_arguments[2] = new OptionMarshaller(m_state.getOptionManager().toArray());
	}

	/**
	 * Overwrites any existing "ui.spec", placing the XML-encoded "ui.object" path in the
	 * searchPath connection parameter.
	 */
	private void setLineageSpec()
	{
		// First xmlencode the search path string as it may contain spaces
		String sSpec = "<lineageRequest version=\"0.1\"><connection><param name=\"searchPath\">";
		sSpec += EncodingUtility.xmlencode(m_state.getFormFieldAsString("ui.object"));
		sSpec += "</param></connection></lineageRequest>";
		m_state.setFormFieldFromString("ui.spec", sSpec);
	}
	
	@Override
	protected SOAPResponse executeRequest() throws NorbeviaViewerException
	{
        INorbeviaViewerRequest rsRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.REPORTSERVICEREQUEST);
        return rsRequest.executeRequest("runSpecification", m_state, m_arguments, "session");
	}
}
