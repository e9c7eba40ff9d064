/*
 * Sends an update for an existing saved report or report view, driven by the request's form
 * fields. prepareRequest reads the object path, class, spec and execution parameters from m_state
 * and stores the argument marshallers in m_arguments. executeRequest then sends those arguments as
 * an "update" call to a service chosen by the same object class, and stores a JSON rendering of
 * the response back in m_state. prepareRequest must run first, because executeRequest returns null
 * and sends nothing while m_arguments is null.
 */
package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.AnyTypeProp;
import com.norbevia.developer.schemas.bibus._3.GenericOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.OptionArrayProp;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.ParameterValueArrayProp;
import com.norbevia.developer.schemas.bibus._3.Report;
import com.norbevia.developer.schemas.bibus._3.ReportView;
import com.norbevia.developer.schemas.bibus._3.StringProp;
import com.norbevia.developer.schemas.bibus._3.UpdateOptions;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerRequest;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.ParametersMarshaller;
import com.norbevia.viewer.model.marshallers.ReportMarshaller;
import com.norbevia.viewer.model.marshallers.ReportServerUpdateRequestMarshaller;
import com.norbevia.viewer.model.marshallers.ReportViewMarshaller;
import com.norbevia.viewer.model.marshallers.UpdateOptionsMarshaller;
import com.norbevia.viewer.model.marshallers.UpdateRequestMarshaller;
import com.norbevia.viewer.utility.Protect;
import com.norbevia.viewer.utility.XMLUtility;
import com.norbevia.xts.ext.XTSExt;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This action updates an existing saved report or report view.
 */
public class UpdateSavedReportAction extends SaveDashboardAction {
	/**
	 * Builds the update request arguments for the report or report view.
	 * 
	 * @exception com.norbevia.viewer.controller.NorbeviaViewerException
	 *                The exception description.
	 */
	public void prepareRequest() throws NorbeviaViewerException {
		// Both branches use the same search path, taken from the ui.object form field.
		StringProp searchPath = new StringProp();
		searchPath.setValue(m_state.getFormFieldAsString("ui.object"));

		// Only the exact value "reportView" selects the report view branch; any other value,
		// including an empty one, is handled as a report.
		if ("reportView".equals(m_state.getFormFieldAsString("ui.objectClass"))) {
			//Create a report view.
			ReportView reportView = new ReportView();
			reportView.setSearchPath(searchPath);

			//Get parameters.
			ParameterValueArrayProp parameters = getParameters();
			// When no parameters were supplied, the view's parameters are left unset rather than
			// set to an empty array.
			if (parameters != null) {
				reportView.setParameters(parameters);
			}

			//Create the arguments
			m_arguments = new IArgumentMarshaller[1];
			// A report view needs a single argument: a generic update request wrapping the view.
			m_arguments[0] = new UpdateRequestMarshaller(new IArgumentMarshaller[] { new ReportViewMarshaller(
					reportView) });
		} else {
			//Create a request.
			Report report = new Report();
			report.setSearchPath(searchPath);

			//Get report spec
			if (m_state.getFormFieldAsString("ui.spec").length() > 0) {
				// The spec is sent only when ui.spec is non-empty; getSpecification reads that
				// same field again.
				report.setSpecification(getSpecification());
			}

			//Get parameters.
			ParameterValueArrayProp parameters = getParameters();
			if (parameters != null) {
				report.setParameters(parameters);
			}

			//Create the arguments
			m_arguments = new IArgumentMarshaller[2];
			// Reports need two arguments: a report-server update request wrapping the report,
			// followed by default UpdateOptions.
			m_arguments[0] = new ReportServerUpdateRequestMarshaller(
					new IArgumentMarshaller[] { new ReportMarshaller(report, ReportMarshaller.ROOT_ELEMENT_OBJECT) });
			m_arguments[1] = new UpdateOptionsMarshaller(new UpdateOptions());
		}
	}

