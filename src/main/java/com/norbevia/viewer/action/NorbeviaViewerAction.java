package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.AsynchRequest;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.ClassEnum;
import com.norbevia.developer.schemas.bibus._3.GenericOptionXMLEncodedXML;
import com.norbevia.developer.schemas.bibus._3.NameValue;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.RunOptionEnum;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.XmlEncodedXML;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.util.NameValuePair;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerBlankResponse;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.ContentManagerQueryObject;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.model.OptionManager;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.AsynchSpecificationMarshaller;
import com.norbevia.viewer.model.marshallers.ConversationMarshaller;
import com.norbevia.viewer.model.marshallers.EntriesMarshaller;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.OptionMarshaller;
import com.norbevia.viewer.model.marshallers.ParameterValuesMarshaller;
import com.norbevia.viewer.model.marshallers.SearchTypeMarshaller;
import com.norbevia.viewer.model.marshallers.SingleSearchPathMarshaller;
import com.norbevia.viewer.utility.IPFLogger;
import com.norbevia.viewer.utility.NameValuePairArrayList;
import com.norbevia.viewer.utility.Protect;
import com.norbevia.viewer.utility.XMLUtility;
import com.norbevia.xts.ext.XTSExt;

import java.util.HashMap;
import java.util.List;

import javax.mail.internet.InternetHeaders;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * <p>This class is the parent class for all NorbeviaViewer actions
 */
public abstract class NorbeviaViewerAction implements INorbeviaViewerAction
{
	/**
	 * Null until initialize is called.
	 */
	protected INorbeviaViewerState m_state = null;
	protected NorbeviaViewerServiceFactory m_serviceFactory = null;
	/**
	 * Filled by subclasses in prepareRequest; stays null for actions that never set it.
	 */
	protected IArgumentMarshaller[] m_arguments = null;
	protected InternetHeaders m_headers = null;

	public void setHeaders(InternetHeaders headers)
	{
		m_headers = headers;
	}

	public InternetHeaders getHeaders()
	{
		return m_headers;
	}
    
    /**
     * Initializes the action so that it can be executed
     * 
     * @param state INorbeviaViewerState used for the action
     * @param serviceFactory NorbeviaViewerServiceFactory used for the action
     */
	public void initialize(INorbeviaViewerState state, NorbeviaViewerServiceFactory serviceFactory)
	{
		m_state = state;
		m_serviceFactory = serviceFactory;
        // Must run after m_state is assigned, because it reads and writes the state.
        setPrimaryAction();
	}

    /*
     * An internal method add the ui.primaryAction field to the state if not already set
     */
    private void setPrimaryAction()
    {
        if(m_state != null)
        {
            String action = m_state.getFormFieldAsString("ui.action");
            String primaryAction = m_state.getFormFieldAsString("ui.primaryAction");
            
            // Only the first action on a state records itself as primary. For example, a state
            // with an empty ui.primaryAction takes the current ui.action, and a later wait on the
            // same state leaves it unchanged.
            if(primaryAction.length() == 0)
            {
                m_state.setFormFieldFromString("ui.primaryAction", action);
            }
        }
    }
	
    /**
     * Gets the service request object that should be used to execute the secondary request.
     * 
     * @return INorbeviaViewerRequest The secondary request object.
     * @throws NorbeviaViewerException
     */
    public INorbeviaViewerRequest getSecondaryRequestService() throws NorbeviaViewerException
	{
        String primaryAction = m_state.getFormFieldAsString("ui.primaryAction");
        
        // The PowerPlay check comes first, so it wins over any ui.objectClass value.
        if(primaryAction.equals("runPowerPlay"))
        {
            return m_serviceFactory.getService(NorbeviaViewerServiceFactory.POWERPLAYSERVICEREQUEST);
        }

        // An object class chooses the service next; the report service is the fallback.
        if(m_state.getFormFieldAsString("ui.objectClass").length() > 0)
        {
            return m_serviceFactory.getServiceFromObjectClass(m_state.getFormFieldAsString("ui.objectClass"));
        }
        
        return m_serviceFactory.getService(NorbeviaViewerServiceFactory.REPORTSERVICEREQUEST);        
	}
	
