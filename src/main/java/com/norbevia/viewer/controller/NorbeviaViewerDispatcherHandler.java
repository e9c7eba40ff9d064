package com.norbevia.viewer.controller;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.ccs.service.ConfigMgr;
import com.norbevia.developer.schemas.bibus._3.RunOptionEnum;
import com.norbevia.developer.schemas.bibus._3.RunOptionStringArray;
import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.config.DispatcherListElement;
import com.norbevia.pogo.config.DispatcherListService;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.StringUtils;
import com.norbevia.rap.controller.RAPConfigProperties;
import com.norbevia.viewer.action.ActionFactory;
import com.norbevia.viewer.action.NorbeviaViewerAction;
import com.norbevia.viewer.action.INorbeviaViewerAction;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.configuration.NorbeviaViewerBlacklist;
import com.norbevia.viewer.configuration.NorbeviaViewerSystemParams;
import com.norbevia.viewer.model.NorbeviaViewerCachedState;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.ConnectionCleanup;
import com.norbevia.viewer.model.FaultResponse;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.toolbar.ToolbarFactory;
import com.norbevia.viewer.utility.DebugLogger;
import com.norbevia.viewer.utility.FragmentUtility;
import com.norbevia.viewer.utility.GZIPCompressorInputStream;
import com.norbevia.viewer.utility.IPFLogger;
import com.norbevia.viewer.utility.JSONObject;
import com.norbevia.viewer.utility.MessageManager;
import com.norbevia.viewer.utility.PropertySet;
import com.norbevia.viewer.utility.SharedByteArrayOutputStream;
import com.norbevia.viewer.utility.URLValidator;
import com.norbevia.viewer.utility.XMLUtility;
import com.norbevia.viewer.utility.ZIPIUtility;
import com.norbevia.viewer.view.INorbeviaViewerOutput;
import com.norbevia.viewer.view.INorbeviaViewerOutputResponse;
import com.norbevia.viewer.view.OutputFactory;
import com.ibm.cognos.pogo.zipi.ZipiTimer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.GZIPOutputStream;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;

import org.apache.commons.httpclient.Cookie;
import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Comment;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Handles one viewer request per invokeImpl call with per-request state, while configuration lives
 * in static fields loaded by configure and reconfigure.
 */
public class NorbeviaViewerDispatcherHandler extends BasicHandler 
{
    static final Logger m_logger = Hierarchy.getDefaultHierarchy().getLoggerFor(NorbeviaViewerDispatcherHandler.class.getName());
    private NorbeviaViewerServiceFactory m_serviceFactory = null;                                     // manages a set of service objects
    private ActionFactory m_actionFactory = null;                                                   // manages a set of action objects
    private OutputFactory m_outputFactory = null;                                                   // manages a set of output objects
    private NorbeviaViewerCachedState m_norbeviaViewerCachedState = null;                               // manages a map of fragmentIDs to Outputs

    /**
     * These static settings are shared by every handler instance and every request.
     */
    private static PropertySet m_configValues = new PropertySet();     // hashtable for configuration values
    private static String m_configJSON = "";                           // configuration values serialized to JSON
    private static ToolbarFactory m_toolbarFactory = new ToolbarFactory();

    private String m_metadataInformationURI = "";
    private String m_glossaryURI = "";

    private String m_bpmRestURI = "";

    private static String m_sGateway = "";

    private static String dispatcherURI = "";

    private static String m_sBoundryValue = "";                        // value used to separate sections in response document
    
    private static String m_outputLocation = "";                       // where to place output using the quick method

    private static boolean m_bCMCacheServiceEnabled = false;
    private static boolean m_bAnnotationServiceEnabled = false;

    private static String m_sServiceDefaultAccessibility = "false";
    private static String m_sOverrideAccessibility = "false";
    
    private static String m_sServiceDefaultFlashCharts = "true";
    private static String m_sOverrideFlashCharts = "true";
    
    private static boolean m_bGoDBCompatMode = false;

    /**
     * A value of -1 means not yet computed. getVisCoachMode replaces it with 0 to 3.
     */
    private static int m_viscoachMode = -1;

    private static boolean m_addLocalizeLabelsAction = true;

    private static boolean m_bSortEnabled = false;
    private static boolean m_bExpandCollapseEnabled = false;
    private static boolean m_bInteractivityEnabled = false;
    private static boolean m_bPageActionEnabled = false;

   
    private static final String FORCE_DQ_COOKIE = "useDQForReportRun";
	
   /**
    * Entries are lowercase media types without parameters, matched exactly against the response
    * Content-Type.
    */
   private static final Set<String> compressibleMimeTypes = new HashSet<String>();
    static {
        compressibleMimeTypes.add("application/atom+xml");
        compressibleMimeTypes.add("application/javascript");
        compressibleMimeTypes.add("application/json");
        compressibleMimeTypes.add("application/rss+xml");
        compressibleMimeTypes.add("application/xhtml+xml");
        compressibleMimeTypes.add("application/x-javascript");
        compressibleMimeTypes.add("application/xml");
        compressibleMimeTypes.add("text/css");
        compressibleMimeTypes.add("text/html");
        compressibleMimeTypes.add("text/javascript");
        compressibleMimeTypes.add("text/plain");
        compressibleMimeTypes.add("text/xml");
    }
    
    
    // Maps the output format to the capability that must be present for the given output format
    private static final HashMap<String, String> formatCapabilities = new HashMap<String, String>();
    static {
        // Keys are case-sensitive output format names. Three spreadsheet formats share the XLS
        // capability.
        formatCapabilities.put("PDF", "canGeneratePDFOutput");
        formatCapabilities.put("XML", "canGenerateXMLOutput");
        formatCapabilities.put("CSV", "canGenerateCSVOutput");
        formatCapabilities.put("xlsxData", "canGenerateXLSOutput");
        formatCapabilities.put("spreadsheetML", "canGenerateXLSOutput");
        formatCapabilities.put("XLWA", "canGenerateXLSOutput");
    }
    
	public NorbeviaViewerDispatcherHandler()
    {
      super(m_logger);
    }
  
	/**
	 * invokeImpl is called with a MessageContext that contains
	 * the request information.  This version calls handleRequest
	 * to gather information and build the output after the service
	 * request has been performed.
	 * 
	 * @param messageContext - class that holds SOAP header and body for
	 * an outgoing or incoming message
	 */
	public void invokeImpl(MessageContext messageContext)
    {
        IPFLogger logger = IPFLogger.getInstance();
		logger.startOverallPerf(10000, "Perf.VIEWER", "Starting invokeImpl perf logger");

		INorbeviaViewerActionResponse response = null;

        NorbeviaViewerDispatcherHandlerState norbeviaViewerState = null;
        
       	try 
		{	
	        BIBusEnvelope biBusEnvelope = (BIBusEnvelope) messageContext.getProperty("request.envelope");
	        // Subclasses may adjust the message context here, before the request state is built
	        // from it.
	        preProcessMessageContext(messageContext);

	        // Create a NorbeviaViewerDispatcherHandlerState ($ui with UI messages)
	        norbeviaViewerState = createDispatcherHandlerState(messageContext);
	        
	        norbeviaViewerState.setHeaders((InternetHeaders)messageContext.getProperty("request.headers"));

	        // Reload the config file on demand
	        if("true".equals(norbeviaViewerState.getFormFieldAsString("cv.reload")))
	        {
	        	// The blacklist is cleared before it is rebuilt so roles removed from
	        	// configuration do not survive the reload.
	        	loadViewerConfigProperties();
                NorbeviaViewerBlacklist.clearCWRolesBlacklist();
                NorbeviaViewerBlacklist.initCWRolesBlacklist();
	        }

	        // Process some form fields that come into the envelope prior to handling the request
	        processIncomingFormFields( biBusEnvelope, norbeviaViewerState );

	        norbeviaViewerState.setIPFLogger(logger);

	        DebugLogger debugLogger = norbeviaViewerState.getDebugLogger();

	        // A deliberate NullPointerException lets the generic exception path be exercised on
	        // demand. It surfaces as a wrapped dispatcher handler error.
	        if (debugLogger.causeDebugFault(norbeviaViewerState))
	        {
	        	generateNullPointer();
	        }
			
			ZipiTimer timer = null;
			// The finally block stops the timer even when the request throws. The timer stays null
			// when ZIPI is off.
			try
			{
				// Access ZipiTimer to start Zipi tracing (No-op if not enabled)
				if (ZIPIUtility.getInstance().isZIPIEnablded()){
					timer = startZipiTimer(norbeviaViewerState);
				}
		        response = handleRequest(norbeviaViewerState);
			}
			finally{
				//. Access ZipiTimer to stop Zipi tracing (No-op if not enabled)
				ZIPIUtility.getInstance().stopZipiTimer(timer);
			}
					
	        // Use norbevia viewer state to prepare the output response
	        INorbeviaViewerOutputResponse output = handleResponse(norbeviaViewerState, response);
	        BIBusEnvelope requestEnvelope = norbeviaViewerState.getBusEnvelope();

			// For some of the Delivery.service actions the state envelope may have been destroyed by the time
			// we get here.
			// So we will use the original request envelope
	        if (requestEnvelope == null)
	        {
	        	requestEnvelope = (BIBusEnvelope) messageContext.getProperty("request.envelope");
	        }
	        // The cookie is added to the envelope that setMessageContextProperties publishes as
	        // response.envelope, so it must be set first.
	        setCookie(norbeviaViewerState, requestEnvelope);
			
	        // set the messageContext properties that represent the response
	        setMessageContextProperties(output, messageContext, requestEnvelope, norbeviaViewerState);
		}
        catch (NorbeviaViewerException cve)
        {
			// A NorbeviaViewerException already carries its fault envelope. Any other exception is
			// wrapped below so that both take the same fault path. The state is null if the
			// failure came before or during its creation.
			DebugLogger.logTraceException(cve, (BIBusEnvelope) messageContext.getProperty("request.envelope"));
            handleException(norbeviaViewerState, cve, messageContext);
        }
        catch (Exception ex)
        {
			DebugLogger.logTraceException(ex, (BIBusEnvelope) messageContext.getProperty("request.envelope"));
        	NorbeviaViewerException cve = createNorbeviaViewerException(messageContext, ex);
        	
            handleException(norbeviaViewerState, cve, messageContext);
        }
        finally
        {
    		// This runs even when the state or response was never created. Both may be null here.
    		finalCleanup(messageContext, norbeviaViewerState, response);
        }
        
		logger.stopOverallPerf(10000, "Perf.VIEWER", "Stopping invokeImpl perf logger");
    }
	
