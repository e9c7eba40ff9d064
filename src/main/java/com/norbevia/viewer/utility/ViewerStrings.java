/*
 * Gathers the fixed strings the viewer shares: HTTP header names and line separators, placeholder
 * tokens, browser variable names, response formats, option and advanced-property keys, XPath
 * expressions for reading service responses, and trace message text. Nearly every member is a
 * static final String with a constant initializer, so the compiler copies its value into each
 * class that uses it, and reading it does not load this class. BUS_CONTEXT is the exception: a
 * dom4j call builds it when this class initializes, so using it needs dom4j and BIBusEnvelope at
 * run time. The nested Value and TRACE classes group literal values and log message text.
 */
package com.norbevia.viewer.utility;

import com.norbevia.pogo.pdk.BIBusEnvelope;

import org.dom4j.DocumentHelper;
import org.dom4j.QName;

/**
 * Being abstract, the class cannot be instantiated directly, so its members are reached only
 * through static references; a subclass would just inherit the same constants.
 */
public abstract class ViewerStrings
{

	public static final String EMPTY_STRING = "";
	public static final String SPACE = " ";
	public static final String JSON_START = "{";
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	public static final String COMMA = ",";
	public static final String SEMI_COLON = ";";

	/**
	 * UTF-8 is a charset every Java platform must support, so this name can go straight to
	 * String.getBytes, new String or Charset.forName without an unsupported-encoding failure.
	 */
	public static final String CHARACTER_SET = "UTF-8";
	/**
	 * The content-coding token that HTTP uses both in the Accept-Encoding request header and in
	 * the Content-Encoding response header named below.
	 */
	public static final String GZIP = "gzip";

	/**
	 * HTTP treats header names case-insensitively, so these spellings follow convention, and a
	 * plain equals against a name received from a client may miss a differently cased spelling.
	 */
	public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	public static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
	public static final String HEADER_CONTENT_LENGTH = "Content-Length";
	public static final String HEADER_IE_XSS = "X-XSS-Protection";
	/**
	 * Vary lists the request headers a cache must take into account, so a response whose encoding
	 * depends on Accept-Encoding names that header here.
	 */
	public static final String HEADER_VARY = "Vary";
	/**
	 * In HTTP/1.1 each header line ends with a carriage return and a line feed. The doubled form
	 * that follows is that ending plus the empty line that closes the header block, so anything
	 * written after it is the message body.
	 */
	public static final String HEADER_SEPARATOR = "\r\n";
	public static final String HEADER_NEW_LINE = "\r\n\r\n";

	/**
	 * Both placeholders wrap a word in four hash marks on each side, so a literal search must use
	 * the whole token, hashes included; searching for the inner word alone could also hit ordinary
	 * text.
	 */
	public static final String SOAP_ATTACHMENT_PLACEHOLDER = "####attachmentPlaceHolder####";
	public static final String END_TIME_PLACEHOLDER = "####endTimePlaceHolder####";
	public static final String TOOLBAR_SPEC_MESSAGE_FILE = "resourceBundle";

	public static final String JS_VIEWER_VAR_NAME = "oCV";
	/**
	 * Joining two constants still gives a compile-time constant: "window." plus "oCV" yields
	 * "window.oCV", a global reached through the browser's window object. The selection-controller
	 * pair below works the same way and gives "window.oCVSC".
	 */
	public static final String JS_VIEWER_VAR_REF = "window." + JS_VIEWER_VAR_NAME;
	public static final String JS_SELECTION_CONTROLLER_VAR_NAME = "oCVSC";
    public static final String JS_SELECTION_CONTROLLER_VAR_REF = "window." + JS_SELECTION_CONTROLLER_VAR_NAME;
	public static final String RESPONSE_FORMAT_IWIDGET = "iWidget";
	public static final String RESPONSE_FORMAT_FRAGMENT = "fragment";
	public static final String RESPONSE_FORMAT_MOBILE_SCHEDULED = "mobileScheduled";
	/**
	 * This is the HTML5 doctype; HTML reads doctype names without regard to case, so the
	 * upper-case HTML spelling is valid.
	 */
	public static final String HTML_DOCTYPE = "<!DOCTYPE HTML>";
	public static final String SEARCH_PATH = "searchPath";
	public static final String MOBILE = "mobile";