    /**
     * Gets the arguments for the primary request in the form of marshaller objects
     * 
     * @return The argument marshallers for the request
     */
    public IArgumentMarshaller[] getArguments()
    {
    	// May be null if prepareRequest has not run or did not set arguments.
    	return m_arguments;
    }
    
    /**
     * This method is called before the execution of the action, and prepares arguments for the
     * outgoing request.
     * 
     * @throws NorbeviaViewerException
     */
	public void prepareRequest() throws NorbeviaViewerException
	{	
	}

    /**
     * This method has the implementation of the service request to send to the server
     * 
     * @return  A SOAPResponse object that results from the processing of the request
     * @throws NorbeviaViewerException
     */
	abstract protected SOAPResponse executeRequest() throws NorbeviaViewerException;

    /**
     * This method resumes execution of a request (usually after retrieving a prompt page)
     * 
     * @param response The response that is being resumed
     * @return SOAPResponse The resulting response
     * @throws NorbeviaViewerException
     */
	protected SOAPResponse resumeExecution(SOAPResponse response) throws NorbeviaViewerException
	{
		// By default nothing is resumed and the response is returned unchanged.
		return response;
	}

    /**
     * This method saves the state of the current action for later resend
     * 
     * @param list NameValuePairArrayList which will be set with the state information
     * @throws NorbeviaViewerException
     */
	protected void saveState(NameValuePairArrayList list) throws NorbeviaViewerException
	{
	}

    /**
     * This method restores the state of the current action to the info in a Map
     * 
     * @param map A Map with the state information
     */
    protected void loadState(HashMap map) throws NorbeviaViewerException
    {  
    }
    
    /**
     * This method indicates whether the request should include asynchronous report out
     * 
     * @return  True if asynchronous report output is desired, false otherwise
     */
    protected boolean insertAsynchReportOutput()
    {
        // With the default, every incomplete response marks cv.useAsynchReportOutput as true.
        return true;
    }
	
    /**
     * This method is called after the execution of the action.
     * 
     * @param response The SOAPResponse from the action execution
     * @throws NorbeviaViewerException
     */
    protected void postExecution(SOAPResponse response) throws NorbeviaViewerException
    {
    }
    
	/**
     * Tries a failover currentPage request and if that fails, re-runs the primary action without the conversation.
     * 
     * @return  A SOAPResponse for the failover request
     * @throws NorbeviaViewerException
	 */
    protected SOAPResponse doFailover() throws NorbeviaViewerException
	{
        m_state.getIPFLogger().enter("doFailover", getClass().getName());
        SOAPResponse response = null;
        
        // cv.actionState is cleared along with the conversation context and tracking so that
        // execute saves a fresh action state for the new request.
        m_state.getBusEnvelope().clearConversationContext();
        m_state.setFormFieldFromString("m_tracking", "");
        m_state.setFormFieldFromString("cv.actionState", "");
        // The action is set to currentPage before the factory loads it, so the loaded action runs
        // as currentPage.
        m_state.setFormFieldFromString("ui.action", "currentPage");
        
        ActionFactory factory = new ActionFactory(m_serviceFactory);
        
		try
		{					
            // try currentPage
			PageAction action = (PageAction) factory.load("currentPage", m_state);
            response = action.execute();
		}
		catch(NorbeviaViewerException cve)
		{
            m_state.getIPFLogger().info("doFailover : Current page didn't work, try executing the primaryAction ... ", getClass().getName());
            if( m_state.getDebugLogger() != null)
            {
                m_state.getDebugLogger().log(cve.getFaultEnvelope(), "fault.xml", false, null);                
            }            
            
            // If that didn't work, try running the report without the conversation
            if(m_state.getFormFieldAsString("ui.primaryAction").length() > 0)
            {
            	// With no recorded primary action, the state keeps currentPage as its action.
            	m_state.setFormFieldFromString("ui.action", m_state.getFormFieldAsString("ui.primaryAction"));
            }
            
            // The original request's object path, parameters and options are copied back into the
            // state so the report can run again without the old conversation.
            AsynchRequest request = m_state.getConversation();                      
            
            m_state.setFormFieldFromString("ui.object", request.getObjectPath().get_value());
            m_state.getParameterValueManager().setParameterValues(request.getParameters());
            
            // Options are cleared and replaced, not merged. A failure while adding them is only
            // logged and the rerun goes ahead.
            m_state.getOptionManager().clear();
            try
            {
            	m_state.getOptionManager().addOptions(request.getOptions(), true);
            }
            catch(NorbeviaViewerException cve2)
            {
                m_state.getIPFLogger().error(cve2.getMessage(), cve2, getClass().getName());
            }
            
            // The rerun calls prepareRequest and executeRequest directly rather than execute, so a
            // failure here propagates and no further failover is tried.
            prepareRequest();
            response = executeRequest();
		}
        
        m_state.getIPFLogger().exit("doFailover", getClass().getName());
        return response;
	}
    