	/**
	 * When JSON logging is on and logs exist, ui.action is temporarily switched to "saveJSONLogs"
	 * so the SaveJSONLogs action runs under that name, then restored. The check on the current
	 * action keeps a request that already is saveJSONLogs from triggering itself.
	 */
	protected void writeJsonLogsToCM(NorbeviaViewerDispatcherHandlerState norbeviaViewerState) 
	{
	    if (norbeviaViewerState != null 
	    && norbeviaViewerState.getDebugLogger() != null)
        {
            norbeviaViewerState.getDebugLogger().endTimedEvent("VIEWER");
            norbeviaViewerState.getDebugLogger().writeTimingLog();
            norbeviaViewerState.getDebugLogger().writeTraceLog();

            if (norbeviaViewerState.getDebugLogger().hasJsonLogs() 
            && norbeviaViewerState.getDebugLogger().isJsonLoggingOn()
            && !"saveJSONLogs".equals(norbeviaViewerState.getFormFieldAsString("ui.action")))
            {
                try
                {
                    String originalAction = norbeviaViewerState.getFormFieldAsString("ui.action");
                    norbeviaViewerState.setFormFieldFromString("ui.action", "saveJSONLogs");
                    INorbeviaViewerAction saveJSONLogs = m_actionFactory.load("SaveJSONLogs", norbeviaViewerState);
                    saveJSONLogs.execute();
                    norbeviaViewerState.setFormFieldFromString("ui.action", originalAction);
                }
                catch(Exception e)
                {
                    DebugLogger.logTraceException(e, norbeviaViewerState.getBusEnvelope());
                }
            }
        }
	}

	/**
	 * Debug logs are cleaned only when an action response exists, but JSON logs are written on
	 * success and failure alike.
	 */
	protected void finalCleanup(MessageContext messageContext, NorbeviaViewerDispatcherHandlerState norbeviaViewerState, INorbeviaViewerActionResponse response)
	{
	    if (norbeviaViewerState != null 
	    && norbeviaViewerState.getDebugLogger() != null 
	    && response != null)
	    {
	        norbeviaViewerState.getDebugLogger().cleanDebugLogs(response.getStatus());
        }
        writeJsonLogsToCM(norbeviaViewerState);
	}
	
	protected void processIncomingFormFields( BIBusEnvelope biBusEnvelope, NorbeviaViewerDispatcherHandlerState norbeviaViewerState ) throws NorbeviaViewerException
	{
		// a user preference cookie decides whether the query service is used as data server
		String sForceDQ = biBusEnvelope.getCookieValue(FORCE_DQ_COOKIE);
		if("true".equals(sForceDQ))
	     {
	    	 biBusEnvelope.setFormField("_dataServer", "queryService");
	     }
	
	     String sReportSpec = norbeviaViewerState.getFormFieldAsString("ui.spec");
	     // a poll of a kept output resumes its state: a raw spec that state already held was taken in by the request
	     // that kept it; one the poll brings itself is checked
	     boolean bKeptSpec = norbeviaViewerState.getDelayedOutput() != null && norbeviaViewerState.getDelayedOutput().isGetDelayedOutput() && sReportSpec.startsWith("<")
	    		 && !sReportSpec.equals(biBusEnvelope.getFormValue("ui.spec"));
	
	     if (sReportSpec != null && sReportSpec.length() > 0 && !bKeptSpec)
	     {
	         // we have a spec so make sure the parameters found in the
	         // spec are set as form fields in the norbeviaViewerState
	         norbeviaViewerState.processIncomingReportSpec(sReportSpec);
	     }
	
	     String compressedFormFields = biBusEnvelope.getFormValue("cv.compressedFormFields");
	
	     if (compressedFormFields != null && compressedFormFields.length() > 0)
	     {
	         // decompress and decode the information in XML form
	     	  String sUncompressed = NorbeviaViewerAction.decodeSignedXML(compressedFormFields);
	
	         // create xml doc from the XML
	         NorbeviaViewerAction.deserializeActionState(sUncompressed, null, biBusEnvelope, norbeviaViewerState);
	         //reset form field by setting empty string
	         biBusEnvelope.setFormField("cv.compressedFormFields", "");
	         // The compressed fields are blanked in both the envelope and the state once unpacked,
	         // so later steps no longer see the packed form.
	         norbeviaViewerState.setFormFieldFromString("cv.compressedFormFields", "");
	     }
	
	     // force toolbar.xml reload
	     String toolbarAction = biBusEnvelope.getFormValue("cv.toolbarxml");
	
	     if ("reload".equals(toolbarAction))
	     {
	     	// The toolbar factory is static, so a reload here affects every request that follows.
	     	m_toolbarFactory = new ToolbarFactory();
	     }
                  
         // Only the first requested output format is checked. Formats without a capability entry
         // always pass.
         if (norbeviaViewerState.getOptionManager().getOption(RunOptionEnum.outputFormat.getValue()) != null)
         {
             RunOptionStringArray outputFormat = (RunOptionStringArray) norbeviaViewerState
            		 .getOptionManager().getOption(RunOptionEnum.outputFormat.getValue());                    
             
             // outputFormat option is a stringArray that can take multiple formats, but cv only ever uses one,
             // so if array is greater than size 0, we are only interested in the first one.
             String[] asOutputFormat = outputFormat.getValue();                       
             if (asOutputFormat.length > 0) {
                 String format = asOutputFormat[0];
                 if (!hasFormatCapability(norbeviaViewerState, format)) {
                     throw new NorbeviaViewerException(biBusEnvelope, MessageManager.convert("CANNOT_GENERATE_OUTPUT_FORMAT",
                             NorbeviaViewerDispatcherHandlerState.getFaultLocale(biBusEnvelope),
                             new Object[] { format }), null);
                 }
             }                   
             
         }
      
	}
	
    protected void preProcessMessageContext(MessageContext messageContext) throws NorbeviaViewerException
    {
        // The extending class can override if needed.
    }
    
	private void generateNullPointer() throws Exception
	{
		throw new NullPointerException("Fake exception for testing. Thrown from CognoViewerDispatcherHandler.generateNullPointer()");
	}

    /*
    * Builds the request state from the message context and adds the configured URIs as form fields.
    */
    public NorbeviaViewerDispatcherHandlerState createDispatcherHandlerState(MessageContext messageContext) throws NorbeviaViewerException
    {
        // Configured URIs are copied into the form fields only when non-empty.
        NorbeviaViewerDispatcherHandlerState norbeviaViewerState = new NorbeviaViewerDispatcherHandlerState(messageContext, m_serviceFactory);

        if (m_metadataInformationURI != null && !"".equals(m_metadataInformationURI))
        	norbeviaViewerState.setFormFieldFromString("metadataInformationURI", m_metadataInformationURI);
        if (m_glossaryURI != null && !"".equals(m_glossaryURI))
        	norbeviaViewerState.setFormFieldFromString("glossaryURI", m_glossaryURI);
        if (m_bpmRestURI != null && !"".equals(m_bpmRestURI))
        	norbeviaViewerState.setFormFieldFromString("bpmRestURI", m_bpmRestURI);

        // ui.name is dropped only when the key is present and true.
        if ((getConfigValues().containsKey("VIEWER_IGNORE_UI_NAME_ON_URL")) && getConfigValues().getBoolean("VIEWER_IGNORE_UI_NAME_ON_URL"))
        {
          norbeviaViewerState.removeFormField("ui.name");
        }

        return norbeviaViewerState;
    }

	/**
	 * This method calls a the specific action that will handle the user request.
	 * The specific action will call the service that will obtain the data from the server and 
	 * will store the data internally as a DOM document object or a String representation of XML
	 * into a NorbeviaViewerActionResponse object.  
	 * 
	 * @param norbeviaViewerState - class that holds all inter-objects state located into a Hashtable
	 * @return NorbeviaViewerActionResponse - returns an action response object.
	 * This object holds internally, either a Document object holding the server response
	 * or the response in XML String format by calling <code>getStringOutput()</code> method
	 * @throws NorbeviaViewerException
	 */
	protected INorbeviaViewerActionResponse handleRequest(NorbeviaViewerDispatcherHandlerState norbeviaViewerState) throws NorbeviaViewerException
    {
        // generatedOutput comes only from a session's cached state, never from the request itself.
        norbeviaViewerState.removeFormField("generatedOutput");

        // verify if we should load fragment into cache
        if (FragmentUtility.shouldLoadCache(norbeviaViewerState))
        {
            // The cache is loaded before the action is chosen, so the action factory works from
            // the state after loading.
            m_norbeviaViewerCachedState.load(norbeviaViewerState);
        }

        // get the action and execute it.
        INorbeviaViewerAction norbeviaViewerAction = m_actionFactory.load(norbeviaViewerState);
        norbeviaViewerAction.setHeaders(norbeviaViewerState.getHeaders());
        return norbeviaViewerAction.execute();
    }