	public static final String RAP_TIME = "RAP_TIME";
	public static final String OM_CLASS_INTERACTIVE_REPORT = "interactiveReport";
	public static final String OPTION_VERTICAL_ELEMENTS = "verticalElements";
	
	/**
	 * Of these calculation names, only subtraction, division and percent difference have a
	 * SwapOrder variant. Their results depend on operand order, while swapping the operands of
	 * addition or multiplication leaves the result unchanged.
	 */
	public static final String QOS_CALCULATION_ADDITION = "AdditionCalculation";
	public static final String QOS_CALCULATION_SUBTRACTION = "SubtractionCalculation";
	public static final String QOS_CALCULATION_SUBTRACTION_SWAP_ORDER = "SubtractionCalculationSwapOrder";
	public static final String QOS_CALCULATION_MULTIPLICATION = "MultiplicationCalculation";
	public static final String QOS_CALCULATION_DIVISION = "DivisionCalculation";
	public static final String QOS_CALCULATION_DIVISION_SWAP_ORDER = "DivisionCalculationSwapOrder";
	public static final String QOS_CALCULATION_PERCENT_DIFFERENCE = "PercentDifferenceCalculation";
	public static final String QOS_CALCULATION_PERCENT_DIFFERENCE_SWAP_ORDER = "PercentDifferenceCalculationSwapOrder";
	public static final String QOS_MULTIPLE_MEASURE_DIMENSION_CALCULATIONS = "MULTIPLE_MEASURE_DIMENSION_CALCULATIONS";
	public static final String QOS_VALUE_EXPRESSIONS_REF_MULTIPLE_HIERARCHIES_OF_SAME_DIMENSION = "VALUE_EXPRESSIONS_REF_MULTIPLE_HIERARCHIES_OF_SAME_DIMENSION";
	
	/**
	 * The annotation actions come in two parallel sets of New, Edit and Delete; the second set for
	 * widgets differs only by Widget inserted before Annotation.
	 */
	public static final String ANNOTATION_NEW = "NewAnnotation";
	public static final String ANNOTATION_EDIT = "EditAnnotation";
	public static final String ANNOTATION_DELETE = "DeleteAnnotation";

	public static final String ANNOTATION_WIDGET_NEW = "NewWidgetAnnotation";
	public static final String ANNOTATION_WIDGET_EDIT = "EditWidgetAnnotation";
	public static final String ANNOTATION_WIDGET_DELETE = "DeleteWidgetAnnotation";
	
	public static final String POWERPLAY8_OPTION_SUFFIX = "_pp";
	
	/**
	 * The parameter-name form below puts "generic." in front of this whole identifier and leaves
	 * it otherwise unchanged, with no escaping of its colon, slashes or hash.
	 */
	public static final String GENERIC_CACHE_CONTEXT_OPTION = "http://developer.norbevia.com/ceba/constants/contentManagerCacheOptionEnum#context";
	public static final String GENERIC_CACHE_CONTEXT_OPTION_PARAM_NAME = "generic." + GENERIC_CACHE_CONTEXT_OPTION;
	/**
	 * Each option identifier has the shape of a URI whose fragment after the hash names the enum
	 * member. The flash-chart and accessibility identifiers are also embedded as text in the XPath
	 * expressions below.
	 */
	public static final String SYSTEM_OPTION_ENUM_FLASH_CHART = "http://developer.norbevia.com/ceba/constants/systemOptionEnum#flashCharts";
	public static final String SYSTEM_OPTION_ENUM_ACCESSIBILITY = "http://developer.norbevia.com/ceba/constants/systemOptionEnum#accessibilityFeatures";
	