    /**
     * This method will be called if there is a fatal error that prevents the execution
     * of a wait request.  It will throw the original exception if it cannot handle
     * the error, or handles the error and returns a failover response instead.
     * 
     * @param exception NorbeviaViewerException object from the original exception during the wait 
     * @return  A SOAPResponse for the failover request
     * @throws NorbeviaViewerException
     */
    protected SOAPResponse handleAsynchException(NorbeviaViewerException exception) throws NorbeviaViewerException
    {
        m_state.getIPFLogger().info("Invoked handleAsynchException ...", getClass().getName());
        // Failover happens only for wait actions and only when enableFailover is configured; back
        // and forward errors are rethrown.
        if( "wait".equals(m_state.getAction()) && 
            NorbeviaViewerDispatcherHandler.getConfigValues().getBoolean("enableFailover") )
        {
            if(m_state.getDebugLogger() != null)
            {
                m_state.getDebugLogger().log(exception.getFaultEnvelope(), "fault.xml", false, null);                
            }            
            return doFailover();
        }
        
        throw exception;
    }
	
	/**
	 * Executes the action
	 * 
	 * @return  A SOAPResponse for the action
     * @throws NorbeviaViewerException
	 */
	public SOAPResponse execute() throws NorbeviaViewerException
	{
        // perfData is null unless the state is a NorbeviaViewerDispatcherHandlerState, and endLog
        // accepts that.
        IPFLogger.PerfData perfData = startLog();

        SOAPResponse response = null;
        		
		String action = m_state.getAction();

		// Wait, back and forward continue the existing conversation instead of preparing a new
		// request.
		if( ("wait".equals(action)) || 
			("back".equals(action)) || 
			("forward".equals(action) ) )
		{
            // A forward for a fragment response refreshes the object properties from the content
            // manager first.
            if( ("forward".equals(action)) && ("fragment".equals(m_state.getFormFieldAsString("cv.responseFormat"))) )
            {
                queryContentManager();
            }
            
			try
			{
                response = doInteruptRequest(action);

				// The saved action state is loaded and resumed only once the conversation has
				// finished.
				if(isActionRequestComplete(response))
				{
					// Reading the action state also clears cv.actionState, so a saved state is
					// restored at most once.
					HashMap actionState = getActionState();
					loadState(actionState);
					response = resumeExecution(response);
				}				
			}
			catch(NorbeviaViewerException cve)
			{
                m_state.getIPFLogger().error(cve.getMessage(), cve, getClass().getName());
                // Returns a failover response or rethrows the exception.
                response = handleAsynchException(cve);
			}
		}
		else
		{
			prepareRequest();
			response = executeRequest();
		}	
		
		// While the request is working, still working or prompting, the action's state must
		// survive until the next round trip.
		if(!isActionRequestComplete(response))
		{
            if(insertAsynchReportOutput())
            {
                m_state.setFormFieldFromString("cv.useAsynchReportOutput", "true");
            }            
            
            // The state is saved only when none is stored. An incomplete wait keeps the state
            // saved by the first request, because getActionState is called only on completion.
            if(m_state.getFormFieldAsString("cv.actionState").length() == 0)
            {
    			NameValuePairArrayList actionStateParams = new NameValuePairArrayList();
    			saveState(actionStateParams);
    			
                try
                {
                    // The saved form is a cvActionState element with one param child per pair,
                    // holding the name as an attribute and the value as text.
                    Element root = DocumentHelper.createElement("cvActionState");
                    serializeActionState(root, actionStateParams, null);
                    
                    // The XML is web64-encoded and wrapped by Protect.cafaction with an action
                    // string that includes the passport id; getActionState reverses this with
                    // sign_unwrap and web64decode.
                    String s = signAndEncodeXML(root, m_state.getCAMPassport());
                    
                    m_state.setFormFieldFromString("cv.actionState", s);
                }
                catch(Exception e)
                {
                    m_state.getIPFLogger().error(e.getMessage(), e, getClass().getName());
                    // Any failure while saving aborts the action with the fixed CV-0007 message
                    // after the cause is logged.
                    throw new NorbeviaViewerException(m_state.getBusEnvelope(), "CV-0007 The action could not be completed. Please contact your administrator.", e);
                }            
            }
		}

        // postExecution receives the final response, after any action state has been stored.
        postExecution(response);
        
		endLog(perfData);
		
		return response;
	}

