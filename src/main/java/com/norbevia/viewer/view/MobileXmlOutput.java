/*
 * Writes the mobile XML status document: a <response> holding the encoded status, followed by
 * content chosen by that status. A fault adds the CAM header and fault envelope, a working status
 * adds wait and cancel URLs, and complete adds the secondary request list, a next-page URL,
 * active-report and release URLs for IROT reports, and the selected tab read from the asynchronous
 * details. Each URL is a query string written as element text with &amp; separators, and each
 * value is URL-encoded and then XML-encoded. handleFault builds a standalone fault document,
 * preceded by the response header unless setAddResponseHeaders(false) was called.
 */
package com.norbevia.viewer.view;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.viewer.action.NorbeviaViewerAction;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.utility.EncodingUtility;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

public class MobileXmlOutput extends XmlOutput
{
    /**
     * Selects, from the body's child, the result element, then its details element, and then the
     * first item whose xsi:type is bus:asynchDetailUnstructuredData.
     */
    private static final String BUS_ASYNCHDETAILUNSTRUCTUREDDATA_XPATH = "./*/*[local-name()='result']/*[local-name()='details']/item[@xsi:type='bus:asynchDetailUnstructuredData']";
	/**
	 * The data child of that details item, in the bus namespace, holds the unstructured context as
	 * XML text.
	 */
	private static final QName BUS_DATA = DocumentHelper.createQName("data", BIBusEnvelope.NS_BUS);
	/**
	 * Defaults to true and is consulted only by addResponseHeader; generateXML writes no header
	 * itself.
	 */
	private boolean m_bAddResponseHeaders = true;
	
	protected void addResponseHeader(StringBuilder sbOutput)
	{
		if (m_bAddResponseHeaders)
		{
			super.addResponseHeader(sbOutput);
		}
	}
	
	public void setAddResponseHeaders(boolean addResponseHeaders)
	{
		m_bAddResponseHeaders = addResponseHeaders;
	}