	public static final String BIDIRECTIONAL_ENABLED_OPTION = "http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#biDirectionalFeaturesEnabled";	
	/**
	 * The base-text-direction option takes one of the three values that follow. They share one
	 * prefix and differ only in the fragment: LTR, RTL or Auto.
	 */
	public static final String BASE_TEXT_DIRECTION_OPTION = "http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#baseTextDirection";
    public static final String BASE_TEXT_DIRECTION_LTR="http://developer.norbevia.com/ceba/constants/baseTextDirectionEnum#LTR";
    public static final String BASE_TEXT_DIRECTION_RTL="http://developer.norbevia.com/ceba/constants/baseTextDirectionEnum#RTL";
    public static final String BASE_TEXT_DIRECTION_AUTO="http://developer.norbevia.com/ceba/constants/baseTextDirectionEnum#Auto";
    
    public static final String TEMPORARY_OBJECT_LOCATION_ENUM_SERVER_FILE_SYSTEM ="http://developer.norbevia.com/ceba/constants/temporaryObjectLocationEnum#serverFileSystem";
    public static final String TEMPORARY_OBJECT_LOCATION_ENUM_CONTENT_STORE ="http://developer.norbevia.com/ceba/constants/temporaryObjectLocationEnum#contentStore";

	// XPaths selecting the value of a named system option inside an options response
	public static final String CONFIG_ACCESSIBILITY_XPATH = "*[local-name()='value']/*[local-name()='value']/*[local-name()='item' and ./*[local-name()='name'] = '" + SYSTEM_OPTION_ENUM_ACCESSIBILITY + "']/*[local-name()='value']";
	/**
	 * Each step tests local-name() rather than a prefixed name, so the path matches whatever
	 * namespace or prefix the response uses. It walks value, value, then the item whose name child
	 * equals the option identifier, and selects that item's value child. The identifier is spliced
	 * in between single quotes, so it must not contain an apostrophe. The accessibility expression
	 * above is identical apart from its identifier.
	 */
	public static final String CONFIG_FLASHCHARTS_XPATH = "*[local-name()='value']/*[local-name()='value']/*[local-name()='item' and ./*[local-name()='name'] = '" + SYSTEM_OPTION_ENUM_FLASH_CHART + "']/*[local-name()='value']";

	/**
	 * Unlike the expressions around it, these steps use plain names. In XPath 1.0 an unprefixed
	 * name matches only elements with no namespace, so title is found only when value, item and
	 * title are all unqualified.
	 */
	public static final String ORIGINAL_REPORT_LOCATION_CMRESPONSE_TITLE_XPATH = "value/item/title";

	public static final String ORIGINAL_REPORT_LOCATION_CMRESPONSE_DEFAULTNAME = "defaultName";
	public static final String ORIGINAL_REPORT_LOCATION_CMRESPONSE_ANCESTORS = "ancestors";
		
	public static final String BASE_REPORT_MODIFICATION_TIME = "baseReportModificationTime";
	public static final String ORIGINAL_REPORT_LOCATION = "originalReportLocation";
	public static final String ORIGINAL_REPORT_LOCATION_UNAVAILABLE = "Unavailable";
		
	/**
	 * The separator is three characters: a space, a greater-than sign and a space. Placed between
	 * "Folder" and "Report" it gives "Folder > Report". String.split can take it as is, because
	 * neither character has a special meaning in a regular expression.
	 */
	public static final String ORIGINAL_REPORT_LOCATION_SPLIITER = " > ";
	public static final String LIMITED_INTERACTIVE_MODE = "limitedInteractiveMode";
	public static final String DELAYED_LOADING_EXECUTION_PARAMS = "delayedLoadingExecutionParams";
	public static final String VIEWER_JSON_LOGS_OBJ_NAME = "ViewerJSONLogs";
	public static final String CREATION_TIME = "creationTime";