    /*
     * This method does the interrupt request
     * 
     * @return  The result of the interrupt request
     */
	private SOAPResponse doInteruptRequest(String action) throws NorbeviaViewerException 
    {
        // The interrupt arguments are, in order, the conversation, the current parameter values
        // and the current options.
        IArgumentMarshaller[] arguments = new IArgumentMarshaller[3];
        arguments[0] = new ConversationMarshaller(m_state.getConversation());
        arguments[1] = new ParameterValuesMarshaller(m_state.getParameterValueManager().toArray());
        arguments[2] = new OptionMarshaller(m_state.getOptionManager().toArray());

        // a wait action can be absolute, and a backward or forward action will be high
        String priority = "wait".equals(action) ? "absolute" : "high";

		return getSecondaryRequestService().executeRequest(m_state.getAction(), m_state, arguments, priority);
	}
	
    /**
     * This method determines whether the state object isn't waiting on any more information from an executing request
     * 
     * @param response SOAPResponse obtained from an action execution.
     * @return  True if the request is complete, false otherwise.
     *           
     */
	public boolean isActionRequestComplete(SOAPResponse response)
	{
		String status = response.getStatus();
		// Any status other than working, stillWorking or prompting counts as complete, including a
		// null status.
		return ! ("working".equals(status) || "stillWorking".equals(status) || "prompting".equals(status));
	}
	
    private IPFLogger.PerfData startLog()
    {
        IPFLogger.PerfData perfData = null;
        
        if(m_state instanceof NorbeviaViewerDispatcherHandlerState)
        {
            // Performance timing applies only to dispatcher handler states; other states return
            // null.
            perfData = ((NorbeviaViewerDispatcherHandlerState) m_state).getIPFLogger().startPerf(10000, "Perf.VIEWER", "Entering " + getClass().getName() + " execute", "ENTER");
        }     
        
        return perfData;
    }
    
    private void endLog(IPFLogger.PerfData perfData)
    {
        IPFLogger logger = null;
                
        if(m_state instanceof NorbeviaViewerDispatcherHandlerState)
        {
            logger = ((NorbeviaViewerDispatcherHandlerState) m_state).getIPFLogger();
            if(logger != null && perfData != null)
            {
                logger.stopPerf(perfData, "Leaving " + getClass().getName() + " execute", "EXIT");
            }
        }    
    }
    
	/**
	 * This method gets the action state information from the state.
     * 
     * @return  A HashMap with the name-value parameters for the state
	 */
	public HashMap getActionState()
	{
		HashMap map = new HashMap();
		
		try
		{
			String param = m_state.getFormFieldAsString("cv.actionState");
			
			// An empty field yields an empty map.
			if(param.length() > 0)
			{							
				// The field is cleared before decoding, so even a state that fails to decode is
				// not read again.
				m_state.setFormFieldFromString("cv.actionState", "");
                // This reverses the encoding in execute: unwrap, web64-decode, then parse.
                // Each param child's name attribute becomes a key. With duplicate names the
                // later value wins, and a missing name gives a null key.
                deserializeActionState(decodeSignedXML(param), map, null, null);
			}
		}
		catch(Exception e)
		{
            // On failure the map filled so far is returned, possibly empty.
            m_state.getIPFLogger().error(e.getMessage(), e, getClass().getName());
		}
		
		return map;
	}
	
