/*
 * Holds string constants naming request parameters, form fields and similar keys. Nested classes
 * group keys under a dotted prefix such as "cv.", "ui." or "widget.", while Value and
 * WidgetItemSet hold unprefixed text. The class has no methods and no state beyond these
 * constants. Each one is a compile-time constant, which Java copies into every class that reads
 * it, so after a value changes every caller must be recompiled or it keeps the old text. The
 * value, not the field name, is the key text, and several fields differ from their values.
 */
package com.norbevia.viewer.utility;

/**
 * Serves as a repository for commonly used form fields or request parameters. 
 *
 */
public final class FormFields {
	
	/**
	 * Like most top-level keys here, the value repeats the field name exactly, with no prefix.
	 */
	public static final String hasAVSChart = "hasAVSChart";
	
	public static final String filter = "filter";
	public static final String parameterValues = "parameterValues";
	public static final String gdPromptAnswers = "gdPromptAnswers";
	/**
	 * Distinct from UI._drillThroughTargetParameterValues, whose text carries the "ui." prefix;
	 * the two constants are not interchangeable.
	 */
	public static final String drillThroughTargetParameterValues = "drillThroughTargetParameterValues";
	public static final String promptOnRerun = "promptOnRerun";
    public static final String executionPrompt = "executionPrompt";
	
	public static final String modelPath = "modelPath";
	public static final String packageBase = "packageBase";
	/**
	 * The value is hyphenated, so a search for the field name will not find this key in non-Java
	 * text.
	 */
	public static final String fragDirective = "frag-directive";
	public static final String lastLocaleSaved = "lastLocaleSaved";
	
	/**
	 * Same text as WidgetItemSet.SAVED_REPORT_NAME, so either constant yields the identical key.
	 */
	public static final String savedReportName = "savedReportName";
	/**
	 * Same text as WidgetItemSet.ORIGINAL_REPORT.
	 */
	public static final String originalReport = "originalReport";
	/**
	 * The underscore is part of the key text.
	 */
	public static final String reportpart_id = "reportpart_id";
	public static final String baseReportAvailable = "baseReportAvailable";	
	
	public static final String bux = "bux";
	public static final String baseReportSearchPath = "baseReportSearchPath";
	public static final String baseReportObjectClass = "baseReportObjectClass";
	/**
	 * Differs from WidgetItemSet.FLEXPARAM_PROPERTIES, whose text is "flexParam_properties".
	 */
	public static final String flexParamProperties = "flexParamProperties";
	/**
	 * Same text as WidgetItemSet.LIMITED_INTERACTIVE_MODE.
	 */
	public static final String limitedInteractiveMode = "limitedInteractiveMode";
	
	public static final String widgetOldStoreID = "widgetOldStoreID";
	public static final String CMRequest = "CMRequest";
	public static final String widgetStoreID = "widgetStoreID";
	public static final String rv_drillOption = "rv_drillOption";
	public static final String rv_drillparams = "rv_drillparams";
	public static final String rv_drillRefQuery = "rv_drillRefQuery";
	/**
	 * Distinct from UI._reRunObj, whose text is "ui.reRunObj".
	 */
	public static final String reRunObj = "reRunObj";	
	public static final String metaDataModelModificationTime = "metaDataModelModificationTime"; 
	public static final String initialized = "initialized";
	public static final String cmLastModelSearchPath = "cmLastModelSearchPath";
	/**
	 * The "m_" prefix belongs to the key text itself, here and in m_session and m_sessionConv
	 * below.
	 */
	public static final String m_tracking = "m_tracking";
	public static final String mainTracking = "mainTracking";
	public static final String mainConversation = "mainConversation";
	public static final String reuseResults = "reuseResults";
	/**
	 * The value uses a hyphen and does not match WidgetItemSet.DASHBOARD_ID, whose text is
	 * "dashboardID".
	 */
	public static final String dashboard_id = "dashboard-id";
	public static final String executionParameters = "executionParameters";
	
