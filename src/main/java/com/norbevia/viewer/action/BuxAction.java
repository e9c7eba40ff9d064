/*
 * Builds and runs a queue of sub-actions for one viewer request. initialize reads form fields that
 * set the dropping, locale-change, clipboard and run-report flags. prepareRequest checks the
 * dashboard viewer capability and uses those flags to append sub-actions in a fixed order, with
 * the run-report sub-action added last. executeRequest drains the queue from its head and returns
 * early while a service response is still in progress; resumeExecution handles that response and
 * then re-enters the loop. saveState and loadState carry the remaining queue, the options and any
 * parameters element across that pause.
 */
package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.rap.actions.ReportInfo;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.OptionMarshaller;
import com.norbevia.viewer.utility.MessageManager;
import com.norbevia.viewer.utility.NameValuePairArrayList;
import com.norbevia.viewer.utility.XMLUtility;
import com.norbevia.xts.ext.XTSExt;
import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class BuxAction extends NorbeviaViewerAction{
	/**
	 * Queue shared by prepareRequest, executeRequest, invokeResponseHandler and
	 * saveState/loadState; the entry at index 0 is the sub-action currently being run or awaited.
	 */
	private BuxSubActions m_subActions = new BuxSubActions();
	protected boolean m_droppingReport = false;
	protected boolean m_changedContentLocale = false;
	protected boolean m_openReportFromClipboard = false;
	/**
	 * Stays true unless widget.runReport is non-empty and exactly "false"; an empty field keeps
	 * the default, and any other value such as "no" yields true.
	 */
	protected boolean m_bRunReport = true;
	
	@Override
	public void initialize(INorbeviaViewerState state, NorbeviaViewerServiceFactory serviceFactory) {
		super.initialize(state, serviceFactory);
		// Must follow super.initialize, which sets up the m_state read here and below.
		m_droppingReport = m_state.isDroppingReportBUXAction();
		
		//check to see if we have changed content locale
    	String sContentLocale = NorbeviaViewerDispatcherHandlerState.getContentLocale(m_state);
    	String sLastContentLocaleSaved = m_state.getFormFieldAsString("lastLocaleSaved");
        // if both, then check the language just to make sure
    	if(sContentLocale.length() != 0 && sLastContentLocaleSaved.length() != 0)
    	{
	        Locale contentLocale = MessageManager.getLocale(sContentLocale);
	        Locale lastSavedLocale = MessageManager.getLocale(sLastContentLocaleSaved);
	        if(!contentLocale.getLanguage().equals(lastSavedLocale.getLanguage()))
	        {
	           m_changedContentLocale = true;
	        }
    	}
    	String openReportFromClipboard = m_state.getFormFieldAsString("openReportFromClipboard");
    	// Only the exact string "true" enables clipboard mode; an empty field or "TRUE" leaves it
    	// false.
    	m_openReportFromClipboard = "true".equals(openReportFromClipboard);
    	
    	setRunReportOption(m_state);
	}
	
    private static HashMap<String, Boolean> ignoredParams = new HashMap<String, Boolean>();
    static {
        ignoredParams.put("ui.action", Boolean.valueOf(true));
        ignoredParams.put("ui.primaryAction", Boolean.valueOf(true));
        ignoredParams.put("m_tracking", Boolean.valueOf(true));
        ignoredParams.put("conversation", Boolean.valueOf(true));
        ignoredParams.put("cv.responseFormat", Boolean.valueOf(true));
        ignoredParams.put("flexParam_properties", Boolean.valueOf(true));
    }

	@Override
	protected boolean insertAsynchReportOutput() {
		return false;
	}
	
	@Override
	public void prepareRequest() throws NorbeviaViewerException {
		
        BIBusEnvelope busEnvelope = m_state.getBusEnvelope();
        busEnvelope.setFormField("keepIterators", "true");
        
        //the dashboard viewer capability is required
        if (!m_state.getCapabilities().hasCapability("canUseDashboardViewer")) {
            NorbeviaViewerException exception = new NorbeviaViewerException(m_state
                .getBusEnvelope(), MessageManager.convert(
                "IDS_CONTENT_DISPLAY_ERROR", NorbeviaViewerDispatcherHandlerState
                    .getProductLocale(m_state)), null);
            throw exception;
        }
        m_state.setFormFieldFromString("cv.showFaultPage", "false");
		
		String reportPartId = m_state.getFormFieldAsString("reportpart_id");
		
		//query the properties of the current report and, for a saved report, of the original report
    	if (!m_droppingReport || reportPartId.length() > 0 || "true".equals(m_state.getFormFieldAsString("widget.runFromSavedOutput"))){
			String sIsSavedReport=m_state.getFormFieldAsString("widget.isSavedReport");
			BuxCMQueryHelper.queryPropertiesForBothCurrentAndBaseReport(
					m_state, m_serviceFactory, m_state.getFormFieldAsString("ui.object"), 
					sIsSavedReport.equals("true")?m_state.getFormFieldAsString("originalReport"):null);
		}

    	//if we have read permission, we may need to query a report view or report spec
    	String objectPermissions = m_state.getFormFieldAsString("cv.objectPermissions");
		String objectClass = m_state.getFormFieldAsString("ui.objectClass");
    	// indexOf is a substring test, so any permission string containing "read" passes.
    	if(objectPermissions.indexOf("read")!=-1)
    	{		
    		if("reportView".equals(objectClass))
    		{
				m_subActions.add(new BuxQueryReportViewSubAction(m_state, m_serviceFactory));
			}
    		
    		if(m_droppingReport || m_changedContentLocale || !m_bRunReport){
	    		//if the user is not opening a report from the clipboard then we need to query the report spec
				if(!m_openReportFromClipboard){
					m_subActions.add(new BuxQueryReportSpecSubAction(m_state, m_serviceFactory));
				}
				
	    		if (m_changedContentLocale)
	    		{
	    			m_subActions.add(new BuxChangeContentLocaleSubAction(m_state, m_serviceFactory));
	    		}
	    		
	    		// Any rap.getReportInfo value other than exactly "false", including an empty one,
	    		// counts as needing report info here.
	    		boolean bNoSavedReportInfoAndNotRunningReport = !m_bRunReport && !"false".equals(m_state.getFormFieldAsString("rap.getReportInfo"));
	    		if (m_droppingReport || m_changedContentLocale || bNoSavedReportInfoAndNotRunningReport)
	    		{
					m_subActions.add(new RAPPreProcessReportSubAction(m_state, m_serviceFactory));
				}
    		}
    	}
		
		//check to see if we have a part id
		if (reportPartId.length() > 0)
		{
			m_subActions.add(new BuxExtractReportPartSubAction(m_state, m_serviceFactory));
		}
					
		if (reportPartId.length() > 0 || m_state.getFormFieldAsString("widget.globalPromptInfo").length() > 0 ){
			m_subActions.add(new BuxGetParametersSubAction(m_state, m_serviceFactory));
		}
		
    	/*
		 *  Gather user report parameters into params array based on the relevant params array name 
		 */
		ActionHelper.processIWidgetUserParameters(m_state,m_serviceFactory);
		
		// Added last, so the report runs only after every query and preprocessing sub-action
		// before it has handled its response.
		m_subActions.add(new BuxRunReportSubAction(m_state, m_serviceFactory));
	}

	private void setRunReportOption(INorbeviaViewerState state)
	{
		String runReportValue = m_state.getFormFieldAsString("widget.runReport");
		if(runReportValue.length() > 0)
		{
			m_bRunReport = !runReportValue.equals("false");
		}
	}
	
	@Override
	protected SOAPResponse executeRequest() throws NorbeviaViewerException {
		
		SOAPResponse soapResponse = null;
		while(m_subActions.size() > 0)
		{
			try
			{
				BuxSubAction subAction = m_subActions.get(0);
				// The parameters sub-action is dropped when there is no global prompt info, a part
				// id is present, and the saved report info says the part is not a prompt widget;
				// the next queued sub-action then runs in its place.
				if ("com.norbevia.viewer.action.BuxGetParametersSubAction".equalsIgnoreCase(subAction.getClass().getName()) &&
					m_state.getFormFieldAsString("widget.globalPromptInfo").length() <= 0 && m_state.getFormFieldAsString("reportpart_id").length() > 0) 
				{
					JSONObject reportInfoProperties = ReportInfo.getReportLevelProperties(m_state.getFormFieldAsString("rap.reportInfo"));
					if (reportInfoProperties != null && !ReportInfo.isPromptWidget(reportInfoProperties))
					{
						m_subActions.remove(0);
						subAction = m_subActions.get(0);
					}
				}
				clearTrackingFromState();
				soapResponse = subAction.executeRequest();

				// A null response counts as complete, so invokeResponseHandler just removes the
				// head without calling its handler.
				if (soapResponse == null || isActionRequestComplete(soapResponse))
				{
					//Request to service completed so invoke response handler of current subAction
					invokeResponseHandler(soapResponse);
				}				
				else 
				{
					//Action request is inprogress so return control flow to NorbeviaViewerAction dispatcher
					return soapResponse;
				}
			} 
			catch (NorbeviaViewerException e) {
				// Viewer exceptions propagate unchanged; other exceptions mark the toolbar to be
				// enabled on the fault page and are passed to ActionHelper.handleException.
				throw e;
			}
			catch (Exception e)
			{
				m_state.addObject("enableToolbarOnFault", "true");
				ActionHelper.handleException(e, m_state.getBusEnvelope());
			}
		}
		return soapResponse;
	}
	
	private void invokeResponseHandler(SOAPResponse soapResponse) throws NorbeviaViewerException 
	{
		if (soapResponse != null) 
		{
			// Credential parameters from the response are copied into the state only when more
			// sub-actions follow the current one, so later requests can reuse them.
			if(m_subActions.size() > 1)
			{
				m_state.getParameterValueManager().addCredentialParametersFromSOAPResponse(soapResponse);
			}
			// The response must be attached before handleResponse, which works on the sub-action's
			// stored response.
			BuxSubAction subAction = m_subActions.get(0);
			subAction.setSoapResponse(soapResponse);
			//Invoke the action response handler
			m_subActions.get(0).handleResponse();
		}
		
		//Assumes responsehandler has completed without raising exception
		m_subActions.remove(0);
	}	
	
	/**
	 * Called when a paused service request returns: the head sub-action handles the response and
	 * is removed, then executeRequest continues with the rest of the queue.
	 */
	@Override
	protected SOAPResponse resumeExecution(SOAPResponse soapResponse) throws NorbeviaViewerException
	{
		try
		{
			invokeResponseHandler(soapResponse);
		}
		catch (Exception e)
		{
			// Any failure, including a NorbeviaViewerException, is wrapped with the response's
			// envelope.
			throw new NorbeviaViewerException(soapResponse.getBusEnvelope(), e.getLocalizedMessage(), e);
		}
		
		//Restart/continue execution loop after dealing with returned NorbeviaViewerService callback result
		return executeRequest();
	}

	
    /**
     * Produces a reportAction element named SetReportProperties with one useReportAuthoredStyles
     * child whose text is "true" or "false", taken from the dispatcher configuration's boolean of
     * the same name.
     */
    public static Element createSetReportPropertiesAction() throws NorbeviaViewerException
	{
		Element setReportPropertiesAction = DocumentHelper.createElement("reportAction");
		setReportPropertiesAction.addAttribute("name", "SetReportProperties");
		String useReportAuthoredStyles = "useReportAuthoredStyles";
		Element useReportAuthoredStylesElement = setReportPropertiesAction.addElement(useReportAuthoredStyles);
		useReportAuthoredStylesElement.setText(Boolean.toString(NorbeviaViewerDispatcherHandler.getConfigValues().getBoolean(useReportAuthoredStyles)));
		return setReportPropertiesAction;
	}
    
    @Override
    public void saveState(NameValuePairArrayList nameValuePairArrayList) throws NorbeviaViewerException
	{
    	// The keys written here ("subActionArrayList", "options", "parameters") are the ones
    	// loadState reads back, so renaming one side breaks resumption.
    	nameValuePairArrayList.add("subActionArrayList", m_subActions.toString());
    	OptionMarshaller optionMarshaller = new OptionMarshaller(m_state.getOptionManager().toArray());
    	Element root = DocumentHelper.createElement("root");
    	optionMarshaller.marshall(root);
    	// Only the options child of the marshalled root is kept, then web64-encoded so it fits in
    	// a name/value pair.
    	nameValuePairArrayList.add("options", XTSExt.web64encode(root.selectSingleNode("./*[local-name()='options']").asXML(), true));
    	
    	// The parameters entry is written only when a parameters element is stored; loadState
    	// skips restoring parameters when the decoded value is null or empty.
    	Element parametersElem = (Element)m_state.getObject("parameters");
    	if(parametersElem != null)
    	{
    		nameValuePairArrayList.add("parameters", XTSExt.web64encode(parametersElem.asXML(), true));
    	}
	}
    
    @Override
    public void loadState(HashMap actionState) throws NorbeviaViewerException
	{
		try
		{
			String serializedString = (String)actionState.get("subActionArrayList");
			// The queue is rebuilt first, from its toString form and the current state and service
			// factory.
			m_subActions.fromString(serializedString, m_state, m_serviceFactory);
			Document optionsDocument = XMLUtility.createXMLDocument(XTSExt.web64decode((String)actionState.get("options"), true));
			Element optionsRoot = optionsDocument.getRootElement();
			OptionMarshaller optionMarshaller = new OptionMarshaller(new Option[0]);
			Option[] optionsArray = optionMarshaller.unmarshall(optionsRoot);
			// Restored options are added to the option manager with the flag set to true.
			m_state.getOptionManager().addOptions(optionsArray, true);
			
			String sParameters = XTSExt.web64decode((String)actionState.get("parameters"), true);
			if(sParameters != null && sParameters.length() > 0)
			{
				Document parametersDocument = XMLUtility.createXMLDocument(sParameters);
				m_state.addObject("parameters", parametersDocument.getRootElement());
			}
		}
		catch (Exception exception)
		{
			// Every failure while restoring, including a malformed XML payload, is rethrown as a
			// viewer exception with no bus envelope.
			throw new NorbeviaViewerException(null, exception.getLocalizedMessage(), exception);
		}
	}

	/**
	 * Returns the live queue, so any change a caller makes alters what executeRequest runs next.
	 */
	public BuxSubActions getSubActions() {
		return m_subActions;
	}
}