    /**
     * This method gets a value indicating if prompt values should wait
     * 
     * @return If the waitForPromptValues field on the state is true
     */    
    public boolean getWaitForPromptValues()
    {
        // Only the exact string "true" enables waiting.
        return "true".equals(m_state.getFormFieldAsString("fragment.waitForPromptValues"));
    }
    
    /**
     * This method determines if a blank page is required for the HTML Fragment response,
     * e.g. if we have a waitForPromptValues clause and not all the values are provided for
     * the parameters
     * 
     * @return  true if the action should return an empty page
     */
    public boolean showBlankInteractiveFragmentPage()
    {
        // A blank page is returned only when waiting for prompt values and the transient spec
        // still lacks a needed parameter.
        if( getWaitForPromptValues() && 
            ( ! (m_state.getTransientSpec().hasAllNeededParameters(m_state.getParameterValueManager())) ) )
        {
            return true;
        }
        
        return false;
    }

    /**
     * This method generates a NorbeviaViewer blank per-request response
     * 
     * @return  The INorbeviaViewerResponse that is a blank response
     */
    public SOAPResponse generateBlankFragmentResponse()
    {
        // The output hint is set before the blank response is built from the state.
        m_state.setFormFieldFromString("fragment.outputHint", "blankPage");
        return new CMServerBlankResponse(m_state);
    }

    /**
     * This method queries the content manager to get properties for the ui.object on the form.
     * It will add object properties to the state.
     * 
     * @throws NorbeviaViewerException
     */
    public void queryContentManager() throws NorbeviaViewerException
    {
        try
        {            
            if(NorbeviaViewerDispatcherHandler.isCMCacheServiceEnabled())
            {
                IArgumentMarshaller[] arguments = new IArgumentMarshaller[4];
                arguments[0] = new SingleSearchPathMarshaller(m_state.getObjectPath());
                // Both the search type and the entry classes are limited to report.
                arguments[1] = new SearchTypeMarshaller(ClassEnum.fromString("report"));
                arguments[2] = new EntriesMarshaller(new ClassEnum[] {ClassEnum.fromString("report")});
                
                // A context option is forwarded when present; otherwise an empty option array is
                // sent, so slot 3 is never null.
                if( m_state.getOptionManager().getOption("http://developer.norbevia.com/ceba/constants/contentManagerCacheOptionEnum#context") != null ) 
                {
                    arguments[3] = new OptionMarshaller(new Option[] { m_state.getOptionManager().getOption("http://developer.norbevia.com/ceba/constants/contentManagerCacheOptionEnum#context") });
                }
                else
                {
                    arguments[3] = new OptionMarshaller(new Option[] {});                    
                }
                
                INorbeviaViewerRequest request = m_serviceFactory.getService(NorbeviaViewerServiceFactory.CMCACHESERVICEREQUEST);
                SOAPResponse response = null;
                
                try
                {
                    // A queryCache failure is only logged; response stays null and no properties
                    // are added.
                    response = request.executeRequest("queryCache", m_state, arguments, "");
                }
                catch(NorbeviaViewerException cve)
                {
                    m_state.getIPFLogger().error(cve.getMessage(), cve, getClass().getName());
                }
                
                if(response != null)
                {
                    CMServerResponse cmResponse = new CMServerResponse(m_state, response.getBusEnvelope());
                    // Object properties are read from the items under
                    // queryCacheResult/result/objects.
                    cmResponse.setRootXPath("*[local-name()='queryCacheResult']/result/objects/item");
                    ActionHelper.addObjectPropertiesToState(m_state, cmResponse);                    
                                        
                    Element ctxNode = (Element) cmResponse.getBusEnvelope().getBody().selectSingleNode("*[local-name()='queryCacheResult']/result/*[local-name()='options']/item[./*[local-name()='name'] = 'http://developer.norbevia.com/ceba/constants/contentManagerCacheOptionEnum#context']");
                    if(ctxNode != null)
                    {
                        // A context option returned by the cache is added to the state's options
                        // only when it carries a value; this is the same option the request above
                        // forwards.
                        if(ctxNode.selectSingleNode("./*[local-name()='value']") != null)
                        {
                            GenericOptionXMLEncodedXML option = new GenericOptionXMLEncodedXML();
                            option.setName(ctxNode.selectSingleNode("./*[local-name()='name']").getText());
                            option.setValue(new XmlEncodedXML(ctxNode.selectSingleNode("./*[local-name()='value']").getText()));                
                            m_state.getOptionManager().addOptions(new Option[] {option}, true);
                        }
                    }
                }
            }
            else
            {
                ContentManagerQueryObject queryObj = new ContentManagerQueryObject(m_state, m_serviceFactory.getService(NorbeviaViewerServiceFactory.CMSERVICEREQUEST));
                // This path reads the ui.object form field, while the cache path uses
                // getObjectPath.
                SearchPathMultipleObject spathMulti = new SearchPathMultipleObject(m_state.getFormFieldAsString("ui.object"));
                
                try
                {
                    CMServerResponse cmResponse = queryObj.execute(spathMulti);

                    if(cmResponse != null)
                    {                
                        ActionHelper.addObjectPropertiesToState(m_state, cmResponse);
                    }
                }
                catch(NorbeviaViewerException cve)
                {
                    // Query failures here are logged, not rethrown.
                    m_state.getIPFLogger().error(cve.getMessage(), cve, getClass().getName());
                }                
            }
        }
        catch(NorbeviaViewerException ce)
        {
            m_state.getIPFLogger().error(ce.getMessage(), ce, getClass().getName());
            // Only failures outside the inner catches reach here, and they are rethrown without a
            // bus envelope.
            throw new NorbeviaViewerException(null, ce.getMessage(), ce);
        }
    }
    