	public static final String m_session = "m_session";
	public static final String m_sessionConv = "m_sessionConv";
	
	public static final String lang = "lang";
	public static final String productLocale = "productLocale";
	public static final String rs_aliases = "rs_aliases";
	public static final String HTML5PromptControls = "HTML5PromptControls";
	
	public static final String specificationType ="specificationType";
	public static final String savedFlashChartOption ="savedFlashChartOption";
	public static final String CV_jsID = "CV_jsID";
	
	
	/**
	 * These three keys are upper-case text, unlike the camel-case keys around them.
	 */
	public static final String VIEWER_PROMPT = "VIEWER_PROMPT";
	public static final String CAN_DRILL_THROUGH = "CAN_DRILL_THROUGH";
	public static final String CAN_EXPLORE = "CAN_EXPLORE";
	public static final String generatedOutput = "generatedOutput";

	public static final String reportPrompts = "reportPrompts";
	public static final String viewerReportPrompts = "viewerReportPrompts";
	
	/**
	 * The hyphenated value "frag-id" again differs from the field name.
	 */
	public static final String frag_id = "frag-id";
	public static final String globalViewerTransient = "globalViewerTransient";
	public static final String originalParameters = "originalParameters";
	public static final String model = "model";
	public static final String cmQueryModelMetadataModelSearchPath = "cmQueryModelMetadataModelSearchPath";
	public static final String cmQueryModelReportName = "cmQueryModelReportName";
	public static final String	app = "app";
	/**
	 * Distinct from CV._contextInfo, whose text is "cv.contextInfo".
	 */
	public static final String	contextInfo = "contextInfo";
	public static final String	savedEnv = "savedEnv";
	public static final String	savedReport = "savedReport";
	public static final String	dfemail = "dfemail";
	public static final String reportModificationTime = "reportModificationTime";
	public static final String metadataInformationURI = "metadataInformationURI";
	public static final String glossaryURI = "glossaryURI";
	public static final String	contextMenu = "contextMenu";	
	public static final String	debug = "debug";
	public static final String	openReportFromClipboard = "openReportFromClipboard";
	public static final String	bpmRestURI = "bpmRestURI";
	/**
	 * The field is bAction, but the key text is "b_action".
	 */
	public static final String	bAction = "b_action";
	
		
	public static final String lockFault = "lockFault";
	public static final String container = "container";
	public static final String XMLOutput = "XMLOutput";
	
	
	public static final String uiSpecAddedFromRun = "uiSpecAddedFromRun";
	public static final String protectParameters = "protectParameters";

	
	/**
	 * Every value in this class starts with "cv."; most continue with the field name, but
	 * reloadProperties, webContent and _contextInfo do not match their suffixes exactly.
	 */
	public static class CV	
	{
		public static final String detachRelease = "cv.detachRelease";
		public static final String responseFormat = "cv.responseFormat";
		public static final String rsProfile = "cv.rsProfile";
		public static final String objectPermissions = "cv.objectPermissions";
		public static final String updateDataFilters = 	"cv.updateDataFilters";
		public static final String actionContext = "cv.actionContext";
		public static final String compressedFormFields = "cv.compressedFormFields";
		/**
		 * Distinct from Widget.id, whose text is "widget.id".
		 */
		public static final String id = "cv.id";
		public static final String actionState = "cv.actionState"; 
		public static final String previousSession = "cv.previousSession";
		public static final String reuseConversation= "cv.reuseConversation";
		public static final String reUseConversationParameterValues = "cv.reUseConversationParameterValues";
		/**
		 * Differs from Context.selection, whose text is "context.selection"; the enclosing class
		 * decides the key.
		 */
		public static final String selection = "cv.selection";
		public static final String _contextInfo = "cv.contextInfo";
		public static final String drill = "cv.drill";
		public static final String useAjax = "cv.useAjax";
		public static final String commentId = "cv.commentId";
		public static final String commentDesc = "cv.commentDesc";
		public static final String commentLayoutId = "cv.commentLayoutId";
		public static final String metatdata = "cv.metatdata";
		public static final String context = "cv.context";
		/**
		 * The three filterContext keys share the "cv.filterContext_" stem and differ only in the
		 * last word.
		 */
		public static final String filterContext_prompts  = "cv.filterContext_prompts";
		public static final String filterContext_sliders  = "cv.filterContext_sliders";
		public static final String filterContext_filter = "cv.filterContext_filter";
		public static final String executePermission = "cv.executePermission";
		public static final String previousReports = "cv.previousReports";
		public static final String ignoreState= "cv.ignoreState";
		/**
		 * Distinct from Fragment.transientSpecMap, whose text is "fragment.transientSpecMap".
		 */
		public static final String transientSpec = "cv.transientSpec";
		public static final String toolbar = "cv.toolbar";
		public static final String contextmenu = "cv.contextmenu";
		
