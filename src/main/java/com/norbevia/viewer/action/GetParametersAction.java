/*
 * Fetches report parameter information from the report service and returns it as escaped XML
 * inside a small JSON object. prepareRequest adds parameter values to the state and builds
 * arguments whose form depends on whether the state holds a specification. executeRequest repeats
 * that check to call either getParametersSpecification or getParameters. resumeExecution builds
 * output only when the status is finished and the reply actually carries parameter details.
 */
package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerRequest;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.view.GetTransientsOutput;

import org.dom4j.Element;

public class GetParametersAction extends NorbeviaViewerAction
{
	@Override
	public void prepareRequest() throws NorbeviaViewerException 
	{
		// add parameter values state 
		ActionHelper.addParameterValues(m_state);
		
		// set the arguments
		m_arguments = getGetParameterArguments(m_state.getSpecification() != null);
	}

	@Override
	protected SOAPResponse executeRequest() throws NorbeviaViewerException 
	{
		SOAPResponse soapResponse = null;

		// get the report service
		INorbeviaViewerRequest rsRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.REPORTSERVICEREQUEST);

		// With a specification present, the request is built explicitly so that the state's isBUX
		// flag is passed along with priority "high".
		if (m_state.getSpecification() != null) {
			// act on specification
			NorbeviaViewerRequest request = new NorbeviaViewerRequest( "getParametersSpecification", m_state, m_arguments, "high", m_state.isBUX());
					
			// execute the request
			soapResponse = rsRequest.executeRequest(request);
		}
		else {

			// execute the request
			soapResponse = rsRequest.executeRequest("getParameters", m_state, m_arguments, "high");
		}
		
		return resumeExecution(soapResponse);
	}
	
	@Override
	protected SOAPResponse resumeExecution(SOAPResponse soapResponse) throws NorbeviaViewerException
	{
		String status = soapResponse.getStatus();
		// For any other status the response is returned as it is, with no JSONOutput added.
		if (!"complete".equals(status) && !"conversationComplete".equals(status)) {
				return soapResponse;
		}
			
		// we're done or conversation complete -create output if we have details
		Element soapBody = soapResponse.getBusEnvelope().getBody();
		// Output is produced only when the details contain an asynchDetailParameters item holding
		// at least one parameter item; otherwise the response comes back without JSONOutput.
		if (soapBody.selectSingleNode("./*/*[local-name()='result']/*[local-name()='details']/*[local-name()='item'][@xsi:type='bus:asynchDetailParameters']/*[local-name()='parameters']/item") != null)  {

				GetTransientsOutput transientsOutput = new GetTransientsOutput();
				// The report specification is parsed first on this helper, and
				// generateTransientSpec is then called with the same response.
				transientsOutput.parseReportSecification(soapResponse);
				Element reportPrompts = transientsOutput.generateTransientSpec(soapResponse);
				// The prompt XML is passed through xmlencode before being wrapped in a
				// single-quoted value; the result is attached to the response, not the state.
				soapResponse.addObject("JSONOutput", "{ xml : '" + EncodingUtility.xmlencode(reportPrompts.asXML()) + "'}");
		}
		
		return soapResponse;
	}
	
	protected boolean insertAsynchReportOutput()
	{
		return false;
	}
}