	/**
	 * Get the "executionParameters" from the form fields and create the
	 * ParameterValueArrayProp array property from them.
	 * 
	 * @return The ParameterValueArrayProp array property.
	 * 
	 * @exception com.norbevia.viewer.controller.NorbeviaViewerException
	 *                the norbevia viewer exception
	 */
	public ParameterValueArrayProp getParameters() throws NorbeviaViewerException {
		String sExecutionParameters = m_state.getFormFieldAsString("executionParameters");
		// A null or empty field skips parsing and falls through to return null.
		if (sExecutionParameters != null && sExecutionParameters.length() != 0) {
			try {
				//Check signature
				if (sExecutionParameters.startsWith("<") == false) {
					sExecutionParameters = Protect.cafaction("sign_unwrap", sExecutionParameters);
					sExecutionParameters = XTSExt.web64decode(sExecutionParameters, true);
				}

				// The wrapper gives the fragment a single root and declares the bus, SOAP-ENC and
				// xsi prefixes it may use, so "<parameters>…</parameters>" parses as the root's
				// one child.
				sExecutionParameters = "<root xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
						+ sExecutionParameters + "</root>";
				Document document = XMLUtility.createXMLDocument(sExecutionParameters);
				Element rootNode = document.getRootElement(); //root

				// Only a direct child named parameters is read; if the root has none, the method
				// returns null.
				Element param = rootNode.element("parameters");

				if (param == null)
					return null;

				ParametersMarshaller parametersMarshaller = new ParametersMarshaller(null);
				// The unmarshalled result is cast to ParameterValue[] and then wrapped in the
				// array property that the report or view expects.
				ParameterValue[] parmValues = (ParameterValue[]) parametersMarshaller.unmarshall(param);

				ParameterValueArrayProp parameters = new ParameterValueArrayProp();
				parameters.setValue(parmValues);
				return parameters;
			} catch (Exception ex) {
				// Any failure in unwrapping, parsing or unmarshalling is rethrown as a
				// NorbeviaViewerException that keeps the original message and cause.
				NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, ex.getMessage(), ex);
				throw norbeviaViewerException;
			}
		}
		return null;
	}

	/**
	 * Gets the spec from fields.
	 * 
	 * @return spec, as an AnyTypeProp
	 */
	private AnyTypeProp getSpecification() {
		AnyTypeProp specification = new AnyTypeProp();
		specification.setValue(m_state.getFormFieldAsString("ui.spec"));
		return specification;
	}

	/**
	 * Get the system options from the form fields and create the OptionArray
	 * property from them.
	 * 
	 * @return The OptionArray property.
	 */
	public OptionArrayProp getOptions() {
		String flashChartOptionValue = m_state.getFormFieldAsString("system.flashChart");

		// An empty field defaults to "true". Boolean.parseBoolean accepts only "true", ignoring
		// case, so a value such as "yes" yields false.
		if (flashChartOptionValue.length() == 0) {
			flashChartOptionValue = "true";
		}

		//Flash Chart Option
		GenericOptionBoolean genericOptionBoolean = new GenericOptionBoolean();
		genericOptionBoolean.setName("http://developer.norbevia.com/ceba/constants/systemOptionEnum#flashCharts");
		genericOptionBoolean.setValue(Boolean.parseBoolean(flashChartOptionValue));

		// The returned property carries exactly this one option.
		Option[] options = { genericOptionBoolean };

		OptionArrayProp optionArrayProp = new OptionArrayProp();
		optionArrayProp.setValue(options);

		return optionArrayProp;
	}

	/**
	 * Generates the request to the server and executes it.
	 * 
	 * @exception com.norbevia.viewer.controller.NorbeviaViewerException
	 *                The exception description.
	 */
	protected SOAPResponse executeRequest() throws NorbeviaViewerException {
		SOAPResponse response = null;
		// A null m_arguments means prepareRequest did not run, so nothing is sent.
		if (m_arguments == null) {
			return response;
		}

		boolean bIsReportView = "reportView".equals(m_state.getFormFieldAsString("ui.objectClass"));
		// Report views go to the CM service and reports to the report service, matching the
		// argument shapes that prepareRequest built.
		Integer service = bIsReportView ? NorbeviaViewerServiceFactory.CMSERVICEREQUEST
				: NorbeviaViewerServiceFactory.REPORTSERVICEREQUEST;
		INorbeviaViewerRequest serverRequest = m_serviceFactory.getService(service);
		// The flag is set only for reports, and only when the state reports isBUX.
		boolean trustedRequest = !bIsReportView && m_state.isBUX();
		NorbeviaViewerRequest request = new NorbeviaViewerRequest("update", m_state, m_arguments, "", trustedRequest);
		response = serverRequest.executeRequest(request);

		/*
		 * Format the response as JSON data
		 */
		String jsonString = buildJsonStringResult(response);
		// A null result becomes an empty string, so JSONOutput is always stored.
		if (jsonString == null)
			jsonString = "";
		m_state.addObject("JSONOutput", jsonString);

		return response;
	}
}