		public static final String annotationData = "cv.annotationData";
		public static final String showFaultPage = "cv.showFaultPage";
		
		public static final String catchLogOnFault = "cv.catchLogOnFault";
		public static final String fragmentEvent = "cv.fragmentEvent";
		public static final String promptForDownload = "cv.promptForDownload";
		
		public static final String useAsynchReportOutput = "cv.useAsynchReportOutput";
		public static final String header ="cv.header";
		public static final String navlinks ="cv.navlinks";
		
		public static final String disableBrowserHotkeyPageNavigation = "cv.disableBrowserHotkeyPageNavigation";
		
		
		
		public static final String banner ="cv.banner";
		/**
		 * After the prefix the key text is all lower case, unlike the field name;
		 * WidgetItemSet.WEBCONTENT is the unprefixed "webcontent".
		 */
		public static final String webContent ="cv.webcontent";
		/**
		 * Distinct from WidgetItemSet.GATEWAY, the unprefixed "gateway".
		 */
		public static final String gateway ="cv.gateway";
		
		public static final String keepWindowOpen = "cv.keepWindowOpen";
		/**
		 * The key text is "cv.reload", shorter than the field name suggests.
		 */
		public static final String reloadProperties   = "cv.reload";
		public static final String delayedKey 		  = "cv.delayedKey";
		public static final String outputKey 		  = "cv.outputKey";	
		public static final String waitForResponse = "cv.waitForResponse";
		
		public static final String buxCurrentUserRole = "cv.buxCurrentUserRole";
		public static final String buxRTStateInfo = "cv.buxRTStateInfo";

		public static final String reportWidth    = "cv.reportWidth";
		public static final String reportHeight   = "cv.reportHeight";

    /**
     * Despite the shallower indentation, this field and the three after it still belong to CV,
     * whose closing brace follows createCallback, so their values keep the "cv." prefix.
     */
    public static final String useRAPDrill = "cv.useRAPDrill";
    
	public static final String jsonLogs = "cv.jsonLogs";

	public static final String drillServiceOnly = "cv.drillServiceOnly";
    
	public static final String createCallback = "cv.createCallback";
	}

	
	/**
	 * Keys with the "rap." prefix; reportInfo and getReportInfo are separate keys despite their
	 * shared stem.
	 */
	public static class RAP 
	{
		public static final String state = "rap.state";
		public static final String reportInfo = "rap.reportInfo";
		public static final String parametersInfo = "rap.parametersInfo";
		public static final String getReportInfo = "rap.getReportInfo";
	}


	/**
	 * Keys with the "rv." prefix.
	 */
	public static class RV 
	{
		public static final String annotationName = "rv.annotationName";
		public static final String annotationDescription = "rv.annotationDescription";
	}
	

	/**
	 * Keys with the "email." prefix.
	 */
	public static class Email 
	{
		public static final String options = "email.options";
		public static final String method = "email.method";
		


	}
		
