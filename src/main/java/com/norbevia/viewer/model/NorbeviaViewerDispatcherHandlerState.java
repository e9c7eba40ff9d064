/*
 * Holds the state of one viewer dispatcher request. It reads the incoming bus envelope, validates
 * and rewrites its form fields, and sorts them into run options, parameter values and a
 * name-to-value map that the rest of the viewer reads through getFormFieldAsString. The
 * constructor runs initialization in a fixed order: fragment handling rewrites the envelope's form
 * fields before initializeFormFields copies them, and later steps read the copied map. After that,
 * the state unwraps and caches signed conversation, tracking and specification values when first
 * asked. It also keeps cookies from service responses to replay on later requests, tracks server
 * connections for release, and writes its contents as XML through getStateInfo.
 */
package com.norbevia.viewer.model;

import com.norbevia.developer.schemas.bibus._3.AsynchRequest;
import com.norbevia.developer.schemas.bibus._3.AsynchSpecification;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.ConversationContext;
import com.norbevia.developer.schemas.bibus._3.GenericOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.NameValue;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.RunOptionEnum;
import com.norbevia.developer.schemas.bibus._3.RunOptionLanguageArray;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.Specification;
import com.norbevia.developer.schemas.bibus._3.Tracking;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.NameValuePair;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.configuration.NorbeviaViewerBlacklist;
import com.norbevia.viewer.configuration.NorbeviaViewerSystemParams;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.controller.expeditor.DelayedOutput;
import com.norbevia.viewer.model.fragments.FragmentState;
import com.norbevia.viewer.model.marshallers.ConversationMarshaller;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.OptionMarshaller;
import com.norbevia.viewer.model.marshallers.ParametersMarshaller;
import com.norbevia.viewer.model.marshallers.PropEnumMarshaller;
import com.norbevia.viewer.model.marshallers.SearchPathMultipleObjectMarshaller;
import com.norbevia.viewer.utility.BrowserUtility;
import com.norbevia.viewer.utility.DebugLogger;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.utility.FragmentUtility;
import com.norbevia.viewer.utility.GlobalViewerTransient;
import com.norbevia.viewer.utility.IPFLogger;
import com.norbevia.viewer.utility.MessageManager;
import com.norbevia.viewer.utility.Protect;
import com.norbevia.viewer.utility.TransientSpec;
import com.norbevia.viewer.utility.URLValidator;
import com.norbevia.viewer.utility.XMLUtility;
import com.norbevia.xts.ext.XTSExt;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.mail.internet.InternetHeaders;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class NorbeviaViewerDispatcherHandlerState implements INorbeviaViewerState
{
	/**
	 * Request envelope that every initializer reads or rewrites; it stays null when the message
	 * context carries no "request.envelope" property.
	 */
	private BIBusEnvelope            	m_biBusEnvelope			= null;
	/**
	 * Form fields as the viewer sees them. initializeFormFields fills this with each non-empty
	 * field that has none of the routed prefixes and does not start with "_".
	 * getFormFieldAsString, setFormFieldFromString and getFormFields then read and write it, not
	 * the envelope.
	 */
	private HashMap<String, String> 	m_urlInterface 			= new HashMap<String, String>();
	/**
	 * Set by initializeCAMPassport only when the CAM header has a non-empty passport id. While
	 * null, processOutgoingFormFields leaves ui.spec unwrapped and getStateInfo writes no
	 * conversation or tracking.
	 */
	private CAMPassport 	         	m_camPassport			= null;
	private TransientSpec				m_transientSpec			= new TransientSpec(this);
	private GlobalViewerTransient		m_globalViewerTransient	= new GlobalViewerTransient();
	private ParameterValueManager    	m_parameterValueManager	= new ParameterValueManager();
	private OptionManager            	m_optionManager 		= new OptionManager();
	/**
	 * Built in the constructor from the userCapabilityCache header; stays null when the
	 * constructor skips initialization.
	 */
	private Capabilities             	m_capabilities  		= null;
	private NorbeviaViewerBlacklist    	m_norbeviaViewerBlacklist = null;
	private NorbeviaViewerSessionManager	m_norbeviaViewerSessionParams	= null;
	private IPFLogger					m_ipfLogger					= null;
	private DebugLogger               	m_debugLogger       		= null;
	/**
	 * Stays "" when neither cv.webcontent nor a session header is present; see
	 * initializeWebContentRoot.
	 */
	private String                    	m_sWebContentRoot			= "";
	/**
	 * Cached by getSpecification on first successful build; updateSpecificationContents changes
	 * its value in place.
	 */
	private AsynchSpecification       	m_asynchSpecification		= null;
	/**
	 * Connections added by addToCleanupList; releaseConnections releases each one and empties the
	 * list.
	 */
	private List                      	m_connectionCleanupList 	= new ArrayList();
	private InputStream					m_attachmentInputStream		= null;
	/**
	 * Arbitrary keyed objects; getStateInfo writes the String and Element values and marks other
	 * types as unknown.
	 */
	private HashMap						m_objects					= new HashMap();
	/**
	 * Cookie items from service responses, keyed by cookie name, so a later cookie with the same
	 * name replaces the earlier one.
	 */
	private HashMap<String, Element>	m_cookies		 			= new HashMap<String, Element>();
	private boolean						m_bIsBux					= false;
	/**
	 * Cache for getConversation; null means "not yet unmarshalled" until clearConversation or a
	 * failed unmarshal leaves it null again.
	 */
	private AsynchRequest				m_conversation				= null;
	private DelayedOutput				m_delayedOuptut				= null;
	private FragmentState 				m_fragmentState 			= new FragmentState();
	/**
	 * Starts true; processIncomingReportSpec turns it off for unencoded specs from users without
	 * canUseReportStudio.
	 */
	private boolean 					m_bAllowSpecModification	= true;
	private InternetHeaders				headers						= null;

	/**
	 * Initialization runs only when the context has an envelope and the dispatcher's config values
	 * are loaded. Otherwise capabilities, blacklist, debug logger and session manager stay null
	 * and the form field map stays empty. Exceptions from preference lookup, validation, the
	 * capability check or fragment state parsing abort construction.
	 */
	public NorbeviaViewerDispatcherHandlerState(MessageContext messageContext, NorbeviaViewerServiceFactory serviceFactory) throws NorbeviaViewerException
	{	
		m_biBusEnvelope = (BIBusEnvelope)messageContext.getProperty("request.envelope");
		if (m_biBusEnvelope != null && NorbeviaViewerDispatcherHandler.getConfigValues() != null)
		{
			m_debugLogger = new DebugLogger(m_biBusEnvelope);		
			m_debugLogger.log(m_biBusEnvelope, "input.xml", true, "input");

			// The conversation context is cleared after the input is logged and before validation
			// or any initializer reads the envelope.
			m_biBusEnvelope.clearConversationContext();
			// Validation sees the raw request form fields, before fragment state, transient spec
			// values or prompt-channel renaming change them.
			validateParameters(messageContext);

			// Check for user preferences
			checkForUserPreferences(serviceFactory);

			// The session manager receives this object while capabilities, passport, web root and
			// the form field map are still unset.
			m_norbeviaViewerSessionParams = new NorbeviaViewerSessionManager(serviceFactory,this);
			
			// The header element is found by local name whatever its namespace prefix; a missing
			// element is passed on as null.
			Element uic = (Element)m_biBusEnvelope.getBIBusHeader().selectSingleNode("*[local-name()='userCapabilityCache']");		
			m_capabilities = new Capabilities(uic);
			
			// Without canUseNorbeviaViewer, the request is rejected unless cv.responseFormat is "qs"
			// or "rs". Those formats continue here.
			if (NorbeviaViewerDispatcherHandler.getConfigValues().getBoolean("checkViewerCapability") 
					&& !m_capabilities.hasCapability("canUseNorbeviaViewer"))
			{
				if (m_biBusEnvelope.getFormValue("cv.responseFormat") == null ||
					!("qs".equals(m_biBusEnvelope.getFormValue("cv.responseFormat")) // need special handling for capability checks, synchronously return in qs not just C11n exception.
					||
					"rs".equals(m_biBusEnvelope.getFormValue("cv.responseFormat"))))
				{
                     throw new NorbeviaViewerException(getBusEnvelope(),MessageManager.convert("RV_SECURITY_EXCEPTION",getFaultLocale(getBusEnvelope())), null);					
				}
			}

			// order is important of these calls.
			initializeFragmentOptions();
			// initializeFragmentOptions must run first, because it adds and renames envelope form
			// fields. initializeFormFields copies those fields into the map and sets cv.id.
			// initializeWebContentRoot reads cv.webcontent from that map. initializeXslRunOptions
			// needs both the web root and cv.id.
			initializeFormFields();
			initializeWebContentRoot();
			initializeCAMPassport();
			initializeXslRunOptions();

			// Built last because getEnvironmentVariable reads cv.responseFormat and cv.gateway
			// from the form field map, which is only filled by now.
			m_norbeviaViewerBlacklist = new NorbeviaViewerBlacklist(this, BrowserUtility.getBrowser(getEnvironmentVariable("HTTP_USER_AGENT")));
		}
	}
	
	public void checkForUserPreferences(NorbeviaViewerServiceFactory serviceFactory) throws NorbeviaViewerException
	{
		Element preferenceVars = m_biBusEnvelope.getUserPreferenceVars();

		// The query runs only when a factory is given and the envelope has no preference variables
		// or an empty element. With a null factory the request's preferences, if any, are used as
		// they are.
		if(serviceFactory != null && (preferenceVars == null || preferenceVars.elements().size()==0))
		{

			// Get user preferences from CM
			IArgumentMarshaller[] arguments = new IArgumentMarshaller[2];
			// Queries the object at search path "~" and asks only for its searchPath property; the
			// needed preference variables come back in the response envelope's header.
			arguments[0] = new SearchPathMultipleObjectMarshaller(new SearchPathMultipleObject("~"));
			arguments[1] = new PropEnumMarshaller(new PropEnum[] { PropEnum.searchPath });

			INorbeviaViewerRequest cmRequest = serviceFactory.getService(NorbeviaViewerServiceFactory.CMSERVICEREQUEST);

			CMServerResponse cmResponse = (CMServerResponse)cmRequest.executeRequest("query", this, arguments, "");
			// A clone of the response's preference element is put on the request envelope, so
			// later getUserPreference calls read it.
			Element prefVars = (Element)cmResponse.getBusEnvelope().getUserPreferenceVars().clone();
			m_biBusEnvelope.setUserPreferenceVars(prefVars);
			// In masters mode the preferences are also kept as an object, which getStateInfo then
			// writes out under objects.
			if ( isMasters() )
				addObject( "userPrefs", m_biBusEnvelope.getUserPreferenceVars().asXML() );
		}
	}

	public void initializeFragmentOptions() throws NorbeviaViewerException
	{
		String sResponseFormat = m_biBusEnvelope.getFormValue("cv.responseFormat");
		// Fragment handling applies only when cv.responseFormat is exactly "fragment"; other
		// formats leave the envelope untouched here.
		if(sResponseFormat != null && "fragment".equals(sResponseFormat))
		{
			//on initial request, form frag object into ui.object to make all components load it
			if(m_biBusEnvelope.getFormValue("ui.object")==null)

			{
				// savedReport wins over fragment.object. For example, savedReport empty and
				// fragment.object "X" gives ui.object "X". Nothing is set if ui.object is already
				// present or both sources are empty.
				String sFragmentObject = m_biBusEnvelope.getFormValue("savedReport");
				if(sFragmentObject==null || sFragmentObject.length()==0)
					sFragmentObject = m_biBusEnvelope.getFormValue("fragment.object");
				if(sFragmentObject!= null && sFragmentObject.length()>0)
					m_biBusEnvelope.setFormField("ui.object", sFragmentObject);
			}
			String sDashboardState = m_biBusEnvelope.getFormValue("frag-state");
			String sIgnoreState = m_biBusEnvelope.getFormValue("cv.ignoreState");
			// Saved state is applied when frag-state is non-empty and cv.ignoreState is absent or
			// exactly "false"; "true" or any other value skips it.
			if( sDashboardState != null && sDashboardState.length() >0 && 
					(sIgnoreState==null || "false".equals(sIgnoreState)) )
			{				
				initialiazeFormFieldsFromState(sDashboardState);

			}
			// The transient spec fills p_ fields the request lacks. Then prompt-channel prefixes
			// are removed from p_ names. Then cleanEnvParams drops repeated name and value pairs.
			// All of this happens before initializeFormFields turns p_ fields into parameter
			// values.
			loadTransientSpec();
			convertParameterNames();
			cleanEnvParams();  //must be after conversion of parameter names and after any form fields are set
			//cleanup fragment.transientSpecMap so we only save combined transient specs going forward.
			if ( m_biBusEnvelope.getFormValue("fragment.transientSpecMap") != null )
				m_biBusEnvelope.setFormField("fragment.transientSpecMap", "");
			
			//'initialize' portal session info from portlet mode values.
			FragmentUtility.initPortalSessionField( this );
			
			//look for new parameters in this request and save them off.
			FragmentUtility.saveInitialParameterParams( this );
			
		}
	}

	//this method removes the url params that are duplicates of the saved env vars, 
	// do after processing of the url has completed and form fields are in place.
	
	private void cleanEnvParams()
	{
		// For each p_ field, only the entries after it in the envelope's list are searched. The
		// first later entry with the same name and an identical value causes the name to be
		// removed, and the inner search stops there.
		List formFieldVars = m_biBusEnvelope.getFormFieldValues();
		ListIterator iterator = formFieldVars.listIterator();

		while(iterator.hasNext())
		{
			NameValuePair formFieldVar = (NameValuePair)iterator.next();
			String formFieldName = formFieldVar.getName();
			if(formFieldName.startsWith("p_"))
			{
				String formFieldValue = formFieldVar.getValue();
				ListIterator iterator2 = formFieldVars.listIterator( iterator.nextIndex() );
				while (iterator2.hasNext())
				{
					NameValuePair formFieldVar2 = (NameValuePair)iterator2.next();
					if ( formFieldName.equals( formFieldVar2.getName()) )
					{
						// compare param values
						if ( formFieldValue.equals( formFieldVar2.getValue()) )
						{
							// values are identical, ignore name/value pair from url since already in formFields
							m_biBusEnvelope.removeFormValue(formFieldName);
							break;
						}
					}
				}
			}
		}	
	}

	private void initializeIsBux()
	{
		// Both conditions are required: bux "true" without the canUseDashboardViewer capability
		// leaves BUX mode off. This relies on the constructor having set the capabilities first.
		String sBUX = m_biBusEnvelope.getFormValue("bux");
		
        if ( "true".equals(sBUX))
        {
            if (getCapabilities().hasCapability("canUseDashboardViewer"))
                  setIsBux( true );
        }
	}

	public void setIsBux(boolean isBux)
	{
		m_bIsBux = isBux;
	}

	@Override
	public boolean isBUX()
	{
		return m_bIsBux;
	}
	
	public String getBUXRTStateInfo() 
	{
		// Outside BUX mode the result is null. In BUX mode a missing cv.buxRTStateInfo gives ""
		// instead.
		if (m_bIsBux)
		{
			String sBUXState = getFormFieldAsString("cv.buxRTStateInfo");
			return  sBUXState;
		} 
		return null;
	}
	
	public void convertParameterNames()
	{
		String sPromptChannel = m_biBusEnvelope.getFormValue("fragment.promptChannel");
		
		if(sPromptChannel != null)
		{
			// The channel marker is "PROMPTCHANNEL_" followed by the channel value. For example,
			// channel "abc" turns field "p_PROMPTCHANNEL_abcRegion" into "p_Region", keeping the
			// value; any text before the marker is dropped too.
			sPromptChannel = "PROMPTCHANNEL_" + sPromptChannel;

			List formFieldVars = m_biBusEnvelope.getFormFieldValues();
			ListIterator iterator = formFieldVars.listIterator();
	
			while(iterator.hasNext())
			{
				NameValuePair formFieldVar = (NameValuePair)iterator.next();
				// take promptChannel param name off during transfer over to state
				String formFieldName = formFieldVar.getName();
				if(formFieldName.startsWith("p_") && sPromptChannel.length() > 0 &&  formFieldName.indexOf(sPromptChannel) != -1 )
				{
					// The old name is removed before the renamed field is set, so the value
					// appears under the stripped name only.
					m_biBusEnvelope.removeFormValue(formFieldName);
					formFieldName = "p_" + formFieldName.substring( formFieldName.indexOf(sPromptChannel)+sPromptChannel.length(),formFieldName.length());
					m_biBusEnvelope.setFormField(formFieldName, formFieldVar.getValue());
				}		
			}
		}
	}
	
	private String getFragmentGateway()
	{
		// Fixed gateway placeholder that getEnvironmentVariable returns for SCRIPT_NAME when the
		// response format is "fragment".
		String gatewayParam = null;
		
		// gateway placeholder used for fragment responses
		gatewayParam = "_THIS?frag-urlType=gateway/THIS_";
		
		return gatewayParam;
	}	

	private void initialiazeFormFieldsFromState(String sDashboardState) throws NorbeviaViewerException
	{
		// Parse errors are rethrown as NorbeviaViewerException with no envelope attached.
		String sEncodedDashboardState = XTSExt.web64decode(sDashboardState,true);
		Document document = null;
		try
		{
			document = XMLUtility.createXMLDocument(sEncodedDashboardState);
		}
		catch(Exception ex)
		{
			NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null,ex.getMessage(),ex);
			throw norbeviaViewerException;
		}
		// The decoded state must have a NorbeviaViewer root element, with state and defaultState
		// children.
		Element stateElement = (Element) document.getRootElement().selectSingleNode("/NorbeviaViewer");

		//add state save values

		boolean bFragmentRefresh = false;
		// On a page refresh or a configuration change, saved conversation parameter values are not
		// reused, and the saved ui.action is skipped further down.
		if ( FragmentUtility.isPageRefresh( m_biBusEnvelope ) ||
			  FragmentUtility.hasConfigurationChanged(m_biBusEnvelope) )
		{
			bFragmentRefresh = true;
			m_biBusEnvelope.setFormField("cv.reUseConversationParameterValues", "false");
		}
		String sCurrentAction = m_biBusEnvelope.getFormValue("ui.action");
		if ( sCurrentAction == null )
				sCurrentAction = "";

		List stateNodes = stateElement.selectNodes("state/*");
		Node stateNode = null;
		String sNodeName = "";
		String sNodeText = "";
		String sConversation = "";
		for (int i=0; i < stateNodes.size();  i++)
		{
			stateNode = (Node)stateNodes.get(i);
			sNodeName = stateNode.getName();
			sNodeText = stateNode.getText();
			if ( sNodeName != null && sNodeName.length() > 0 )
			{
				if ( sNodeText == null )
					sNodeText = "";

				// The saved conversation is remembered even in masters mode, where it is not
				// copied back, because it decides the "forward" action below.
				if ( "ui.conversation".equals(sNodeName) )
				{
					sConversation = sNodeText;
				}
				// On refresh the saved ui.action is dropped, so the current request's action, or
				// its absence, stays in force.
				if ( ("ui.action".equals(sNodeName) && 
						("ui.action".equals(sNodeName)) && bFragmentRefresh) )
				{
					// if we have a page refresh - don't want to pick up action from previous save
				}
				else
				{
					//force clear tracking on master refresh, master has logic to create conversation!
					if ( isMasters() && ( sNodeName.equals( "ui.conversation" ) || sNodeName.equals( "m_tracking" ) ) )
					{
					}
					else
					{
						// Saved state values overwrite any request field with the same name.
						m_biBusEnvelope.setFormField(sNodeName, sNodeText);
					}
				}
			}
		}
		//add default state values that do not exist yet
		
		stateNodes = stateElement.selectNodes("defaultState/*");
		for (int i=0; i < stateNodes.size(); i++)
		{
			stateNode = (Node)stateNodes.get(i);
			sNodeName = stateNode.getName();
			sNodeText = stateNode.getText();
			// Default state entries fill only names that neither the request nor the saved state
			// above has set.
			if ( sNodeName != null && sNodeName.length() > 0 && m_biBusEnvelope.getFormValue(sNodeName)==null )
			{
		            if(sNodeText == null)
		                  sNodeText = "";
		            m_biBusEnvelope.setFormField(sNodeName, sNodeText);
			}
		}

		List formFieldVars = m_biBusEnvelope.getFormFieldValues();
		ListIterator iterator = formFieldVars.listIterator();

		while(iterator.hasNext())
		{
			NameValuePair formFieldVar = (NameValuePair)iterator.next();
			String formFieldName = formFieldVar.getName();
			if(formFieldName.startsWith("p_"))
			{
				// If the saved state had a non-empty conversation, there is no refresh and any p_
				// field is present, the action is forced to "forward". Repeating this for further
				// p_ fields changes nothing.
				if ( sConversation.length() > 0 && !bFragmentRefresh )
				{
					m_biBusEnvelope.setFormField("ui.action", "forward" );
				}
			}
		}
		
		// An empty m_tracking value is dropped by initializeFormFields, as all empty values are.
		// getTracking then falls back to the tracking header of the envelope.
		if ( "currentPage".equals(m_biBusEnvelope.getFormValue("ui.action")) )
		{
			// set tracking to null for current page action
			m_biBusEnvelope.setFormField("m_tracking", "");
		}
	}


	 public static String getFaultLocale(BIBusEnvelope busEnvelope)
	 {
		 // Lookup order is lang, then productLocale, then "en". For example, with only
		 // productLocale "fr" the result is "fr"; a null envelope also gives "en".
		 String locale = "en";
		 if(busEnvelope == null)
			 return locale;
		 if(busEnvelope.getFormValue("lang") != null)
			 locale = busEnvelope.getFormValue("lang");
		 else if(busEnvelope.getFormValue("productLocale") != null)
			 locale = busEnvelope.getFormValue("productLocale");
		 return locale;
	 }

	 public static boolean isAuthenticationFaultEnvelope(BIBusEnvelope envelope)
	 {
		// An envelope counts as an authentication fault when its fault string contains the code
		// below, or its CAM header has a promptInfo under an exception element. A null envelope is
		// never one.
		if( envelope != null )
		{
			String sMessageString = envelope.getFaultString(); 
			Element camHeader = envelope.getCAM();
			Element promptingInfo = null;
			if( camHeader != null )
			{
				promptingInfo = (Element)camHeader.selectSingleNode("*[local-name()='exception']//*[local-name()='promptInfo']");
			}
				
			if( ((sMessageString != null) && (sMessageString.indexOf("QE-DEF-0313") != -1)) || (promptingInfo!= null) )
			{
				return true;
			}
		}
		return false;
	 }

	public static String getProductLocale(INorbeviaViewerState state)
	{
		// Fallback chain: form field lang, then form field productLocale, then the productLocale
		// user preference. The form field steps rely on getFormFieldAsString returning "" and
		// never null.
		String sProductLocale = state.getFormFieldAsString("lang");
		if(sProductLocale.length() == 0)
		{
			sProductLocale = state.getFormFieldAsString("productLocale");
			if(sProductLocale.length() == 0)
				sProductLocale = state.getUserPreference("productLocale");
		}
		return sProductLocale;
	}

	public static String getContentLocale(INorbeviaViewerState state)
	{
		// lang wins. Then the first language of the outputLocale run option, if it is set and
		// non-empty. Then ui.contentLocale, then the contentLocale user preference.
		String sContentLocale = state.getFormFieldAsString("lang");
		if(sContentLocale.length() == 0)
		{
			// Try to get it from the option manager.
			if(state.getOptionManager() != null && state.getOptionManager().getOption(RunOptionEnum.outputLocale.getValue()) != null)
			{
				RunOptionLanguageArray contentLocale = (RunOptionLanguageArray)state.getOptionManager().getOption(RunOptionEnum.outputLocale.getValue());
				String[] locales = contentLocale.getValue();
				if(locales.length > 0)
					sContentLocale = locales[0];
			}

			// If thats not there try the form fields, then the user preferences
			if(sContentLocale.length() == 0)
			{
				sContentLocale = state.getFormFieldAsString("ui.contentLocale");
				if(sContentLocale.length() == 0)
					sContentLocale = state.getUserPreference("contentLocale");
			}
		}
		return sContentLocale;
	}

	public static boolean isViewerBidiEnabled(INorbeviaViewerState state)
	{
		boolean bIsBidiEnabled = false;
		String sFormField = state.getFormFieldAsString("biDirectional.http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#biDirectionalFeaturesEnabled");
		// The form field must be exactly "true", while the user preference is compared
		// case-insensitively. "TRUE" in the form field gives false, in the preference true. A form
		// field present with any value overrides the preference.
		if(sFormField.length() > 0)
		{
			if("true".equals(sFormField))
				bIsBidiEnabled = true;
			else
				bIsBidiEnabled = false;
		}
		else
		{
			String bidiUserPref = null;
			bidiUserPref = state.getUserPreference("http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#biDirectionalFeaturesEnabled");
			if(bidiUserPref != null && bidiUserPref.equalsIgnoreCase("true"))
			{
				bIsBidiEnabled = true;
			}
		}
		return bIsBidiEnabled;
	}

	public static String getViewerBaseTextDirection(INorbeviaViewerState state)
	{
		String sBaseTextDirection = "";
		// Only the three known enum values map to "ltr", "rtl" or "auto". A missing or unknown
		// preference gives "".
		String btd = state.getUserPreference("http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#baseTextDirection");
		if(btd != null)
		{
			if(btd.equalsIgnoreCase("http://developer.norbevia.com/ceba/constants/baseTextDirectionEnum#LTR"))
				sBaseTextDirection = "ltr";
			else if(btd.equalsIgnoreCase("http://developer.norbevia.com/ceba/constants/baseTextDirectionEnum#RTL"))
				sBaseTextDirection = "rtl";
			else if(btd.equalsIgnoreCase("http://developer.norbevia.com/ceba/constants/baseTextDirectionEnum#Auto"))
				sBaseTextDirection = "auto";
		}
		return sBaseTextDirection;
	}	
	
	public void validateParameters(MessageContext messageContext) throws NorbeviaViewerException {
		// only validate parameters if turned on.
		if (NorbeviaViewerDispatcherHandler.getConfigValues().getBoolean("validationActive")) {
			
			URLValidator uv = new URLValidator();
			
			List formFieldVars = m_biBusEnvelope.getFormFieldValues();
			ListIterator iterator = formFieldVars.listIterator();

			while (iterator.hasNext()) {
				NameValuePair formFieldVar = (NameValuePair) iterator.next();
				String formFieldName = formFieldVar.getName();
				String formFieldValue = formFieldVar.getValue();
				try {
					// A failure while collecting one field is logged and the loop goes on, so one
					// bad field does not stop the others from being collected.
					uv.buildInputData( formFieldName, formFieldValue );
				} catch (Exception e) {
					getIPFLogger().error("Caught exception in validateParameters: " + e.getMessage(), e, getClass().getName());			
				}
			}
			// The final check receives the whole envelope after every field has been fed to the
			// validator.
			uv.validate(m_biBusEnvelope);
		}
	}
		
	private void initializeWebContentRoot()
	{
		// A cv.webcontent form field is HTML-encoded before use; the WEB_CONTENT_ROOT environment
		// value is used as is. ".." applies only when a session header exists but lacks that
		// value.
		if(getFormFieldAsString("cv.webcontent").length() > 0)
			m_sWebContentRoot = EncodingUtility.htmlencode(getFormFieldAsString("cv.webcontent"));
		else
		{
			// Try to find it in the environmentVars
			Element headerSession = m_biBusEnvelope.getHdrSession();
			if(headerSession != null)
			{
				Element webContentRoot = (Element)headerSession.selectSingleNode("*[local-name()='environmentVars']/item[name='WEB_CONTENT_ROOT']/value");
				if(webContentRoot != null)
					m_sWebContentRoot = webContentRoot.getStringValue();
				else
					m_sWebContentRoot = "..";
			}
		}
	}
	private void initializeFormFields() throws NorbeviaViewerException
	{
		// Routes each envelope form field by name prefix. Option and parameter fields go to their
		// managers and are not put into the form field map, so getFormFieldAsString on, say,
		// "p_Year" returns "".
		List formFieldVars = m_biBusEnvelope.getFormFieldValues();
		ListIterator iterator = formFieldVars.listIterator();

		boolean bURLContainersParameters = false;
		
		String sAction = m_biBusEnvelope.getFormValue("ui.action");
		boolean isModifyReportAction = (sAction!= null && "modifyReport".equals(sAction));
			
		while(iterator.hasNext())
		{
			NameValuePair formFieldVar = (NameValuePair)iterator.next();

			String formFieldName = formFieldVar.getName();
			String formFieldValue = formFieldVar.getValue();
			// Empty values are dropped completely, so an empty field and a missing field look the
			// same to every later reader.
			if (formFieldValue.length() == 0) 
			{
				// skip empty values
			}
			else if(formFieldName.startsWith("generic.")
				|| formFieldName.startsWith("run.")
				|| formFieldName.startsWith("asynch.")
				|| formFieldName.startsWith("drill.")
				|| formFieldName.startsWith("specification.")
				|| formFieldName.startsWith("system."))
			{
				m_optionManager.addOption(formFieldName, formFieldValue);
			}
			else if(formFieldName.startsWith("p_"))
			{
				bURLContainersParameters = true;
				try
				{
					m_parameterValueManager.addParameterValue(formFieldName, formFieldValue);
				}
				catch(NorbeviaViewerException ex)
				{
					getIPFLogger().error("Caught exception in initializeFormFields: " + ex.getMessage(), ex, getClass().getName());			
				}
			}
			else if(formFieldName.startsWith("cp_"))
			{
				// Only the name of a cp_ field is recorded, as a parameter to clear; its value is
				// ignored.
				m_parameterValueManager.addParametersToClear(formFieldName);
			}
			else if ( !formFieldName.startsWith("_") )
			{
				// ignore parameters prefixed with an underscore
				m_urlInterface.put(formFieldName, formFieldValue);

				// These fields stay in the form field map but are taken out of the envelope,
				// except for the modifyReport action, which keeps them there.
				if ( !isModifyReportAction )
				{
					if ( formFieldName.equals("parameterValues")
					 		|| formFieldName.equals("ui.spec")
					 		|| formFieldName.equals("authoredDrill.request") ) 
					{
						// remove from formField collection
						m_biBusEnvelope.removeFormValue(formFieldName);
					}
				}
			}
		}

		// initializeCVID must follow the loop because it reads cv.id, cv.responseFormat and
		// ui.action from the map just filled.
		initializeIsBux();
		initializeCVID();
		
		// remove userParameters if no promptable parameters in the url
		if (isBUX() && !bURLContainersParameters)
		{
			m_urlInterface.remove("widget.userParameters");
			m_biBusEnvelope.removeFormValue("widget.userParameters");
		}	
	}
	@Override
	public void setAllowSpecModification(boolean bAllow)
	{
		m_bAllowSpecModification = bAllow;		
	}
	
	@Override
	public boolean getAllowSpecModification()
	{
		return m_bAllowSpecModification;		
	}	
	
	public void processIncomingReportSpec(String reportSpec) throws NorbeviaViewerException
	{
		if(reportSpec != null)
		{
			// A spec whose first character is not "<" counts as encoded. For example,
			// "<report>..." counts as plain XML, while anything else is treated as signed and
			// web64-encoded.
			boolean isSpecEncoded = (!reportSpec.startsWith("<"));
			boolean isReportAuthor = m_capabilities.hasCapability("canUseReportStudio");
			String sAction = m_biBusEnvelope.getFormValue("ui.action");
			
			if (!isSpecEncoded && !isReportAuthor)
			{
				// unencoded specs from a user who is not a report author may not be modified
				setAllowSpecModification(false);					
			}

			// Cafaction to verify CA signature on incoming specs.
			if (isSpecEncoded)
				m_urlInterface.put("ui.spec", XTSExt.web64decode(Protect.cafaction("sign_unwrap", reportSpec),true) );
			else 
			{
				// An unencoded spec in BUX mode from a user without canUseReportStudio is rejected
				// unless the action is bux, runBux or buxRunSpec.
				if (isBUX() && !isReportAuthor 
						&& !"bux".equals(sAction) && !"runBux".equals(sAction) && !"buxRunSpec".equals(sAction))
				{
					throw new NorbeviaViewerException(getBusEnvelope(), MessageManager.convert("RV_NORBEVIA_VIEWER_REPORT_SPECIFICATION_FACTORY_ERROR",getProductLocale(this)), null);
				}
			}
		}
	}
	
	public void processOutgoingFormFields()
	{
		// This reverses the incoming path: encode first, then wrap with the passport id. Without a
		// CAM passport id in the request, ui.spec goes out unwrapped, as an unencoded spec.
		if(getFormFieldAsString("ui.spec").length() > 0 && getCAMPassport() != null && (!isBUX() || (isBUX() && !m_capabilities.hasCapability("canUseReportStudio") ) ) )
		{
			CAMPassport passport = getCAMPassport();
			setFormFieldFromString("ui.spec", Protect.cafaction("sign_wrap_setpassportid_" + passport.getId(), XTSExt.web64encode(getFormFieldAsString("ui.spec"),true)));
		}	
	}

	@Override
	public void setReportSpecification(String spec) throws NorbeviaViewerException
	{
		// ui.spec is stored before parsing, so a parse failure below still leaves the new spec in
		// place.
		setFormFieldFromString("ui.spec", spec); 
		
		// set modelPath from the spec if not already set on the request
		if(getFormFieldAsString("modelPath").length() == 0 && spec != null && spec.length() > 0)
		{
			try
			{
				Document document = XMLUtility.createXMLDocument(spec);
	
				// Check to see if we can find the model path element
				Element modelPath = (Element)document.getRootElement().selectSingleNode(".//*[local-name()='modelPath']");
				if(modelPath != null)
					setFormFieldFromString("modelPath", modelPath.getText());
			}
			catch(Exception ex)
			{
				NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null,ex.getMessage(),ex);
				throw norbeviaViewerException;
			}
		}
	}

	public void initializeCVID()
	{
		String cvId = getFormFieldAsString("cv.id");
		// A supplied cv.id is reduced to identifier characters. For example, "my-view 1" becomes
		// "myview1" and CV_jsID becomes "window.oCVmyview1".
		if(cvId.length() > 0)
		{
			// cv.id is used as part of script identifiers
			cvId = toIdentifierChars(cvId);
			m_urlInterface.put("cv.id", cvId);
		}

		// This also catches a cv.id that had only disallowed characters, such as "--". That
		// becomes "" and gets the default, "_THIS_" for fragment responses or the view action and
		// "_NS_" otherwise.
		if(cvId.length() == 0) // create cv.id when not passed on URL
		{
			String sResponseFormat = getFormFieldAsString("cv.responseFormat");
			String sAction = getFormFieldAsString("ui.action");
			
			if ( "fragment".equals( sResponseFormat ) || "view".equals( sAction ) )
				cvId = "_THIS_";
			else
				cvId = "_NS_";
			m_urlInterface.put("cv.id", cvId);
		}
		m_urlInterface.put("CV_jsID", "window.oCV" + cvId);
	}

	private static String toIdentifierChars(String sValue)
	{
		// Keeps letters and digits as Character.isLetterOrDigit defines them (Unicode-aware), plus
		// '_' and '$', and drops everything else without replacing it.
		StringBuilder sb = new StringBuilder(sValue.length());
		for (int i = 0; i < sValue.length(); i++)
		{
			char c = sValue.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '_' || c == '$')
				sb.append(c);
		}
		return sb.toString();
	}

	@Override
	public void initializeXslRunOptions()
	{
		String sAction = getFormFieldAsString("ui.action");

		// XSL parameters are built only for these actions, including an empty or missing
		// ui.action; other actions get no xslParameters option from here.
		if("".equals(sAction) || "output".equals(sAction) 
				|| "view".equals(sAction) 
				|| "run".equals(sAction)
				|| "runSpecification".equals(sAction)
				|| "new".equals(sAction)
				|| "edit".equals(sAction)
				|| "buxRunSpecification".equals(sAction)
				|| "modifyCMReport".equals(sAction))
		{
			ArrayList nameValueArrayOptions = new ArrayList();
			NameValue nameValue = new NameValue();
			nameValue.setName("CVObjectRef");
			nameValue.setValue("window.oCV");
			nameValueArrayOptions.add(nameValue);

			nameValue = new NameValue();
			nameValue.setName("webRoot");
			nameValue.setValue(getWebContentRoot());
			nameValueArrayOptions.add(nameValue);

			nameValue = new NameValue();
			nameValue.setName("CVSCObjectRef");
			nameValue.setValue("window.oCVSC");
			nameValueArrayOptions.add(nameValue);
			
			
			nameValue = new NameValue();
			nameValue.setName("UseCDATASections");
			boolean bUseCDATA = true;
			nameValue.setValue(Boolean.valueOf(bUseCDATA).toString());
			nameValueArrayOptions.add(nameValue);

			if(getFormFieldAsString("cv.gateway").length() > 0)
			{
				nameValue = new NameValue();
				nameValue.setName("CVGateway");
				// The gateway is HTML-encoded before it becomes an XSL parameter value.
				nameValue.setValue(EncodingUtility.htmlencode(getFormFieldAsString("cv.gateway")));
				nameValueArrayOptions.add(nameValue);
			}

			String sCVId = getFormFieldAsString("cv.id");
			if (sCVId.length() != 0)
			{
				nameValue = new NameValue();
				nameValue.setName("NorbeviaViewerID");
				nameValue.setValue(sCVId);
				nameValueArrayOptions.add(nameValue);
				
				nameValue = new NameValue();
				nameValue.setName("namespaceId");
				nameValue.setValue(sCVId);
				nameValueArrayOptions.add(nameValue);
				
				// The selector is "#rt" followed by the id. For example, cv.id "_THIS_" gives
				// "#rt_THIS_". It is added for that id or whenever BUX mode is on.
				if ( "_THIS_".equals(sCVId) || isBUX())
				{
					nameValue = new NameValue();
					nameValue.setName("selectorId");
					nameValue.setValue("#rt" + sCVId);
					nameValueArrayOptions.add(nameValue);
				}
			}

			String sCVSelection = getFormFieldAsString("cv.selection");
			if (sCVSelection.length() != 0)
			{
				nameValue = new NameValue();
				nameValue.setName("CVDisableSelection");
				// The value is inverted. cv.selection "true" gives CVDisableSelection "false", and
				// any other non-empty value, such as "yes", parses as false and gives "true".
				boolean disableSelection = Boolean.valueOf(sCVSelection).booleanValue();
				nameValue.setValue(Boolean.toString(!disableSelection));
				nameValueArrayOptions.add(nameValue);
			}

			String sCVContextInfo = getFormFieldAsString("cv.contextInfo");
			if (sCVContextInfo.length() != 0)
			{
				nameValue = new NameValue();
				nameValue.setName("selectionBasedFeatures");
				// Unlike selection and drill, this value is passed through without inversion.
				boolean enableSelection = Boolean.valueOf(sCVContextInfo).booleanValue();
				nameValue.setValue(Boolean.toString(enableSelection));
				nameValueArrayOptions.add(nameValue);
			}	
			String sCVDrill = getFormFieldAsString("cv.drill");
			if (sCVDrill.length() != 0)
			{
				nameValue = new NameValue();
				nameValue.setName("CVDisableDrill");
				boolean disableDrill = Boolean.valueOf(sCVDrill).booleanValue();
				// Inverted as for selection: cv.drill "false" gives CVDisableDrill "true".
				nameValue.setValue(Boolean.toString(!disableDrill));
				nameValueArrayOptions.add(nameValue);
			}		
		
			String sRSAlias = getFormFieldAsString("rs_aliases");
			if (sRSAlias.length() != 0)
			{
				nameValue = new NameValue();
				nameValue.setName("RSIncludeAlias");
				nameValue.setValue(sRSAlias);
				nameValueArrayOptions.add(nameValue);
			}
			
			// Tabs are disabled for the rs response format unless cv.rsProfile is "viewer".
			if ("rs".equals( getFormFieldAsString("cv.responseFormat")) &&
			   !"viewer".equals(getFormFieldAsString("cv.rsProfile")) )
			{
				nameValue = new NameValue();
				nameValue.setName("disableTabs");
				nameValue.setValue("true");
				nameValueArrayOptions.add(nameValue);
			}	
			
			// The mobile container turns on HTML5 prompt controls even without the
			// HTML5PromptControls field.
			if("true".equals(getFormFieldAsString("HTML5PromptControls")) ||
					"mobile".equals(getFormFieldAsString("container")))
			{
				nameValue = new NameValue();
				nameValue.setName("HTML5PromptControls");
				nameValue.setValue("true");
				nameValueArrayOptions.add(nameValue);
			}
			
			// Only use full prompt compiled for the qs response format
			String UseFullPrmtCompiled = ("qs".equals(getFormFieldAsString("cv.responseFormat")) ? "true" : "false");
			
            nameValue = new NameValue();
			nameValue.setName("UseFullPrmtCompiled");
			nameValue.setValue(UseFullPrmtCompiled);
			nameValueArrayOptions.add(nameValue);         
            
			if(getDebugLogger().shouldGenerateIntermediateXml())
			{
				nameValue = new NameValue();
				nameValue.setName("genIntermediateXML");
				nameValue.setValue("true");
				nameValueArrayOptions.add(nameValue);
			}

			// The config value is passed on lowercased when it is set to anything non-empty.
			String noRsvpGeneratedCtxId = NorbeviaViewerDispatcherHandler.getConfigValues().getProperty("restoreOldDrillChartBehavior");
			if(noRsvpGeneratedCtxId != null && noRsvpGeneratedCtxId.length() != 0)
			{
				nameValue = new NameValue();
				nameValue.setName("restoreOldDrillChartBehavior");
				nameValue.setValue(noRsvpGeneratedCtxId.toLowerCase());
				nameValueArrayOptions.add(nameValue);
			}
			
			if ("mobile".equals(getFormFieldAsString("container")))
			{
				nameValue = new NameValue();
				nameValue.setName("container");
				nameValue.setValue(getFormFieldAsString("container"));
				nameValueArrayOptions.add(nameValue);				
			}

			// The list always holds at least the four fixed entries added above, so for the listed
			// actions the xslParameters run option is always set.
			if(nameValueArrayOptions.size() > 0)
			{
				OptionManager optionMgr = getOptionManager();
				optionMgr.newRunOptionNameValueArray(RunOptionEnum.xslParameters, nameValueArrayOptions.toArray());
			}
		}
	}
	
	public void loadTransientSpec() throws NorbeviaViewerException
	{
		m_globalViewerTransient.setGlobalViewerTransient(m_biBusEnvelope.getFormValue("globalViewerTransient"));
		m_globalViewerTransient.setMatchParameterNameOnly(m_biBusEnvelope.getFormValue("fragment.matchOnParameterNameOnly"));
		// The global transient and the transient spec come from envelope form fields, because this
		// runs during fragment setup, before the form field map is filled.
		m_transientSpec.initialize(m_biBusEnvelope.getFormValue("cv.transientSpec"));

		BIBusEnvelope busEnvelope = getBusEnvelope();
		
		if(busEnvelope != null)
		{
			String sPromptChannel = busEnvelope.getFormValue("fragment.promptChannel");
			if(sPromptChannel == null)
				sPromptChannel = "";

			// Add in the prompts that are in the transient spec
			List reportParameterList = m_transientSpec.getReportParameterList();
			if( reportParameterList != null )
			{
				int iListSize = reportParameterList.size();

				for(int index = 0; index < iListSize; index++)
				{
					Element reportParameter = (Element)reportParameterList.get(index);

					String sParameterName = reportParameter.attributeValue("parameterName");

					String formValue = busEnvelope.getFormValue( "p_" + sParameterName );
											    
					// Request values win. For example, with p_Region=East in the request, the
					// transient value for Region is not looked up; with p_Region absent or empty,
					// a non-empty transient value is set as p_Region.
					if( formValue== null || formValue.length() == 0)  //only add what user didn't enter on URL or form
					{
						// Values are looked up by prompt channel, with "" when
						// fragment.promptChannel is absent, and by the p_-prefixed name.
						String sParameterValue = m_globalViewerTransient.getParameterValue(sPromptChannel, "p_" + sParameterName, m_transientSpec);

						if(sParameterValue != null && sParameterValue.length() > 0)
						{
							busEnvelope.setFormField( "p_" + sParameterName, sParameterValue);
						}
					}
				}
			}
			// Add in the burst items that are in the transient spec
			List burstItemList = m_transientSpec.getBurstItemList();
			if ( burstItemList != null )
			{
				int iBurstItemListSize = burstItemList.size();
				
				for (int index = 0; index < iBurstItemListSize; index++)
				{
					Element burstItem = (Element)burstItemList.get(index);
	
					String sBurstName = burstItem.attributeValue( "burstName" );
	
					String formValue = busEnvelope.getFormValue( "p_" + sBurstName );
											    
					// Burst items follow the same rule as report parameters: they fill only p_
					// fields the request left empty.
					if ( formValue== null || formValue.length() == 0)  //only add what user didn't enter on URL or form
					{
						String sParameterValue = m_globalViewerTransient.getParameterValue(sPromptChannel, "p_" + sBurstName, m_transientSpec);
	
						if ( sParameterValue != null && sParameterValue.length() > 0)
						{
							busEnvelope.setFormField("p_" + sBurstName, sParameterValue);
						}
					}
				}
			}
		}
	}
	
	@Override
	public TransientSpec getTransientSpec()
	{
		return m_transientSpec;
	}
	
	public void initializeCAMPassport()
	{
		Element cam = m_biBusEnvelope.getCAM();
		if(cam != null)
		{
			Element camPassport = cam.element("CAMPassport");
			if(camPassport != null)
			{
				Element sessionKey = camPassport.element("id");
				// A passport is created only when a CAMPassport element with a non-empty id child
				// exists; otherwise the field stays null.
				if(sessionKey != null && sessionKey.getText().length() > 0)
				{
					m_camPassport = new CAMPassport();
					m_camPassport.setId(sessionKey.getText());
				}
			}
		}
	}
	
	private Tracking initializeTracking()
	{
		Tracking tracking = null;
		// Returns null only when there is no envelope; an envelope without a tracking header still
		// gives an empty Tracking.
		if(m_biBusEnvelope != null)
		{
			tracking = new Tracking();

			Element trackingNode = m_biBusEnvelope.getTracking();

			// If there is no tracking node just return this empty object, not null
			if ( trackingNode == null )
			{
				return tracking;
			}

			Element requestContextNode = trackingNode.element("requestContext");							
			if(requestContextNode != null)
				tracking.setRequestContext(requestContextNode.getText());

			Element sessionContextNode = trackingNode.element("sessionContext");
			if(sessionContextNode != null)
				tracking.setSessionContext(sessionContextNode.getText());
		}

		return tracking;
	}
	
	@Override
	public String getFormFieldAsString(String sFormFieldName)
	{
		// Reads only the form field map, never the envelope, and returns "" for absent names, so
		// callers can test length without a null check.
		String sFormFieldValue = m_urlInterface.get(sFormFieldName);

		if(sFormFieldValue == null)
			return "";

		return sFormFieldValue;
	}

	@Override
	public void setFormFieldFromString(String sFormFieldName,String sFormFieldValue)
	{
		m_urlInterface.put(sFormFieldName,sFormFieldValue);
	}

	@Override
	public void setFormFieldFromString(String sFormFieldName,String sFormFieldValue,boolean bOverrideExisting)
	{
		// Writes only when the current value is missing or empty, or when the override flag is
		// set. For example, writing "b" over an existing "a" without override leaves "a".
		if(getFormFieldAsString(sFormFieldName).length()==0 || bOverrideExisting)
			setFormFieldFromString(sFormFieldName,sFormFieldValue);
	}

	@Override
	public void removeFormField(String sFormFieldName)
	{
		m_urlInterface.remove(sFormFieldName);
	}
	
	@Override
	public CAMPassport getCAMPassport()
	{
		return m_camPassport;
	}

	@Override
	public Tracking getTracking() 
	{
		// A non-empty m_tracking form field takes priority over the envelope's tracking header.
		String sTracking = getFormFieldAsString("m_tracking");

		Tracking tracking = new Tracking();
		// use the tracking from the http request if it exists
		if(sTracking.length() > 0)
		{
			try
			{
				// The value must carry a valid signature and be web64-encoded XML, following the
				// same unwrap path as ui.conversation and encoded specs.
				sTracking = XTSExt.web64decode(Protect.cafaction("sign_unwrap", sTracking), true);
				Document doc = XMLUtility.createXMLDocument(sTracking);
				Element conversationContextNode = doc.getRootElement();
				if(conversationContextNode != null)
				{
					ConversationContext conversationContext = new ConversationContext();
        
					Element conversationContextId = conversationContextNode.element("id");
	        
					if(conversationContextId != null)
						conversationContext.setId(conversationContextId.getText());
	        
					Element conversationContextNodeId = conversationContextNode.element("nodeID");
					if(conversationContextNodeId != null)
						conversationContext.setNodeID(conversationContextNodeId.getText());
	        
					Element conversationContextProcessId = conversationContextNode.element("processID");
					// A non-numeric processID or affinityStrength throws here. The conversation
					// context is then never attached, and the empty Tracking created above is
					// returned after logging.
					if(conversationContextProcessId != null)
	                                            conversationContext.setProcessID(Integer.parseInt(conversationContextProcessId.getText()));
	
					Element conversationContextAffinityStrength = conversationContextNode.element("affinityStrength");
					if(conversationContextAffinityStrength != null)
						conversationContext.setAffinityStrength(Integer.parseInt(conversationContextAffinityStrength.getText()));
	
					Element status = conversationContextNode.element("status");
					if(status != null)
						conversationContext.setStatus(status.getText());
	
					tracking.setConversationContext(conversationContext);
				}		
			}
			catch(Exception exception)
			{
				getIPFLogger().error("Caught exception in getTracking: " + exception.getMessage(), exception, getClass().getName());
			}
		}
		else
		{
			// Without m_tracking, the tracking comes from the envelope header; see
			// initializeTracking for the null and empty cases.
			tracking = initializeTracking();
		}

		return tracking;
	}
	
	@Override
	public void clearConversation()
	{
		m_conversation = null;
	}

	@Override
	public AsynchRequest getConversation()
	{
		// Once unmarshalled, the conversation is returned from the cache until clearConversation.
		// A failed unmarshal leaves the cache null, so the next call tries again.
		if(m_conversation != null)
			return m_conversation;

		String sConversation = getFormFieldAsString("ui.conversation");
		if(sConversation.length() > 0)		
		{
			try
			{
				sConversation = XTSExt.web64decode(Protect.cafaction("sign_unwrap", sConversation),true);
				Document doc = XMLUtility.createXMLDocument(sConversation);
				Element asynchRequestNode = doc.getRootElement();
				ConversationMarshaller conversationMarshaller = new ConversationMarshaller(null);
				m_conversation = conversationMarshaller.unmarshall(asynchRequestNode);
			}
			catch(Exception exception)
			{
				getIPFLogger().error("Caught exception in getConversation: " + exception.getMessage(), exception, getClass().getName());
			}
		}

		return m_conversation;
	}
	
	@Override
	public SearchPathSingleObject getObjectPath()
	{
		SearchPathSingleObject objectPath = new SearchPathSingleObject();
		objectPath.set_value(getFormFieldAsString("ui.object"));
		return objectPath;
	}
	
	@Override
	public void updateSpecificationContents(String updatedSpecification) throws NorbeviaViewerException
	{
		if ( m_asynchSpecification != null && m_asynchSpecification.getValue() != null)
		{
			// A cached specification is updated in place: plain XML as is, encoded text after
			// signature removal and decoding. ui.spec is then set to the argument exactly as
			// passed, encoded or not.
			if ( updatedSpecification.startsWith("<") )
				m_asynchSpecification.getValue().set_value(updatedSpecification);
			else
			{
				m_asynchSpecification.getValue().set_value( XTSExt.web64decode( Protect.cafaction("sign_unwrap", updatedSpecification), true));
			}
		}
		setReportSpecification(updatedSpecification);
	}
	@Override
	public AsynchSpecification getSpecification()
	{
		// Built from ui.spec on first use and cached. A load failure is logged, returns null and
		// caches nothing, so a later call retries; an empty ui.spec also gives null.
		if(m_asynchSpecification != null)
			return m_asynchSpecification;
		else
		{
			String sSpecification = getFormFieldAsString("ui.spec");
			if(sSpecification.length() > 0)
			{
				// An empty specificationType falls back to "reportServiceReportSpecification".
				String sSpecificationType = getSpecificationType();
				if(sSpecificationType.length() == 0)
					sSpecificationType = "reportServiceReportSpecification";
	
				NorbeviaViewerReportSpecificationFactory specificationFactory = new NorbeviaViewerReportSpecificationFactory();
				try
				{
					m_asynchSpecification = specificationFactory.load(sSpecificationType);
					Specification specification = new Specification();
					specification.set_value(sSpecification);
					m_asynchSpecification.setValue(specification);
					return m_asynchSpecification;
				}
				catch(NorbeviaViewerException ex)
				{
					m_asynchSpecification = null;
					getIPFLogger().error("Caught exception in getSpecification: " + ex.getMessage(), ex, getClass().getName());
					return null;
				}
			}
		}
		return null;
	}

	@Override
	public String getSpecificationType()
	{
		return getFormFieldAsString("specificationType");
	}

	@Override
	public ParameterValueManager getParameterValueManager()
	{
		return m_parameterValueManager;
	}

	@Override
	public void setParmaeterValueManager(ParameterValueManager paramManager)
	{
		m_parameterValueManager = paramManager;
	}

	@Override
	public OptionManager getOptionManager()
	{
		return m_optionManager;
	}

	@Override
	public String getAction()
	{
		String sAction = getFormFieldAsString("ui.action");
		// Outside BUX mode, "run" with a non-empty ui.spec is reported as "runSpecification"; BUX
		// requests keep "run".
		if(!isBUX() && sAction.compareTo("run") == 0 && getFormFieldAsString("ui.spec").length() != 0)
			sAction = "runSpecification";

		return sAction;
	}

	@Override
	public String getActionSpecification()
	{
		return null;
	}

	@Override
	public String getResponseFormat()
	{
		String sResponseFormat = getFormFieldAsString("cv.responseFormat");

		// Without cv.responseFormat, the format follows the action: "view" for the view action,
		// "page" for everything else, including no action.
		if(sResponseFormat.compareTo("") == 0)
		{
			String sAction = getAction();

			if(sAction.compareTo("view") == 0)
				sResponseFormat = "view";
			else
				sResponseFormat = "page";
		}

		return sResponseFormat;
	}

	@Override
	public Capabilities getCapabilities()
	{
		return m_capabilities;
	}

	@Override
	public NorbeviaViewerBlacklist getUIBlacklist()
	{
		return m_norbeviaViewerBlacklist;
	}

	@Override
	public NorbeviaViewerSystemParams getSystemParams()
	{
		return null;
	}

	@Override
	public String getUserPreference(String sName)
	{
		String sValue = "";
		// Returns "" without an envelope; otherwise whatever the envelope holds for that name.
		if (m_biBusEnvelope != null)
			sValue = m_biBusEnvelope.getUserPreferenceValue(sName);
		return sValue;
	}

	@Override
	public String getEnvironmentVariable(String sName)
	{
		String sValue = "";
		if(m_biBusEnvelope != null)
		{
			// SCRIPT_NAME is replaced by the fragment gateway placeholder for fragment responses,
			// then by a non-empty cv.gateway. Only after that does the envelope's own environment
			// value apply.
			if ( "SCRIPT_NAME".equals(sName) )
			{
				if ( "fragment".equals( getResponseFormat() ) )
					sValue = getFragmentGateway();	
				else
				{
					String gw = getFormFieldAsString("cv.gateway");
					if ( gw.length() == 0 )
						sValue = m_biBusEnvelope.getEnvironmentValue(sName);
					else
						sValue = gw;
				}
			}
			else
			{
				sValue = m_biBusEnvelope.getEnvironmentValue(sName);
			}
		}

		// Missing values, and every value when there is no envelope, come back as "".
		if(sValue == null)
			return "";

		return sValue;
	}

	@Override
	public NameValuePair[] getFormFields()
	{
		// Returns a fresh array built from the form field map; entry order follows HashMap
		// iteration and is not fixed.
		int iNumberOfFormFieldItems = m_urlInterface.size();
		NameValuePair[] formFieldItems = new NameValuePair[iNumberOfFormFieldItems];

		Iterator iterator = m_urlInterface.entrySet().iterator();
		int iIndex = 0;

		while(iterator.hasNext())
		{
			Map.Entry mapEntry = (Map.Entry)iterator.next();
			formFieldItems[iIndex] = new NameValuePair();
			formFieldItems[iIndex].setName((String)mapEntry.getKey());
			formFieldItems[iIndex].setValue((String)mapEntry.getValue());
			iIndex++;
		}

		return formFieldItems;
	}

	@Override
	public BIBusEnvelope getBusEnvelope()
	{
		return m_biBusEnvelope;
	}

	public void setIPFLogger(IPFLogger ipfLogger)
	{
		m_ipfLogger = ipfLogger;
		// The debug logger is null when the constructor skipped initialization, and it is passed
		// on as is.
		m_ipfLogger.setDebugLogger(m_debugLogger);
	}

	@Override
	public IPFLogger getIPFLogger()
	{
		// Falls back lazily to the shared IPFLogger instance when none was set.
		if(m_ipfLogger == null) 
			m_ipfLogger = IPFLogger.getInstance();

		return m_ipfLogger;
	}

	@Override
	public NorbeviaViewerSessionManager getSessionManager()
	{
		return m_norbeviaViewerSessionParams;
	}

	@Override
	public String getWebContentRoot()
	{
		return m_sWebContentRoot;
	}

	@Override
	public DebugLogger getDebugLogger()
	{
		return m_debugLogger;
	}
	
	@Override
	public boolean useAjax()
	{
		// A useAjax config property, when present, decides alone. Otherwise the cv.useAjax form
		// field does, and only the exact value "false" turns Ajax off, so a missing field means
		// on.
		if(NorbeviaViewerDispatcherHandler.getConfigValues().getProperty("useAjax") != null)
			return !"false".equals(NorbeviaViewerDispatcherHandler.getConfigValues().getProperty("useAjax"));
		return !"false".equals(getFormFieldAsString("cv.useAjax"));
	}
	
	@Override
	public List getCleanupList()
	{
		return m_connectionCleanupList;
	}

	@Override
	public void addToCleanupList(ServerConnection connection)
	{
		m_connectionCleanupList.add(connection);
	}
	
	@Override
	public void releaseConnections()
	{
		// Releases each registered connection, then empties the list, so a second call releases
		// nothing.
		Iterator<ServerConnection> it = m_connectionCleanupList.iterator();

		while(it.hasNext())
		{
			ServerConnection connection = it.next();
			connection.release();
		}

		m_connectionCleanupList.clear();
	}

	public boolean isConnectionInUse()
	{
		// Reports true as soon as any registered connection says it is in use; an empty list gives
		// false.
		Iterator<ServerConnection> it = m_connectionCleanupList.iterator();

		while(it.hasNext())
		{
			ServerConnection connection = it.next();
			if (connection.isConnectionInUse())
				return true;
		}
		return false;
	}

	@Override
	public InputStream getAttachmentInputStream()
	{
		return m_attachmentInputStream;
	}

	@Override
	public void setAttachmentInputStream(InputStream stream)
	{
		m_attachmentInputStream = stream;
	}

	@Override
	public void setSetCookiesFromSOAPResponse(BIBusEnvelope responseEnvelope)
	{
		// Find the setCookies in soap response
		Element setCookieVars = responseEnvelope.getSetCookieVars();

		// If we found some cookies then store them for later use.
		if(setCookieVars != null)
		{
			// Only item children that have a name child are kept. A clone of each item is stored
			// rather than the response's own element.
			List items = setCookieVars.selectNodes("./*[local-name()='item']");
			Iterator it = items.iterator();

			while(it.hasNext())
			{
				Element setCookieVar = (Element)it.next();
				Element name = (Element)setCookieVar.selectSingleNode("./*[local-name()='name']");
				if(name != null)
				{
					m_cookies.put(name.getText(),(Element)setCookieVar.clone());
				}
			}
		}		
	}



	public void addSetCookiesToSOAPHeader(BIBusEnvelope requestEnvelope)
	{
		Set<String> cookieKeys = m_cookies.keySet();
		Iterator it = cookieKeys.iterator();
		while(it.hasNext())
		{
			String sCookieName = (String)it.next();
			Element setCookieVar = m_cookies.get(sCookieName);

			String sCookieValue = "";
			// A missing value becomes "" and a missing or non-numeric maxAge becomes 0. The
			// non-numeric case is logged at debug level only.
			Element cookieValue = (Element)setCookieVar.selectSingleNode("./*[local-name()='value']");
			if ( cookieValue != null )
				sCookieValue = cookieValue.getText();

			int iCookieMaxAge = 0;
			Element maxAge = (Element)setCookieVar.selectSingleNode("./*[local-name()='maxAge']");
			if ( maxAge != null )
			{
				try
				{
					iCookieMaxAge = Integer.parseInt(maxAge.getText());
				}
				catch(NumberFormatException nfex)
				{
					iCookieMaxAge = 0;
					getIPFLogger().debug("exception in addSetCookiesToSOAPHeader, cookie age not a valid int - " + maxAge.getText(), getClass().getName());
				}
			}

			// Add the cookie to the request soap envelope
			requestEnvelope.setSetCookie(sCookieName, sCookieValue,iCookieMaxAge);
		}
	}

	/**
	 * Adds an object to this object.
	 * @param key the key object by which retrieval is done
	 * @param object the object
	 */
	@Override
	public void addObject( String key, Object object )
	{
		m_objects.put(key, object);
	}
	
	/**
	 * Returns an object associated with the provided key.
	 * @param key the key
	 * @return the object, or null if not found
	 */
	@Override
	public Object getObject( String key )
	{
		return m_objects.get(key);
	}
	
	// Determines if accessible mode is on for this response
	@Override
	public boolean isAccessibleMode()
	{
		// Determine if accessibility is on
		String sResponseFormat = getFormFieldAsString("cv.responseFormat");
		// Precedence: fragment, rs and qs formats are never accessible. Then the dispatcher
		// override "false" or "true". Then the accessibilityFeatures run option. Then a non-empty
		// user preference, which must be exactly "true". Then the service default.
		if("fragment".equals(sResponseFormat)
			|| "rs".equals(sResponseFormat)
			|| "qs".equals(sResponseFormat))
		{
			return false;
		}

		if ( "false".equals( NorbeviaViewerDispatcherHandler.getOverrideAccessibility() ) )
		{
			return false;
		}
		if ( "true".equals( NorbeviaViewerDispatcherHandler.getOverrideAccessibility() ) )
		{
			return true;
		}
		
		// Check for the accessibilityFeatures option
		if(m_optionManager.getOption("http://developer.norbevia.com/ceba/constants/systemOptionEnum#accessibilityFeatures") != null)
		{
			return ((GenericOptionBoolean)m_optionManager.getOption("http://developer.norbevia.com/ceba/constants/systemOptionEnum#accessibilityFeatures")).isValue();
		}
		else if(getUserPreference("http://developer.norbevia.com/ceba/constants/systemOptionEnum#accessibilityFeatures") != null && getUserPreference("http://developer.norbevia.com/ceba/constants/systemOptionEnum#accessibilityFeatures").length() > 0)
		{
			if("true".equals(getUserPreference("http://developer.norbevia.com/ceba/constants/systemOptionEnum#accessibilityFeatures")))
				return true;
			else
				return false;
		}
		else
		{
			if ( "true".equals( NorbeviaViewerDispatcherHandler.getServiceDefaultAccessibility() ) )
			{
				return true;
			}
			else
				return false;
		}
	}
	
	@Override
	public boolean isFlashChartOptionDisabled()
	{
		    return !NorbeviaViewerDispatcherHandler.getGoDBCompatMode();
	}
	
	  @Override
	  public int getVisCoachMode()
	  {
	    return NorbeviaViewerDispatcherHandler.getVisCoachMode();
	  }
	  
	  public boolean isAddLocalizeLabelsAction()
	  {
	    return  NorbeviaViewerDispatcherHandler.isAddLocalizeLabelsAction();
	  }

	@Override
	public boolean getDefaultFlashChartOptionValue()
	{
		GenericOptionBoolean option = (GenericOptionBoolean)getOptionManager().getOption("http://developer.norbevia.com/ceba/constants/systemOptionEnum#flashCharts");
		boolean bFlashChartOption = false;
		String sFlashChartOption = getFormFieldAsString("savedFlashChartOption");

		// The result depends only on savedFlashChartOption being exactly "true"; a missing field
		// gives false.
		if(sFlashChartOption.length() != 0)
		{
			bFlashChartOption = "true".equals(sFlashChartOption);
			return bFlashChartOption;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public boolean doParametersNeedCafProtection()
	{
		// The qs response format forces protection whatever protectParameters says; otherwise only
		// the exact value "true" turns it on.
		boolean result = "true".equals(getFormFieldAsString("protectParameters"));
		String responseFormat = getResponseFormat();
		if ("qs".equals(responseFormat))
		{
			result = true;
		}
		return result;
	}

	public String getStateInfo(INorbeviaViewerActionResponse actionResponse)
	{
		StringBuilder sbResult = new StringBuilder();
		// Builds root with formFields, parameters, options and objects always, cookies only when
		// some are stored, and conversation and tracking only from an action response that has a
		// passport.
		sbResult.append("<root>");

		sbResult.append("<formFields>");
		outputHashMap(sbResult, "formField", m_urlInterface);
		sbResult.append("</formFields>");

		try
		{
			Element parameters = DocumentHelper.createElement("parameters");
			ParametersMarshaller parametersMarshaller = new ParametersMarshaller(getParameterValueManager().toArray());
			parametersMarshaller.marshall(parameters);
			sbResult.append(parameters.asXML());
		}
		catch(Exception e)
		{
			// A marshalling failure is written as an XML-encoded fault element in place of that
			// section, so the other sections are still produced.
			sbResult.append( "<fault>" +  EncodingUtility.xmlencode(e.toString()) + "</fault>");	
		}

		try
		{
			Element options = DocumentHelper.createElement("options");
			OptionMarshaller optionMarshaller = new OptionMarshaller(getOptionManager().toArray());
			optionMarshaller.marshall(options);
			sbResult.append(options.asXML());
		}
		catch(Exception e)
		{
			sbResult.append( "<fault>" +  EncodingUtility.xmlencode(e.toString()) + "</fault>");	
		}

		sbResult.append("<objects>");
		outputHashMap(sbResult, "object", m_objects);
		sbResult.append("</objects>");

		if ( m_cookies.size() > 0)
		{
			sbResult.append("<cookies>");
			outputHashMap(sbResult, "object", m_cookies);
			sbResult.append("</cookies>");
		}

		if (actionResponse != null)
		{
			CAMPassport passport = actionResponse.getCAMPassport();
			BIBusEnvelope busResponse = actionResponse.getBusEnvelope();
			
			if (busResponse != null)
			{
				Element soapBody = busResponse.getBody();
				
				if (soapBody != null)
				{
					// The conversation is taken from the result's primaryRequest element in the
					// response body and written web64-encoded.
					Element asynchRequestNode = (Element)soapBody.selectSingleNode("./*/*[local-name()='result']/*[local-name()='primaryRequest']");
					String sConversation = "";
					if ( asynchRequestNode != null && passport != null )
					{	
						sbResult.append("<conversation>");
						sbResult.append( XTSExt.web64encode(asynchRequestNode.asXML(), true) );
						sbResult.append("</conversation>");
					}
				}
				
				Element trackingNode = busResponse.getTracking();
				
				// Tracking is skipped for CMServerResponse results; otherwise the conversation
				// context of the response's tracking header is written web64-encoded.
				if (trackingNode != null && !(actionResponse instanceof CMServerResponse))
				{
					Element conversationContextNode = trackingNode.element(BIBusEnvelope.BUS_CONVERSATION_CONTEXT);
					String sTracking = "";
					if (conversationContextNode != null  && passport != null)
					{
						sbResult.append("<tracking>");
						sbResult.append( XTSExt.web64encode(conversationContextNode.asXML(), true) );
						sbResult.append("</tracking>");
					}
				}
			}
		}
		  
		sbResult.append("</root>");
		return sbResult.toString();
	}

	@SuppressWarnings("unchecked")
	private void outputHashMap(StringBuilder sbResult, String sItemHint, HashMap map)
	{
		// Keys are written in sorted order, so the same map always gives the same XML.
		SortedSet sortedSet = new TreeSet(map.keySet());
		Iterator iterator = sortedSet.iterator();
		while(iterator.hasNext())
		{
			String key = (String)iterator.next();
			// These keys are never written out, whichever map is being serialized.
			if ( key.equals( "rapRequestCache" ) || 
					key.equals( "cv.actionState" ) || 
					key.equals("metadataInformationURI") || // this is metadata server address, could contain security token
					key.equals("cv.debugDirectory") ||
					key.equals("cv.debug") )
				continue;
			sbResult.append("<").append(sItemHint).append(">");
			sbResult.append("<name>");
			sbResult.append(EncodingUtility.xmlencode(key));
			sbResult.append("</name>");
			sbResult.append("<value>");
			Object obj = map.get(key);
			// Strings and dom4j elements are XML-encoded, elements as their serialized XML; any
			// other value type is written as "Unknown type".
			if(obj instanceof String)
				sbResult.append(EncodingUtility.xmlencode((String) obj));
			else if(obj instanceof org.dom4j.Element)
				sbResult.append(EncodingUtility.xmlencode(((Element) obj).asXML()));
			else
				sbResult.append("Unknown type");
			sbResult.append("</value>");
			sbResult.append("</").append(sItemHint).append(">");
		}		
	}
	
	public static boolean isIROTReport(INorbeviaViewerState state) {
		// True when any one of three hints marks an interactive report: ui.objectClass, the
		// specification type or baseReportObjectClass.
		return "interactiveReport".equals(state.getFormFieldAsString("ui.objectClass"))
			|| "reportServiceInteractiveReportSpecification".equals(state.getSpecificationType())
			|| "interactiveReport".equals(state.getFormFieldAsString("baseReportObjectClass"));
	}
	   
	@Override
	public boolean isDroppingReportBUXAction()
	{
		boolean isDroppingReport = false;
		String dropping_report = this.getFormFieldAsString("ui.reportDrop");
		if (null != dropping_report && dropping_report.length() > 0) {
			// Only the exact value "true" counts; "TRUE" or an empty field gives false.
			if ("true".equals(dropping_report))
				isDroppingReport = true;
		}

		return isDroppingReport;
	}
	
	public static boolean isMasters() {

		// Reads a JVM system property, so the result is the same for every request in the process.
		return "true".equals( System.getProperty( "viewerMasters" ) );
	}

	public void setDelayedOutput(DelayedOutput delayedOutput)
	{
		m_delayedOuptut = delayedOutput;
	}
	
	public DelayedOutput getDelayedOutput()
	{
		return m_delayedOuptut;
	}
	
	@Override
	public FragmentState getFragmentState()
	{
		return m_fragmentState;
	}
	
	@Override
	public String getCookieValue(String name)
	{
		// Reads cookies from the request envelope, not the cookies stored from service responses.
		return m_biBusEnvelope.getCookieValue(name);
	}
	
	public void setHeaders(InternetHeaders headers) {
		this.headers = headers;
	}
	
	public InternetHeaders getHeaders() {
		return headers;
	}
}
