/*
 * Starts timers and creates markers through ZipiAPI for viewer actions, but only while the
 * DISP.zipi.enabled config flag is on. The state-based doZIPI picks the action name and reads the
 * state's info XML. doZIPI_with_infoStr parses that XML through XMLUtility. The Node-based doZIPI
 * then reads the dashboard search path, dashboard title and widget title under RTStateInfo, starts
 * a timer named "cv."+action with the widget title as its object path, and may create a marker.
 * Callers end the returned timer with stopZipiTimer. The shared state is a lazily created
 * singleton and a static set of actions that suppress markers.
 */
package com.norbevia.viewer.utility;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.ibm.cognos.pogo.zipi.MarkerType;
import com.ibm.cognos.pogo.zipi.ZipiAPI;
import com.ibm.cognos.pogo.zipi.ZipiTimer;

import java.util.HashSet;
import java.util.Set;

import org.dom4j.Node;

public class ZIPIUtility
{

	private static final String RUNTIME_STATE_INFO = "RTStateInfo"; //$NON-NLS-1$
	private static final String RUNTIME_STATE_INFO_DB_TITLE = "dbTitle"; //$NON-NLS-1$
	private static final String RUNTIME_STATE_INFO_DB_SEARCHPATH = "dbSearchPath"; //$NON-NLS-1$
	private static final String RUNTIME_STATE_INFO_WIDGETTITLE = "widgetTitle"; //$NON-NLS-1$
	
	private static ZIPIUtility _instance = null;

	/**
	 * Checked against the state's own action even when an explicit action name overrides it. So an
	 * explicit "drill" while the state action is "wait" still starts a timer but creates no
	 * marker.
	 */
	private static Set<String> actions_to_skip_gestures = new HashSet<String>(2);
	static
	{
		actions_to_skip_gestures.add("runBux");
		actions_to_skip_gestures.add("wait");
		actions_to_skip_gestures.add("modifyReport");
	}
	
	private ZIPIUtility()
	{}

	/**
	 * The instance is created on the first call and reused after that.
	 */
	public static ZIPIUtility getInstance()
	{
		if( _instance == null )
			_instance = new ZIPIUtility();
		return _instance;
	}


	/**
	 * A non-null actionName wins over the state's action. The result is null when the state is
	 * null, when both names are null or empty, or when later checks fail.
	 */
	public ZipiTimer doZIPI(NorbeviaViewerDispatcherHandlerState norbeviaViewerState, String actionName, boolean isMarkerNeeded)
	{
		if( norbeviaViewerState != null )
		{
			String stateActionName = norbeviaViewerState.getAction();
			String uiAction = (actionName != null) ? actionName : stateActionName;
			if( uiAction != null && uiAction.length() > 0 )
			{
				final String infoXML = norbeviaViewerState.getBUXRTStateInfo();
				// Timing is requested only when the state carries non-empty info XML.
				return doZIPI_with_infoStr(uiAction, infoXML, (infoXML != null) && (infoXML.length() > 0), isMarkerNeeded && ! actions_to_skip_gestures.contains(stateActionName));
			}
		}
		return null;
	}

	/**
	 * Blank or whitespace-only info gives null before any parsing. A parse failure yields a null
	 * Document, which the Node-based doZIPI treats as nothing to time, so it also returns null.
	 */
	public ZipiTimer doZIPI_with_infoStr(String actionName, final String infoXML, boolean isZIPINeeded, boolean isMarkerNeeded)
	{
		Node eleInfoXML = null;
		if( infoXML != null && infoXML.trim().length() > 0 )
		{
			eleInfoXML = XMLUtility.createXMLDocument(infoXML);
			return doZIPI(actionName, eleInfoXML, isZIPINeeded, isMarkerNeeded);
		}
		return null;

	}
	
	public boolean isZIPIEnablded()
	{
		return NorbeviaViewerDispatcherHandler.getConfigValues().getBoolean("DISP.zipi.enabled"); //$NON-NLS-1$
	}
	
	public ZipiTimer doZIPI(String actionName, Node infoXML, boolean isZIPINeeded, boolean isMarkerNeeded)
	{
		ZipiTimer timer = null;
		// All four conditions must hold; otherwise no timer is started and null is returned.
		if( isZIPIEnablded() && isZIPINeeded && infoXML != null && actionName != null )
		{
			String widgetTitle = ""; //$NON-NLS-1$
			String dbSearchPath = ""; //$NON-NLS-1$
			String dbTitle = ""; //$NON-NLS-1$
			Node stateInfoNode = infoXML.selectSingleNode(RUNTIME_STATE_INFO);
			if( stateInfoNode != null )
			{
				Node searchPathNode = stateInfoNode.selectSingleNode(RUNTIME_STATE_INFO_DB_SEARCHPATH);
				// The dashboard title is read only when a search path node exists; without one,
				// dbTitle stays empty.
				if( searchPathNode != null )
				{
					dbSearchPath = searchPathNode.getText();
					Node titleNode = stateInfoNode.selectSingleNode(RUNTIME_STATE_INFO_DB_TITLE);
					if( titleNode != null )
					{
						dbTitle = titleNode.getText();
					}
				}
				Node widgetTitleNode = stateInfoNode.selectSingleNode(RUNTIME_STATE_INFO_WIDGETTITLE);
				if( widgetTitleNode != null )
				{
					widgetTitle = widgetTitleNode.getText();
				}
			}
			
			timer = doZipiTimer(actionName, widgetTitle);
			if( isMarkerNeeded )
			{
				MarkerType type = MarkerType.DASHBOARD;
				// The literal text "null" counts as missing. In that case the marker becomes ADHOC
				// and uses the title as its path: a search path of "null" with title "Sales" gives
				// an ADHOC marker with path "Sales".
				if( dbSearchPath == null || dbSearchPath.trim().length() == 0 || dbSearchPath.equals("null"))
				{
					dbSearchPath = dbTitle;		
					type = MarkerType.ADHOC;
				}
				ZipiAPI.createMarker(type, actionName, dbTitle, dbSearchPath);
			}
		}
		return timer;
	}
	

	/**
	 * Returns null while disabled; otherwise the object path comes from the envelope's form
	 * values.
	 */
	public ZipiTimer doZipiTimer(String actionName, BIBusEnvelope biBusEnvelope)
	{
		if( isZIPIEnablded() )
			return doZipiTimer(actionName, getObjectPath(biBusEnvelope));
		else
			return null;
	}

	public String getObjectPath(BIBusEnvelope biBusEnvelope)
	{
		// Prefers the widgetTitle form value and falls back to ui.object. The result is null when
		// neither is present.
		String objectPath = biBusEnvelope.getFormValue("widgetTitle");
		if(objectPath == null) 
			objectPath = biBusEnvelope.getFormValue("ui.object");
		return objectPath;
	}

	private ZipiTimer doZipiTimer(String actionName, String widgetTitle)
	{
		// The timer name gets the "cv." prefix, so action "run" gives "cv.run".
		ZipiTimer timer = ZipiAPI.startTimer("cv." + actionName);
		timer.setObjectPath(widgetTitle);
		return timer;
	}
	
	public void stopZipiTimer(ZipiTimer timer)
	{
		// A null timer is ignored, so callers can pass doZIPI's result straight in without
		// checking.
		if( timer != null )
		{
			timer.stop();
		}
	}
	
}