	/**
	 * Keys with the "qs." prefix; dorelease keeps its all-lower-case spelling in the text.
	 */
	public static class QS 
	{
		public static final String dorelease = "qs.dorelease";	
	    public static final String addParameterValues = "qs.addParameterValues";
	    public static final String firstRun = "qs.firstRun";      
		public static final String template = "qs.template";
		public static final String limitedDataMode = "qs.limitedDataMode";
		public static final String needsUpdate = "qs.needsUpdate";
		
	}
	
	/**
	 * Every value starts with "ui." followed by the field name minus any leading underscore, so
	 * _drillThroughTargetParameterValues and _reRunObj give keys distinct from the top-level
	 * fields with the same stem.
	 */
	public static class UI 
	{
		public static final String objectClass = "ui.objectClass";
		public static final String _drillThroughTargetParameterValues = "ui.drillThroughTargetParameterValues";
		public static final String conversation = "ui.conversation";
		public static final String name = "ui.name";
		public static final String routingServerGroup = "ui.routingServerGroup";
		public static final String action = "ui.action";
		/**
		 * Differs from Fragment.object, whose text is "fragment.object".
		 */
		public static final String object = "ui.object";
		public static final String primaryAction = "ui.primaryAction";
		public static final String MetadataInfo = "ui.MetadataInfo";
		public static final String _reRunObj = "ui.reRunObj";
		public static final String spec = "ui.spec";
		public static final String savedOutputSearchPath = "ui.savedOutputSearchPath";		
		public static final String command = "ui.command";
		public static final String reportVersion = "ui.reportVersion";
		public static final String subaction = "ui.subaction";
		/**
		 * Differs from Context.format, whose text is "context.format".
		 */
		public static final String format = "ui.format";
		/**
		 * Differs from Run.outputLocale, whose text is "run.outputLocale", so the class qualifier
		 * chooses the key.
		 */
		public static final String outputLocale = "ui.outputLocale";
		public static final String outputFormat = "ui.outputFormat";
		public static final String bookmark = "ui.bookmark";
		public static final String contentLocale = "ui.contentLocale";
		public static final String hide = "ui.hide";
		public static final String reportDrop = "ui.reportDrop";
	
		public static final String username = "ui.username";
		public static final String backURL = "ui.backURL";
		public static final String postBack = "ui.postBack";
		public static final String burstKey= "ui.burstKey";
		public static final String windowtitleformat= "ui.windowtitleformat";
		
		
		public static final String windowtitleaction= "ui.windowtitleaction";
		public static final String reuseWindow= "ui.reuseWindow";
		
		public static final String preserveRapTags= "ui.preserveRapTags";
	}
	
	/**
	 * Holds only the "run." counterpart of UI.outputLocale.
	 */
	public static class Run 
	{
		public static final String outputLocale = "run.outputLocale";
	}
	
	/**
	 * Keys with the "context." prefix.
	 */
	public static class Context 
	{
		public static final String format = "context.format";
		public static final String type = "context.type";
		public static final String selection = "context.selection";
	}
	
	//Authored drill fields
		public static class AuthoredDrill
		{
			public static final String request = "authoredDrill.request";
			/**
			 * Holds the same text as request, so both constants name one key and either can be
			 * used to read it.
			 */
			public static final String requestx = "authoredDrill.request";

		}
		
		
	/**
	 * Keys with the "fragment." prefix.
	 */
	public static class Fragment
	{
		public static final String waitForPromptValues = "fragment.waitForPromptValues";
		public static final String object = "fragment.object";
		
		// Instructs each fragment or widget which channel to listen for prompt values.
		public static final String promptChannel = "fragment.promptChannel";
		