    /**
     * This method clears the tracking and conversation information from the state
     */
    protected void clearTrackingFromState()
    {
        m_state.setFormFieldFromString("m_tracking", "");
        
        BIBusEnvelope env = m_state.getBusEnvelope();
        
        // The envelope may be null; only the tracking field is cleared then.
        if(env != null)
        {
            env.clearConversationContext();
        }        
    }
    
    /**
     * This method adds the standard options used for prompt responses
     * 
     * @param manager OptionManager object to set options on
     * @throws NorbeviaViewerException
     */
    protected void addPromptOptions(OptionManager manager) throws NorbeviaViewerException
    {
        // These fixed options request HTML fragment prompt and output with prompting turned off.
        manager.addOption("run.promptFormat", "HTMLFragment");
        manager.addOption("run.outputFormat", "HTMLFragment");
        manager.addOption("run.xslURL", "sa.xsl");
        manager.addOption("run.prompt", "false");
                
        String viewerId = m_state.getFormFieldAsString("cv.id");            
        // The NorbeviaViewerID XSL parameter is added only when cv.id is non-empty.
        if(viewerId.length() != 0)
        {
            NameValue xslParam = new NameValue();
            xslParam.setName("NorbeviaViewerID");
            xslParam.setValue(viewerId);
            manager.newRunOptionNameValueArray(RunOptionEnum.xslParameters, new NameValue[] { xslParam });
        }        
    }

    
    /**
     * This method gets the getParameter arguments for the value of useSpecification
     * 
     * @param useSpecification whether to send the specification instead of the object path, when one is available
     * @return The argument marshallers for the getParameters request
     * @throws NorbeviaViewerException
     */
    protected IArgumentMarshaller[] getGetParameterArguments(boolean useSpecification) throws NorbeviaViewerException
    {
        return getGetParameterArguments(useSpecification, true);
    }

