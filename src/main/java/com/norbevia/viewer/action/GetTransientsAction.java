package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.RefProp;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.PropEnumMarshaller;
import com.norbevia.viewer.model.marshallers.QueryOptionsMarshaller;
import com.norbevia.viewer.model.marshallers.SearchPathMultipleObjectMarshaller;

/**
 * Runs getParameters against the report service. When the form carries no ui.spec, the spec is
 * first read from the content store so the parameter request has one to work on.
 */
public class GetTransientsAction extends ReportOutputAction
{
	protected boolean insertAsynchReportOutput()
	{
		return true;
	}

	protected SOAPResponse executeRequest() throws NorbeviaViewerException
	{

		// Execute run option getParameters
		INorbeviaViewerRequest rsRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.REPORTSERVICEREQUEST);
		// Sent with high affinity, one of the values defined on INorbeviaViewerAction.
		SOAPResponse getParametersResponse = rsRequest.executeRequest("getParameters", m_state, m_arguments, NORBEVIA_VIEWER_ACTION_HIGH_AFFINITY);

		return getParametersResponse;
	}

	/**
	 * Prepare the request arguments required for the getParameters call.
	 * 
	 * @throws NorbeviaViewerException
	 */
	public void prepareRequest() throws NorbeviaViewerException
	{
		buildRequest();
	}

	protected void buildRequest() throws NorbeviaViewerException
	{
		// Get report specification
		String sUISpec = m_state.getFormFieldAsString("ui.spec");

		// A spec already supplied by the caller is kept; the content store is queried only when
		// ui.spec is empty.
		if (sUISpec.length() == 0)
		{
			queryCM();
		}
		// Prepare arguments
		m_arguments = getGetParameterArguments(false);
	}

	public void queryCM() throws NorbeviaViewerException
	{
		// Query the content store ( retrieve the report/query specification and
		// the routing server group property)
		IArgumentMarshaller[] contentManagerQueryArguments = new IArgumentMarshaller[3];

		// Prepare arguments
		contentManagerQueryArguments[0] = new SearchPathMultipleObjectMarshaller(new SearchPathMultipleObject(m_state.getFormFieldAsString("ui.object")));
		// The base property is requested with its own specification through the RefProp below, so
		// an object with no specification of its own can still yield one.
		contentManagerQueryArguments[1] = new PropEnumMarshaller(new PropEnum[] { PropEnum.specification, PropEnum.base, PropEnum.routingServerGroup });
		RefProp baseRefProp = new RefProp();
		baseRefProp.setRefPropName(PropEnum.base);
		baseRefProp.setProperties(new PropEnum[] { PropEnum.specification });
		QueryOptions queryOptions = new QueryOptions();
		queryOptions.setRefProps(new RefProp[] { baseRefProp });
		contentManagerQueryArguments[2] = new QueryOptionsMarshaller(queryOptions);

		// Execute the service request
		INorbeviaViewerRequest cmServerRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.CMSERVICEREQUEST);
		CMServerResponse cmServerResponse = (CMServerResponse) cmServerRequest.executeRequest("query", m_state, contentManagerQueryArguments, "");

		// Save the report spec to the state
		String sReportSpec = cmServerResponse.getProperty(PropEnum.specification.getValue());
		// Fall back to the specification of the base object when the object itself returned none.
		if (sReportSpec.length() == 0)
		{
			sReportSpec = cmServerResponse.getStringValue("*[local-name()='queryResponse']/result/item/base/value/item/specification/value");
		}
		// Stored in the state so that getGetParameterArguments and later steps read the spec from
		// ui.spec.
		m_state.setFormFieldFromString("ui.spec", sReportSpec);

		// Get individual properties from reponse and save in state for
		// retrieval when running report
		ActionHelper.addObjectPropertiesToState(m_state, cmServerResponse);
	}

}
