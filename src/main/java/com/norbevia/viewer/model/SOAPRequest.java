package com.norbevia.viewer.model;

import com.norbevia.developer.schemas.bibus._3.AsynchSpecification;
import com.norbevia.developer.schemas.bibus._3.ConversationContext;
import com.norbevia.developer.schemas.bibus._3.Tracking;
import com.norbevia.pogo.bibus.BIBusCommand;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.http.StandaloneServerConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.transport.DispatcherConnectionManager;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.marshallers.AsynchSpecificationMarshaller;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.OptionMarshaller;
import com.norbevia.viewer.utility.DebugLogger;
import com.norbevia.viewer.utility.IPFLogger;
import com.ibm.cognos.internal.ombridge.BridgeHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.mail.internet.InternetHeaders;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Builds and sends a SOAP request to a Norbevia service and collects the response envelope and any
 * MIME attachments.
 * 
 * The state is responsible for creating an instance of this class and passing it to the appropriate
 * <code>executeSOAPRequest()</code> method with all the arguments necessary.
 * 
 */
public class SOAPRequest extends BIBusCommand
{
    public static final String CONTENT_MANAGER_SOAP_ACTION;
    public static final String REPORT_SERVICE_SOAP_ACTION;
    public static final String DELIVERY_SERVICE_SOAP_ACTION;
    public static final String POWERPLAY_SERVICE_SOAP_ACTION;
    public static final String CONTENT_MANAGER_CACHE_SOAP_ACTION;
    public static final String ANNOTATION_SERVICE_SOAP_ACTION = "http://www.ibm.com/xmlns/prod/norbevia/internal/annotationService/1";
    private static final String IPAHeader = "X-CA-IPA";
    private QName m_method = null;
    private String m_sRoutingServerGroup = null;
    private String m_sAffinity = null;
    private String m_sSoapAction = null;
    private IArgumentMarshaller[] m_aArguments = null;
    private BIBusEnvelope m_responseEnvelope = null;
    private Tracking m_tracking = null;
    private URL m_serverURL;
    private IPFLogger m_ipfLogger = null;
    private ServerConnection m_serverConnection = null;
    private DebugLogger m_debugLogger =  null;
    private InputStream m_attachmentStream = null;
    private boolean m_bTrustedRequest = false;
    private InternetHeaders m_headers = null;
    /**
     * All service SOAP actions share the first version reported by BridgeHandler. For version "V",
     * the report action is ".../reportService/V/".
     */
    static
    {
        List<String> versions = BridgeHandler.getSupportedVersions();
        // An empty version list yields a placeholder inside every action instead of failing class
        // initialisation.
        String soapActionVersion = versions.isEmpty() ? "emptyBridgeHandlerVersions" : versions.get(0);
        CONTENT_MANAGER_SOAP_ACTION     = "http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/"      + soapActionVersion + "/";
        REPORT_SERVICE_SOAP_ACTION      = "http://www.ibm.com/xmlns/prod/norbevia/reportService/"              + soapActionVersion + "/";
        DELIVERY_SERVICE_SOAP_ACTION    = "http://www.ibm.com/xmlns/prod/norbevia/deliveryService/"            + soapActionVersion + "/";
        POWERPLAY_SERVICE_SOAP_ACTION   = "http://www.ibm.com/xmlns/prod/norbevia/powerPlayService/"           + soapActionVersion + "/";
        CONTENT_MANAGER_CACHE_SOAP_ACTION           = "http://www.ibm.com/xmlns/prod/norbevia/contentManagerCacheService/" + soapActionVersion + "/";
    }
    /**
     * Constructor for SOAPRequest object
     */
    public SOAPRequest()
    {
        setAutoRelease(false);
    }