	/**
	 * Starts at any child element of the context node, then goes down through result, details and
	 * the item whose xsi:type is 'bus:asynchDetailParameters', ending at its unprefixed item
	 * children. The xsi prefix must be bound in the namespace context used for evaluation. The
	 * attribute value is matched as literal text, so a response that uses a prefix other than bus
	 * for that namespace will not match.
	 */
	public static final String GETPARAMETERS_XPATH = "./*/*[local-name()='result']/*[local-name()='details']/*[local-name()='item'][@xsi:type='bus:asynchDetailParameters']/*[local-name()='parameters']/item";
	public static final String TOOLBAR_ATTRIB_SHOW_ON_FAULT = "showOnFault";
	public static final String BUX_OBJECT_ENABLE_TOOLBAR_ON_FAULT = "enableToolbarOnFault";
	
	/**
	 * Follows the same walk as the parameters path but stops at the item typed as context. Here
	 * the item step itself has no prefix, so it matches only an item element with no namespace.
	 */
	public static final String BUS_ASYNCHDETAILCONTEXT_XPATH = "./*/*[local-name()='result']/*[local-name()='details']/item[@xsi:type='bus:asynchDetailContext']";
	/**
	 * createQName runs when the class initializes and pairs the local name context with the
	 * namespace URI from BIBusEnvelope. dom4j therefore identifies the element by name plus
	 * namespace, whatever prefix the document gives it.
	 */
	public static final QName BUS_CONTEXT = DocumentHelper.createQName("context", BIBusEnvelope.NS_BUS);
	public static final String BUX_STATE_OBJECT_PARAMETERS = "parameters";	

	// Advanced properties strings
	public static final String ADVANCED_PROPERTY_PRIMARY_WAIT_THRESHOLD = "ViewerPrimaryWaitThreshold";
	public static final String ADVANCED_PROPERTY_SECONDARY_WAIT_THRESHOLD = "ViewerSecondaryWaitThreshold";
	/**
	 * The key text here differs from the constant's name, which is also true of several keys
	 * below; configuration must hold the quoted value, not the constant name.
	 */
	public static final String ADVANCED_PROPERTY_MASHUP_PROXY = "VIEWER_WIDGET_PROXY_CONTEXT_ROOT";
	public static final String ADVANCED_PROPERTY_PORTLET_MB_READ_LIMIT = "VIEWER_PORTLET_BUFFER_MB_READ_LIMIT";
	public static final String ADVANCED_PROPERTY_NATIVE_COMPRESSION = "VIEWER_NATIVE_COMPRESSION";
	public static final String ADVANCED_DISABLE_IE_XSS_CHECK = "VIEWER_DISABLE_IE_XSS_CHECK";	
	/**
	 * The constant says DEFAULT_WRAP while the key ends in DEFAULT_NOWRAP.
	 */
	public static final String ADVANCED_PROPERTY_FREEZE_DEFAULT_WRAP = "VIEWER_JS_FREEZE_DEFAULT_NOWRAP";
	public static final String ADVANCED_PROPERTY_CACHE_LIFECYCLE = "VIEWER_CACHE_LIFECYCLE";
	public static final String ADVANCED_PROPERTY_CACHE_CLEANUP_INTERVAL = "VIEWER_CACHE_CLEANUP_INTERVAL";
	public static final String ADVANCED_PROPERTY_THREAD_LOCK_TIMEOUT = "VIEWER_THREAD_LOCK_TIMEOUT";
	public static final String ADVANCED_PROPERTY_ENABLE_OLD_PORTLET_BEHAVIOR = "VIEWER_ENABLE_OLD_PORTLET_BEHAVIOR";
	public static final String ADVANCED_PROPERTY_USE_SAVED_OUTPUT_CACHE_DISABLED = "VIEWER_USE_SAVED_OUTPUT_CACHE_DISABLED";
	public static final String ADVANCED_PROPERTY_USE_REST_API_DISABLED = "VIEWER_USE_REST_API_DISABLED";

