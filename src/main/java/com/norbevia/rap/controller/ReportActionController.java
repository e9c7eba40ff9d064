/*
 * Parses an actions XML document and applies each child element of its root to a RAPReport. Each
 * action is offered to the V5 action set and then to the V5 info action set, and the first set
 * that supports the name applies it. getInfo instead runs only the first getInfoAction through the
 * info set. Every call replaces the shared parsed-actions field. The viewer logger's timed event
 * starts at the top of a call and ends at normal return and before each ActionControllerException
 * raised after parsing.
 */
package com.norbevia.rap.controller;

import com.norbevia.rap.actions.BaseActionSet;
import com.norbevia.rap.actions.ReportInfo;
import com.norbevia.rap.actions.v5actionset.V5ActionSet;
import com.norbevia.rap.actions.v5infoactionset.V5InfoActionSet;
import com.norbevia.rap.exceptions.ActionControllerException;
import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.RAPLogger;
import com.norbevia.viewer.utility.DebugLogger;
import com.norbevia.viewer.utility.XMLUtility;
import com.norbevia.viewer.utility.ZIPIUtility;
import com.ibm.cognos.pogo.zipi.ZipiTimer;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Applies actions to a report specification.
 */

public final class ReportActionController implements
		IReportActionController 
{
	/**
	 * Passed as all three arguments when the timed event starts and again when it ends, so the two
	 * calls must match.
	 */
	private static final String RAP_TIMING_KEY = "RAP";
	// we will keep one copy of the v5 action set allocated for the lifetime of the object
	private V5ActionSet _v5ActionSet = null;
	private V5InfoActionSet _v5InfoActionSet = null;
	
	/**
	 * Replaced by initialize each time applyActions or getInfo gets past its early checks, then
	 * read by the code that follows.
	 */
	private Document _actionsDocument = null;
	
	private INorbeviaServiceRequest _norbeviaServiceInterface = null;
	
	private ReportActionState _state = new ReportActionState();
	
    private DebugLogger _viewerLogger = null;
	/**
	 * Reset at the end of each applyActions run whose actions all succeed, then set only when the
	 * actions root has run exactly "false"; case matters, so "FALSE" leaves it false.
	 */
	private boolean _callerSetRunFalse = false;
		
	public ReportActionController( )
	{
		this( null );
	}
	
	public ReportActionController( INorbeviaServiceRequest busRequest )
	{
		_v5ActionSet = new V5ActionSet();
		_norbeviaServiceInterface = busRequest;
		_v5InfoActionSet = new V5InfoActionSet();
	}
	
	public INorbeviaServiceRequest getNorbeviaServiceInterface()
	{
		return _norbeviaServiceInterface;
	}
	
	public String getReportActionStateAsString() {
		return _state.getState();
	}
	public ReportActionState getReportActionState() {
		return _state;
	}
	public void setReportActionStateFromString(String sState) throws ActionException {
		_state.setState(sState);
	}
	
	public boolean getCallerSetRunFalse()
	{
		return _callerSetRunFalse;
	}
	
	/**
	 * Apply one or more actions to the given report specification.
	 * 
	 * reportSpec should be a V5X specification.
	 * The modified report specification is returned.
	 * @param reportSpecXML The reportSpec xml
	 * @param actionsXML The actions xml
	 * @return The modified report specification
	 * @throws ActionControllerException
	 */
	public String applyActions(String reportSpecXML, String actionsXML) throws ActionControllerException
	{
		// A null or empty spec is returned as is, without parsing the spec or the actions.
		if(reportSpecXML == null || reportSpecXML.length() == 0)
			return reportSpecXML;
		
		RAPReport rapReport = new RAPReport(reportSpecXML);
		
		applyActions(rapReport, actionsXML);
		
		return rapReport.getDOM().asXML();
	}
	
	public void applyActions(RAPReport rapReport, String actionsXML) throws ActionControllerException
	{
		// A report with no DOM is left alone: the actions are not parsed and the run flag keeps
		// its last value.
		if( ! rapReport.isReportInitialized() )
			return;

		if (getViewerLogger() != null)
			getViewerLogger().startTimedEvent(RAP_TIMING_KEY, RAP_TIMING_KEY, RAP_TIMING_KEY );
		
		initialize(actionsXML);
		
		List<BaseActionSet> actionSetList = new ArrayList<BaseActionSet>();
		actionSetList.add(_v5ActionSet);
		actionSetList.add(_v5InfoActionSet);
	
		
		// now apply each action that was supplied in the actions parameter.
		Element actionsRoot = _actionsDocument.getRootElement();
		List<Element> l = actionsRoot.elements();
		for(int i = 0; i< l.size(); i++){
			boolean bActionApplied = false;
			Element currentAction = l.get(i);
			
			// Without a name attribute the tag name is used, so <drill/> becomes the action
			// "drill".
			String actionName = currentAction.attributeValue("name");
			if (actionName == null)
				actionName = currentAction.getName();

			if (rapReport.getRAPTimer() != null)
				rapReport.getRAPTimer().addEventTiming("begin action: " + actionName);
			
            // The ZIPI timer may be null; the finally block stops it only when one was returned.
            ZipiTimer timer = ZIPIUtility.getInstance().doZIPI(actionName,
            		currentAction, isZipiNeeded(currentAction),true);
            try {

            	for (BaseActionSet actionSet : actionSetList) {
            		// Each set gets this controller before the support check, so an applied action
            		// can reach the service interface and state.
            		actionSet.setReportActionController(this);

            		// List order decides ties: the V5 action set handles a name before the info
            		// set is asked.
            		if (actionSet.isActionSupported(actionName)) {
            			actionSet.applyAction(rapReport, actionName, currentAction);
            			bActionApplied = true;
            			break;
            		}
            	}

            	// An unsupported name ends the timed event and fails with that name, while actions
            	// earlier in the list stay applied to the DOM.
            	if (!bActionApplied) {
            		if (getViewerLogger() != null)
            			getViewerLogger().endTimedEvent( RAP_TIMING_KEY );
            		throw new ActionControllerException(actionName);
            	}
            } catch (ActionException exception) {
            	if (getViewerLogger() != null)
            		getViewerLogger().endTimedEvent( RAP_TIMING_KEY );

            	RAPLogger.error(exception, this.getClass());
            	throw new ActionControllerException(exception);
            } finally {
            	if(timer!=null){
            		timer.stop();
            	}
            }           
            
        }
		_callerSetRunFalse = false;
		if( "false".equals(actionsRoot.attributeValue("run")) )
		{
			_callerSetRunFalse = true;
		}
		
		if (getViewerLogger() != null)
			getViewerLogger().endTimedEvent(RAP_TIMING_KEY );
	}
	
	/**
	 * ZIPI detail is wanted only when ZIPI is on, and then only if verbose mode is set or the
	 * action has a selection child in any namespace.
	 */
	private boolean isZipiNeeded(Element currentAction){
        boolean isNeeded = false;
        if (ZIPIUtility.getInstance().isZIPIEnablded()){
            if (RAPConfigProperties.isVerboseZipi())
                isNeeded = true;
            else if (currentAction.selectSingleNode("*[local-name()='selection']") != null)
                isNeeded = true;
        }
        return isNeeded;
	}
	
	//This is just like apply actions, but with the action name always getInfo and don't need the run field
	public void getInfo(RAPReport rapReport, String actionsXML) throws ActionControllerException
	{
		if (getViewerLogger() != null)
			getViewerLogger().startTimedEvent(RAP_TIMING_KEY, RAP_TIMING_KEY, RAP_TIMING_KEY );
		
		initialize(actionsXML);

		V5InfoActionSet infoActionSet = _v5InfoActionSet;

		Element actionsRoot = _actionsDocument.getRootElement();
		// Only the first getInfoAction is used, and with none, ActionControllerException is
		// thrown. Unlike applyActions, the report is not checked for
		// initialization.
		List<Element> l = actionsRoot.elements("getInfoAction");
		// Without a getInfoAction child there is nothing to run, so the timed event ends and the
		// call fails.
		if (l.isEmpty())
		{
			if (getViewerLogger() != null)
				getViewerLogger().endTimedEvent(RAP_TIMING_KEY );
			throw new ActionControllerException();
		}
		
		Element currentAction = l.get(0);
		// Unlike applyActions there is no tag-name fallback, so the name may be null here.
		String actionName = currentAction.attributeValue("name");
		
		try 
		{
			// A report without info gets a fresh ReportInfo, and setReportInfo also hands it the
			// report's RAP timer.
			if (rapReport.getReportInfo() == null)
			{
				ReportInfo ri = new ReportInfo();
				rapReport.setReportInfo(ri);
			}
			infoActionSet.setReportActionController(this);
			infoActionSet.getInfo(rapReport, actionName, currentAction);
		} 
		catch (ActionException exception) 
		{
			if (getViewerLogger() != null)
				getViewerLogger().endTimedEvent(RAP_TIMING_KEY );
			
			throw new ActionControllerException(exception);
		}
		
		if (getViewerLogger() != null)
			getViewerLogger().endTimedEvent( RAP_TIMING_KEY );
	}
	
	
	private void initialize(String actionsXML) throws ActionControllerException
	{
		// A null document from parsing becomes an ActionControllerException, so callers never read
		// a missing document.
		_actionsDocument = XMLUtility.createXMLDocument(actionsXML);
		if(_actionsDocument == null)
			throw new ActionControllerException();
	}	
	
	
	public void setViewerDebugLogger(DebugLogger viewerLogger){
		_viewerLogger = viewerLogger;
	}
	
	public DebugLogger getViewerLogger(){
		return _viewerLogger;
	}
}