	/**
     * This method will call a specific implementation of the INorbeviaViewerOutput interface and will call it's execute method 
     * in order to render the actual output.
     * 
     * @param norbeviaViewerState - class that holds all inter-objects state located into a Hashtable
     * @param norbeviaViewerActionResponse - class that holds the Dom Document representing the server response
     * @throws NorbeviaViewerException
     * @return INorbeviaViewerOutputResponse - if everything is OK, a HTML page will be formed containing all the HTML markup and data received.
     */
    protected INorbeviaViewerOutputResponse handleResponse(NorbeviaViewerDispatcherHandlerState norbeviaViewerState, INorbeviaViewerActionResponse norbeviaViewerActionResponse) throws NorbeviaViewerException
    {

    	// use $ui to process the outgoing form fields
    	norbeviaViewerState.processOutgoingFormFields();

        DebugLogger debugLogger = norbeviaViewerState.getDebugLogger();
        if (debugLogger != null && debugLogger.isDebugEnabled())
        {
            //viewerState.xml
        	debugLogger.logXML(norbeviaViewerState.getStateInfo(norbeviaViewerActionResponse), "viewerState.xml", true, "state");
        }

        // The test hook sees the action response before it is rendered.
        handleJUnitTesting(norbeviaViewerState, norbeviaViewerActionResponse);

        // Use the output factory to get the proper INorbeviaViewerOutput object
        INorbeviaViewerOutput norbeviaViewerOutput = m_outputFactory.getOutput(norbeviaViewerActionResponse);

        // Render the output
        INorbeviaViewerOutputResponse norbeviaViewerOutputResponse = norbeviaViewerOutput.render(norbeviaViewerActionResponse);

        // If required, we also save the fragment to the cavs cache.
        if (FragmentUtility.shouldSaveCache(norbeviaViewerState, norbeviaViewerActionResponse.getStatus()))
        	m_norbeviaViewerCachedState.save(norbeviaViewerActionResponse, norbeviaViewerOutputResponse);

        return norbeviaViewerOutputResponse;
    }

    /*
     * This is a hook used by the automated tests only.  The junit.masters.MasterTestHelper class
     * is loaded at runtime by reflection so that the shipping code does not depend on it.
     */
    protected void handleJUnitTesting(NorbeviaViewerDispatcherHandlerState norbeviaViewerState, INorbeviaViewerActionResponse norbeviaViewerActionResponse)
    {
        // Master Testing -- always catches, can be NULL pointer, class not found, etc...
        if (NorbeviaViewerDispatcherHandlerState.isMasters())
        {
            try
            {            
                 // The helper is found by name at runtime, and every failure, including a missing
                 // class, is discarded.
                 Class junitClass = Class.forName("junit.masters.MasterTestHelper");
                 Method method = junitClass.getDeclaredMethod("setState", new Class[] {NorbeviaViewerDispatcherHandlerState.class, INorbeviaViewerActionResponse.class});
                 method.invoke(null, new Object[] {norbeviaViewerState, norbeviaViewerActionResponse} );
            }
            catch (Exception sink)
            {
            }
        }
    }

    /*
     * This method will encapsulate all the exceptions into a BiBusEnvelope format
     * so that the output will be rendered as a SOAP response.
     * The fault will be logged and the fault response will be routed back to the client.
     * @param messageContext - class that holds SOAP header and body for
     * an outgoing or incoming message
     * @param norbeviaViewerState - class that holds all inter-objects state located into a Hashtable
     * @param exception - the exception to be handled
     *
     */
    public void handleException(NorbeviaViewerDispatcherHandlerState norbeviaViewerState, NorbeviaViewerException exception, MessageContext messageContext)
    {
        BIBusEnvelope responseEnvelope = exception.getFaultEnvelope();
        String sFailureDetail = exception.getFailureDetail();
		// Only a non-empty failure detail is logged.
		if (sFailureDetail.length() > 0)
			m_logger.error(sFailureDetail);

        if (norbeviaViewerState != null)
        {
            if (norbeviaViewerState.getDebugLogger() != null)
                norbeviaViewerState.getDebugLogger().log(responseEnvelope, "fault.xml", false, null);
            norbeviaViewerState.getIPFLogger().error(exception.getMessage(), exception, this.getClass().getName());
        }

        setFaultResponse(messageContext, responseEnvelope, norbeviaViewerState);
    }

    /**
     * Create html output and set message context properties to be returned to the client.  If there is a problem
     * creating the output, then set the message context to hold fault information.
     * @param messageContext The message context containing the http request.
     * @param busEnvelope The envelope containing the fault info.
     * @param norbeviaViewerState The Norbevia viewer dispatcher handler state.
     */
    public void setFaultResponse(MessageContext messageContext, BIBusEnvelope busEnvelope, NorbeviaViewerDispatcherHandlerState norbeviaViewerState)
    {
        // Generating error output may throw an exception.  Catch it here so that we always set the message
        // context.
        // Also don't attempt to process output fault if the state is null or the fault is an SSO Authentication fault.
        if (norbeviaViewerState == null || isSSOAuthenticationFault(busEnvelope))
        {
            // With no state, or for an SSO authentication fault, the raw fault is placed on the
            // context without rendering output, so other handlers can deal with it.
            setFault(messageContext, busEnvelope, null, norbeviaViewerState);
        }
        else
        {
            try
            {
    
                // prepare the output object
                BIBusEnvelope cleanEnvelope = null;
                // A clone is rendered without the CM session header, while the original envelope
                // passed on below keeps it.
                if (busEnvelope != null)
                {
                    // clone the envelope
                    cleanEnvelope = (BIBusEnvelope) busEnvelope.clone();
                    
                    // remove the CM session node
                    Element eHdrSession = cleanEnvelope.getHdrSession();
                    if (eHdrSession != null)
                    {
                        eHdrSession.detach();
                    }
                }
                // tell the output where the response will go
                INorbeviaViewerOutput faultRenderer = m_outputFactory.load(norbeviaViewerState.getResponseFormat(), norbeviaViewerState);
    
                // build and return response object to the client
                INorbeviaViewerOutputResponse norbeviaViewerOutputResponse = faultRenderer.handleFault(new FaultResponse(norbeviaViewerState, cleanEnvelope));
    
                // When the renderer gives no output, or throws below, the raw fault is set
                // instead, so the context always ends up with either a response or a fault.
                if (norbeviaViewerOutputResponse != null)
                    setMessageContextProperties(norbeviaViewerOutputResponse, messageContext, busEnvelope, norbeviaViewerState);
                else
                    setFault(messageContext, busEnvelope, null, norbeviaViewerState);
            }
            catch (Exception ex)
            {
                setFault(messageContext, busEnvelope, ex, norbeviaViewerState);
            }

        }
    }

    /**
     * Determine whether the given fault envelope contains a SSO Authentication Failure fault.
     * @param norbeviaEnvelope The Bus Envelope containing a fault.
     * @return A boolean indicating whether the fault envelope contains a SSO Authentication Failure fault.
     */
    public static boolean isSSOAuthenticationFault(BIBusEnvelope norbeviaEnvelope)
    {
        boolean isSSOAuthentication = false;
        if (norbeviaEnvelope != null)
        {
            // check for SSO Authentication fault
            Element eCAM = norbeviaEnvelope.getCAM();
            if (eCAM != null)
            {
                // Names are matched by local name so any namespace prefix works. errorCodeString
                // may sit at any depth under the exception element, and its trimmed text must
                // equal the code exactly.
                Element errorCodeString = (Element) eCAM.selectSingleNode("*[local-name()='exception']//*[local-name()='errorCodeString']");
                if (errorCodeString != null && "camAuthSystemRecoverable".equals(errorCodeString.getTextTrim()))
                {
                    isSSOAuthentication = true;
                }
            }
        }
        return isSSOAuthentication;
    }

    /**
     * Release the connections of the state and set the fault in the message context.
     * @param messageContext The message context containing the http request.
     * @param norbeviaEnvelope The Norbevia envelope containing the fault info.
     * @param exception The exception which caused the exception (or null if there wasn't an exception).
     * @param norbeviaViewerState The Norbevia viewer dispatcher handler state.
     */
    public void setFault(MessageContext messageContext, BIBusEnvelope norbeviaEnvelope, Exception exception, NorbeviaViewerDispatcherHandlerState norbeviaViewerState)
    {
		// Connections are released before the fault is set. A null message context only skips
		// setting the fault.
		if (norbeviaViewerState != null)
		{
	        // Release all connections
	        norbeviaViewerState.releaseConnections();
		}

        // set the fault in the message context, so that any other handlers can deal with it
        Fault fault = new Fault("norbeviaViewer_fault", norbeviaEnvelope);
        if (messageContext != null)
            messageContext.setFault(fault);

        if (exception != null)
            IPFLogger.getInstance().error(exception.getMessage(), exception, this.getClass().getName());
    }
     
    /**
     * Create a cookie and set it into the norbeviaEnvelope.
     * 
     * @param norbeviaViewerState - state for the current request thread
     */
    public void setCookie(NorbeviaViewerDispatcherHandlerState norbeviaViewerState, BIBusEnvelope requestEnvelope)
    {
        // have we created the Cookie?
		if (norbeviaViewerState.getSessionManager().isNewSession()) {
			// set the viewer session cookie so the client can remember the session 
			Cookie cookie = new Cookie();
			// The session cookie is added only once per new session, and the flag is reset so a
			// second call does not add it again. Other pending Set-Cookie values are copied on
			// every call.
			cookie.setName("viewer_session");
			cookie.setValue(norbeviaViewerState.getSessionManager().getViewerSession());

			requestEnvelope.addSetCookie(cookie);
			
            // reset the cookie created flag
			norbeviaViewerState.getSessionManager().setIsNewSession(false);
        }
		
		norbeviaViewerState.addSetCookiesToSOAPHeader(requestEnvelope);
	}

    
    