	public static final String PROPERTY_MAXIMUM_THREAD_POOL_SIZE = "maximumPoolSize";
	public static final String PROPERTY_FRAGMENT_BUFFER_SIZE = "fragmentBufferSize";

	public static final String ADVANCED_PROPERTY_CW_BACKWARDS_COMPATIBLE_DRILL = "VIEWER_CW_BACKWARDS_COMPATIBLE_DRILL";
	public static final String ADVANCED_PROPERTY_CW_CHANGE_DISPLAY_RESTORE_PRIMARY_LAYOUT = "VIEWER_CW_CHANGE_DISPLAY_RESTORE_PRIMARY_LAYOUT";
	/**
	 * The constant says FRAGMENT_TOOLBAR while the key says PORTLET_TOOLBAR.
	 */
	public static final String ADVANCED_PROPERTY_PASS_FRAGMENT_TOOLBAR_STATE_ON_DRILLTHROUGH = "VIEWER_PASS_PORTLET_TOOLBAR_STATE_ON_DRILLTHROUGH";
	/**
	 * This key and enableVisCoach use camel case, unlike the VIEWER_ keys in upper case around
	 * them.
	 */
	public static final String ADVANCED_PROPERTY_ENABLE_SAVED_OUTPUT_TOOLBAR_PRINT = "enableSavedOutputToolbarPrint";

	public static final String ADVANCED_PROPERTY_ENABLE_SORT = "VIEWER_ENABLE_SORT";
	public static final String ADVANCED_PROPERTY_DISABLE_SECONDARY_SORT_FOR_LISTS = "VIEWER_DISABLE_SECONDARY_SORT_FOR_LISTS";
	public static final String ADVANCED_PROPERTY_PAGING = "VIEWER_PAGING";
	public static final String ADVANCED_PROPERTY_RAP_TIMER = "VIEWER_CW_RAP_TIMER";
	/**
	 * The constant names a request to send, but the key is VIEWER_TO_LOCALIZE_LABEL.
	 */
	public static final String ADVANCED_PROPERTY_SEND_LOCALIZE_LABEL_REQUEST = "VIEWER_TO_LOCALIZE_LABEL";
	public static final String ADVANCED_PROPERTY_HIDE_INFO_BAR = "VIEWER_JS_HIDE_INFO_BAR";
	public static final String ADVANCED_PROPERTY_HIDE_INFO_ON_EXPORT = "VIEWER_HIDE_INFO_BAR_ON_EXPORT";
	public static final String ADVANCED_PROPERTY_HIDE_COMMENTS_ON_EXPORT = "VIEWER_HIDE_COMMENTS_ON_EXPORT";
	public static final String ADVANCED_PROPERTY_DRILL_CONTEXT = "VIEWER_DRILL_CONTEXT";
	public static final String ADVANCED_PROPERTY_ENABLE_EXPAND_COLLAPSE = "VIEWER_JS_ENABLE_EXPAND_COLLAPSE";
	public static final String ADVANCED_PROPERTY_ENABLE_LOGGER = "VIEWER_LOGS";			
	/**
	 * The key adds REQ and reads VIEWER_USE_GET_PARAMS_REQ_FOR_FILTERITEM, which the constant name
	 * leaves out.
	 */
	public static final String ADVANCED_PROPERTY_USE_GET_PARAMS_FOR_FILTERITEM = "VIEWER_USE_GET_PARAMS_REQ_FOR_FILTERITEM";
	public static final String ADVANCED_PROPERTY_CW_RETAIN_DETAIL_FILTERS_FROM_REPORT_WIDGET_IN_SELECT_VALUE_FILTER_DLG = "VIEWER_CW_RETAIN_DETAIL_FILTERS_FROM_REPORT_WIDGET_IN_SELECT_VALUE_FILTER_DLG";
	/**
	 * The key has no CW part and ends in IGNORE_UI_NAME_ON_URL, so searching configuration for the
	 * constant name will not find it.
	 */
	public static final String ADVANCED_PROPERTY_CW_IGNORE_POSSIBLE_SPOOFED_UI_NAME = "VIEWER_IGNORE_UI_NAME_ON_URL";