    /**
     * Execute the SOAP Request and retunr the SOAP Envelope that was received in response
     * 
     * @param serverConnection The connection to use to send the request.
     * @param sSoapAction The SOAP Action to use for this request 
     * @param method The QName of the method to call (eg bus:listProviders)
     * @param request The NorbeviaViewerRequest containing the state, SoapEnvlope, arguments etc..
     * 
     * @return the SOAP Envelope that was received in response when making this request.
     * 
     * @throws NorbeviaViewerException if the request cannot be executed.
     */
    public BIBusEnvelope executeSOAPRequest(ServerConnection serverConnection, String sSoapAction,
        QName method, NorbeviaViewerRequest request) throws NorbeviaViewerException
    {
        // This must be set before delegating, because the private overload reads it. It is never
        // reset, so the instance stays trusted for later calls.
        m_bTrustedRequest = request.getTrustedRequest();
        return executeSOAPRequest(serverConnection, sSoapAction, method, request.getState(),request.getArgMarshaller(),request.getAffinity());
    }
    /**
     * Execute the SOAP request and return the SOAP Envelope that was received in response
     * 
     * @param serverConnection The connection to use to send the request.
     * @param sSoapAction The SOAP Action to use for this request
     * @param method The QName of the operation to call (eg: bus:listProviders)
     * @param state The state that is associated with this request. It contains the SOAP Envelope that is
     *            being sent.
     * @param aArguments Array of arguments that can be marshalled and added to the SOAP Envelope's method.
     * @return the SOAP Envelope that was received in respone to this request
     * @throws NorbeviaViewerException if the response cannot be executed
     */
    public BIBusEnvelope executeSOAPRequest(ServerConnection serverConnection, String sSoapAction,
        QName method, INorbeviaViewerState state, IArgumentMarshaller[] aArguments, String sAffinity)
        throws NorbeviaViewerException
    {
        NorbeviaViewerDispatcherHandlerState originalState = null;
        InternetHeaders originalHeaders = null;
        // Only a NorbeviaViewerDispatcherHandlerState supplies the original HTTP headers and the IPF
        // logger. For any other state no X-CA-IPA header is forwarded, and any logger set by an
        // earlier call stays in place.
        if(state instanceof NorbeviaViewerDispatcherHandlerState)
        {
            originalState = (NorbeviaViewerDispatcherHandlerState)state;
            originalHeaders = originalState.getHeaders();
            m_ipfLogger = originalState.getIPFLogger();
        } 
        return executeSOAPRequest(serverConnection, sSoapAction, method, state.getBusEnvelope(), state
            .getFormFieldAsString("ui.routingServerGroup"), state.getTracking(), aArguments, sAffinity, originalHeaders, state.getDebugLogger());
     }
    private BIBusEnvelope executeSOAPRequest(ServerConnection serverConnection, String sSoapAction, QName method,
        BIBusEnvelope busEnvelope, String sRoutingServerGroup, Tracking tracking, IArgumentMarshaller[] aArguments, String sAffinity, InternetHeaders headers, DebugLogger debugLogger)
        throws NorbeviaViewerException
    {
        IPFLogger.PerfData curPerfData = null;

        m_sSoapAction = sSoapAction;
        m_serverConnection = serverConnection;
        m_method = method;
        m_sRoutingServerGroup = sRoutingServerGroup;
        m_tracking = tracking;
        m_aArguments = aArguments;
        m_sAffinity = sAffinity;
        m_debugLogger = debugLogger; 
        m_headers = headers;
        // A trusted request calls busEnvelope directly, so it needs a non-null envelope from the
        // state.
        if (m_bTrustedRequest)
        {
            setDoTrustedRequest(true, "DBV");
            busEnvelope.setDispatcherTransport("html", "false");
        }

        if (m_ipfLogger !=null)
           curPerfData = m_ipfLogger.startPerf(10000, "Perf.VIEWER","Entering executeRequest", "ENTER");

        if (busEnvelope != null)
        {
            setRequestEvelope(busEnvelope);
            
            // Remove any previous body elements
            Element soapBody = busEnvelope.getBody();
            List elements = soapBody.elements();
            int iListSize = elements.size();
            // The list size is read once before the detach calls. executeImpl then adds the method
            // element to this body.
            for (int iIndex = 0; iIndex < iListSize; iIndex++)
            {
                Element element = (Element) elements.get(iIndex);
                element.detach();
            }
        }
        try
        {
            // m_method must be non-null here; it is also used for the debug folder name.
            DebugLogger.logTrace("Executing SOAP request " + m_method.getName());
            execute();
            DebugLogger.logTrace("SOAP request done " + m_method.getName());
            if(m_debugLogger != null)
                m_debugLogger.endTimedEvent("SOAP_REQUEST");
        } catch (CommandExecutionException commandExecutionException)
        {
            NorbeviaViewerException norbeviaViewerException = null;
            // A fault envelope returned by the server is preferred over the transport-level
            // exception text.
            if (getResponseEnvelope() != null)
            {
                norbeviaViewerException = new NorbeviaViewerException(getResponseEnvelope());
            } else
            {
                norbeviaViewerException = new NorbeviaViewerException(busEnvelope, commandExecutionException
                    .toString(), commandExecutionException, commandExecutionException.toString());
            }
            throw norbeviaViewerException;
        }
        if (m_ipfLogger !=null)
        {
            m_ipfLogger.traceSOAP(10000, "Trace.VIEWER.SOAP", (byte) 7, "SoapRequest", busEnvelope);
            m_ipfLogger.traceSOAP(10000, "Trace.VIEWER.SOAP", (byte) 8, "SoapResponse", m_responseEnvelope);

            if (curPerfData != null)
                m_ipfLogger.stopPerf(curPerfData, "Leaving executeRequest","EXIT");
        }
        return m_responseEnvelope;
     }

