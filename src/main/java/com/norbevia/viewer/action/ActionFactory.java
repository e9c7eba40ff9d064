package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.utility.MessageManager;

import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates Norbevia Viewer Actions 
 */
public class ActionFactory {

	private NorbeviaViewerServiceFactory m_serviceFactory = null;
	/**
	 * Static and shared by every factory; load() also adds entries found by reflection. Several
	 * names share one class (PageAction, SecondaryRequestAction), so the class alone does not tell
	 * which name was requested.
	 */
	private static ConcurrentHashMap<String, Constructor> m_actionClasses;

	//
	// statically initialize the lookup of action names to action class constructors
	//
	static {
		// Each class must have a public no-argument constructor. If one is missing, class
		// initialization fails and the factory cannot be used at all.
		m_actionClasses = new ConcurrentHashMap<String, Constructor>();

		// create lookup for the obvious action classes to instantiate
		try {
			m_actionClasses.put("run", RunAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("runInteractive", RunInteractiveAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("runSpecification", RunSpecificationAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("runPowerPlay", RunPowerPlayAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("runIcon", RunIconAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("firstPage", PageAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("nextPage", PageAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("previousPage", PageAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("lastPage", PageAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("reportAction", ReportAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("currentPage", PageAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("lastPage", PageAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("forward", SecondaryRequestAction.class.getConstructor((Class<?>[]) null));	
			m_actionClasses.put("back", SecondaryRequestAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("render", RenderAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("save", SecondaryRequestAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("saveAs", SaveAsAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("cancel", CancelAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("release", ReleaseAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("drill", DrillAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("edit", EditAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("addNotification", AddNotificationAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("cachedOutput", CachedOutputAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("deleteNotification", DeleteNotificationAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("deleteSubscription", DeleteSubscriptionAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("getContext", ContextAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("lineage", LineageAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("getObjectContext", GetObjectContextAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("getSubscriptionInfo", GetSubscriptionInfoAction.class.getConstructor((Class<?>[]) null));			
			m_actionClasses.put("new", NewAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("output", OutputAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("view", ViewAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("objectDefault", ObjectDefaultAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("getTransients", GetTransientsAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("getParameters", GetParametersAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("noop", NoOpAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("CMRequest", CMRequestAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("email", EmailAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("deleteAnnotation", DeleteAnnotationAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("getAnnotationInfo", GetAnnotationInfoAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("createAnnotation", CreateAnnotationAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("updateAnnotation", UpdateAnnotationAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("saveInDashboard", SaveInDashboardAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("modifyReport", ModifyReportAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("updateSavedReport", UpdateSavedReportAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("runLineageSpecification", RunLineageSpecificationAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("getInfoFromReportSpec", GetInfoFromReportSpecAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("buxDropReportOnCanvas", BuxDropReportOnCanvasAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("commentSave", CommentSaveAction.class.getConstructor((Class<?>[]) null));
			// Names whose class does not follow the "<Name>Action" pattern must be listed here,
			// because the reflection fallback would look for AuthoredDrillThroughAction,
			// UndoAction, RunBuxAction and so on.
			m_actionClasses.put("authoredDrillThrough", AuthoredDrillThrough2Action.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("undo", UndoRedoAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("runBux", BuxRunAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("buxRunSpecification", BuxRunSpecificationAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("buxRunSpec", BuxRunSpecAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("resetToOriginal", ResetToOriginalAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("buxView", BuxViewAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("bux", BuxAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("mobileScheduled", MobileScheduledAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("buxCopyPaste", BuxCopyPasteAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("getJSONLogs", GetJSONLogsAction.class.getConstructor((Class<?>[]) null));
			m_actionClasses.put("saveJSONLogs", SaveJSONLogsAction.class.getConstructor((Class<?>[]) null));
		}
		catch (NoSuchMethodException exception) {
			throw new ExceptionInInitializerError(exception);
		}
	}

	public ActionFactory(NorbeviaViewerServiceFactory serviceFactory)
		throws NorbeviaViewerException
	{
		m_serviceFactory = serviceFactory;
	}

	/**
	 * Registers the constructor to use for an action name.
	 * 
	 * @param action The action name.
	 * @param constructor The no-argument constructor of the action class.
	 */
	public synchronized static void setActionClass(String action, Constructor constructor)
	{
		m_actionClasses.put(action, constructor);
	}

	/**
	 * Create a Norbevia Viewer Action object.
	 * to be performed
	 * 
	 * @param state The Norbevia Viewer State object.
	 * 
	 * @return A Norbevia Viewer Action object.
	 * 
	 * @throws NorbeviaViewerException Thrown if a fatal error occurs.
	 */
	@SuppressWarnings("unchecked")
	public INorbeviaViewerAction load(INorbeviaViewerState state)
		throws NorbeviaViewerException
	{
		INorbeviaViewerAction action = null;
		String sAction = null;
		String sActionState = null;
		
		// A metadata-only fragment request ignores the action form fields entirely.
		if("meta-only".equals(state.getFormFieldAsString("frag-directive")))
		{
			// metadata-only request: use the no-op action
			action = new NoOpAction();
			action.initialize(state, m_serviceFactory);
		}
		else
		{
			sActionState = state.getFormFieldAsString("cv.actionState");
			sAction = state.getFormFieldAsString("ui.primaryAction");
			// The primary action is used only when both ui.primaryAction and cv.actionState are
			// non-empty; otherwise the state's own action applies. length() is called directly, so
			// both fields must come back non-null.
			if(sAction.length() == 0 || sActionState.length() == 0) {
				sAction = state.getAction();
			}
			action = load(sAction, state);
		}
		return(action);
	}
	
	/**
	 * Create a Norbevia Viewer Action object.
	 * to be performed
	 * 
	 * @param sAction The Action to retrieve from the action map.
	 * @param state The Norbevia Viewer State object.
	 * 
	 * @return A Norbevia Viewer Action object.
	 * 
	 * @throws NorbeviaViewerException Thrown if a fatal error occurs.
	 */
	@SuppressWarnings("unchecked")
	public INorbeviaViewerAction load(String sAction, INorbeviaViewerState state)
		throws NorbeviaViewerException
	{
		INorbeviaViewerAction action = null;

		Constructor	actionConstructor = null;
		try
		{
			// An empty action name runs the object's default action; this also keeps the
			// reflection path from ever seeing "".
			if ("".equals(sAction))
			{
				actionConstructor = ObjectDefaultAction.class.getConstructor((Class<?>[]) null);
			}
			// a 'run' action uses the interactive run action when sorting or
			// expand/collapse is enabled, unless interactive loading is turned off
			else if (	(!NorbeviaViewerDispatcherHandler.isSortEnabled(state) && !NorbeviaViewerDispatcherHandler.isExpandCollapseEnabled()) ||
						!"run".equals(sAction) ||
						"false".equals(state.getObject("LOAD_INTERACTIVE_ACTION"))
						)
			{
				actionConstructor = m_actionClasses.get(sAction);
			}
			else {
				actionConstructor = RunInteractiveAction.class.getConstructor((Class<?>[]) null);
			}
				
			
			// actions not in the lookup are located by class name using
			// reflection (java.lang.Class.forName) as a fallback
			if (null == actionConstructor) {
				actionConstructor = loadUsingReflection(sAction);

				// add the constructor found to the lookup so reflection
				// is not needed for this action again

				if (actionConstructor != null) {
					m_actionClasses.put(sAction, actionConstructor);
				}
			}

			// Any failure here, including an unknown name (ClassNotFoundException from
			// reflection), a constructor error or an initialize error, ends in throwActionError.
			action = (INorbeviaViewerAction)actionConstructor.newInstance((Object[]) null);
			action.initialize(state, m_serviceFactory);
		}	
		catch(Exception e)
		{
			// The message names sAction, the action that was actually requested, which may have
			// come from ui.primaryAction.
			throwActionError(e, sAction, state);
		}
		// throwActionError always throws, so a null action is never returned.
		return action;
	}
	
	@SuppressWarnings("unchecked")
	public Constructor loadUsingReflection(String sAction)
		throws Exception
	{
		// Derives the class from the name: first letter upper-cased, "Action" appended, looked up
		// in com.norbevia.viewer.action. Example: "foo" becomes com.norbevia.viewer.action.FooAction.
		char[] acAction = sAction.toCharArray();
		acAction[0] = Character.toUpperCase(acAction[0]);
		String sActionClass = new String(acAction) + "Action";
		
		// Retrieve class
		Class actionClass = (Class.forName("com.norbevia.viewer.action." + sActionClass));
		
		// return constructor
		return actionClass.getConstructor((Class<?>[]) null);
	}

	
	/**
	 * Always throws. MessageManager is initialized first so the localized RV_ACTION_ERROR text is
	 * available even on the earliest failure. The message is that text, " : " and the action name,
	 * and it wraps the original exception.
	 */
	public void throwActionError(Exception e, String action, INorbeviaViewerState state)
		throws NorbeviaViewerException
	{
		if(!MessageManager.isInitialized())
		{
			MessageManager.initialize();
		}
		
		NorbeviaViewerException norbeviaViewerException =  new NorbeviaViewerException(state.getBusEnvelope(), MessageManager.convert("RV_ACTION_ERROR", NorbeviaViewerDispatcherHandlerState.getProductLocale(state)) + " : " + action, e);
	
		throw norbeviaViewerException;
	}
}
