/*
 * Turns a failed report action into a client fault whose message names the action that failed. The
 * constructor parses the action specification, builds a localized message from the first action in
 * it, and then writes the fault into the state's bus envelope through the overridden
 * createFaultDetail. Depending on the user's capabilities, the stack trace and the action spec are
 * either added to the fault detail or appended to the failure detail string. Stack traces of
 * ActionControllerException and ActionException are cut off at the report action controller frame.
 */
package com.norbevia.viewer.controller;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.rap.exceptions.ActionControllerException;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.utility.MessageManager;
import com.norbevia.viewer.utility.XMLUtility;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class NorbeviaViewerRAPException extends NorbeviaViewerException
{
    public static final long serialVersionUID = 1538200607134L;
    /**
     * Parsed form of m_actionSpec; it stays null when the spec cannot be parsed.
     */
    private Document m_actionDoc = null;
    private String m_actionSpec = null;
    private INorbeviaViewerState m_state = null;

    /**
     * Maps an action name to the message key of its display label; names missing from this map get
     * the generic "action not available" message.
     */
    public static HashMap<String,String> ACTION_LABEL_MAP = new HashMap<String,String>();
	static
    {
    	ACTION_LABEL_MAP.put("DrillUp", "RV_DRILL_UP"); //$NON-NLS-1$ //$NON-NLS-2$
    	ACTION_LABEL_MAP.put("DrillDown", "RV_DRILL_DOWN"); //$NON-NLS-1$ //$NON-NLS-2$
    	ACTION_LABEL_MAP.put("Sort", "IDS_JS_SORT"); //$NON-NLS-1$ //$NON-NLS-2$
    	ACTION_LABEL_MAP.put("Reorder", "IDS_JS_MOVE"); //$NON-NLS-1$ //$NON-NLS-2$
    	ACTION_LABEL_MAP.put("Filter", "IDS_JS_FILTER"); //$NON-NLS-1$ //$NON-NLS-2$
    	ACTION_LABEL_MAP.put("Rename", "IDS_JS_RENAME"); //$NON-NLS-1$ //$NON-NLS-2$
    	ACTION_LABEL_MAP.put("Delete", "IDS_JS_DELETE"); //$NON-NLS-1$ //$NON-NLS-2$
    	ACTION_LABEL_MAP.put("GroupColumn", "IDS_JS_GROUP_UNGROUP"); //$NON-NLS-1$ //$NON-NLS-2$
    	ACTION_LABEL_MAP.put("ChangePalette", "IDS_JS_CHANGE_PALETTE"); //$NON-NLS-1$ //$NON-NLS-2$
    	ACTION_LABEL_MAP.put("Addition", "IDS_JS_ADDITION"); //$NON-NLS-1$ //$NON-NLS-2$
    	ACTION_LABEL_MAP.put("Division", "IDS_JS_DIVISION"); //$NON-NLS-1$ //$NON-NLS-2$
    	ACTION_LABEL_MAP.put("Multiplication", "IDS_JS_MULTIPLICATION"); //$NON-NLS-1$ //$NON-NLS-2$
    	ACTION_LABEL_MAP.put("Subtraction", "IDS_JS_SUBTRACTION"); //$NON-NLS-1$ //$NON-NLS-2$
    	ACTION_LABEL_MAP.put("PercentDifference", "IDS_JS_PERCENT_DIFFERENCE"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /**
     *
     * @param state  viewer state holding the bus envelope to update
     * @param e  optional, sysstem Exception that caused problem
     * @param actionSpec  the report action specification that failed
     */
    public NorbeviaViewerRAPException(INorbeviaViewerState state, Exception e, String actionSpec)
    {
        // The one-argument super constructor only stores the envelope, so the fault is built
        // further down, after m_actionSpec is set, because the overridden createFaultDetail reads
        // it.
        super(state.getBusEnvelope());
        m_state = state;
        m_actionSpec = actionSpec;
        
        // Any failure in parsing or message building, including a NullPointerException from a
        // ChangeDataContainerType action that has neither label nor target, ends up with the
        // invalid-actions message.
        try
        {
        	m_actionDoc = XMLUtility.createXMLDocument(m_actionSpec);
        	createErrorMessage();
        }
        catch (Exception ex)
        {
        	m_sErrorMessage = MessageManager.convert("IDS_RAP_INVALID_REPORT_ACTIONS_DEFINED", NorbeviaViewerDispatcherHandlerState.getProductLocale(m_state));
        }
        // createErrorMessage can leave the message empty, for example for a reportAction with no
        // name attribute; the cause's toString then stands in.
        if(m_sErrorMessage == null || m_sErrorMessage.trim().length() == 0){
            if (e != null){
                    m_sErrorMessage = e.toString();
            }
        }
            
        // Without an envelope no fault is written, and the message and cause are the only output.
        if(m_faultEnvelope != null){
            m_faultEnvelope.setCAFSecureState(""); //$NON-NLS-1$
            Element faultDetail = createFaultDetail(m_sErrorMessage, e);
            m_faultEnvelope.createFaultElement(
                    "SOAP-ENV:Client", "Client Error", faultDetail); //$NON-NLS-1$ //$NON-NLS-2$
        } 
        initCause(e);
    }

    private void createErrorMessage()
    {
    	// Only the first child of the root is examined, whatever else the spec contains.
    	List<Element> reportActions = m_actionDoc.getRootElement().elements();
    	if(reportActions.size() > 0)
    	{
    		Element action = reportActions.get(0);
    		String actionType;
    		
    		// A generic reportAction element carries its type in the name attribute; any other
    		// element's tag name is the type.
    		if("reportAction".equals(action.getName())) //$NON-NLS-1$
        	{
        		actionType = action.attributeValue("name"); //$NON-NLS-1$
        	}
    		else
    		{
    			actionType = action.getName();
    		}
    		    		
    		if(actionType != null && "ChangeDataContainerType".equals(actionType)) //$NON-NLS-1$
    		{
    			Element labelE = action.element("label"); //$NON-NLS-1$
    			if(labelE == null)
    			{
                    // fallback, use the target element
                    labelE = action.element("target"); //$NON-NLS-1$
    			}
    			
    			// The chart type's label text, or the target's text when there is no label, fills
    			// the message's only parameter.
    			m_sErrorMessage = MessageManager.convert("IDS_RAP_DISPLAY_TYPE_NOT_AVAILABLE", NorbeviaViewerDispatcherHandlerState.getProductLocale(m_state), new Object[] {labelE.getText()});
    		}
    		else if(actionType != null)
    		{
    			// For example, "Sort" maps to IDS_JS_SORT, which is converted to the localized
    			// label and passed to IDS_RAP_ACTION_NOT_AVAILABLE_WITH_PARAM.
    			String actionLabel = ACTION_LABEL_MAP.get(actionType);
    			
    			if(actionLabel != null)
    			{
    				actionLabel = MessageManager.convert(actionLabel, NorbeviaViewerDispatcherHandlerState.getProductLocale(m_state));
    			}
    			
    			// A label key that converts to an empty string is treated the same as an unmapped
    			// action.
    			if(actionLabel == null || actionLabel.length() == 0)
    			{
    				m_sErrorMessage = MessageManager.convert("IDS_RAP_ACTION_NOT_AVAILABLE", NorbeviaViewerDispatcherHandlerState.getProductLocale(m_state));
    			}
    			else
    			{
    				m_sErrorMessage = MessageManager.convert("IDS_RAP_ACTION_NOT_AVAILABLE_WITH_PARAM", NorbeviaViewerDispatcherHandlerState.getProductLocale(m_state), new Object[] {actionLabel});
    			}
    		}    		
    	}
    	else
    	{
    		m_sErrorMessage = MessageManager.convert("IDS_RAP_INVALID_REPORT_ACTIONS_DEFINED", NorbeviaViewerDispatcherHandlerState.getProductLocale(m_state));
    	}
    }
    
    /**
     * Override the NorbeviaViewerException implementation 
     * 
     */
    public Element createFaultDetail(String sErrorMessage, Exception ex)
    {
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
        
    	// When details cannot be shown, m_failureDetail starts with the basic fault XML and
    	// setDetails appends the stack and action XML after it.
    	boolean canShowDetailedErrors = canShowDetailedErrors();
    	if(!canShowDetailedErrors){
    		m_failureDetail = faultDetail.asXML();
    	}
    	
    	if(ex != null)
        {
    		setDetails(busException, canShowDetailedErrors, getDetailedError(ex));
        }

        // The action spec is attached even when it failed to parse, in its raw encoded form.
        if(m_actionSpec != null)
        {     	
        	setDetails(busException, canShowDetailedErrors, getDetailedAction());
        }
        
        // Turn off the retry 
        setRetryFlag(faultDetail, false);
        
        return faultDetail;    
    }
    
    /**
     * Routes one detail block either into the fault's exception element or onto the end of the
     * failure detail string.
     */
    private void setDetails(Element busException, boolean canShowDetailedErrors, Element detail){
    	if(canShowDetailedErrors){
			busException.add(detail);
        }
		else{
			m_failureDetail += detail.asXML();
		}
    }
    
    private Element getDetailedAction()
    {
		Element detailedAction = DocumentHelper.createElement(BUS_MESSAGE);
		Element busMessageString = detailedAction.addElement(BUS_MESSAGE_STRING);
		// The parsed document is HTML-encoded, and so is a spec that failed to parse.
		busMessageString.addText("Detailed Action: \n" + ((m_actionDoc != null)? EncodingUtility.htmlencode(m_actionDoc.asXML()): EncodingUtility.htmlencode(m_actionSpec)) ); //$NON-NLS-1$
		// Level 0, unlike the stack trace block, which is level 1.
		Element busNestingLevel = detailedAction.addElement(BUS_NESTING_LEVEL);
		busNestingLevel.setText("0"); //$NON-NLS-1$
		return detailedAction;    	
    }
    
    /**
	 * Get detailed information about this exception
	 * 
	 * @param ex
	 *            system Exception that caused the problem
	 * @return Element w/ the detailed error messages 
	 */
	private Element getDetailedError(Exception ex)
	{
		Element detailedError = DocumentHelper.createElement(BUS_MESSAGE);
		Element busMessageString = detailedError.addElement(BUS_MESSAGE_STRING);
		// print the stack trace into it
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		
		// If this is an Action exception, just write the stack to the first controller
		// This will keep the viewer action exceptions from filling up with irrelevant stack details
		if(ex.getCause() != null && (ex.getClass() == ActionControllerException.class || ex.getClass() == ActionException.class))
		{
			simplifyRAPStackTrace(ex.getCause(), outStream);
		}
		else
		{
			ex.printStackTrace(new PrintStream(outStream));
		}
		busMessageString.addText("========= Stack Information: ==========\n" + outStream.toString()); //$NON-NLS-1$
		
		Element busNestingLevel = detailedError.addElement(BUS_NESTING_LEVEL);
		busNestingLevel.setText("1"); //$NON-NLS-1$
		return detailedError;
		
	}
	
	/**
	 * Keeps only the frames above the first frame whose class name contains
	 * ReportActionController. For example, frames [A, B, ReportActionController.run, C] become [A,
	 * B]. If no frame matches, the trace is printed unchanged.
	 */
	private void simplifyRAPStackTrace(Throwable exception, ByteArrayOutputStream outStream)
	{
		StackTraceElement[] trace = exception.getStackTrace();
		for(int i = 0; i < trace.length; i++)
		{
			if(trace[i].getClassName().contains("ReportActionController")) //$NON-NLS-1$
			{
				StackTraceElement[] newTrace = new StackTraceElement[i];
				// Copy the good elements to the new trace array
				for(int j = 0; j < i; j++)
				{
					newTrace[j] = trace[j];
				}
				// This replaces the throwable's own stack trace, so later prints of that cause
				// show the shortened trace as well.
				exception.setStackTrace(newTrace);
				break;
			}
		}
		// printStackTrace also prints any "Caused by" chain below this throwable, and that chain
		// is not shortened.
		exception.printStackTrace(new PrintStream(outStream));
	}
}