     /*
     * Set the message context properties so that the SOAP response can be send back to the client.
     * @param norbeviaViewerOutputResponse - class that holds the HTML response that will be sent back to client
     * @param messageContext - the calling class MessageContext.
     * @param norbeviaEnvelope - BI Bus Envelope that holds the SOAP header and body.
     * @param state - an instance of the NorbeviaViewerDispatcherHandlerState object
     * @throws PogoException - exception thrown during an message system operation.
     */
    public void setMessageContextProperties(INorbeviaViewerOutputResponse norbeviaViewerOutputResponse, MessageContext messageContext, BIBusEnvelope norbeviaEnvelope, NorbeviaViewerDispatcherHandlerState state) throws Exception, PogoException
    {
        // rename the response
        messageContext.setResponseName("response");

        // remove the Bus Envelope Bibus body contents to avoid it being double-parented to the contents in the string buffer.
        if (norbeviaEnvelope != null)
        {
            Element soapBody = norbeviaEnvelope.getBody();
            List elements = soapBody.elements();
            int iListSize = elements.size();
            for (int iIndex = 0; iIndex < iListSize; iIndex++)
            {
                Element element = (Element) elements.get(iIndex);
                element.detach();
            }
        }
        // set the envelope with the cleaned SOAP body
        messageContext.setProperty("response.envelope", norbeviaEnvelope);
        // set the status code
        messageContext.setProperty("response.status_code", "200");

        // This buffer is edited in place below: the header block is deleted from its start when
        // headers are split off.
        StringBuilder sbOutput = norbeviaViewerOutputResponse.getStringBufferOutput();
               
        InternetHeaders requestHeaders = (InternetHeaders) messageContext.getProperty("request.headers");
        
        boolean gzipResponse = clientAcceptsGZipResponse(requestHeaders);
        
        boolean turnOffIEXSSCheck = getConfigValues().getBoolean("VIEWER_DISABLE_IE_XSS_CHECK");

        InternetHeaders responseHeaders = null;
        
        // Headers are parsed only when they must change, either for gzip or for the XSS header.
        // Otherwise the output's own header block is sent unchanged.
        if (gzipResponse || turnOffIEXSSCheck)
        {
        	// split the headers off the output so that they can be amended
    		int headerEndPos = sbOutput.indexOf("\r\n\r\n");
    		
    		// A position of -1 means there is no blank line. A position of 0 means the output
    		// starts with one. Either way there is no header block to amend.
    		if(headerEndPos<=0)
    			throw new IllegalStateException (MessageManager.convert("RV_MISSING_CONTENT_TYPE", NorbeviaViewerDispatcherHandlerState.getProductLocale(state)));
    		
    		// The header block keeps its terminating blank line so the InternetHeaders parser sees
    		// where the headers end. Example: "Content-Type: text/html\r\n\r\n<html>" gives
    		// headerEndPos 23, so characters 0..27 are parsed as headers and the body starts at
    		// 27.
    		responseHeaders = new InternetHeaders(new ByteArrayInputStream(sbOutput.substring(0,headerEndPos + "\r\n\r\n".length()).getBytes("UTF-8")));
    		
    		// strip off headers
    		sbOutput.delete(0, headerEndPos + "\r\n\r\n".length());
    		
    		// determine if we should compress outbound content
    		String responseContentType = responseHeaders.getHeader("Content-Type", null);
    		
    		if(responseContentType!=null){
    			// Parameters after ';' are dropped, so "text/html; charset=UTF-8" is checked as
    			// "text/html". The set lookup is exact and case-sensitive. A missing Content-Type
    			// header leaves gzip on.
    			responseContentType = new StringTokenizer(responseContentType, ";").nextToken();			
    			if(!compressibleMimeTypes.contains(responseContentType)){
    				gzipResponse = false;
    			}
    		}
    		
    		// Content that already has an encoding is never gzipped a second time.
    		if(responseHeaders.getHeader("Content-Encoding") != null){
    			// the content already has an encoding so bail out
    			gzipResponse = false;
    		}        	
        }        
        
        InputStream inStream = null;
        
        if (state.getAttachmentInputStream() == null)
        {
			byte[] attachmentBytes = null;
            // Hang on to a hard reference. Will ensure that the bytes are not reclaimed until we are done with them
			String data = norbeviaViewerOutputResponse.getStringOutput();
			// We are returning UTF-8 headers, we should include entity bodies that are using the same encoding.
            attachmentBytes = data.getBytes("UTF-8");
            
            state.getDebugLogger().log(attachmentBytes, "output.txt", true, "output");   
            
            if (gzipResponse && responseHeaders != null) {
            	
            	SharedByteArrayOutputStream compressedInStream = compress(attachmentBytes);
            	
            	// Content-Length must describe the compressed bytes, since those are what is sent.
            	responseHeaders.addHeader("Content-Length", Integer.toString(compressedInStream.size()));
            	responseHeaders.addHeader("Content-Encoding", "gzip");
            	responseHeaders.addHeader("Vary", "Accept-Encoding");
            	
        		inStream = compressedInStream.toStream();           	            	
            } else {
            	// since no compression was used we can be lazy about it.
	    		inStream = new ByteArrayInputStream(attachmentBytes);
            }
        }
        else 
        {
			if (state.getDebugLogger().isDebugEnabled())
			{
                String sEntireHTML = sbOutput.toString();
                state.getDebugLogger().log(sEntireHTML.getBytes("UTF-8"), "output.txt", true, "output");   
			}
			
			// combine the 3 input streams
			String sBeginningHTML = sbOutput.substring(0, sbOutput.indexOf("####attachmentPlaceHolder####"));
			// The buffer must contain the placeholder. Without it indexOf returns -1 and substring
			// throws. When headers were split off above, this text no longer includes them.
			InputStream beginningStream = new java.io.ByteArrayInputStream(sBeginningHTML.getBytes("UTF-8"));
			
			String sEndingHTML = sbOutput.substring(sbOutput.indexOf("####attachmentPlaceHolder####") + "####attachmentPlaceHolder####".length(), sbOutput.length());
			InputStream endingStream = new java.io.ByteArrayInputStream(sEndingHTML.getBytes("UTF-8"));
			
			// The stream order is the HTML before the placeholder, then the attachment stream,
			// then the HTML after it. The attachment is streamed, not copied into memory.
			inStream = new SequenceInputStream(new SequenceInputStream(beginningStream, state.getAttachmentInputStream()), endingStream);
			
			if (gzipResponse && responseHeaders != null) 
			{
				responseHeaders.addHeader("Content-Encoding", "gzip");
				responseHeaders.addHeader("Vary", "Accept-Encoding");
				// Compression happens while the combined stream is read. The total size is unknown
				// up front, so no Content-Length header is added on this path.
				inStream = new GZIPCompressorInputStream(inStream);
			}
        }
        	
		if(responseHeaders != null)
		{
	    	if(turnOffIEXSSCheck)
	    		responseHeaders.addHeader("X-XSS-Protection", "0");
	    	
	    	StringBuilder responseHeaderBuf = new StringBuilder(64);

	    	for(Enumeration responseHeaderEnum = responseHeaders.getAllHeaders(); responseHeaderEnum.hasMoreElements();){
	    		Header responseHeader = (Header)responseHeaderEnum.nextElement();
	    		
	    		responseHeaderBuf.append(responseHeader.getName());
	    		responseHeaderBuf.append(": ");
	    		responseHeaderBuf.append(responseHeader.getValue());
	    		responseHeaderBuf.append("\r\n");
	    	}
	    	
	    	// The amended headers are serialized as "Name: value" lines ending in CRLF, then one
	    	// blank line, and placed back in front of the body stream.
	    	responseHeaderBuf.append("\r\n");
	    	
	    	// we need to re-add serialized headers.
	    	inStream = new SequenceInputStream(new ByteArrayInputStream(responseHeaderBuf.toString().getBytes("UTF-8")), inStream);
		}
        
        // The framework expects an iterator of attachments, and the single stream is wrapped in
        // one.
        List attachmentList = new ArrayList();
        attachmentList.add(inStream);

        Iterator attachments = attachmentList.iterator();
        messageContext.setProperty("response.attachments", attachments);
        // and the boundry.
        messageContext.setProperty("response.boundary", getBoundryValue());
		// Cleanup is registered only after the response properties are set.
		handleConnectionCleanup(messageContext, state);
	}

	protected void handleConnectionCleanup(MessageContext messageContext, NorbeviaViewerDispatcherHandlerState state)
			throws PogoException {
		// if there is a connection to clean up at the end of http request then
		// create the cleanup object
		if (state.getCleanupList() != null && !state.getCleanupList().isEmpty()) {
			// Pending cleanups need a "cleanup" list on the context. Without one this throws
			// instead of dropping the connections.
			List cleanables = (List) messageContext.getProperty("cleanup");
			if (cleanables != null) {
				cleanables.add(new ConnectionCleanup(state.getCleanupList()));
			} else {
				throw new PogoException(MessageManager.convert("RV_EMPTY_CLEANUPLIST_ERROR", NorbeviaViewerDispatcherHandlerState.getProductLocale(state)));
			}
		}
	}
  
