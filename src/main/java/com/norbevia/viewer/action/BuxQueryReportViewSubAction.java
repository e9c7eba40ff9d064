/*
 * Queries the content manager for the base report behind a report view and merges the answer into
 * the viewer state. executeRequest sends "queryMultiple" with one QueryRequest built from the
 * baseReportSearchPath form field and stores the response in soapResponse. handleResponse must run
 * after that. It merges prompt values from the response, then calls the inherited
 * addCmPropertiesToEnvironment. For a reportView object class, that method reads the model path,
 * the package path and the modification times from the queryResponse.
 */
package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.QueryRequest;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.QueryRequestMarshaller;

public class BuxQueryReportViewSubAction extends BuxQueryReportSubAction
{

    public BuxQueryReportViewSubAction(INorbeviaViewerState state,
            NorbeviaViewerServiceFactory factory)
    {
        initialize(state, factory);
    }

    public SOAPResponse executeRequest() throws NorbeviaViewerException
    {
        IArgumentMarshaller[] arguments = getCMQueryArgumentsForReportView();
        INorbeviaViewerRequest cmRequest = m_serviceFactory
                .getService(NorbeviaViewerServiceFactory.CMSERVICEREQUEST);
        soapResponse = cmRequest.executeRequest("queryMultiple",
                m_state, arguments, "");
        return soapResponse;
    }

    public void handleResponse() throws NorbeviaViewerException
    {
        ActionHelper.mergePromptValuesFromReport(m_state, soapResponse);
        addCmPropertiesToEnvironment();
    }

    private IArgumentMarshaller[] getCMQueryArgumentsForReportView()
    {
        // One argument, which holds an array containing a single QueryRequest.
        IArgumentMarshaller[] arguments = new IArgumentMarshaller[1];
        QueryRequest baseQuery = new QueryRequest();
        // metadataModel and metadataModelPackage are the properties whose searchPath and
        // modificationTime values addCmPropertiesToEnvironment later reads.
        baseQuery.setProperties(new PropEnum[] { PropEnum.base, PropEnum.metadataModel,
                PropEnum.metadataModelPackage });
        baseQuery.setSearch(m_state.getFormFieldAsString("baseReportSearchPath"));
        
        QueryOptions queryOptions = new QueryOptions();
        queryOptions.setRefProps(BuxCMQueryHelper.m_ContentManagerRefProperties);
        baseQuery.setOptions(queryOptions);

        arguments[0] = new QueryRequestMarshaller(new QueryRequest[] { baseQuery });
        return arguments;
    }
}