    /**
     * Set the URL of the server
     * 
     * @param serverURL The URL of the server
     */
    public void setServerURL(URL serverURL)
    {
        m_serverURL = serverURL;
    }

    /**
     * Get the URL of the server
     * 
     * @return The URL of the server
     */
    public URL getServerURL()
    {
        return m_serverURL;
    }

    protected void addExtraSOAPHeaders()
    {
        BIBusEnvelope requestEnvelope = getRequestEnvelope();

        // add tracking and routing server group information to the SOAP request
        addBusTracking(requestEnvelope);
        addRoutingServerGroup(requestEnvelope);
        
        if (m_debugLogger != null)
        {
            // For method "run" on a trusted request, the debug folder is "run_trustedRequest".
            String folderName = m_method.getName();
            if(m_bTrustedRequest)
                folderName+= "_trustedRequest";
            m_debugLogger.log(requestEnvelope, "request.xml", true, folderName);
            m_debugLogger.startTimedEvent("SOAP_REQUEST", m_method.getName(), "SOAP");            
        }
    }
    /**
     * Get the affinity for SOAP action
     * 
     * @return a String containing the affinity. If it is not set, return an empty String.
     */
    public String getAffinity()
    {
        if (m_sAffinity == null)
            return "";
        else
            return m_sAffinity;
    }

    protected void addExtraHTTPHeaders(ServerConnection connection)
    {
        // Add the affinity information to the SOAP action
        String sAffinity = "";
        // For a SOAP action ending "/reportService/V/" and affinity "run", the header becomes
        // ".../reportService/V/.run". An empty or null affinity leaves the action unchanged.
        if (getAffinity().length() > 0)
            sAffinity += "." + getAffinity();
        connection.addRequestHeader("SOAPAction", m_sSoapAction + sAffinity);
        
        // Only the first X-CA-IPA value from the incoming request is forwarded.
        if(m_headers!=null && m_headers.getHeader(IPAHeader)!=null)
            connection.addRequestHeader(IPAHeader, m_headers.getHeader(IPAHeader)[0]);
    }