    private boolean clientAcceptsGZipResponse(InternetHeaders requestHeaders)
    {
    	// A non-empty VIEWER_NATIVE_COMPRESSION value overrides negotiation entirely. "true" in
    	// any case forces gzip, and any other non-empty value disables it, whatever the client
    	// sends.
    	String configValue = getConfigValues().getProperty("VIEWER_NATIVE_COMPRESSION");
    	if(configValue!=null && configValue.length()>0){
    		return "true".equalsIgnoreCase(configValue);
    	}
    	
		boolean gzipResponse = false;
    		
    	if (requestHeaders != null) 
    	{
    		// Multiple Accept-Encoding headers are joined with commas. The result is null when the
    		// header is absent.
    		String acceptEncodings = requestHeaders.getHeader("Accept-Encoding",",");
    			
    		if(acceptEncodings != null){ 
    	   		for(StringTokenizer acceptEncodingValues = new StringTokenizer(acceptEncodings, ","); acceptEncodingValues.hasMoreTokens();){
    					// Tokens are trimmed and must equal "gzip" exactly. "deflate, gzip"
    					// matches. "GZIP", "x-gzip" and "gzip;q=1.0" do not.
    					if(acceptEncodingValues.nextToken().trim().equals("gzip")){
    						gzipResponse = true;
    						break;
    					}
    				}
    			}
    	}
    	
    	return gzipResponse;
    }
    
    private SharedByteArrayOutputStream compress(byte[] bytes) throws IOException
    {		
    	SharedByteArrayOutputStream bytesOut = new SharedByteArrayOutputStream(1024);
    	GZIPOutputStream gzipOut = null;
    	
    	try
    	{
    		// finish() writes the gzip trailer before close. The stream is then nulled so the
    		// finally block closes it only when write or finish threw.
    		gzipOut = new GZIPOutputStream(bytesOut);
    		gzipOut.write(bytes, 0, bytes.length);
    		gzipOut.finish();
    		gzipOut.close();
    		gzipOut = null;
    		bytesOut.flush();
    	}
		finally
		{		
			if ( null != gzipOut )
			{
				try
				{
					gzipOut.close();
				}
				catch ( IOException ioe )
				{
					//ignored exception.
				}
			}
		}
		
    	return bytesOut;
    }
    	
    /**
     * This method will create a NorbeviaViewerException so that it can be later logged by the Report Viewer call to handleException
     * @param messageContext = the object that holds the request information.
     * @param e - the exception caught which is to be handled.
     * @return NorbeviaViewerException object
     */
    public NorbeviaViewerException createNorbeviaViewerException(MessageContext messageContext, Exception e)
    {
        // MessageManager is initialized in configure only when a CCL configuration exists, so it
        // is initialized here if needed before the message lookup.
        if (!MessageManager.isInitialized())
        {
            MessageManager.initialize();
        }

        BIBusEnvelope busEnvelope = (BIBusEnvelope) messageContext.getProperty("request.envelope");
        NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(busEnvelope, MessageManager.convert("RV_NORBEVIA_VIEWER_DISPATCHER_HANDLER_ERROR", NorbeviaViewerDispatcherHandlerState.getFaultLocale(busEnvelope)), e);
        return norbeviaViewerException;

    }
    
    /**
     * These defaults are set before viewerconfig.properties is read, so the file can override
     * them.
     */
    public void setToDefaultValidationConfig() 
    {
        m_configValues.setProperty("validationActive", "true");
        m_configValues.setProperty("validationMandatoryRules", "false");
        m_configValues.setProperty("useReportAuthoredStyles", "false");
    }    
  
    private void loadViewerConfigProperties()
    {
    	InputStream is = null;
 		is = this.getClass().getClassLoader().getResourceAsStream("viewerconfig.properties");

 		// start from the default validation settings
 		setToDefaultValidationConfig();

        // When the file is missing, only the validation defaults apply and DebugLogger is not
        // initialized. Both load and initialize errors are logged, and the stream is still closed.
        if (is != null) 
        {
            try 
            {
                m_configValues.load(is);
            }
            catch (IOException ioe) 
            {
                IPFLogger.getInstance().error("Caught exception in loading viewerconfig.properties: " + ioe.getMessage(), ioe, NorbeviaViewerDispatcherHandler.class.getName());    
            }
            
            try
            {
                DebugLogger.initialize();
            }
            catch (Exception e)
            {
                IPFLogger.getInstance().error("Caught exception in DebugLogger.initialize(): " + e.getMessage(), e, NorbeviaViewerDispatcherHandler.class.getName());    
            }
            
            try 
            {
                is.close();
            }
            catch (IOException ioe) 
            {
                IPFLogger.getInstance().error("Caught exception closing viewerconfig.properties: " + ioe.getMessage(), ioe, NorbeviaViewerDispatcherHandler.class.getName());    
            }
       }
    }   

	/*
	 * This method is called by the pogo framework at the time when this handler's skin is first
	 * installed ("configured"). 
	 * 
	 * @see com.norbevia.pogo.pdk.BasicHandler#configure(com.norbevia.pogo.pdk.Configuration)
	 */
    public void configure(Configuration configuration)
    {
        // The property file is loaded first so its defaults exist before runtime configuration.
        // Without a CCL configuration only the file is loaded. Any exception in the block below
        // stops the remaining steps and is only logged.
        loadViewerConfigProperties();

        ICCLConfiguration cclConfiguration = configuration.getICCLConfiguration();
        if (cclConfiguration != null)
        {
            try 
            { 
                // initialize must precede the other steps because it creates the service, action
                // and output factories the handler uses per request.
                initialize(cclConfiguration);
        	
                setRuntimeConfiguration(cclConfiguration);
        
                // force MessageManager to re-initialize
                MessageManager.initialize();
        	
                initializeSystemFile();    	
            	
				if (m_configValues.getBoolean("validationActive"))
				{
					URLValidator.init(m_configValues.getBoolean("validationMandatoryRules"));
				}
				
                updateServiceStatus(configuration);

                NorbeviaViewerBlacklist.initCWRolesBlacklist();
            }
            catch (Exception ex)
            {
                IPFLogger.getInstance().error("Caught exception in cclConfiguration initialization: " + ex.getMessage(), ex, NorbeviaViewerDispatcherHandler.class.getName());    
            }
      }
    }
  
    /**
     * When the configuration changes, reload the runtime settings and the service status.
     */
    public void reconfigure(Configuration configuration)
    {
        // Reconfiguration refreshes only the runtime settings and service status. The property
        // file, factories, system files and blacklists keep their current state.
        try
        {
            ICCLConfiguration cclConfiguration = configuration.getICCLConfiguration();
            if (cclConfiguration != null)
            {
                setRuntimeConfiguration(cclConfiguration);
            }
            updateServiceStatus(configuration);
        }
        catch (Exception ex)
        {
            IPFLogger.getInstance().error("Caught exception in reconfigure: " + ex.getMessage(), ex, NorbeviaViewerDispatcherHandler.class.getName());    
        }
    }

    public void updateServiceStatus(Configuration configuration) throws Exception
    {
        ICCLConfiguration cclConfiguration = configuration.getICCLConfiguration();

        Element cmResponse = configuration.getCmResponse();
        Element runningState = null;
        runningState = (Element) cmResponse.selectSingleNode("./item[contains(@*[local-name()='type'], 'contentManagerCacheService')]/runningState/value");
        // The CM cache service counts as enabled only when its running state is "running" and
        // cmcsHeapLimit is not "0".
        if (runningState != null && "running".equals(runningState.getText()) && !"0".equals(cclConfiguration.getValue("cmcsHeapLimit", true)))
        {
            setCMCacheServiceEnabled(true);
        }
        else
        {
            setCMCacheServiceEnabled(false);
        }

        Map<String, Boolean> servicesRunning = isServiceRunning(configuration, Collections.singleton("annotationService"));
        // When the dispatcher list cannot be read, the annotation flag keeps its previous value.
        // The map lookup cannot be null because every requested name is pre-filled.
        if (servicesRunning != null)
        {
            boolean annotationServiceRunning = servicesRunning.get("annotationService").booleanValue();

            setAnnotationServiceEnabled(annotationServiceRunning);
        }
    }

    /**
     * Determines whether the given services are running.
     * A service counts as running only if an available dispatcher offers it and it is not disabled.
     * If there was no problem looking into the dispatcher list, it will return a map, otherwise it will return null.
     * 
     * @param   serviceNames        A set containing the names of services to look for in the dispatcher list in the configuration.
     * @return  A map having the entries for each service being checked.
     *          The key is the service name and value is a boolean flag indicating whether the service is available.
     *          If a problem occurred while trying to look up the dispatcher list, null is returned.
     */
    protected Map<String, Boolean> isServiceRunning(Configuration configuration, Set<String> serviceNames)
    {
        // Returns null when the configuration has no dispatcher list. Otherwise every requested
        // name maps to TRUE or FALSE, never to null. Example: for {"annotationService"} the count
        // starts at 1, and the first available dispatcher listing that service as not disabled
        // sets it TRUE, drops the count to 0 and ends both loops. An empty set examines no
        // dispatcher and returns an empty map.
        DispatcherList dispatcherList = (DispatcherList) configuration.getDispatcherList();
        
        Map<String, Boolean>  serviceRunningMap = null;
        
        // if dispatcher list is null, something went wrong with calling into service, so return null    
        if (dispatcherList != null)
        {                
            Iterator<DispatcherListElement> dispatchers = dispatcherList.getCompleteDispatcherListElements().iterator();
            serviceRunningMap = new HashMap<String, Boolean>();
            
            for (String serviceName : serviceNames)
            {
                serviceRunningMap.put(serviceName, Boolean.FALSE);
            }
            int undeterminedServiceCount = serviceRunningMap.size();
            
            // look at all the dispatcher until we run out of dispatchers or we've determined all the service statuses;
            // also, ignore the non-available dispatchers
            for (; dispatchers.hasNext() && undeterminedServiceCount > 0;)
            {                   
                DispatcherListElement dispatcher = (DispatcherListElement) dispatchers.next();
                if (dispatcher.isAvailable())
                {
                    // look in all the services of the current dispatcher until we find the service we want;
                    // ignore any disabled service
                    for (Iterator<?> dlss = dispatcher.iterator(); dlss.hasNext() && undeterminedServiceCount > 0; )
                    {
                        Object o = dlss.next();
                        if (o instanceof DispatcherListService)
                        {
                            DispatcherListService service = (DispatcherListService) o;

                            String serviceName = service.getName();
                            String componentID = service.getComponentID();

                            if (!service.getDisabled())
                            {
                                String key = serviceName;
                                Boolean enabled = (Boolean) serviceRunningMap.get(key);
                                
                                // A service listed under a component ID rather than its service
                                // name is matched through that ID.
                                if (enabled == null)
                                {
                                    // try using componentID instead of serviceID
                                    key = componentID;
                                    enabled = (Boolean) serviceRunningMap.get(key);
                                }
                                
                                // mark a requested service as running the first time it is found
                                if (enabled != null && !enabled.booleanValue()) 
                                {
                                    // A service found on several dispatchers is counted once,
                                    // because only a FALSE entry is flipped.
                                    serviceRunningMap.put(key, Boolean.TRUE);
                                    undeterminedServiceCount--;
                                }
                            }
                        }
                    }
                }
            }
        }

        return serviceRunningMap;
    }
    
    
    