	public static final String LOAD_INTERACTIVE_ACTION = "LOAD_INTERACTIVE_ACTION";
	

	//capabilities
	public static final String CAN_RECEIVE_DETAILED_ERRORS_CAPABILITY = "canReceiveDetailedErrors";		
	/**
	 * Capability names are camel-case words, distinct from the advanced-property keys above.
	 */
	public static final String RESTORE_OLD_DRILL_CHART_BEHAVIOR = "restoreOldDrillChartBehavior";
	public static final String USE_ALTERNATE_ERRORCODE_RENDERING = "useAlternateErrorCodeRendering";
	
	public static final String ADVANCED_PROPERTY_VISCOACH_ENABLED = "enableVisCoach";
	/**
	 * The enableVisCoach values are the digit strings "0" to "3". They compare as text, so "1"
	 * matches only "1" and not "01" or " 1".
	 */
	public static final String ADVANCED_PROPERTY_VISCOACH_VALUE_DISABLED="0";
	public static final String ADVANCED_PROPERTY_VISCOACH_VALUE_V1="1";
	public static final String ADVANCED_PROPERTY_VISCOACH_VALUE_V2="2";
	public static final String ADVANCED_PROPERTY_VISCOACH_VALUE_V3="3";
	
	public static final String RSUIPROFILE = "rsuiprofile";
	/**
	 * The rsuiprofile values are lower case, so String.equals would not match "BUA" against bua.
	 */
	public static final String RSUIPROFILE_VALUE_BUA = "bua";
	public static final String RSUIPROFILE_VALUE_ALL = "all";
	public static final String RSUIPROFILE_VALUE_PRO  = "pro";

	public static final String JS_MISSING_MEMBER_EXCEPTION = "bMissingMemberException";
	public static final String JS_MISSING_MEMBER_CAN_EDITCONTENT  = "bCanEditContent";
	public static final String JS_MISSING_MEMBER_HAS_PARAMETERS  = "bHasParameters";
	
    /**
     * This key uses a dotted form, while the verbose-mode key beside it uses camel case.
     */
    public static final String ADVANCED_PROPERTY_ZIPI_ENABLED = "DISP.zipi.enabled";
    public static final String ADVANCED_PROPERTY_ZIPI_VERBOSE = "CWZipiVerboseMode";
    
    public static final String DRILL_THROUGH_FORMAT = "drillThroughFormat";

    /**
     * These lower-case texts are the same ones Boolean.toString produces and the same as TRUE and
     * FALSE at the top. The leading underscore is needed because true and false are reserved
     * literals in Java and cannot name a field; none needs no such change.
     */
    public static class Value
	{
		public static final String _true = "true";
		public static final String _false = "false";
		public static final String none = "none";
	}

	/**
	 * Trace text falls into three groups: severity prefixes, a system property name and fixed
	 * messages naming a step. Most messages end in a space, so detail appended after them stays
	 * separated.
	 */
	public static class TRACE
	{
		/**
		 * This is a system property key, not a separator. System.getProperty with it returns the
		 * platform line ending, such as "\n" on Linux or "\r\n" on Windows.
		 */
		public static final String LINE_SEPARATOR = "line.separator";
		/**
		 * Each severity prefix ends in a space, so "VIEWER ERROR " followed by "timeout" reads
		 * "VIEWER ERROR timeout".
		 */
		public static final String ERROR = "VIEWER ERROR ";
		public static final String WARNING = "VIEWER WARNING ";
		public static final String INFO = "VIEWER INFO ";   
		
