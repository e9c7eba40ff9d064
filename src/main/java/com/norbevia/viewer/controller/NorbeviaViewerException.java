package com.norbevia.viewer.controller;

import com.norbevia.ccs.exceptions.CCSAnnAuthenticationException;
import com.norbevia.pogo.bibus.BIBusCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.viewer.model.Capabilities;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * NorbeviaViewerExceptions are converted to BusFaultEnvelopes and returned in response to errors
 */
public class NorbeviaViewerException extends java.lang.Exception
{
	protected static final Namespace NS_SOAP_ENV = Namespace.get("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/"); //$NON-NLS-1$ //$NON-NLS-2$
	protected static final QName BUS_MESSAGE = new QName("message", BIBusCommand.BUS_NAMESPACE); //$NON-NLS-1$
	protected static final QName SOAP_ENV_DETAIL = DocumentHelper.createQName("detail", NorbeviaViewerException.NS_SOAP_ENV); //$NON-NLS-1$
	protected static final QName BUS_SEVERITY = new QName("severity", BIBusCommand.BUS_NAMESPACE); //$NON-NLS-1$
	protected static final QName BUS_ERROR_CODE = new QName("errorCode", BIBusCommand.BUS_NAMESPACE); //$NON-NLS-1$
	protected static final QName BUS_MESSAGE_STRING = new QName("messageString", BIBusCommand.BUS_NAMESPACE); //$NON-NLS-1$
	protected static final QName BUS_NESTING_LEVEL = new QName("nestingLevel", BIBusCommand.BUS_NAMESPACE); //$NON-NLS-1$
	
	// Name of the flag added to the fault detail to tell the client whether a retry is allowed
	public static final QName BUS_ALLOW_RETRY = new QName("allowRetry", BIBusCommand.BUS_NAMESPACE); //$NON-NLS-1$
	
	public static final long serialVersionUID = 1538200607134L;

	protected BIBusEnvelope m_faultEnvelope = null;
	protected String m_sErrorMessage = ""; //$NON-NLS-1$
	protected String m_failureDetail = ""; //$NON-NLS-1$
	
	public NorbeviaViewerException(BIBusEnvelope faultEnvelope)
	{
		super();
		m_faultEnvelope = faultEnvelope;
	}