    private synchronized void setRuntimeConfiguration(ICCLConfiguration cclConfiguration) throws Exception {
        m_metadataInformationURI = cclConfiguration.getValue("metadataInformationURI", true);

        m_glossaryURI = cclConfiguration.getValue("glossaryURI", true);

        m_outputLocation = cclConfiguration.getValue("temporaryObjectLocation", true);

        m_bpmRestURI = cclConfiguration.getValue("bpmRestURI", true);

        // Advanced settings are processed first because the vis coach, localize-label,
        // interactivity and paging flags below all read the values it puts into m_configValues.
        processAdvancedSettings(cclConfiguration);

        setVisCoachMode();

        setAddLocalizeLabelsAction();
        
		// get the service default options. 
		String sServiceDefaultOptions = cclConfiguration.getValue("serviceDefaultOptions", true);
		
		// Each option value is "true", "false", or "" when the option is absent, conflicting or
		// unparsable. An empty string replaces the field's initial default.
		m_sServiceDefaultAccessibility = getAccessibilityOption(sServiceDefaultOptions);
		
		setServiceDefaultFlashCharts(getFlashChartOption(sServiceDefaultOptions));
		
		String sOverrideOptions = cclConfiguration.getValue("overrideOptions", true);

		m_sOverrideAccessibility = getAccessibilityOption(sOverrideOptions); 
		
        setOverrideFlashCharts(getFlashChartOption(sOverrideOptions));
		
        setInteractivityEnabled();

        setPageActionsEnabled();
    }

    public static void setInteractivityEnabled()
    {
        m_bSortEnabled = getConfigValues().getBoolean("VIEWER_ENABLE_SORT");
        m_bExpandCollapseEnabled = getConfigValues().getBoolean("VIEWER_JS_ENABLE_EXPAND_COLLAPSE");
        // Interactivity is on when either sort or expand/collapse is enabled.
        m_bInteractivityEnabled = (m_bSortEnabled || m_bExpandCollapseEnabled);
    }

    public static boolean isInteractivityEnabled()
    {
        return m_bInteractivityEnabled;
    }

    public static boolean isExpandCollapseEnabled()
    {
        return m_bExpandCollapseEnabled;
    }

    public static boolean isSortEnabled(INorbeviaViewerState state)
    {
        // Sorting is always off for fragment responses.
        return (m_bSortEnabled && !"fragment".equals(state.getResponseFormat()));
    }

    public static void setSortEnabled(boolean sortEnabled)
    {
        m_bSortEnabled = sortEnabled;
    }

    private static void setPageActionsEnabled()
    {
        // Any value, even "false", enables paging actions. Only an absent key disables them.
        m_bPageActionEnabled = getConfigValues().getProperty("VIEWER_PAGING") != null;
    }

    public static boolean isPageActionsEnabled()
    {
        return m_bPageActionEnabled;
    }
    
    private static String getFlashChartOption(String sOptions)
    {
    	String sFlashChart = getOptions(sOptions, "*[local-name()='value']/*[local-name()='value']/*[local-name()='item' and ./*[local-name()='name'] = 'http://developer.norbevia.com/ceba/constants/systemOptionEnum#flashCharts']/*[local-name()='value']");
    	return sFlashChart;
    }
    
    private static String getAccessibilityOption(String sOptions)
    {
    	String sAccessibilityOption = getOptions(sOptions, "*[local-name()='value']/*[local-name()='value']/*[local-name()='item' and ./*[local-name()='name'] = 'http://developer.norbevia.com/ceba/constants/systemOptionEnum#accessibilityFeatures']/*[local-name()='value']");
    	return sAccessibilityOption;
    }
    
    /**
     * Only the texts "true" and "false" are counted, and other values are ignored. Finding both
     * gives "", as does a parse error, which is logged at debug level only.
     */
    private static String getOptions(String sOptions, String sOptionNodeXpath)
    {
    	String sReturn = "";
    	
    	// parse the given options if any to see if they were set to true, false, or conflicting
    	if(sOptions != null && sOptions.length() > 0)
    	{
			try
			{
				boolean bFoundTrue = false;
				boolean bFoundFalse = false;
				
				Document document = XMLUtility.createXMLDocument(sOptions);
				List accessibilityOption = document.selectNodes(sOptionNodeXpath);
				for(int iIndex = 0; iIndex < accessibilityOption.size(); ++iIndex)
				{
					Element option = (Element)accessibilityOption.get(iIndex);
					if("true".equals(option.getText()))
					{
						bFoundTrue = true;
					}
					else if("false".equals(option.getText()))
					{
						bFoundFalse = true;
					}
				}
				
				if(bFoundTrue && bFoundFalse)
				{
					// conflicting options
					sReturn = "";
					return sReturn;
				}
				
				if(bFoundTrue)
				{
					sReturn = "true";
					return sReturn;
				}
				
				else if(bFoundFalse)
				{
					sReturn = "false";
					return sReturn;
				}
			}
			catch(Exception ex)
			{
				IPFLogger.getInstance().debug("Error parsing serviceDefaultOptions option", "NorbeviaViewerDispatcherHandler");
			}
    	}
    	
    	return sReturn;
    }
    
    public void initialize(ICCLConfiguration cclConfiguration) throws Exception 
    { 
        dispatcherURI = cclConfiguration.getValue("internalDispatcher", true);
        String cmURL = cclConfiguration.getValue("contentManager", true);
        
        // Initialize all the services
        initializeFactories(dispatcherURI,
                            cmURL,
                            "ReportServerRequest",
                            "CMServerRequest",
                            "DeliveryServiceRequest",
                            "PowerPlayServerRequest",
                            "CMCacheServerRequest",
                            "AnnotationServiceRequest");
        // This must follow initializeFactories, because the cached state is built from
        // m_serviceFactory.
        initViewerCachedStateObj();
        m_sGateway = cclConfiguration.getValue("gateway", true);
        processAdvancedProperties(cclConfiguration);
        
        //Update new properties to CCS
		ConfigMgr ccsCfgMgr = ConfigMgr.getInstance();
		if(ccsCfgMgr != null)
			ccsCfgMgr.populateConfig(cclConfiguration);
    }

	public void initViewerCachedStateObj(){
		m_norbeviaViewerCachedState = new NorbeviaViewerCachedState (m_serviceFactory);
	}

    private void processAdvancedProperties(ICCLConfiguration cclConfiguration) throws CCLConfigurationException
    {
        Element cmAdvancedProperties = cclConfiguration.getValueElement("advancedProperties", false);
        if (cmAdvancedProperties != null)
        {   
            processGoDBCompatibilityModeProperty(cmAdvancedProperties);
        }        
    }
        
    /**
     * Processes the advanced settings from viewer settings in CM.
     * @param cclConfiguration
     * @throws CCLConfigurationException
     */
    private void processAdvancedSettings(ICCLConfiguration cclConfiguration) throws CCLConfigurationException
    { 
    	Element advancedSettings = cclConfiguration.getValueElement("advancedSettings", false);
    	
        // This drops every key starting with "VIEWER_", including any loaded from
        // viewerconfig.properties. It runs even when no advanced settings exist. Only the settings
        // present in the document are added back below.
        clearViewerAdvancedProperties();

        if (advancedSettings != null)
        {
            String advancedSettingsText = advancedSettings.getTextTrim();
            if (advancedSettingsText.length() > 0)
            {
                Document document = XMLUtility.createXMLDocument(advancedSettingsText);
                if (document != null)
                {
                	final String []advancedSettingsArray = {"ViewerPrimaryWaitThreshold",
							 					"ViewerSecondaryWaitThreshold",
							 					"restoreOldDrillChartBehavior",
							 					"useAlternateErrorCodeRendering",
							 					"enableVisCoach",
							 					"enableSavedOutputToolbarPrint",
							 					"DISP.zipi.enabled",
							 					"CWZipiVerboseMode"};                	
                	final List<String> advancedSettingsList = Arrays.asList(advancedSettingsArray);
                	
                    Element advancedSettingsDoc = document.getRootElement();
                    // Each listed setting is set when present and removed when absent, so a
                    // setting deleted in CM does not linger.
                    for(String advSetting : advancedSettingsList)                    	
                    	addAdvancedSettingToConfigValues(advancedSettingsDoc, advSetting);
                    
                    addViewerAdvancedProperties(advancedSettingsDoc);
                    
					 String mashupProxySettings = getAdvancedSetting(advancedSettingsDoc, "VIEWER_WIDGET_PROXY_CONTEXT_ROOT");
					 
					 if(mashupProxySettings.length() > 0)
					 {
					 	// Example: "/a, /b" registers the prefixes "/a" and "/b".
					 	String[] aMashupProxy = mashupProxySettings.split(",");
					 	
						int localSettingLength = aMashupProxy.length;					
						for(int i = 0; i < localSettingLength; i++)
						{
							String proxySetting = aMashupProxy[i].trim();
							URLValidator.addProxyPrefix(proxySetting);
						}					 	
					 }
					 
					 // copy enableVisCoach=false to the VIEWER_JS_enableVisCoach key
					 if (m_configValues.containsKey("enableVisCoach") && ("false").equals(m_configValues.getProperty("enableVisCoach")))
					 {
					     // Copying the value under a VIEWER_JS key is what puts it into the JSON
					     // built by genConfigJSONString.
					     m_configValues.put("VIEWER_JS_enableVisCoach", "false");
					 }
					
					 //Update keys that are read directly by the runtime
					 RAPConfigProperties.initialize(m_configValues);
                	
					// The JSON is regenerated only when the settings parse to a document. With no
					// advanced settings, m_configJSON keeps its previous value.
					genConfigJSONString();
                }
            } 
        }
    }
    