    /**
     * As above; when the caller cannot handle a working response, the request waits for the answer.
     */
    protected IArgumentMarshaller[] getGetParameterArguments(boolean useSpecification, boolean bCanHandleWorkingResponse) throws NorbeviaViewerException
    {
        // The slots are, in order: the specification or object path, the parameter values, and the
        // options.
        IArgumentMarshaller[] arguments = new IArgumentMarshaller[3];

        // The specification is sent only when asked for and present; otherwise the object path is
        // used.
        if(useSpecification && m_state.getSpecification() != null)
        {   
            arguments[0] = new AsynchSpecificationMarshaller(m_state.getSpecification(), m_state.isBUX());
        }
        else
        {
            arguments[0] = new SingleSearchPathMarshaller(m_state.getObjectPath());
        }    
        
        arguments[1] = new ParameterValuesMarshaller(m_state.getParameterValueManager().toArray());

        OptionManager om = new OptionManager();                            
        addPromptOptions(om);
        // Layout parameters are requested on top of the standard prompt options.
        om.addOption("run.layoutParameters", "true");
        if(!bCanHandleWorkingResponse)
            om.addOption("asynch.primaryWaitThreshold", "0");

        String viewerId = m_state.getFormFieldAsString("cv.id");        
        if(viewerId.length() != 0)
        {
            NameValue xslParam = new NameValue();
            xslParam.setName("NorbeviaViewerID");
            xslParam.setValue(viewerId);
            om.newRunOptionNameValueArray(RunOptionEnum.xslParameters, new NameValue[] { xslParam });
        }        
        
        // The options are marshalled only after all of them have been added.
        arguments[2] = new OptionMarshaller(om.toArray());                
        return arguments;
    }

    /**
     * Adds one param element per name-value pair (from the list, then from the array; either may be null)
     * under the root, holding the name as an attribute and the value as text.
     */
    public static void serializeActionState(Element root, NameValuePairArrayList list, NameValuePair[] pairs)
    {
        for(int i = 0, n = (list == null ? 0 : list.size()); i < n; ++i)
        {
            NameValuePair value = list.getNameValuePairItem(i);
            root.addElement("param").addAttribute("name", value.getName()).setText(value.getValue());
        }
        for(int i = 0, n = (pairs == null ? 0 : pairs.length); i < n; ++i)
        {
            root.addElement("param").addAttribute("name", pairs[i].getName()).setText(pairs[i].getValue() == null ? "" : pairs[i].getValue());
        }
    }

    /**
     * Signs the XML with the passport id, web64-encoded.
     */
    public static String signAndEncodeXML(Element root, CAMPassport passport)
    {
        return Protect.cafaction("sign_wrap_setpassportid_" + passport.getId(), XTSExt.web64encode(root.asXML(), true));
    }

    /**
     * Reverses signAndEncodeXML: unwraps the signed value and web64-decodes it.
     */
    public static String decodeSignedXML(String sSigned)
    {
        return XTSExt.web64decode(Protect.cafaction("sign_unwrap", sSigned), true);
    }

    /**
     * Reads the param children of a serialized state into the map and, each when given, the
     * envelope's and the state's form fields, where the request doesn't already carry them.
     */
    public static void deserializeActionState(String sXML, HashMap map, BIBusEnvelope envelope, INorbeviaViewerState state) throws NorbeviaViewerException
    {
        Document document = XMLUtility.createXMLDocument(sXML);
        List rootNodes = document.getRootElement().elements();
        for(int i = 0, n = rootNodes.size(); i < n; ++i)
        {
            Element params = (Element) rootNodes.get(i);
            String name  = params.attributeValue("name");
            String value = params.getText();
            if(map != null)
                map.put(name, value);
            if(envelope != null && envelope.getFormValue(name) == null)
                envelope.setFormField(name, value);
            if(state != null)
                state.setFormFieldFromString(name, value, false);
        }
    }

    /**
     * Queries the report specification (BuxQueryReportSpecSubAction) and puts it in the state.
     */
    protected void invokeBuxQueryReportSpecSubAction() throws NorbeviaViewerException
    {
        BuxQueryReportSpecSubAction querySpecAction = new BuxQueryReportSpecSubAction(m_state, m_serviceFactory);
        querySpecAction.setCanHandleWorkingResponse(false);
        querySpecAction.executeRequest();
        querySpecAction.handleResponse();
    }

    /**
     * @return true when the state holds a report specification
     */
    protected boolean hasReportSpec()
    {
        return m_state.getFormFieldAsString("ui.spec").length() > 0;
    }

}