	/**
	 *
	 * @param faultEnvelope bus envelope to update
	 * @param sErrorMessage  error message for the client
	 * @param e  optional, sysstem Exception that caused problem
	 */
	public NorbeviaViewerException(BIBusEnvelope faultEnvelope, String sErrorMessage, Exception e)
	{
		super();
		
		m_sErrorMessage = sErrorMessage;
		// Falls back to the cause's toString only when no usable message was given.
		if (m_sErrorMessage == null || m_sErrorMessage.trim().length() == 0)
			if (e != null)
			{
				m_sErrorMessage = e.toString();
			}
		
		m_faultEnvelope = faultEnvelope;
		if(faultEnvelope != null){
			faultEnvelope.setCAFSecureState(""); //$NON-NLS-1$
	        // createFaultDetail may write m_failureDetail, so it must run after the envelope field
	        // is set, because canShowDetailedErrors reads it.
	        Element faultDetail = createFaultDetail(m_sErrorMessage, e);
	        faultEnvelope.createFaultElement("SOAP-ENV:Client", "Client Error", faultDetail); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// initCause is allowed only once. It works here because super() was called without a
		// cause, and a null e is accepted.
		initCause(e);
	}

	/**
	 *
	 * @param faultEnvelope
	 * @param sErrorMessage
	 * @param e
	 */
	public NorbeviaViewerException(BIBusEnvelope faultEnvelope, String sErrorMessage, Exception e, String failureDetail)
	{
		super();
		m_sErrorMessage = sErrorMessage;
		m_faultEnvelope = faultEnvelope;
		if(faultEnvelope != null){
			faultEnvelope.setCAFSecureState(""); //$NON-NLS-1$
	        Element faultDetail = createFaultDetail(sErrorMessage, e);
	        faultEnvelope.createFaultElement("SOAP-ENV:Client", "Client Error", faultDetail); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		
		// Set after createFaultDetail, so the caller's failureDetail replaces whatever
		// createFaultDetail stored. This constructor also has no toString fallback, so the message
		// may be null.
		m_failureDetail = failureDetail;
        
        initCause(e);
	}
	
	/**
	 * Version of this constructor for CCSAnnAuthenticationExceptions
	 * that also copies the CAM error information into the envelope
	 * @param faultEnvelope
	 * @param e
	 */
	public NorbeviaViewerException(BIBusEnvelope faultEnvelope, CCSAnnAuthenticationException e)
	{
		super();
		m_sErrorMessage = e.getServerLocaleMessage();
		m_faultEnvelope = faultEnvelope;
        // Unlike the other constructors, this one needs a non-null envelope and exception, since
        // both are dereferenced.
        Element faultDetail = createFaultDetail(m_sErrorMessage, e);
        m_faultEnvelope.createFaultElement("SOAP-ENV:Client", "Client Error", faultDetail); //$NON-NLS-1$ //$NON-NLS-2$
		
        Element camException = e.getCAMException();
		if(camException != null)//copying descriptor info to the envelope CAM element
		{
			Element camElement = DocumentHelper.createElement(new QName("CAM", BIBusCommand.BUS_NAMESPACE));  //$NON-NLS-1$
			
			Element errorCodeString = camException.element("errorCodeString"); //$NON-NLS-1$
			if(errorCodeString != null)
			{
				// Detaching first takes the node out of the CAM exception's tree. dom4j refuses to
				// add a node that still has a parent.
				camElement.add((Node)errorCodeString.detach());
			}
			
			Element promptInfo = camException.element("promptInfo"); //$NON-NLS-1$
			if(promptInfo != null)
			{
				camElement.add((Node)promptInfo.detach());
			}
			
			m_faultEnvelope.setCAM(camElement);
		}
		
		
        
        initCause(e);
	}
	
	/**
	 * Get the error message for the client
	 */
	public String getMessage()
	{
		return m_sErrorMessage;
	}
	
	/**
	 *  Get the detailed message from the Exception
	 */
	public String getFailureDetail()
	{
		return m_failureDetail;
	}	
	
	public BIBusEnvelope getFaultEnvelope()
	{
		return m_faultEnvelope;
	}

    /**
     * Create an Element that conforms to the bus fault schema.
     *
     * @param sErrorMessage  a string message of the error that occurred for the client to understand
     * @param ex             Exception that caused the problem, optional
     *
     */
	public Element createFaultDetail(String sErrorMessage, Exception ex){
	    // Builds detail/exception with severity, errorCode and message (messageString,
	    // nestingLevel 0). The stack trace goes into a second message with nestingLevel 1.
	    Element faultDetail = DocumentHelper.createElement(SOAP_ENV_DETAIL);
        Element busException = faultDetail.addElement(BIBusEnvelope.BUS_EXCEPTION);
        Element busSeverity = busException.addElement(BUS_SEVERITY);
        busSeverity.setText("Error"); //$NON-NLS-1$
        Element busErrorCode = busException.addElement(BUS_ERROR_CODE);
        busErrorCode.setText("0"); //$NON-NLS-1$
        Element busMessage = busException.addElement(BUS_MESSAGE);
        Element busMessageString = busMessage.addElement(BUS_MESSAGE_STRING);
        busMessageString.setText(sErrorMessage);
        Element busNestingLevel = busMessage.addElement(BUS_NESTING_LEVEL);
        busNestingLevel.setText("0"); //$NON-NLS-1$
        if(ex != null){
            Element detailedErrors = getDetailedError(ex);
            // if we can't show the detailed errors to the client, add them to failureDetail
            if(canShowDetailedErrors()){
            	busException.add(detailedErrors);
            }
            else{
            	// When details are withheld, the client-facing XML plus the stack XML replaces any
            	// earlier failure detail.
            	m_failureDetail = faultDetail.asXML() + detailedErrors.asXML();
            }
        }
        
        return faultDetail;
    }

    /**
	 * Get detailed information about this exception
	 * 
	 * @param ex
	 *            system Exception that caused the problem
	 * @return Element w/ the detailed error message
	 */
	private Element getDetailedError(Exception ex)
	{
		Element detailedError = DocumentHelper.createElement(BUS_MESSAGE);
		Element busMessageString = detailedError.addElement(BUS_MESSAGE_STRING);
		// print the stack trace into it
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		ex.printStackTrace(new PrintStream(outStream));
		busMessageString.addText(outStream.toString());
		
		Element busNestingLevel = detailedError.addElement(BUS_NESTING_LEVEL);
		busNestingLevel.setText("1"); //$NON-NLS-1$
		return detailedError;
		
	}
    
    /**
     * Checks the users capabilities to determine if the can receive detailed errors
     * If the user cannot, shortened error messages should be displayed
     * @return
     */
    protected boolean canShowDetailedErrors(){
    	// With no envelope, detailed errors are always withheld from the client.
    	if(m_faultEnvelope == null){
    		return false;
    	}
    	// The capability cache is found by local name, so any namespace prefix on that header
    	// element matches.
    	Capabilities capabilities = new Capabilities((Element)m_faultEnvelope.getBIBusHeader().selectSingleNode("*[local-name()='userCapabilityCache']"));  //$NON-NLS-1$
    	return capabilities.hasCapability("canReceiveDetailedErrors"); //$NON-NLS-1$
    }

    /**
     * Add an allowRetry flag to the error detail information
     * 
     * @param faultDetail  Container for error detail information
     * @param retry        Allow client to display a retry option if true
     *       
     */
	protected void setRetryFlag(Element faultDetail, boolean retry)
	{
		// Each call appends a new allowRetry element rather than replacing an existing one.
		Element retryElement = faultDetail.addElement(BUS_ALLOW_RETRY);
		retryElement.setText(Boolean.toString(retry));
	}

	/**
	 * Turn on or off the retry flag in an error. The allowRetry node is always
	 * inserted as the last child of the detail node.
	 * 
	 * @param retry Allow client to display a retry option if true
	 * 
	 */
	public void setRetryFlag(boolean retry)
	{
		// Does nothing when there is no envelope or the envelope has no fault detail yet.
		if (m_faultEnvelope != null)
		{
			// Find the element to add our retry node to
			Element faultDetail = m_faultEnvelope.getFaultDetail();
			if (faultDetail != null)
			{
				setRetryFlag(faultDetail, retry);
			}
		}
	}
	
}