		/**
		 * These paired messages report a delayedOutput being added to or removed from the hash.
		 */
		public static final String REMOVE_FROM_HASH = "Removed delayedOutput from hash ";
		public static final String ADD_TO_HASH = "Added delayedOutput to hash ";
		public static final String EXECUTING_SOAP_REQUEST = "Executing SOAP request ";
		public static final String EXECUTING_SOAP_REQUEST_DONE = "SOAP request done ";		
		public static final String CONVERSATION_CONTEXT_ID = "Conversation cotext ID ";
		public static final String RELEASE_CONVERSATION_CONTEXT_ID = "Release called for conversation context ID ";
		public static final String CVX_HANDLER_CALLED = "CVX handler called ";
		public static final String CVX_HANDLER_FINISHED = "CVX handler finished ";

		public static final String PREPROCESSMESSAGECONTEXT_CALLED = "preProcessMessageContext function called ";
		public static final String PREPROCESSMESSAGECONTEXT_DONE = "preProcessMessageContext function done ";
		public static final String CREATEDISPATCHERHANDLERSTATE_CALLED = "createDispatcherHandlerState function called ";
		public static final String CREATEDISPATCHERHANDLERSTATE_DONE = "createDispatcherHandlerState function done ";
		/**
		 * Unlike most messages here, this one has no trailing space, so appended text runs
		 * straight on. The same holds for the setMessageContextProperties,
		 * handleConnectionCleanup, handleException called and done, and handled-by-other-thread
		 * messages.
		 */
		public static final String CREATEDISPATCHERHANDLERSTATE_FOUND_CACHED_STATE = "createDispatcherHandlerState function found cached state";		
		public static final String CREATEDISPATCHERHANDLERSTATE_SAVED_CACHED_STATE = "createDispatcherHandlerState function saved state ";		
		public static final String GETDELAYEDSTATE_CALLED = "getDelayedState function called ";
		public static final String GETDELAYEDSTATE_DONE = "getDelayedState function done ";
		public static final String GETDELAYEDSTATE_CANCEL_REQUEST = "getDelayedState function cancelling/releasing request ";		
		public static final String GETDELAYEDSTATE_NO_STATE_FOUND = "getDelayedState function no state found on delayedOutput ";				
		/**
		 * This message covers a delayedOutput that left the hash after being found but before it
		 * could be locked.
		 */
		public static final String GETDELAYEDSTATE_REMOVED_FROM_HASH_BEFORE_LOCK = "getDelayedState function delayedOutput removed from hash before lock could be done ";		
		public static final String MERGEFORMFIELDS_CALLED = "mergeFormFields function called ";
		public static final String MERGEFORMFIELDS_DONE = "mergeFormFields function done ";
		public static final String INITORGETDELAYEDOUTPUT_CALLED = "initOrGetDelayedOutput function called ";
		public static final String INITORGETDELAYEDOUTPUT_DONE = "initOrGetDelayedOutput function done ";
		public static final String INITORGETDELAYEDOUTPUT_RETURNING_CACHED_OUTPUT = "initOrGetDelayedOutput function returning cached output ";
		public static final String INITORGETDELAYEDOUTPUT_HTTP_NO_DELAYED_OUTPUT = "initOrGetDelayedOutput function asked to return delayedOutput but wasn't found in hash ";
		public static final String INITORGETDELAYEDOUTPUT_CREATING_CACHED_OUTPUT = "initOrGetDelayedOutput function creating delayedOutput ";
		public static final String INITORGETDELAYEDOUTPUT_HANDLED_BY_OTHER_THREAD = "initOrGetDelayedOutput function report execution handled by iWidget http thread";
		