    public static String getConfigJSONString()
    {
        return m_configJSON;
    }
    
    /**
     * Every VIEWER_JS* key is sent with its value lowercased. The drill-through toolbar key is
     * sent as a boolean. With no members the JSON is "" rather than "{}".
     */
    private static void genConfigJSONString()
    {
        StringBuilder sbAdvancedProperties = new StringBuilder(128);
        JSONObject advancedProperties = new JSONObject(sbAdvancedProperties);
        PropertySet configProperties = getConfigValues();

        String passPortletToolbarSettingOnDrillThrough = (String) configProperties.get("VIEWER_PASS_PORTLET_TOOLBAR_STATE_ON_DRILLTHROUGH");
        
        if (passPortletToolbarSettingOnDrillThrough != null)
        {
            advancedProperties.addMember("VIEWER_PASS_PORTLET_TOOLBAR_STATE_ON_DRILLTHROUGH", passPortletToolbarSettingOnDrillThrough.equalsIgnoreCase("true"), false);
        }
        
        String key = null;
        for (Iterator i = configProperties.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)i.next();
            key = (String) entry.getKey();
            if (key.startsWith("VIEWER_JS"))
            {
                advancedProperties.addMember(key, ((String) configProperties.get(key)).toLowerCase(), true, true);
            }
        }