		//Instructs the main report which channel to share the prompt values
		public static final String sharePromptValues = "fragment.sharePromptValues";
		// included in the URI to inform the widget to compare prompt values only by the names, not the values
		public static final String matchOnParameterNameOnly = "fragment.matchOnParameterNameOnly";		
		/**
		 * The drill and authored-drill settings below each pair a share key with a channel key,
		 * four distinct keys in all.
		 */
		public static final String shareDrillEvents = "fragment.shareDrillEvents";
		public static final String drillChannel = "fragment.drillChannel";
		public static final String shareAuthoredDrillEvents = "fragment.shareAuthoredDrillEvents";
		public static final String authoredDrillChannel = "fragment.authoredDrillChannel";
		
		public static final String outputHint = "fragment.outputHint";
		public static final String height = "fragment.height";

		public static final String transientSpecMap = "fragment.transientSpecMap";

	}
	
	/**
	 * Its only constant is the bare "rs", with no prefix, and it is distinct from the top-level
	 * rs_aliases key.
	 */
	public static class Value 
	{
		public static final String rs = "rs";
	}
	
	/**
	 * Inside FormFields an unqualified System now means this nested class, so code added here that
	 * needs the standard class must write java.lang.System.
	 */
	public static class System 
	{
		public static final String flashChart = "system.flashChart";
	}
	
	/**
	 * Keys with the "widget." prefix; itemSet is "widget.itemSet" and shares no text with the
	 * WidgetItemSet keys.
	 */
	public static class Widget
	{
		public static final String globalPromptInfo = "widget.globalPromptInfo";
		public static final String reloadToolbar = "widget.reloadToolbar";
		public static final String promptParametersRetrievedOnDrop = "widget.promptParametersRetrievedOnDrop";
		public static final String runFromSavedOutput = "widget.runFromSavedOutput";
		public static final String openingSavedWidget = "widget.openingSavedWidget";
		public static final String isSavedReport = "widget.isSavedReport";
		public static final String runReport = "widget.runReport";
		public static final String itemSet = "widget.itemSet";
		public static final String id = "widget.id";
		/**
		 * Differs from WidgetItemSet.USER_PARAMS, whose text is "userParams".
		 */
		public static final String userParameters = "widget.userParameters";
		public static final String forceRunSpec = "widget.forceRunSpec";
		public static final String forceGetParameters ="widget.forceGetParameters";
		
	}
		
		/**
		 * Upper-case field names with unprefixed text; some of that text equals top-level keys,
		 * namely originalReport, savedReportName and limitedInteractiveMode.
		 */
		public static class WidgetItemSet
		{
		  public static final String ORIGINAL_REPORT = "originalReport";
		  public static final String ORIGINAL_REPORT_PART = "originalReportPart";
		  public static final String SAVED_REPORT_PATH="savedReportPath";
		  public static final String SAVED_REPORT_NAME="savedReportName";
		  public static final String FLEXPARAM_PROPERTIES="flexParam_properties";
		  public static final String FLEXPARAM_PROMPT_DATA="flexParam_promptData";
		  public static final String VIEWER_PROPERTIES="viewerProperties";
		  public static final String GATEWAY="gateway";
		  public static final String WEBCONTENT="webcontent";
		  public static final String SPECIFICATION="specification";

		  public static final String DASHBOARD_ID = "dashboardID";
		  public static final String SAVED_OUTPUT_SEARCHPATH ="savedOutputSearchPath";
		  public static final String MOST_RECENT_SAVED_OUTPUT ="mostRecentSavedOutput";
		  public static final String LIMITED_INTERACTIVE_MODE = "limitedInteractiveMode";
		  public static final String SLIDER_IDS = "sliderIDs";
		  /**
		   * RAP_REPORT_INFO_VERSION and RAP_REPORT_INFO are distinct texts, and neither carries
		   * the "rap." prefix of RAP.reportInfo.
		   */
		  public static final String RAP_REPORT_INFO_VERSION = "rapReportInfoVersion";
		  public static final String RAP_REPORT_INFO = "rapReportInfo";
		  public static final String  VERSION = "version";
		  public static final String USER_ROLE = "userRole";
		  public static final String USER_PARAMS = "userParams";
		}








}