    @Override
    public void generateXML(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) throws NorbeviaViewerException 
    {
        // Initialize the response xml object
        sbOutput.append("<response>"); //$NON-NLS-1$

		// Add the status
		sbOutput.append("<status>"); //$NON-NLS-1$

		// The status is XML-encoded when echoed. Any value other than fault, working, stillWorking
		// or complete produces a response holding only the status.
		String sStatus = actionResponse.getStatus();
		sbOutput.append(EncodingUtility.xmlencode(sStatus));

		sbOutput.append("</status>"); //$NON-NLS-1$

		if ("fault".equals(sStatus)) //$NON-NLS-1$
        {
        	addFaultEnvelope(actionResponse, sbOutput);
        }
		else 
		{
        	// Both in-progress statuses get a wait URL to poll with and a cancel URL.
        	if ("working".equals(sStatus) || "stillWorking".equals(sStatus)) //$NON-NLS-1$ //$NON-NLS-2$
        	{
        		addWaitURL(actionResponse, sbOutput);
        		addCancelURL(actionResponse, sbOutput);
        	}
        	else if ("complete".equals(sStatus)) //$NON-NLS-1$
        	{
    	        boolean bNextPage = false;
    	        
	            String[] availableSecondaryRequests = actionResponse.getAvailableSecondaryRequests();
	    		// A null or empty array writes no secondaryRequests element and therefore no
	    		// nextPage URL.
	    		if (availableSecondaryRequests != null && availableSecondaryRequests.length > 0)
	    		{
	    			sbOutput.append("<secondaryRequests>"); //$NON-NLS-1$
		            for (int i = 0; i < availableSecondaryRequests.length; i++)
	                {
		            	// Entries are separated by single spaces; for example, {"a","nextPage"}
		            	// gives <secondaryRequests>a nextPage</secondaryRequests>, followed by a
		            	// nextPage element.
		            	if (i > 0){
		            		sbOutput.append(" "); //$NON-NLS-1$
		            	}
	                    String secondaryRequest = availableSecondaryRequests[i];
	                    if("nextPage".equals(secondaryRequest)) //$NON-NLS-1$
	                    {
	                        bNextPage = true;
	                    }
                        sbOutput.append(EncodingUtility.xmlencode(secondaryRequest));
	    			}
		            sbOutput.append("</secondaryRequests>"); //$NON-NLS-1$
		            
		            // The nextPage element is written after </secondaryRequests>, and only when
		            // "nextPage" was one of the listed requests.
		            if (bNextPage)
		            {
		            	addNextPageURL(actionResponse, sbOutput);
		            }
		            
	    		}
	    		
	    		// This check is independent of the secondary requests, so an IROT report gets both
	    		// its active-report and release URLs even when that list is empty.
	    		if(NorbeviaViewerDispatcherHandlerState.isIROTReport(actionResponse))
	            {
		    		addActiveReportURL(actionResponse, sbOutput);
		    		addReleaseURL(actionResponse, sbOutput);
	            }
	    		
				//grab the selected tab from the unstructured data details
				Element soapBody = actionResponse.getBusEnvelope().getBody();
				if(soapBody !=null){
					// A missing details item, data element or CurrentPageGroup simply leaves out
					// <selectedTab>.
					Element busAsynchDetailContextOutput = (Element) soapBody.selectSingleNode(BUS_ASYNCHDETAILUNSTRUCTUREDDATA_XPATH);
					if (busAsynchDetailContextOutput != null)
	            	{
	            		Element context = busAsynchDetailContextOutput.element(BUS_DATA);
	            		if (context != null)
	            		{
	            			try
	            			{
	            				// parse the xml string to a document object with external entities disabled
	            				SAXReader reader = new SAXReader();
	            				// The data text is itself an XML document. External general and
	            				// parameter entities and external DTD loading are turned off
	            				// before it is parsed.
	            				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	            				Document xml = reader.read(new StringReader(context.getText()));
	            				Element rootNode = xml.getRootElement();
	            				// The text of the root's CurrentPageGroup child becomes the
	            				// XML-encoded <selectedTab> value.
	            				Element selectedTab = (Element)rootNode.selectSingleNode("./CurrentPageGroup");
	            				if (selectedTab != null)
	            				{
	            					sbOutput.append("<selectedTab>" + EncodingUtility.xmlencode(selectedTab.getText()) + "</selectedTab>");
	            				}
	            			}
	            			catch(Exception exception)
	            			{
	            				// Any parse or lookup failure is rethrown as a
	            				// NorbeviaViewerException carrying the message and cause;
	            				// </response> is then never written, and the buffer keeps the
	            				// partial output.
	            				NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, exception.getMessage(), exception);
	            				throw norbeviaViewerException;
	            			}
	            		}
	            	}
				}
        	}
        }