		public static final String DUPLICATE_KEY = "Duplicate key ";
		public static final String HANDLEREQUEST_CALLED = "handleRequest function called ";
		public static final String HANDLEREQUEST_DONE = "handleRequest function done ";
		/**
		 * The message text records the outcome it reports: on a thread-lock fault the client gets
		 * a working response instead of an error.
		 */
		public static final String HANDLEREQUEST_LOCK_ERROR_RETURNING_WORKING = "handleRequest function thread lock fault detected, returning a 'working' response back to client. ";
		public static final String HANDLEREQUEST_FOUND_DELAYEDOUTPUT = "handleRequest function delayedOutput in cache found ";
		public static final String HANDLEREQUEST_DELAYEDOUTPUT_HAD_EXCEPTION = "handleRequest function delayedOutput contained an expection ";
		public static final String HANDLERESPONSE_CALLED = "handleResponse function called ";
		public static final String HANDLERESPONSE_DONE = "handleResponse function done ";
		public static final String HANDLERESPONSE_SAVING_DELAYEDOUTPUT = "handleResponse function saving delayedOutput ";		
		public static final String HANDLERESPONSE_WORKING = "handleResponse function status is working ";
		public static final String HANDLERESPONSE_WORKING_RESPONSE = "handleResponse function got response from working request ";
		public static final String HANDLERESPONSE_WORKING_LOOP_FAULT = "handleResponse function fault from working loop ";
		public static final String HANDLERESPONSE_REQUEST_RELEASED_BY_USER = "handleResponse function request released/cancelled by user ";
		public static final String HANDLERESPONSE_REQUEST_COMPLETE = "handleResponse function request complete ";
		public static final String HANDLERESPONSE_IWIDGET_HTTP_REQUEST = "handleResponse function iWidget http request ";
		public static final String SETMESSAGECONTEXTPROPERTIES_CALLED = "setMessageContextProperties function called";
		public static final String SETMESSAGECONTEXTPROPERTIES_DONE = "setMessageContextProperties function done";
		public static final String DELAYED_OUTPUT_INFO = "delayedOutput info ";
		public static final String HANDLECONNECTIONCLEANUP_CALLED = "handleConnectionCleanup function called";
		public static final String HANDLECONNECTIONCLEANUP_DONE = "handleConnectionCleanup function done";
		public static final String HANDLECONNECTIONCLEANUP_RELEASE_CONNECTIONS = "handleConnectionCleanup function releasing connections";
		public static final String HANDLEEXCEPTION_CALLED = "handleException function called";
		public static final String HANDLEEXCEPTION_DONE = "handleException function done";
		public static final String HANDLEEXCEPTION_NO_STATE = "handleException function called with no state. Exception might have happened while building the state. ";
		public static final String HANDLEEXCEPTION_CANCELLING_THREAD = "handleException function called with a cancel thread status. ";
		public static final String HANDLEEXCEPTION_DUPLICATE_KEY = "handleException function called by a duplicate key fault. ";		
		public static final String HANDLEEXCEPTION_LOCK_FAULT = "handleException function called by a lock thread fault. ";
		public static final String SETFAULT_CALLED = "setFault function called ";
		public static final String SETFAULT_DONE = "setFault function done ";
		public static final String FINALCLEANUP_CALLED = "finalCleanup function called ";
		public static final String FINALCLEANUP_DONE = "finalCleanup function done ";
		public static final String LOCK_CALLED = "lock function called ";
		public static final String LOCK_DONE = "lock function done, lock succeeded ";
		/**
		 * The lock messages tell a fresh lock apart from a repeat call by the thread that already
		 * holds it. The unlock messages likewise separate the correct thread from a wrong one.
		 */
		public static final String LOCK_CALLED_ALREADY_LOCKED = "lock function called, but current thread already has lock ";		
		public static final String UNLOCK_CALLED = "unlock function called ";
		public static final String UNLOCK_DONE = "unlock function done. Unlock succeeded ";
		
		public static final String UNLOCK_CALLED_CORRECT_THREAD = "unlock function called on correct thread ";
		public static final String UNLOCK_CALLED_INCORRECT_THREAD = "unlock function called on wrong thread ";
		
		/**
		 * The cleanup-thread pair reports either an expired delayedOutput or more time allowed for
		 * it.
		 */
		public static final String CLEANUP_THREAD_TIME_EXPIRED = "cleanupThread delayedOutput time has experied ";
		public static final String CLEANUP_THREAD_INCREASE_TIME = "cleanupThread increasing allowed time for delayedOutput ";
	}
}
