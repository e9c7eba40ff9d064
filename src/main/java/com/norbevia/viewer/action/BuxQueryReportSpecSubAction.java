/*
 * Queries the report service for a report specification and hands the result to the viewer state.
 * The constructor picks the report search path from form fields and records an origin search path
 * in the bus envelope. executeRequest builds three marshalled arguments (the search path, the
 * parameter values and the options) and sends a "query" request, keeping the response in the
 * inherited soapResponse field. handleResponse later passes that response to
 * ActionHelper.setReportSpecification. setCanHandleWorkingResponse only has an effect if it is
 * called before executeRequest.
 */
package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.model.OptionManager;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.OptionMarshaller;
import com.norbevia.viewer.model.marshallers.ParameterValuesMarshaller;
import com.norbevia.viewer.model.marshallers.SingleSearchPathMarshaller;

public class BuxQueryReportSpecSubAction extends BuxSubAction
{

    private String reportSearchPath;
    /**
     * Defaults to true. Setting it to false makes executeRequest add a primary wait threshold of
     * "0".
     */
    private boolean m_bCanHandleWorkingResponse = true;

    public BuxQueryReportSpecSubAction(INorbeviaViewerState state,
            NorbeviaViewerServiceFactory factory)
    {
        initialize(state, factory);

        // A report view is queried through its base report
        String objectClass = m_state.getFormFieldAsString("ui.objectClass");
        // A report view is resolved through baseReportSearchPath; any other object class,
        // including a null one, uses ui.object.
        if ("reportView".equals(objectClass))
        {
            reportSearchPath = m_state
                    .getFormFieldAsString("baseReportSearchPath");
        }
        else
        {
            reportSearchPath = m_state.getFormFieldAsString("ui.object");
        }

        String searchPath = null;
        // The state's searchPath object is used only when it is a non-empty string. For null or ""
        // the origin falls back to reportSearchPath; for example, searchPath "" with ui.object "X"
        // gives "_originSearchPath" = "X".
        if (state.getObject("searchPath") != null
                && ((String) state.getObject("searchPath")).length() > 0)
        {
            searchPath = (String) state.getObject("searchPath");
        }
        else
        {
            searchPath = reportSearchPath;
        }
        state.getBusEnvelope().setFormField("_originSearchPath", searchPath);
    }

    public SOAPResponse executeRequest() throws NorbeviaViewerException
    {
        // Prepare arguments for query
        IArgumentMarshaller[] arguments = new IArgumentMarshaller[3];

        // arguments[0] = search path
        SearchPathSingleObject searchPath = new SearchPathSingleObject(
                reportSearchPath);
        arguments[0] = new SingleSearchPathMarshaller(searchPath);

        // arguments[1] = Parameter Values Array
        arguments[1] = new ParameterValuesMarshaller(m_state
                .getParameterValueManager().toArray());

        // arguments[2] = options array
        OptionManager optionMgr = new OptionManager();

        optionMgr.addOption(
                "reportServiceQuery.specificationFormat", "report");
        optionMgr.addOption("reportServiceQuery.upgrade", "true");
        // The zero wait threshold is added only for callers that have said they cannot handle a
        // working response.
        if (m_bCanHandleWorkingResponse == false)
        {
            optionMgr.addOption("asynch.primaryWaitThreshold", "0");
        }
        
        ActionHelper.addBUXAsynchOptions(m_state, optionMgr);

        // add ReturnOutputWhenAvailable option for BUX
        ActionHelper.addReturnOutputWhenAvailableOption(optionMgr);

        addPromptOptions(optionMgr);
        // Every option must be added to optionMgr before this line, because this is where the
        // options are turned into the marshalled array.
        arguments[2] = new OptionMarshaller(optionMgr.toArray());

        INorbeviaViewerRequest rsRequest = m_serviceFactory
                .getService(NorbeviaViewerServiceFactory.REPORTSERVICEREQUEST);
        // The response is stored in the field, not just returned, so that handleResponse can read
        // it afterwards.
        soapResponse = rsRequest.executeRequest("query", m_state,
                arguments, "session");

        return soapResponse;
    }

    public void handleResponse() throws NorbeviaViewerException
    {
        // Take report and reportService result and use it to set up
        // the specification
        ActionHelper.setReportSpecification(m_state, soapResponse);
    }

    public void setCanHandleWorkingResponse(boolean flag)
    {
        m_bCanHandleWorkingResponse = flag;
    }

}