    private void addRoutingServerGroup(BIBusEnvelope requestEnvelope)
    {
        // An empty routing server group is treated like null, and no routing element is set.
        if (m_sRoutingServerGroup != null && m_sRoutingServerGroup.length() > 0)
        {
            requestEnvelope.setRoutingServerGroup(m_sRoutingServerGroup);
        }
    }

    private void addBusTracking(BIBusEnvelope requestEnvelope)
    {
        // add the conversation context to the SOAP request.
        if (m_tracking != null && m_tracking.getConversationContext() != null)
        {
            ConversationContext conversationContext = m_tracking.getConversationContext();
            
            // remove any previous tracking information 
            Element originalTrackingNode = requestEnvelope.getTracking();
            // The existing tracking node is cloned, or a new one is created, so the envelope only
            // changes at setTracking below. element() returns the first conversationContext child,
            // and that one is replaced by the rebuilt node.
            Element trackingNode = originalTrackingNode == null ? DocumentHelper.createElement(BIBusEnvelope.BUS_TRACKING) : (Element)originalTrackingNode.clone();
            Element conversationContextNode = trackingNode.element(BIBusEnvelope.BUS_CONVERSATION_CONTEXT);
            if(conversationContextNode != null)
            {
                conversationContextNode.detach();
            }
            
            // add the conversation context information.
            conversationContextNode = trackingNode.addElement(BIBusEnvelope.BUS_CONVERSATION_CONTEXT);
            conversationContextNode.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.BUS_CONVERSATION_CONTEXT.getQualifiedName());

            // add context id
            Element conversationContextId = conversationContextNode.addElement("id");
            conversationContextId.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
            conversationContextId.setText(conversationContext.getId());
            
            if(DebugLogger.isTraceEnabled())
            {
                DebugLogger.logTrace("Conversation cotext ID " + conversationContext.getId());
            }
            
            // add node id
            Element conversationContextNodeId = conversationContextNode.addElement("nodeID");
            conversationContextNodeId.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
            conversationContextNodeId.setText(conversationContext.getNodeID());

            // add process id
            Element conversationContextProcessId = conversationContextNode.addElement("processID");
            conversationContextProcessId.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_INT);
            // processID and affinityStrength are written as decimal text, typed xsd:int.
            conversationContextProcessId.setText(Integer.toString(conversationContext.getProcessID()));
            