		sbOutput.append("</response>"); //$NON-NLS-1$
    }
    
    /**
     * Uses the fixed ui.action=cancel and cv.responseFormat=successfulRequest parameters, followed
     * by tracking and, if set, the debug directory.
     */
    private void addCancelURL(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
	{
		sbOutput.append("<cancelURL>");//$NON-NLS-1$
		// The URLs are XML element text, so separators are written as &amp;.
		sbOutput.append("b_action=norbeviaViewer&amp;cv.responseFormat=successfulRequest&amp;ui.action=cancel");//$NON-NLS-1$

		//tracking
		addTrackingToURL(actionResponse, sbOutput);
		addDebugDirectoryToURL(actionResponse,sbOutput);
		sbOutput.append("</cancelURL>");//$NON-NLS-1$
	}
    
    private void addActiveReportURL(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput) throws NorbeviaViewerException
    {
	    // getDetailOutput supplies the link text; when it is null, no activereportURL element is
	    // written.
	    StringBuilder sbActiveReportLink = actionResponse.getDetailOutput();
	    if(sbActiveReportLink != null)
	    {
	    	sbOutput.append("<activereportURL>");//$NON-NLS-1$
	    	sbOutput.append(EncodingUtility.xmlencode(sbActiveReportLink.toString()));
	    	sbOutput.append("</activereportURL>"); //$NON-NLS-1$
		}
	}
    
	private void addDebugDirectoryToURL(INorbeviaViewerActionResponse actionResponse,StringBuilder sbOutput){
		// The parameter is added only when the cv.debugDirectory form field is non-empty, and its
		// value is URL-encoded and then XML-encoded like every other value.
		if(actionResponse.getFormFieldAsString("cv.debugDirectory").length()>0)	
		{
			sbOutput.append("&amp;cv.debugDirectory=") ; //$NON-NLS-1$
			sbOutput.append(EncodingUtility.xmlencode(EncodingUtility.urlencode(actionResponse.getFormFieldAsString("cv.debugDirectory")))); //$NON-NLS-1$
		}
	}
	
	private void addTrackingToURL(INorbeviaViewerActionResponse actionResponse,StringBuilder sbOutput){
		// Add tracking
		String sTracking = OutputResponseHelper.getTracking(actionResponse);
		// An empty tracking value leaves m_tracking out of the URL.
		if (sTracking.length() > 0)
		{
			sbOutput.append("&amp;m_tracking="); //$NON-NLS-1$
		    sbOutput.append(EncodingUtility.xmlencode(EncodingUtility.urlencode(sTracking))); //$NON-NLS-1$
		}
	}
	
	/**
	 * Parameters are written in this order: tracking, conversation, context id, the optional
	 * pass-through fields, the compressed form fields, and finally the debug directory.
	 */
	private void addNextPageURL(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
    {
		sbOutput.append("<nextPage>");//$NON-NLS-1$
		sbOutput.append("b_action=norbeviaViewer&amp;ui.action=nextPage");//$NON-NLS-1$

		// Add tracking
		addTrackingToURL(actionResponse, sbOutput);

		// Add conversation
		String sConversation = OutputResponseHelper.getConversation(actionResponse);
		// ui.conversation is added only when OutputResponseHelper returns a non-empty
		// conversation.
		if (sConversation.length() > 0)
		{
			sbOutput.append("&amp;ui.conversation="); //$NON-NLS-1$
		    sbOutput.append(EncodingUtility.xmlencode(EncodingUtility.urlencode(sConversation))); //$NON-NLS-1$
		}

		// Add contextId
		if (actionResponse.getFormFieldAsString("ui.cafcontextid").length() > 0)
		{
			sbOutput.append("&amp;ui.cafcontextid=");//$NON-NLS-1$
			sbOutput.append(EncodingUtility.xmlencode(EncodingUtility.urlencode(actionResponse.getFormFieldAsString("ui.cafcontextid"))));
		}
		
		if (actionResponse.getFormFieldAsString("cv.responseFormat").length() > 0)
		{
			sbOutput.append("&amp;cv.responseFormat=");//$NON-NLS-1$
			sbOutput.append(EncodingUtility.xmlencode(EncodingUtility.urlencode(actionResponse.getFormFieldAsString("cv.responseFormat"))));
		}

		if (actionResponse.getFormFieldAsString("ui.backURL").length() > 0)
		{
			sbOutput.append("&amp;ui.backURL=");//$NON-NLS-1$
			sbOutput.append(EncodingUtility.xmlencode(EncodingUtility.urlencode(actionResponse.getFormFieldAsString("ui.backURL"))));
		}

		if (actionResponse.getFormFieldAsString("errURL").length() > 0)
		{
			sbOutput.append("&amp;errURL=");//$NON-NLS-1$
			sbOutput.append(EncodingUtility.xmlencode(EncodingUtility.urlencode(actionResponse.getFormFieldAsString("errURL"))));
		}

		if (actionResponse.getFormFieldAsString("cv.showFaultPage").length() > 0)
		{
			sbOutput.append("&amp;cv.showFaultPage=");//$NON-NLS-1$
			sbOutput.append(EncodingUtility.xmlencode(EncodingUtility.urlencode(actionResponse.getFormFieldAsString("cv.showFaultPage"))));
		}

		if (actionResponse.getFormFieldAsString("cv.catchLogOnFault").length() > 0)
		{
			sbOutput.append("&amp;cv.catchLogOnFault=");//$NON-NLS-1$
			sbOutput.append(EncodingUtility.xmlencode(EncodingUtility.urlencode(actionResponse.getFormFieldAsString("cv.catchLogOnFault"))));
		}

		// Serializes every current form field into one element and signs and encodes it with the
		// CAM passport, so the next-page URL carries the request's form state as a single
		// cv.compressedFormFields value.
		Element cvCompressedFormFields = DocumentHelper.createElement("cvCompressedFormFields");
		NorbeviaViewerAction.serializeActionState(cvCompressedFormFields, null, actionResponse.getFormFields());			
		String compressedFormFields = NorbeviaViewerAction.signAndEncodeXML(cvCompressedFormFields, actionResponse.getCAMPassport());
		sbOutput.append("&amp;").append("cv.compressedFormFields").append("=").append(compressedFormFields);//$NON-NLS-1$

		addDebugDirectoryToURL(actionResponse, sbOutput);
		sbOutput.append("</nextPage>");//$NON-NLS-1$
    }
	
	/**
	 * Carries ui.action=wait plus tracking and whichever of ui.primaryAction, cv.responseFormat,
	 * cv.actionState, ui.backURL, errURL, cv.showFaultPage and cv.catchLogOnFault are non-empty.
	 */
	private void addWaitURL(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
	{
		sbOutput.append("<waitURL>");//$NON-NLS-1$
		sbOutput.append("b_action=norbeviaViewer&amp;ui.action=wait");//$NON-NLS-1$

		// Add tracking
		addTrackingToURL(actionResponse, sbOutput);

		if (actionResponse.getFormFieldAsString("ui.primaryAction").length() > 0)
		{
			sbOutput.append("&amp;ui.primaryAction=");//$NON-NLS-1$
			sbOutput.append(EncodingUtility.xmlencode(EncodingUtility.urlencode(actionResponse.getFormFieldAsString("ui.primaryAction"))));
		}

		if (actionResponse.getFormFieldAsString("cv.responseFormat").length() > 0)
		{
			sbOutput.append("&amp;cv.responseFormat=");//$NON-NLS-1$
			sbOutput.append(EncodingUtility.xmlencode(EncodingUtility.urlencode(actionResponse.getFormFieldAsString("cv.responseFormat"))));
		}

		if (actionResponse.getFormFieldAsString("cv.actionState").length() > 0)
		{
			sbOutput.append("&amp;cv.actionState=");//$NON-NLS-1$
			sbOutput.append(EncodingUtility.xmlencode(EncodingUtility.urlencode(actionResponse.getFormFieldAsString("cv.actionState"))));
		}

		if (actionResponse.getFormFieldAsString("ui.backURL").length() > 0)
		{
			sbOutput.append("&amp;ui.backURL=");//$NON-NLS-1$
			sbOutput.append(EncodingUtility.xmlencode(EncodingUtility.urlencode(actionResponse.getFormFieldAsString("ui.backURL"))));
		}

		if (actionResponse.getFormFieldAsString("errURL").length() > 0)
		{
			sbOutput.append("&amp;errURL=");//$NON-NLS-1$
			sbOutput.append(EncodingUtility.xmlencode(EncodingUtility.urlencode(actionResponse.getFormFieldAsString("errURL"))));
		}

		if (actionResponse.getFormFieldAsString("cv.showFaultPage").length() > 0)
		{
			sbOutput.append("&amp;cv.showFaultPage=");//$NON-NLS-1$
			sbOutput.append(EncodingUtility.xmlencode(EncodingUtility.urlencode(actionResponse.getFormFieldAsString("cv.showFaultPage"))));
		}

		if (actionResponse.getFormFieldAsString("cv.catchLogOnFault").length() > 0)
		{
			sbOutput.append("&amp;cv.catchLogOnFault=");//$NON-NLS-1$
			sbOutput.append(EncodingUtility.xmlencode(EncodingUtility.urlencode(actionResponse.getFormFieldAsString("cv.catchLogOnFault"))));
		}

		addDebugDirectoryToURL(actionResponse,sbOutput);
		sbOutput.append("</waitURL>");//$NON-NLS-1$
	}
	
	/**
	 * Uses the fixed ui.action=release and cv.responseFormat=successfulRequest parameters,
	 * followed by tracking, the two fault-handling fields when non-empty, and the debug directory.
	 */
	private void addReleaseURL(INorbeviaViewerActionResponse actionResponse, StringBuilder sbOutput)
	{
		sbOutput.append("<release>");//$NON-NLS-1$
		sbOutput.append("b_action=norbeviaViewer&amp;ui.action=release&amp;cv.responseFormat=successfulRequest");//$NON-NLS-1$

		// Add tracking
		addTrackingToURL(actionResponse, sbOutput);

		if (actionResponse.getFormFieldAsString("cv.showFaultPage").length() > 0)
		{
			sbOutput.append("&amp;cv.showFaultPage=");//$NON-NLS-1$
			sbOutput.append(EncodingUtility.xmlencode(EncodingUtility.urlencode(actionResponse.getFormFieldAsString("cv.showFaultPage"))));
		}

		if (actionResponse.getFormFieldAsString("cv.catchLogOnFault").length() > 0)
		{
			sbOutput.append("&amp;cv.catchLogOnFault=");//$NON-NLS-1$
			sbOutput.append(EncodingUtility.xmlencode(EncodingUtility.urlencode(actionResponse.getFormFieldAsString("cv.catchLogOnFault"))));
		}

		addDebugDirectoryToURL(actionResponse,sbOutput);
		sbOutput.append("</release>");//$NON-NLS-1$
	}
    
    public INorbeviaViewerOutputResponse handleFault(INorbeviaViewerActionResponse faultResponse)
    {
		StringBuilder sbOutput = new StringBuilder();
        // The header comes first and is skipped when m_bAddResponseHeaders is false; the status is
        // always the literal fault.
        addResponseHeader(sbOutput);
        
		sbOutput.append("<response><status>fault</status>");//$NON-NLS-1$
		addFaultEnvelope(faultResponse, sbOutput);
		sbOutput.append("</response>");//$NON-NLS-1$

		// The complete document is returned as a PageOutputResponse that wraps this buffer.
		return new PageOutputResponse(sbOutput);
    }

    /**
     * Writes a camHeader element followed by a faultEnvelope element; the same method serves
     * generateXML's fault branch and handleFault.
     */
    private void addFaultEnvelope(INorbeviaViewerActionResponse faultResponse, StringBuilder sbOutput)
	{
		// add CAM header
    	sbOutput.append("<camHeader>"); //$NON-NLS-1$
    	
    	BIBusEnvelope faultEnvelope = faultResponse.getBusEnvelope();
    	
    	Element camHeader = faultEnvelope.getCAM();
    	// Without a CAM element, an empty <camHeader></camHeader> is still written.
    	if(camHeader != null){
    		sbOutput.append(camHeader.asXML());
    	}
    	sbOutput.append("</camHeader>"); //$NON-NLS-1$ 
		
		//add fault envelope
        sbOutput.append("<faultEnvelope>"); //$NON-NLS-1$
        Element fault = faultEnvelope.getFault();
        // The fault element is serialized with asXML inside faultEnvelope, with no extra encoding.
        sbOutput.append(fault.asXML());
        sbOutput.append("</faultEnvelope>"); //$NON-NLS-1$
	}
}