        if (sbAdvancedProperties.length() > 0)
        {
        	m_configJSON = "{" + sbAdvancedProperties.toString() + "}";
        }
        else
        {
        	m_configJSON = "";
        }
    }
  
    /**
     * Extracts an advanced setting value from the settings document.
     * @param propName The name of the property.
     * @return the setting value or an empty string.
     */
    private String getAdvancedSetting(Element advancedSettings, String propName)
    {
        // propName is placed inside single quotes in the XPath, so it must not contain one. The
        // callers here pass constants.
        String xpath = "./setting[@name='" + propName + "']";
        Node node = advancedSettings.selectSingleNode(xpath);
        if( null != node)
        {
            return ((Element)node).getTextTrim();
        }
        return "";
    }

    private static void clearViewerAdvancedProperties()
    {
    	PropertySet configProperties = getConfigValues();
    	// Removal goes through the iterator so the key set can change during the loop. The prefix
    	// match is case-sensitive.
    	for (Iterator<Object> it = configProperties.keySet().iterator(); it.hasNext();) 
        {
    		String key = (String) it.next();
    		if(key.startsWith("VIEWER_"))
            {
            	it.remove();
            }        	
    	}
    }    
    
    private static void addViewerAdvancedProperties(Element advancedSettings)
    {
        List<Element> settings = com.norbevia.rap.utility.XMLUtility.selectNodes(advancedSettings, "./setting");

        for (Iterator<Element> it = settings.iterator(); it.hasNext();) 
        {
        	Element setting = it.next();
        	if(setting != null)
            {
                String name = setting.attributeValue("name");
                // Settings without a name are skipped. For duplicate names the last one wins.
                if(null != name  && name.startsWith("VIEWER_"))
                {
                    m_configValues.setProperty(name, setting.getTextTrim()) ;
                }
            }
        }
    }
    
    /**
     * Copies an advanced setting from the settings document into the configuration values,
     * or removes it from them when the setting is absent.
     * @param propName The name of the property.
     */
    private void addAdvancedSettingToConfigValues(Element advancedSettings, String propName)
    {
        String xpath = "./setting[@name='" + propName + "']";
        Node node = advancedSettings.selectSingleNode(xpath);
        if( null != node)
        {
            m_configValues.setProperty(propName, ((Element)node).getTextTrim());
        }
        else
        {
            m_configValues.remove(propName);
        }
    }

    private void processGoDBCompatibilityModeProperty(Element cmAdvancedProperties)
    {
    	String dbCompatModeXPath = "./crn:parameter[@name='GoDBCompatMode']/crn:value";
        Node compactModeNode = cmAdvancedProperties.selectSingleNode(dbCompatModeXPath);
        // The text is compared without trimming, so " true " turns the mode off.
        if( null != compactModeNode && ((Element)compactModeNode).getText().compareToIgnoreCase("true")==0 )
        {  
	        setGoDBCompatMode(true);
		}
		else
		{
	        setGoDBCompatMode(false);
		}    	
	}
    /*
     * This method can be used by extending classes to init the services
     *
     * @param sReportServiceClass - String that holds the ReportService class
     * @param sContentManagerServiceClass - String that holds the ContentManagerService class
     * @throws Exception */
    public void initializeFactories(
      String sInternalDispatcher,
      String sCMURL,
      String sReportServiceClass,
      String sContentManagerServiceClass,
      String sDeliveryServiceClass,
      String sPowerPlayServiceClass,
      String sCMCacheServerClass,
      String sAnnotationServiceClass) throws Exception {

        // Initialize the service factory
        m_serviceFactory = new NorbeviaViewerServiceFactory(sInternalDispatcher, sCMURL);

        // Services are registered by class name, and the action factory created below is built
        // from this service factory. Calling this again replaces all three factories.
        m_serviceFactory.setService(NorbeviaViewerServiceFactory.REPORTSERVICEREQUEST, sReportServiceClass);
        m_serviceFactory.setService(NorbeviaViewerServiceFactory.CMSERVICEREQUEST, sContentManagerServiceClass);
        m_serviceFactory.setService(NorbeviaViewerServiceFactory.DELIVERYSERVICEREQUEST, sDeliveryServiceClass);
        m_serviceFactory.setService(NorbeviaViewerServiceFactory.POWERPLAYSERVICEREQUEST, sPowerPlayServiceClass);
        m_serviceFactory.setService(NorbeviaViewerServiceFactory.CMCACHESERVICEREQUEST, sCMCacheServerClass);
        m_serviceFactory.setService(NorbeviaViewerServiceFactory.ANNOTATIONSERVICEREQUEST, sAnnotationServiceClass);

        // Initialize the action factory to get actions thet will return the service objects
        m_actionFactory = new ActionFactory(m_serviceFactory);
        // Initialize the output factory to get outputs that will format the data
        m_outputFactory = new OutputFactory();
      }
    

    public NorbeviaViewerServiceFactory getServiceFactory()
    {
        return m_serviceFactory;
    }

    public OutputFactory getOutputFactory()
    {
        return m_outputFactory;
    }

    public ActionFactory getactionFactory()
    {
        return m_actionFactory;
    }

    public NorbeviaViewerCachedState getNorbeviaViewerCachedState()
    {
        return m_norbeviaViewerCachedState;
    }
    
    public void initializeSystemFile() throws IOException
    {
    	File mainSystemFile = new File(CCLConfigurationFactory.getInstance().resolveEffectivePath("../templates/ps/system.xml"));
        File portalSystemFile = new File(CCLConfigurationFactory.getInstance().resolveEffectivePath("../templates/ps/portal/system.xml"));
        File qsSystemFile = new File(CCLConfigurationFactory.getInstance().resolveEffectivePath("../templates/ps/async/system.xml"));

        Element mainSystemElement = null;
        Element portalSystemElement = null;
        Element qsSystemElement = null;

        NorbeviaViewerSystemParams params = new NorbeviaViewerSystemParams();
        
        // Each system file is read independently, and a failure is logged while the others are
        // still processed. Only the main and portal files feed the viewer blacklist.
        try
        {
            Document doc = XMLUtility.createXMLDocument(mainSystemFile);
            mainSystemElement = doc.getRootElement();
            mainSystemElement = trimComment(mainSystemElement);
            params.initialize(mainSystemElement);
            NorbeviaViewerBlacklist.initViewerBlacklist(mainSystemElement);
        }
        catch (Exception e)
        {
            IPFLogger.getInstance().error("Caught exception in initializeSystemFile: " + e.getMessage(), NorbeviaViewerDispatcherHandler.class.getName());
        }
        
        try
        {
            Document doc = XMLUtility.createXMLDocument(portalSystemFile);
            portalSystemElement = doc.getRootElement();
            portalSystemElement = trimComment(portalSystemElement);
            params.initialize(portalSystemElement);
            NorbeviaViewerBlacklist.initViewerBlacklist(portalSystemElement);
        }
        catch (Exception e)
        {
            IPFLogger.getInstance().error("Caught exception in initializeSystemFile: " + e.getMessage(), NorbeviaViewerDispatcherHandler.class.getName());
        }
        
        try
        {
    	    Document doc = XMLUtility.createXMLDocument(qsSystemFile);
            qsSystemElement = doc.getRootElement();
            qsSystemElement = trimComment(qsSystemElement);
            params.initialize(qsSystemElement);
        }
        catch (Exception e)
        {
            IPFLogger.getInstance().warn("Caught exception in initializeSystemFile: " + e.getMessage(), NorbeviaViewerDispatcherHandler.class.getName());
        }
    }

    /**
     * Delete comments from system.xml 
     */

    public static Element trimComment(Element oEle)
    {
        // Removes every comment node under this element, at any depth, and returns the same
        // element. The index does not advance after a detach, because the next sibling shifts into
        // slot i. Size is re-read after each step. Example: children [comment, element, comment]
        // lose index 0, the element moves to 0 and i becomes 1, the comment now at 1 is removed,
        // and the loop ends with size 1.
        int size = oEle.nodeCount();
        for (int i = 0; i < size; )
        {
            Node node = oEle.node(i);
            if (node instanceof Comment)
            {
                node.detach();
                size = oEle.nodeCount();
            }
            else if (node instanceof Element)
            {
                trimComment((Element)node);
                ++i;
                size = oEle.nodeCount();
            }
            else
            {
                ++i;
                size = oEle.nodeCount();
            }
        }
        return oEle;
    }

    public static PropertySet getConfigValues()
    {
        return m_configValues;
    }

    /**
     * Replacing the values regenerates the JSON so the two never disagree.
     */
    public static void setConfigValues(PropertySet configValues)
    {
        NorbeviaViewerDispatcherHandler.m_configValues = configValues;
     // update the configuration JSON
        genConfigJSONString();

    }

    public static String getGateway()
    {
        // A null gateway is returned as "".
        return m_sGateway == null ? "" : m_sGateway;
    }

    public static void setGateway(String sGateway)
    {
        m_sGateway = sGateway;
    }

    public static boolean isCMCacheServiceEnabled()
    {
        return m_bCMCacheServiceEnabled;
    }

    public static void setCMCacheServiceEnabled(boolean enabled)
    {
        m_bCMCacheServiceEnabled = enabled;
    }

    public static boolean isAnnotationServiceEnabled()
    {
        return m_bAnnotationServiceEnabled;
    }

    public static void setAnnotationServiceEnabled(boolean enabled)
    {
        m_bAnnotationServiceEnabled = enabled;
    }

    public static String getServiceDefaultAccessibility()
    {
    	return m_sServiceDefaultAccessibility;
    }

    public static void setServiceDefaultAccessibility(String sServiceDefaultAccessibility)
    {
    	m_sServiceDefaultAccessibility = sServiceDefaultAccessibility;
    }

    public static String getOverrideAccessibility()
    {
    	return m_sOverrideAccessibility;
    }

    public static void setOverrideAccessibility(String sOverrideAccessibility)
    {
    	m_sOverrideAccessibility = sOverrideAccessibility;
    }
    
    public static void setServiceDefaultFlashCharts(String sServiceDefaultFlashCharts)
    {
    	m_sServiceDefaultFlashCharts = sServiceDefaultFlashCharts;
    }

    public static String getServiceDefaultFlashCharts()
    {
    	return m_sServiceDefaultFlashCharts;
    }

    public static void setOverrideFlashCharts(String sOverrideFlashCharts)
    {
    	m_sOverrideFlashCharts = sOverrideFlashCharts;
    }

    public static String getOverrideFlashCharts()
    {
    	return m_sOverrideFlashCharts;
    }
    
    public static void setGoDBCompatMode(boolean bGoDBCompatMode)
    {
        m_bGoDBCompatMode = bGoDBCompatMode;
    }

    public static boolean getGoDBCompatMode()
    {
        return m_bGoDBCompatMode;
    }

    /**
     * The mode is computed lazily on first use when configuration has not set it yet. Afterwards
     * it is always 0 to 3.
     */
    public static int getVisCoachMode()
    {
        if (m_viscoachMode == -1)
            setVisCoachMode();
        return m_viscoachMode;
    }

    /**
     * The mode is reset to -1 first so that a removed or unrecognized setting falls back to 3
     * rather than keeping the previous mode. Mapping: "false" or "0" gives 0, "1" gives 1, "2"
     * gives 2, and "true", "3" or anything else gives 3. Comparisons ignore case but not
     * surrounding spaces.
     */
    private static void setVisCoachMode()
    {
        // m_viscoachMode is initialized to -1, which is invalid
        // if its still invalid, then lets check whether the enableVisCoach property is supposed to override it
        m_viscoachMode = -1;
        if (getConfigValues() != null && getConfigValues().getProperty("enableVisCoach") != null)
        {
            String sVCMode = getConfigValues().getProperty("enableVisCoach");
            if (sVCMode.compareToIgnoreCase("false") == 0 || sVCMode.compareToIgnoreCase("0") == 0)
            {
                m_viscoachMode = 0;
            }
            else if (sVCMode.compareToIgnoreCase("1") == 0)
            {
                m_viscoachMode = 1;
            }
            else if (sVCMode.compareToIgnoreCase("2") == 0)
            {
                m_viscoachMode = 2;
            }
            else if (sVCMode.compareToIgnoreCase("true") == 0 || sVCMode.compareToIgnoreCase("3") == 0)
            {
                m_viscoachMode = 3;
            }
        }
        if (m_viscoachMode == -1)
        {
            m_viscoachMode = 3;
        }
    }
    
    public static boolean isAddLocalizeLabelsAction()
    {
    	return m_addLocalizeLabelsAction;
    }
    
    public static void setAddLocalizeLabelsAction()
    {
    	// Only "false" in any case disables the action. An absent key leaves it on.
    	m_addLocalizeLabelsAction = !"false".equalsIgnoreCase(getConfigValues().getProperty("VIEWER_TO_LOCALIZE_LABEL"));
    }

    /*
     * Returns a flag indicating whether to disable the use of cached saved output file.
     */
    public static boolean getUseCachedSavedOutputDisabled()
    {
        // Only the exact, case-sensitive text "true" disables the saved output cache.
        return (getConfigValues() != null &&
                getConfigValues().containsKey("VIEWER_USE_SAVED_OUTPUT_CACHE_DISABLED") &&
                (getConfigValues().getProperty("VIEWER_USE_SAVED_OUTPUT_CACHE_DISABLED").equals("true") ? true : false) );
    }
  
    public static boolean useRestAPI()
    {
    	// The isCMRestAPIEnabled attribute
    	boolean isCMRestAPIEnabled = true;
    	
    	 PropertySet values = getConfigValues();
	     if (values != null)
	     {
	    	  // An absent key counts as not disabled, so the REST API is used by default.
	    	  isCMRestAPIEnabled = !values.getBoolean("VIEWER_USE_REST_API_DISABLED", false);
	     }
	     return isCMRestAPIEnabled;
    }
    
    public static ToolbarFactory getToolbarFactory()
    {
    	return m_toolbarFactory;   
    }


    public static String getBoundryValue()
    {
        // The boundary is generated once and shared by all responses. Setting it to "" makes the
        // next call generate a new one.
        if("".equals(m_sBoundryValue))
        	m_sBoundryValue = StringUtils.getUniqueValue();

        return m_sBoundryValue;
    }
    
    public static void setBoundryValue(String valueBoundry)
    {
    	m_sBoundryValue = valueBoundry;
    }
    
    /**
     * Determines where to place output using the quick method.
     */
    public static String getOutputLocation(INorbeviaViewerState state)
    {
        // Session, fragment ID and fragment requests always use the content store location. Others
        // use the configured temporaryObjectLocation.
        if (state.getFormFieldAsString("m_session").length() > 0
        || state.getFormFieldAsString("frag-id").length() > 0
        || "fragment".equals(state.getFormFieldAsString("cv.responseFormat")))
        {
            return "http://developer.norbevia.com/ceba/constants/temporaryObjectLocationEnum#contentStore";
        }
        return m_outputLocation;
    }
    
    /**
     * Sets where to place output using the quick method.
     */
    public static void setOutputLocation(String outputLocation)
    {
        m_outputLocation = outputLocation;
    }

    
    public String getMetadataInformationURI()
    {
    	return m_metadataInformationURI;
    }
    
    public String getGlossaryURI()
    {
        return m_glossaryURI;
    }

    public String getBPMRestURI()
    {
        return m_bpmRestURI;
    }

    public static String getDispatcherURI() {
        return dispatcherURI;
    }

    public void stop()
    {
        // The trace output is closed after the base handler stops.
        super.stop();
		DebugLogger.closeTraceOutputStream();
    }
    
    /**
     * Access ZipiTimer to start Zipi tracing (No-op if not enabled)
     * 
     * @param state
     */
    protected ZipiTimer startZipiTimer(NorbeviaViewerDispatcherHandlerState state) {
    	return ZIPIUtility.getInstance().doZIPI(state, null, true);
    }
    
    /**
     * Checks that the output format has the appropriate capability.
     * @param cvState the current state
     * @param outputFormat the output format
     * @return true if the format can be produced
     */
    public static boolean hasFormatCapability(INorbeviaViewerState cvState, String outputFormat) {
        // Lookup is case-sensitive, so a format not spelled exactly as a key needs no capability.
        String capabilityToCheck = formatCapabilities.get(outputFormat);
        if (capabilityToCheck != null) {
            return cvState.getCapabilities().hasCapability(capabilityToCheck);
        }
        return true;
    }
    
}