            // add affinity strength 
            Element affinityStrength = conversationContextNode.addElement("affinityStrength");
            affinityStrength.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_INT);
            affinityStrength.setText(Integer.toString(conversationContext.getAffinityStrength()));
            
            // add status
            Element status = conversationContextNode.addElement("status");
            status.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
            status.setText(conversationContext.getStatus());
            
            requestEnvelope.setTracking(trackingNode);
        }
    }

    protected String fetchRequestContext()
    {
        // setServerURL must be called before execution, because the path is read from it here.
        return m_serverURL.getPath();
    }

    protected ServerConnection fetchServerConnection()
    {
        return m_serverConnection;  
    }

    /**
     * Execute the command. If the <code>QName</code> and <code>IArgumentMarshaller</code> objects are set,
     * the method element is added to the body and each argument is marshalled into it.
     * 
     * @param bodyElement <code>Element</code> corresponding to the bodyElement part of this request
     * @throws CommandExecutionException If an argument cannot be marshalled.
     */
    protected void executeImpl(Element bodyElement) throws CommandExecutionException
    {
        // If either the method or the arguments are null, the body is left empty. An empty array
        // still adds the method element, with no children.
        if ((m_method != null) && (m_aArguments != null))
        {
            Element reportServiceMethod = bodyElement.addElement(m_method);
            // In masters mode the bus namespace is declared on the method element itself.
            if(NorbeviaViewerDispatcherHandlerState.isMasters())
                reportServiceMethod.addNamespace("bus", "http://developer.norbevia.com/schemas/bibus/3/");  
            boolean debugEnabled = false;
            if (m_debugLogger != null)
            {
                debugEnabled = m_debugLogger.isDebugEnabled();
            }
            // Marshall each argument into the method element
            for (int iIndex = 0; iIndex < m_aArguments.length; iIndex++)
            {
                try
                {
                    IArgumentMarshaller marshaller = m_aArguments[iIndex];
                    marshaller.marshall(reportServiceMethod);
                    
                    if(marshaller instanceof OptionMarshaller)
                    {
                        List<InputStream> attachments = ((OptionMarshaller)marshaller).getAttachments();
                        if(attachments != null && attachments.size() > 0)
                        {
                            this.setRequestAttachments(attachments.iterator());
                        }
                    }
                    if (debugEnabled)
                    {
                        if (marshaller instanceof AsynchSpecificationMarshaller)
                        {
                            AsynchSpecification spec = ((AsynchSpecificationMarshaller)marshaller).getAsynchSpecification();
                            if (spec != null && spec.getValue() != null)
                            {
                                m_debugLogger.logXML(spec.getValue().get_value(), "reportSpec.xml", true, "reportSpec");
                            }
                        }
                    }
                } catch (NorbeviaViewerException exception)
                {
                	// The new exception carries only the message and not the cause, so the stack
                	// trace is logged here first.
                	IPFLogger.getInstance().error(exception.getMessage(), exception,  this.getClass().getName());
                    CommandExecutionException commandExecutionException = new CommandExecutionException(exception.getMessage());
                    throw commandExecutionException;
                }
            }
        }
    }

    /**
     * Handle the response received when making this request
     * 
     * @param bodyElement <code>Element</code> consisting of the body of the response
     * @throws CommandExecutionException If there was a problem reading the response attachment
     */
    protected void handleResponseImpl(Element bodyElement) throws CommandExecutionException
    {
        m_responseEnvelope = getResponseEnvelope();
        if (m_responseEnvelope != null)
        {
            Iterator mimeAttachmentIterator = getAttachments();
            String attachmentEncoding = "";
            if(NorbeviaViewerDispatcherHandler.getConfigValues() != null &&
               NorbeviaViewerDispatcherHandler.getConfigValues().getProperty("attachmentEncoding") != null)
            {
                attachmentEncoding = NorbeviaViewerDispatcherHandler.getConfigValues().getProperty("attachmentEncoding");  
            }
            
            try
            {
             // Only the first MIME attachment of a response is read. If this runs again on the
             // same instance, the new stream is chained after the earlier one through
             // SequenceInputStream, so readers see them in arrival order.
             if (mimeAttachmentIterator != null && mimeAttachmentIterator.hasNext())
             {
                  InputStream inputStream = stripMIMEHeaders((InputStream) mimeAttachmentIterator.next());
  
                  // Decompression applies only when the config value is exactly "MIMECompressed",
                  // compared case-sensitively. A missing config or property leaves the encoding as
                  // "", so the stream is used as is.
                  if (attachmentEncoding.compareTo("MIMECompressed") == 0)
                  {
                      inputStream = new GZIPInputStream(inputStream);
                  }
                  if (m_attachmentStream == null)
                      m_attachmentStream = inputStream;
                  else
                      m_attachmentStream = new SequenceInputStream(m_attachmentStream, inputStream);
              }
            }
            catch (Exception exception)
            {
            	IPFLogger.getInstance().error(exception.getMessage(), exception,  this.getClass().getName());
                CommandExecutionException commandExecutionException = new CommandExecutionException(exception.getMessage());
                throw commandExecutionException;
            }
        } // if (m_responseEnvelope != null)        
    }

    /**
     * Build the soap request but don't do anything else.
     * 
     * @param sSoapAction The SOAP Action to use for this request
     * @param method The QName of the operation to call (eg: bus:listProviders)
     * @param state The state that is associated with this request. It contains the SOAP Envelope that is
     *            being sent.
     * @param aArguments Array of arguments that can be marshalled and added to the SOAP Envelope's method.
     * @throws NorbeviaViewerException if the request cannot be built
     * @return BIBusEnvelope
     */
    public BIBusEnvelope buildSoapRequest(INorbeviaViewerState state, String sSoapAction, QName method,
        IArgumentMarshaller[] aArguments, String sAffinity) throws NorbeviaViewerException
    {
        // Unlike executeSOAPRequest, this does not clear the body and sends nothing. Building
        // twice on the same envelope appends a second method element. Connection, headers and
        // debug logger are left as they were.
        BIBusEnvelope busEnvelope = state.getBusEnvelope();
        if (busEnvelope != null)
        {
            setRequestEvelope(busEnvelope);
        }
        m_sSoapAction = sSoapAction;
        m_method = method;
        m_sRoutingServerGroup = state.getFormFieldAsString("ui.routingServerGroup");
        m_tracking = state.getTracking();
        m_aArguments = aArguments;
        m_sAffinity = sAffinity;
        
        try
        {
            // The body is filled before the tracking and routing headers are added. A null request
            // envelope or a marshalling failure is rethrown as NorbeviaViewerException.
            executeImpl(getRequestEnvelope().getBody());
            addExtraSOAPHeaders();
        }
        catch (Exception exception)
        {
            NorbeviaViewerException norbeviaViewerException = null;
            norbeviaViewerException = new NorbeviaViewerException(
                null, exception.getMessage(), exception);
            throw norbeviaViewerException;
        }
        return getRequestEnvelope();
    }

    public InputStream getMimeAttachmentStream()
    {
        return m_attachmentStream;
    }

    /**
     * Reads one line byte by byte and reports whether it held nothing but CR characters. CR (13)
     * is skipped anywhere in the line, so "\r\n" and a bare "\n" both count as empty. End of
     * stream (-1) also ends the line, which keeps the caller's loop from spinning forever on a
     * truncated attachment.
     */
    private boolean isEmptyLine(InputStream inStream) throws IOException
    {
        boolean isEmptyLine = true;
        while (true)
        {
            int inByte = inStream.read();
            if (inByte == 13) 
                continue;
            if (inByte == 10 || inByte == -1)
            {
                break;
            }
            else
            {
                isEmptyLine = false;
            }

        }
        return isEmptyLine;
    }

    /**
     * For "Content-Type: x\r\n\r\nbody", the first line reads as not empty and the second as
     * empty, so the returned stream is positioned at "b". If no blank line exists, the whole
     * stream is consumed.
     */
    public InputStream stripMIMEHeaders(InputStream inStream)
        throws IOException
    {
        // Skip header lines up to and including the first empty line
        while (! isEmptyLine(inStream));
        return inStream;
    }
    /**
     * Request a connection for this SOAP request. In standalone mode a connection to the local
     * standalone server is returned.
     */
    public ServerConnection getServerConnection(INorbeviaViewerState state)
    {
        ServerConnection connection = null;
        // Masters mode uses a fixed localhost:9300 connection that is not registered for cleanup.
        // Otherwise the local dispatcher connection is added to the state's cleanup list.
        if(NorbeviaViewerDispatcherHandlerState.isMasters())
        {
            connection = new StandaloneServerConnection("localhost", 9300, false);
        }
        else
        {
            connection = DispatcherConnectionManager.getLocalDispatcherConnection();
            state.addToCleanupList(connection);
        }
        return connection;
    }
    /**
     * Use this method only when to store a soap request template 
     * after soapRequest.buildSoapRequest was called
     * @param method
     */
    public void setMethod(QName method)
    {
        // Only the method is replaced; the envelope built earlier is kept.
        m_method = method;
    }
    /**
     * Use this method only to set Arguments when building a SOAPRequest from a stored template
     * @param args
     */
    public void setArgs(IArgumentMarshaller[] args)
    {
        // The arguments are marshalled again on the next executeImpl call.
        m_aArguments = args;
    }
  }
