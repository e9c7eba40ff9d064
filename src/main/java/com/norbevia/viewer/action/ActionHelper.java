/*
 * Builds the run options and parameter values for a viewer request and stores them in the state's
 * OptionManager, ParameterValueManager and form fields. It draws on form fields, user preferences,
 * configuration values, content-store query responses and a stored conversation. Every method is
 * static and shares nothing except the state passed in, so call order matters only where one
 * method reads what another writes. For example, setPromptOption reads the executionPrompt and
 * cv.objectPermissions fields that addObjectPropertiesToState can fill. After a run,
 * handleRunResponse stores the returned specification and may execute a modifyReport action built
 * from form fields. processIWidgetUserParameters can afterwards trim parameter values to those the
 * report declares.
 */
package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.AsynchOptionEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchRequest;
import com.norbevia.developer.schemas.bibus._3.GenericOptionAnyURI;
import com.norbevia.developer.schemas.bibus._3.GenericOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.ParmValueItem;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.RunOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.RunOptionEnum;
import com.norbevia.developer.schemas.bibus._3.RunOptionStringArray;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.rap.exceptions.ActionControllerException;
import com.norbevia.rap.exceptions.NorbeviaServiceRequestException;
import com.norbevia.rap.exceptions.UnsupportedSpecificationException;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.controller.NorbeviaViewerRAPException;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.GoDashboardPreprocessor;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.model.OptionManager;
import com.norbevia.viewer.model.ParameterValueManager;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.utility.IPFLogger;
import com.norbevia.viewer.utility.MessageManager;
import com.norbevia.viewer.utility.PPFilterToParameter;
import com.norbevia.viewer.utility.Protect;
import com.norbevia.viewer.utility.XMLUtility;
import com.norbevia.xts.ext.XTSExt;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Contains helper methods used by the action classes.	
 *
 */

public class ActionHelper
{
	/**
	 * Keys for the option map and names of content-store properties; BASE64 is the attachment
	 * encoding that setDefaultOptions gives to output formats that do not contain "HTML".
	 */
	private static final String BASE64                          = "base64";
    private static final String PERMISSIONS                     = "permissions";
    private static final String OBJECT_CLASS                    = "objectClass";
    private static final String ROUTING_SERVER_GROUP            = "routingServerGroup";
    private static final String DEFAULT_NAME                    = "defaultName";
    private static final String EXECUTION_FORMAT                = "executionFormat";
    private static final String HTML                            = "HTML";
    private static final String OUTPUT_FORMAT                   = "outputFormat";

    /**
     * XSLURL is the default run.xslURL. OUTPUTFORMAT is the fallback format, and
     * OUTPUTFORMAT_RS_ONLY replaces it when cv.responseFormat is "rs". The wait threshold is kept
     * as a string because the option manager setters take strings.
     */
    private static final String XSLURL = "rv.xsl";
    private static final String OUTPUTFORMAT = "HTMLFragment";
    private static final String OUTPUTFORMAT_RS_ONLY = "XHTMLFRGMT";
    private static final String PRIMARYWAITTHRESHOLD = "3";
   
   	/**
   	 * Form field whose non-empty value addDefaultReportNameOption turns into a reportName option.
   	 */
   	private static final String WIDGET_DISPLAY_TITLE = "displayTitle";
    
	
	/**
	 * Sets the default options (used to add options to the option manager)
	 * @param	state the NorbeviaViewerState object
	 * @throws  NorbeviaViewerException
	 */
	
	public static void setDefaultOptions( INorbeviaViewerState state )
										  throws NorbeviaViewerException
	{
		// sUseFormat is the fallback format picked from the response format and object class, and
		// sOutputFormat becomes the effective format. A null sOutputFormat means nothing chosen
		// yet; later checks treat it the same as empty.
		String
		    sUseFormat     = "",
		    sObjectClass   = state.getFormFieldAsString("ui.objectClass"),
			sOutputFormat  = null;
		
		// A response format of "rs" wins over the object class. Only the three listed classes get
		// PDF, and every other case gets the HTML fragment format.
		if ( "rs".equals( state.getFormFieldAsString("cv.responseFormat") ) )
		{
			sUseFormat = ActionHelper.OUTPUTFORMAT_RS_ONLY;
		}
		else if ( "powerPlayReport".equals( sObjectClass ) ||
				  "powerPlay8Report".equals( sObjectClass ) ||
				  "powerPlay8ReportView".equals( sObjectClass ) )
		{
			sUseFormat = "PDF";
		}
		else
		{
			sUseFormat = ActionHelper.OUTPUTFORMAT;
		}

		OptionManager optionMgr = state.getOptionManager();
		HashMap aOptions = optionMgr.getOptions();

		// An explicit outputFormat option takes precedence over the user preference, and only its
		// first entry counts. An empty array leaves sOutputFormat null, and the override check
		// below then replaces it.
		if ( aOptions.containsKey( ActionHelper.OUTPUT_FORMAT ) )
		{
			RunOptionStringArray outputFormat = 
				     (RunOptionStringArray)aOptions.get( ActionHelper.OUTPUT_FORMAT );

			String[] asOutputFormat = outputFormat.getValue();
			if ( asOutputFormat.length > 0 )
			{
				sOutputFormat = asOutputFormat[0];
			}
		}
		else
		{
		// Get user preference for output format
		    sOutputFormat = state.getUserPreference("format");
		    			
		    // A preferred format the user lacks the capability for is dropped, so the fallback is
		    // used instead.
		    if( sOutputFormat.length() > 0 &&
		    	NorbeviaViewerDispatcherHandler.hasFormatCapability( state, sOutputFormat ) == false )
		    	sOutputFormat = null;
						
		    if( sOutputFormat == null || sOutputFormat.length() == 0 )
		    	sOutputFormat = sUseFormat;
		}
				
		// First replace any formats that should never be overridden
		if( sOutputFormat == null || 
				 ( sOutputFormat.equals( sUseFormat ) == false &&
				 ( sOutputFormat.indexOf( ActionHelper.HTML ) >= 0 || "MHT".equals( sOutputFormat ) ) ) )
		{
			// Reached when no format was chosen, or when the chosen one differs from the fallback
			// and is an HTML variant or MHT. For example, with fallback "HTMLFragment", a
			// preference of "HTML" becomes "HTMLFragment", while "PDF" is kept.
			sOutputFormat = sUseFormat;		    			    
		}
		
		optionMgr.addOption("run.outputFormat", sOutputFormat );
		
		// Runs only when no encapsulation is set yet. Example: "PDF" gives URLQueryString, while
		// "HTMLFragment" or "XML" gives "none". The "HTML" test is case-sensitive.
		if( optionMgr.getOption( RunOptionEnum.outputEncapsulation.toString() ) == null  )
		{
			String sOutputEncapsulation = "none";
			if( sOutputFormat.indexOf("HTML") == -1 &&  sOutputFormat.compareTo("XML") != 0 )
			    sOutputEncapsulation ="URLQueryString";
		
			optionMgr.addOption("run.outputEncapsulation" , sOutputEncapsulation );
		}
		
		// The map is checked under the unprefixed key, the same way outputFormat is looked up
		// above, before run.xslURL is added.
		if ( aOptions.containsKey( "xslURL" ) == false )
			optionMgr.addOption( "run.xslURL", ActionHelper.XSLURL );
		
		// The primary wait is fixed at the constant above and the secondary wait is passed as
		// null; both calls pass true as the second argument.
		optionMgr.setPrimaryWaitThreshold( ActionHelper.PRIMARYWAITTHRESHOLD, true );
		
		optionMgr.setSecondaryWaitThreshold( null, true  );

		// Defaults to true only when absent, so a value already in the manager, for example from
		// the conversation, is kept.
		if( optionMgr.getOption("alwaysIncludePrimaryRequest") == null )
			optionMgr.addOption("asynch.alwaysIncludePrimaryRequest","true");

		// Chosen only when no encoding is set. HTML formats get MIME or the configured encoding
		// through addMIMEEncodingOption, and all others get base64.
		if( optionMgr.getOption(AsynchOptionEnum.attachmentEncoding.toString()) == null)
		{
		    if ( sOutputFormat.indexOf( ActionHelper.HTML ) != -1 )
		    {
		        ActionHelper.addMIMEEncodingOption( state );
		    }
	            else
		    {
		        optionMgr.addOption("asynch.attachmentEncoding", ActionHelper.BASE64);
		    }
		}
		
		// Only for isBUX states: a flash-chart option and possibly a report name option are added.
		if( state.isBUX() )
		{
    		// get default flash option
    		boolean flashChartOption = state.getDefaultFlashChartOptionValue();
    		    		
    		// The flash default can only be turned off here, never on: it becomes false when
    		// hasAVSChart is "true" or flash charts are disabled for the state.
    		String sAVS = state.getFormFieldAsString( "hasAVSChart" );
    		if ( flashChartOption && ( "true".equals( sAVS ) || state.isFlashChartOptionDisabled() ) )    		    		
    			flashChartOption = false;

    		GenericOptionBoolean genericOptionBoolean = new GenericOptionBoolean();
            genericOptionBoolean.setName("http://developer.norbevia.com/ceba/constants/systemOptionEnum#flashCharts");
            genericOptionBoolean.setValue(flashChartOption);
            optionMgr.addOption("http://developer.norbevia.com/ceba/constants/systemOptionEnum#flashCharts", genericOptionBoolean);

            addDefaultReportNameOption( optionMgr, state );
		}

		// Also sets the context block size next; both steps apply whether or not the state is
		// isBUX, although setContextBlockSize itself only acts for isBUX.
		addReturnOutputWhenAvailableOption( state.getOptionManager() );
		
        // Set context block size
		setContextBlockSize( state );	

		// Pagination is added only when the configuration defines VIEWER_PAGING, and its value is
		// passed through unchanged.
		if(NorbeviaViewerDispatcherHandler.getConfigValues().getProperty("VIEWER_PAGING")!=null)
		{
            GenericOptionAnyURI pagination = new GenericOptionAnyURI();
            pagination.setName("http://developer.norbevia.com/ceba/constants/runOptionEnum#pagination");
            pagination.setValue(NorbeviaViewerDispatcherHandler.getConfigValues().getProperty("VIEWER_PAGING"));
            optionMgr.addOption("http://developer.norbevia.com/ceba/constants/runOptionEnum#pagination", pagination);
		}
	}

	/**
	 * Adds a reportName option set to the widget's display title. A null state, or a null or empty
	 * title, leaves the options untouched.
	 */
	private static void addDefaultReportNameOption( OptionManager optionMgr, INorbeviaViewerState state)
	{
	    if (state != null)
	    {
	        String widgetTitle = state.getFormFieldAsString(ActionHelper.WIDGET_DISPLAY_TITLE);
	        if (widgetTitle != null && widgetTitle.length() > 0)
	        {
	            GenericOptionAnyURI defaultReportName = new GenericOptionAnyURI();
	            defaultReportName.setName("http://developer.norbevia.com/ceba/constants/runOptionEnum#reportName");
	            defaultReportName.setValue(widgetTitle);
	            optionMgr.addOption("http://developer.norbevia.com/ceba/constants/runOptionEnum#reportName", defaultReportName);
	        }
	    }
	}
	
	
	/**
	 * Adds the parameter values from the state object (user entered values) 
	 * 
	 * For PowerPlay Report Filters, the filter is first translated to
	 * parameter values.
	 *  
	 * @param	state the NorbeviaViewerState object
	 * @throws  NorbeviaViewerException
	 * 
	 */

	public static void addParameterValues( INorbeviaViewerState state )
			                               throws NorbeviaViewerException
	{
		// Values are added in a fixed order: translated filter, parameterValues field, prompt
		// answers, then the two drill-through fields.
		ParameterValueManager parameterValueManager = state.getParameterValueManager();

		String
		  sPPFilter = state.getFormFieldAsString( "filter" );
		// A non-empty filter is translated into a parameter specification; a null or empty
		// translation adds nothing.
		if ( sPPFilter.length() != 0 )
		{
			// Adapt a PowerPlay Report Filter to Parameter Values
			String sSoapSpecification = PPFilterToParameter.GetParametersFromFilter( sPPFilter );
			if ( sSoapSpecification != null && sSoapSpecification.length() > 0 )
			{
				parameterValueManager.addParameterValues( sSoapSpecification );
			}
		}

		String
		sParameterValues   = state.getFormFieldAsString( "parameterValues" );

		// The field is first parsed into a scratch manager to learn whether it is plain XML that
		// yields values.
		if ( sParameterValues.length() > 0 )
		{
			ParameterValueManager copyParameters = new ParameterValueManager();
			copyParameters.addParameterValues( sParameterValues );

			ParameterValue[] oCredentialObject = copyParameters.toArray();
			
			// Parsing gave no values and this state requires protection, so the field is treated
			// as a wrapped value that still has to be unwrapped.
			if ( oCredentialObject.length == 0 && state.doParametersNeedCafProtection() )
			{				
				// Text that already starts with "<" is taken as XML. Anything else is unwrapped
				// with "sign_unwrap" and then web64-decoded.
				if ( sParameterValues.startsWith( "<" ) == false )
					sParameterValues = XTSExt.web64decode( Protect.cafaction("sign_unwrap", sParameterValues ), true );
				
				copyParameters.addParameterValues( sParameterValues );
				
				// In the protected case only the credential parameters of the re-parsed scratch
				// manager reach the state; in the other case every parsed value is added.
				parameterValueManager.addParameterValues( copyParameters.getCredentialParameters() );
			}
			else
			    parameterValueManager.addParameterValues( oCredentialObject );
		}
		
		String
	  	sGDPromptAnswers = state.getFormFieldAsString("gdPromptAnswers");
	    // Prompt answers are parsed by a preprocessor built from the same state.
	    if(sGDPromptAnswers.length() > 0)
	    {
	    	GoDashboardPreprocessor gdPreprocessor = new GoDashboardPreprocessor( state ); 
	    	
	    	parameterValueManager.addParameterValues( gdPreprocessor.parsePromptAnswers( sGDPromptAnswers ) );
	    }
	    
	    String sDrillThroughTargetParameterValues = state.getFormFieldAsString("drillThroughTargetParameterValues");
	    // Drill-through values arrive web64-encoded. The plain field and the "ui."-prefixed field
	    // are each decoded and added, so a request carrying both adds both sets.
	    if (sDrillThroughTargetParameterValues.length() > 0)
	    {
	    	sDrillThroughTargetParameterValues = XTSExt.web64decode(sDrillThroughTargetParameterValues, true);
	        
	        parameterValueManager.addParameterValues(sDrillThroughTargetParameterValues);
	    }
	    
	    sDrillThroughTargetParameterValues = state.getFormFieldAsString("ui.drillThroughTargetParameterValues");
	    if (sDrillThroughTargetParameterValues.length() > 0)
	    {
	    	sDrillThroughTargetParameterValues = XTSExt.web64decode(sDrillThroughTargetParameterValues, true);
	        
	        parameterValueManager.addParameterValues(sDrillThroughTargetParameterValues);
	    }
	}
	
	/**
	 * Adds the parameter values of the conversation that are missing 
     * from the parameter value manager
	 * 
	 *  
	 * @param state
	 */
	
	public static void addParameterValuesFromConversation( INorbeviaViewerState state )
	{
		// Without a conversation there is nothing to merge.
		if ( state.getConversation() == null )
			return;

  	    // Conversation values only fill gaps; values already in the manager are kept.
  	    ParameterValue[] convParameters = state.getConversation().getParameters();
  	    
  	    addMissingParameterValuesToParameterManager( convParameters, state.getParameterValueManager() );	    
	}

	
	/**
	 * Adds each parameter whose name has no value in the manager yet, so existing values always
	 * win. A null array or a null manager makes this a no-op.
	 */
	public static void addMissingParameterValuesToParameterManager( ParameterValue[] parameters, ParameterValueManager parameterValueManager )
	{		
		if ( parameters == null )
			return;
				
  	    if( parameterValueManager == null )   	    	
  	    	return;

  	    for ( int i = 0; i < parameters.length; i++ )
  	    {
  	        String sParameterName = parameters[i].getName();
  	        
  	    	if( parameterValueManager.getParameterValue( sParameterName ) == null )
  	    		parameterValueManager.addParameterValue( parameters[i] );
  	    }
	}
		
	
	/**
	 * Get the RAP parameter update map
	 */
	public static HashMap<String, String> getRAPParameterUpdateMap(INorbeviaViewerState state)
	{
		// Returns null when the state has no parameter value manager; otherwise returns the
		// manager's own map.
		ParameterValueManager parameterValueManager = state.getParameterValueManager();
		if( parameterValueManager == null )
		{   
		    return null;
		}

        return parameterValueManager.getRAPParameterUpdateMap();
	}
	
	
	/**
	 * Tell the RAP parameter values to apply their updates
	 */
	public static void applyRAPParameterUpdates(INorbeviaViewerState state)
		   throws NorbeviaViewerException
	{
	    // Without a manager there is nothing to apply.
	    ParameterValueManager parameterValueManager = state.getParameterValueManager();
	    if( parameterValueManager == null )
	    {   
	        return;
	    }
	    
	    parameterValueManager.applyRAPParameterUpdates();
	}
	
	/**
	 * Sets the prompt option.
	 * 
	 * @param	state the NorbeviaViewerState object
     * @throws  NorbeviaViewerException
     * 
	 */
	
	public static void setPromptOption( INorbeviaViewerState state ) 
										  throws NorbeviaViewerException
	{
        // Two paths. If a prompt option already exists, only promptOnRerun may be filled.
        // Otherwise the first matching case below sets run.prompt and/or promptOnRerun.
        OptionManager optionMgr = state.getOptionManager();
        RunOptionBoolean promptRunOption = (RunOptionBoolean)optionMgr.getOption( "prompt" );
          
        // Runs only while promptOnRerun is still empty, so a value set earlier is never
        // overwritten.
        if( promptRunOption != null )
        {
        	// Must preserve already set prompt option
        	if( state.getFormFieldAsString("promptOnRerun").length() == 0 )
        	{
	        	String executionPrompt = state.getFormFieldAsString("executionPrompt");
	        	// Object permissions that are present but lack "read" force a re-prompt; for
	        	// example "execute traverse " yields "true". Otherwise the executionPrompt field
	        	// is used, and if that is empty, the option's own boolean.
	        	if (state.getFormFieldAsString("cv.objectPermissions").length() > 0 && 
	        	    state.getFormFieldAsString("cv.objectPermissions").indexOf("read") == -1)
	        	    executionPrompt = "true";
	        	else if (executionPrompt.length() == 0)
	        	    executionPrompt = Boolean.toString( promptRunOption.isValue() );
	        	state.setFormFieldFromString("promptOnRerun", executionPrompt );
        	}
        }
        else 
    	{    
            // Cases are tried in this order: waiting for prompt values, a filter, a spec outside
            // isBUX, executionPrompt, and permissions without "read". The last case sets only
            // promptOnRerun to "true" and adds no run.prompt. If none match, nothing is set.
            if ("true".equals(state.getFormFieldAsString("fragment.waitForPromptValues")))
            {
                optionMgr.addOption("run.prompt", "false");
                state.setFormFieldFromString("promptOnRerun", "false");
            }
    	    else if ( state.getFormFieldAsString("filter").length() > 0 )
    	    {    	
    	        // With a filter the run does not prompt, but promptOnRerun copies executionPrompt,
    	        // which may be empty.
    	        optionMgr.addOption("run.prompt", "false");
    	        state.setFormFieldFromString("promptOnRerun", state.getFormFieldAsString("executionPrompt"));
    	    }
    	    else if ( state.isBUX() == false && state.getFormFieldAsString("ui.spec").length() > 0 )
    	    {
    	        // A supplied spec runs without prompting, and a rerun always prompts.
    	        optionMgr.addOption("run.prompt", "false");
    	        state.setFormFieldFromString("promptOnRerun", "true");
    	    }
    	    else if (state.getFormFieldAsString("executionPrompt").length() > 0)
    		{
    	        // executionPrompt drives both the run option and the rerun flag.
    	        optionMgr.addOption("run.prompt", state.getFormFieldAsString("executionPrompt"));
    	        state.setFormFieldFromString("promptOnRerun", state.getFormFieldAsString("executionPrompt"));
    		}
    	    else if (state.getFormFieldAsString("cv.objectPermissions").length() > 0 && 
    	            state.getFormFieldAsString("cv.objectPermissions").indexOf("read") == -1)
            {
        	    // Set re-prompt for prompt dlg where user can't override
                state.setFormFieldFromString("promptOnRerun", "true");
            }
    	}
	}


	/**
	 * Is this the first run of the request ? 
	 * @param	state
	 * @return	boolean
	 */
	public static boolean isInitialRequest( INorbeviaViewerState state )
	{
		// Any non-empty ui.conversation marks a follow-up request.
		String 		
		   sConversation = state.getFormFieldAsString("ui.conversation");
		
		return( sConversation.length() == 0 );
	}


	/**
	 * Add context options from the context form fields
	 * @param	state
	 * @throws	NorbeviaViewerException
	 */
	
	public static void addContextOptions( INorbeviaViewerState state )
							  throws NorbeviaViewerException
	{
		// Each of the three context fields becomes an option of the same name, but only when
		// non-empty.
		OptionManager optionManager = state.getOptionManager();
		String		sContextFormat = state.getFormFieldAsString( "context.format" );

		if( sContextFormat.length() > 0 )
			optionManager.addOption( "context.format", sContextFormat );

		String
		   sContextType = state.getFormFieldAsString( "context.type" );
		if( sContextType.length() > 0 )
			optionManager.addOption( "context.type", sContextType );

		String
		   sContextSelection = state.getFormFieldAsString( "context.selection" );
		if( sContextSelection.length() > 0 )
			optionManager.addOption( "context.selection", sContextSelection );
	}


	/**
	 * Add options saved in the current conversation
	 * @param	state 
	 * @throws	NorbeviaViewerException
	 */
	
	public static void addOptionsFromConversation( INorbeviaViewerState state )
			  	      throws NorbeviaViewerException
	{
		// Does nothing without a conversation or when it carries no options. Otherwise its options
		// go to addOptions with false as the second argument.
		AsynchRequest conv = state.getConversation();
		if( conv != null )
		{
			Option options[] = conv.getOptions();
			if( options != null )
			{
				OptionManager optionManager = state.getOptionManager();
				optionManager.addOptions( options, false );
			}
		}
	}


	/**
	 * Add CM Object Properties ( from a CM query response ) to the State Or Viewer Object
	 * @param state
	 * @param cmResponse	Norbevia Server CM::Query Response
	 * @throws	NorbeviaViewerException
	 */
	
    public static void addObjectPropertiesToState( INorbeviaViewerState state,
    		                                       CMServerResponse cmResponse )
    	        		 throws NorbeviaViewerException
    {
    	
        // if no output format option is set - set it from the report execution format prop when viewing or if user has cap to use it
        if( cmResponse.getProperty( EXECUTION_FORMAT ).length() > 0 )
        {
        	// The execution format is applied only when no outputFormat option exists yet, and
        	// only when the action is "view" or the user has the capability for that format. The
        	// option and the form field are both set.
        	Option outputFormatOption = state.getOptionManager().getOption( OUTPUT_FORMAT );        		
	        if ( outputFormatOption == null && 
				 ( "view".equals( state.getAction() ) ||  
				   NorbeviaViewerDispatcherHandler.hasFormatCapability( state, cmResponse.getProperty( EXECUTION_FORMAT ) ) ) )
			{
	            // First add the output format option, and then add the form field
	            state.getOptionManager().addOption("run.outputFormat", cmResponse.getProperty( EXECUTION_FORMAT ));
	            state.setFormFieldFromString( "run.outputFormat", cmResponse.getProperty( EXECUTION_FORMAT ) );
			}
        }

        // The copied executionPrompt is what setPromptOption later reads.
        if( cmResponse.getProperty("executionPrompt").length() > 0 )
            state.setFormFieldFromString( "executionPrompt", cmResponse.getProperty("executionPrompt" ) );

        // ui.name takes defaultName when an authored drill request is present, even if defaultName
        // is empty. It also does so when ui.name is empty and defaultName is not.
        if ( state.getFormFieldAsString( "authoredDrill.request" ).length() > 0  || 
             ( "".equals( state.getFormFieldAsString( "ui.name" ) ) && cmResponse.getProperty( DEFAULT_NAME ).length() > 0 ) )
            state.setFormFieldFromString( "ui.name", cmResponse.getProperty( DEFAULT_NAME ) );

        if( cmResponse.getProperty( ROUTING_SERVER_GROUP ).length() > 0 )
            state.setFormFieldFromString( "ui.routingServerGroup", cmResponse.getProperty( ROUTING_SERVER_GROUP ) );

        // sObjectClass holds the class from the response, which can differ from the ui.objectClass
        // field if the response had none. The modifyCMReport branch at the end tests this
        // variable.
        String
    	sObjectClass = cmResponse.getProperty( OBJECT_CLASS );
        
        // After this, a reportView also gets its base object's class. Permissions are read from
        // the default reply (-1) only while cv.objectPermissions is still empty.
        if( sObjectClass.length() > 0 )
            state.setFormFieldFromString( "ui.objectClass" , sObjectClass );

    	// if reportVIew we need to grab the base object's class 
    	if ( "reportView".equals( state.getFormFieldAsString("ui.objectClass"  )  ) )
  	        addBaseObjectClass( state, cmResponse );

    	// Get permissions if not yet known
		if( state.getFormFieldAsString( "cv.objectPermissions" ).length() == 0 )
    	    addObjectPermissionsToState( state, cmResponse, -1 );
    	
        // get model Path and Package Base from the CM properties
        if( state.getFormFieldAsString("packageBase").length() <= 0 )
        {
            // packageBase is looked up only when empty. The order is the metadataModelPackage
            // search path, then an ancestor whose objectClass is package, then a package item in
            // the response. If all fail, the field stays empty.
            Element packageSearchPath;
            String
               sPackageBase = cmResponse.getStringValue( cmResponse.getRootXPath() +
        		                       "/metadataModelPackage/value/item/searchPath/value" );
        	       
            if( sPackageBase.length() > 0 )
            {
            	state.setFormFieldFromString( "packageBase", sPackageBase );
            }
            else 
            { 
            	// grab package ancestor
            	packageSearchPath = cmResponse.queryForNode( cmResponse.getRootXPath() +
            			                          "/ancestors/value/item[./objectClass = 'package']/searchPath");
            	if( packageSearchPath == null )
            	{
            		// also try to get the package from the returned package item
            		packageSearchPath = cmResponse.queryForNode( cmResponse.getRootXPath() +
            				"/item[@xsi:type='bus:package']/searchPath/value" );                		
            	}
            	if( packageSearchPath != null )
            	{
            		state.setFormFieldFromString( "packageBase" , packageSearchPath.getText() );
            	}
            }
        }

        // modelPath is looked up after packageBase so that packageBase can serve as the last
        // fallback. The order is the object's metadataModel, then its base's metadataModel, then
        // packageBase plus "/model[last()]".
        if (state.getFormFieldAsString("modelPath").length() <= 0)
        {
            String sModelPath = cmResponse.getStringValue(cmResponse.getRootXPath() + "/metadataModel/value/item/searchPath/value");

            if( sModelPath.length() == 0) 
                sModelPath = cmResponse.getStringValue( cmResponse.getRootXPath() +
                        "/base/value/item/metadataModel/value/item/searchPath/value" );

            if( sModelPath.length() == 0)
            {
                String
                    sPackageBase = state.getFormFieldAsString("packageBase");


                // Example: packageBase "/content/package[@name='Sales']" gives
                // "/content/package[@name='Sales']/model[last()]".
                if( sPackageBase.length() != 0 )                    
                    sModelPath = sPackageBase + "/model[last()]";
            }
            // Written even when every lookup failed, so modelPath can end up empty.
            state.setFormFieldFromString("modelPath",sModelPath );
        }

        // The search path is stored as a state object, not as a form field.
        if ( cmResponse.getProperty( "searchPath" ).length() > 0 )
            state.addObject( "searchPath", cmResponse.getProperty( "searchPath" ) );
        
    	// When sorting or expand/collapse is enabled and the execution format is HTML (compared
    	// case-insensitively), limited interactive mode is computed. If the limitedInteractiveMode
    	// field is then "false", prompt values and vertical elements are also loaded.
    	if( NorbeviaViewerDispatcherHandler.isSortEnabled( state ) ||
    		NorbeviaViewerDispatcherHandler.isExpandCollapseEnabled() )	
    	{
    		String sFormat = getExecutionFormat( state, cmResponse );
    		if ( ActionHelper.HTML.equalsIgnoreCase( sFormat ) )
    		{
       		    BuxCMQueryHelper.setLimitedInteractiveMode( state, cmResponse, 1 );
    			if ( "false".equals( state.getFormFieldAsString("limitedInteractiveMode") ) )
    			    prepareForRunSpecification( state, cmResponse );					    		
    		}		    		
    	}

    	// For modifyCMReport, a report view records its base report path and takes values from its
    	// own parameters property; other classes read the parameters element of the response.
    	if( state.getAction().equals("modifyCMReport") )
    	{
    	    if ( sObjectClass.equals( "reportView" ) )
    	    {
    	        // add base report search path 
                addBaseReportSearchPath( state, cmResponse );
    	        
    	        // set prompt values from the report view's parameters property
    	        setPromptValuesForReportView( state, cmResponse );
    	    }
    	    else
                setPromptValues( state, cmResponse );
    	}
    	
    }

    /**
     * Loads prompt values the same way as the modifyCMReport branch. It then copies
     * verticalElements from the stored options property, but only when no such option is set yet.
     */
    private static void prepareForRunSpecification( INorbeviaViewerState state, CMServerResponse cmResponse ) 
                                                                                        throws NorbeviaViewerException
    {
       if ( cmResponse.getProperty("objectClass").equals("reportView") )
       {
           // add base report search path 
           addBaseReportSearchPath( state, cmResponse );
           
           // set prompt values from the report view's parameters property
           setPromptValuesForReportView( state, cmResponse );
       }
       else
           setPromptValues( state, cmResponse );
       if( state.getOptionManager().getOption("verticalElements") == null )
       {
          Element optionsProp = cmResponse.getComplexProperty( PropEnum.options.getValue() );
	      if( optionsProp != null  )
	          addVerticalElementsToState( state,  optionsProp );
       }
    }
    
    /**
     * Starts from the response's content format and replaces it with the first entry of an
     * outputFormat option when one exists. An empty option array leaves the content format.
     */
    private static String getExecutionFormat( INorbeviaViewerState state, CMServerResponse cmResponse )
    {
    	String sFormat = cmResponse.getContentFormat();

    	OptionManager optionMgr = state.getOptionManager();
		HashMap aOptions = optionMgr.getOptions();
    	
        if( aOptions.containsKey( "outputFormat" ) )
        {
    		RunOptionStringArray outputFormat = 
    			  (RunOptionStringArray)aOptions.get( "outputFormat" );
    		
  	        String[] asOutputFormat = outputFormat.getValue();

  	        if( asOutputFormat.length > 0 )
  	        {
  	            sFormat = asOutputFormat[0];
  	        }
        }    		
        		
    	return sFormat;
    }
    
    
    /**
     * Reads base/value/item/objectClass/value; a missing base property or node leaves
     * baseReportObjectClass unchanged.
     */
    public static void addBaseObjectClass( INorbeviaViewerState state, CMServerResponse cmResponse )
    {
    	Element baseProperty = cmResponse.getComplexProperty( PropEnum.base.getValue() );
    	if ( baseProperty != null )
    	{
    		Element objectClassBaseProperty = (Element)(baseProperty.selectSingleNode("./value/item/objectClass/value" ));
    		if ( objectClassBaseProperty != null )
        	{
        		String sBaseObjectClass = objectClassBaseProperty.getText();    		
        	    state.setFormFieldFromString("baseReportObjectClass" , sBaseObjectClass ); 
        	}
    	}
    }

    /**
     * Same lookup as addBaseObjectClass, but copies the base object's searchPath into
     * baseReportSearchPath.
     */
    public static void addBaseReportSearchPath( INorbeviaViewerState state, CMServerResponse cmResponse )
    {
        Element baseProperty = cmResponse.getComplexProperty( PropEnum.base.getValue() );
        if ( baseProperty != null )
        {
            Element objectClassBaseProperty = (Element)(baseProperty.selectSingleNode( "./value/item/searchPath/value"));
            if ( objectClassBaseProperty != null )
            {
                String sBaseObjectSearchPath = objectClassBaseProperty.getText();
                state.setFormFieldFromString("baseReportSearchPath" , sBaseObjectSearchPath ); 
            }
        }
    }
    
    
    /**
     * iQueryReply -1 reads the property from the default reply; any other value selects that
     * reply.
     */
    public static void addObjectPermissionsToState( INorbeviaViewerState state,
    		CMServerResponse cmResponse, int iQueryReply )
    {
        Element permissions;
        if ( iQueryReply != -1 )
        {
            permissions= cmResponse.getComplexProperty( PERMISSIONS, iQueryReply );
        }
        else
        {
            permissions= cmResponse.getComplexProperty( PERMISSIONS );
        }
        if( permissions != null )
        {
            Element value = permissions.element( "value" );
            if ( value != null )
            {
                // Each child's text is followed by a space. For example, read, write and execute
                // give "read write execute ", and callers test it with indexOf("read").
                StringBuffer buffer = new StringBuffer();
                Iterator permissionsIterator = value.elementIterator();

                while ( permissionsIterator.hasNext() )
                {
                	Element permission = (Element) permissionsIterator.next();
                    buffer.append( permission.getText() + " " );
                }
                // Set even when value has no children, which gives an empty string.
                state.setFormFieldFromString( "cv.objectPermissions", buffer.toString() );
            }
        }
    }

    /**
     * Builds a breadcrumb from ancestor titles followed by the object's default name, and stores
     * it in originalReportLocation. cmQueryReplyPosition -1 reads the default reply.
     */
    public static void addAncestorsTitlesToState(INorbeviaViewerState state, CMServerResponse cmResponse, int cmQueryReplyPosition)
    {
        StringBuilder sb = new StringBuilder();
        if(cmResponse != null)        {
            Element ancestors = null;
            String reportName = null;
            if ( cmQueryReplyPosition != -1 )
            {
                ancestors= cmResponse.getComplexProperty("ancestors", cmQueryReplyPosition);
                reportName = cmResponse.getProperty( DEFAULT_NAME, cmQueryReplyPosition );
            }
            else
            {
                ancestors=cmResponse.getComplexProperty("ancestors");
                reportName = cmResponse.getProperty( DEFAULT_NAME );
            }
            // Example: ancestor titles "Team" and "Sales" with name "Q1" give "Team > Sales > Q1".
            // With no name the trailing separator stays, giving "Team > Sales > ".
            if ((ancestors != null))            {
                List list=ancestors.selectNodes("value/item/title");
                if ((list!=null))                {
                    ListIterator itr = list.listIterator();
                    while (itr.hasNext()){
                        sb.append(((Element)itr.next()).getText()).append(" > ");
                    }
                }
            }
            if (reportName != null)
                sb.append(reportName);
        }
        // A null response, or one with no ancestors and no name, gives "Unavailable".
        if (sb.length() == 0)
            sb.append("Unavailable");
        state.setFormFieldFromString("originalReportLocation", sb.toString());
    }


	/**
	 * Returns false for a null envelope or body. Otherwise returns true only when the body holds a
	 * queryResponse whose result, or returns/item/queryResult, has at least one child.
	 */
	public static boolean hasQueryResult( BIBusEnvelope busEnvelope )
    {
        if ( busEnvelope != null )
        	{
            Element soapBody = busEnvelope.getBody();
            // local-name() matching ignores namespace prefixes, so either reply shape is found
            // whatever prefix the response uses.
            if(    soapBody != null
                   && 
                   (
                       soapBody.selectSingleNode( "./*[local-name()='queryResponse']/*[local-name()='result']/*" ) != null ||
                       soapBody.selectSingleNode( "./*[local-name()='queryResponse']/*[local-name()='returns']/*[local-name()='item']/*[local-name()='queryResult']/*" ) != null
                   )
               )
            {
                return true;
            }
        	}
        	return false;
    }


	/**
	 * Set Prompt Values from a CM Query response - we retrieve them from the parameters property
	 * @param state
	 * @param cmResponse
	 * @throws NorbeviaViewerException
	 */
    public static void setPromptValuesForReportView( INorbeviaViewerState state, CMServerResponse cmResponse ) throws NorbeviaViewerException
    {
		// Add the parameter values stored with the report
		Element parametersNode = cmResponse.getComplexProperty( "parameters" ).element("value");
		// The value element is serialized back to XML and parsed again by the manager.
		if ( parametersNode != null  )
		{   							
			state.getParameterValueManager().addParameterValues( parametersNode.asXML() );
		}
    }

    
	/** 
	 * Set Prompt Values - we reference the parameters element of the response
	 * @param state
	 * @param actionResponse
	 * @throws NorbeviaViewerException
	 */
    public static void setPromptValues( INorbeviaViewerState state, SOAPResponse actionResponse  ) throws NorbeviaViewerException
    {
		// Takes the first parameters/value element anywhere in the body, in document order.
		Element parametersNode = (Element)(actionResponse.getBusEnvelope().getBody().selectSingleNode(".//*[local-name()='parameters']/*[local-name()='value']"));		
		if ( parametersNode != null  )
		{   							
			state.getParameterValueManager().addParameterValues( parametersNode.asXML() );
		}	
    }
	
	/**
	 * Add the report's parameter values that are not yet in the parameter value manager
	 */
    public static void mergePromptValuesFromReport( INorbeviaViewerState state, SOAPResponse actionResponse  ) throws NorbeviaViewerException
    { 
    	// Unlike setPromptValues, this adds report values only under names that have no value yet,
    	// so values the user already set are kept.
    	ParameterValueManager parameterValueManager = state.getParameterValueManager();
		
    	// Retrieve parameter values from report
		Element parametersNode = (Element)(actionResponse.getBusEnvelope().getBody().selectSingleNode(".//*[local-name()='parameters']/*[local-name()='value']"));		
		// A response without parameters adds nothing.
		if ( parametersNode == null )
			return;
		
		// The values are parsed without being added, so each can be checked before it goes in.
		ParameterValue[] parameterValues = parameterValueManager.parseXMLSpecification( parametersNode.asXML() );
		// Keep values that are already set
		for ( int i = 0; i < parameterValues.length; i++ )
		{
			if( parameterValueManager.getParameterValue( parameterValues[i].getName() ) == null )
				parameterValueManager.addParameterValue( parameterValues[i] );
		}						 
    }
	
	  /**
	   * Adds an output location only when none is set yet.
	   */
	  public static void addOutputLocationOption ( INorbeviaViewerState state) throws NorbeviaViewerException
	  {
	    if (state.getOptionManager().getOption("outputLocation") == null)
	    {
	      String optionValue = NorbeviaViewerDispatcherHandler.getOutputLocation(state);
	      // The runPowerPlay action uses a different option key from every other action.
	      if ("runPowerPlay".equals(state.getAction()))
	        state.getOptionManager().addOption("powerPlay8.outputLocation_pp", optionValue );
	      else
	        state.getOptionManager().addOption( "run.outputLocation", optionValue );
	    }
	  }

    /**
     * Defaults returnOutputWhenAvailable to true unless already set; the key gets the "run."
     * prefix added by string concatenation.
     */
    public static void addReturnOutputWhenAvailableOption(OptionManager optionManager) throws NorbeviaViewerException
    {
        if ( optionManager.getOption(RunOptionEnum.returnOutputWhenAvailable.toString()) == null )
            optionManager.addOption( "run." + RunOptionEnum.returnOutputWhenAvailable.toString(), "true");
    }

    /**
     * Always throws. A NorbeviaViewerException is rethrown as is, and any other exception is
     * wrapped with the envelope and its message, keeping the original as the cause.
     */
    public static void handleException(Exception exception, BIBusEnvelope envelope) throws NorbeviaViewerException
    {
        if (exception instanceof NorbeviaViewerException) 
        {
        	throw (NorbeviaViewerException)exception;
        } 
        else 
        {
        	NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(envelope, exception.getMessage(), exception);
        	throw norbeviaViewerException;
        }
    }
    
	/** 
	 * Add vertical elements option ( from properties saved in CM server )
	 */
	public static void addVerticalElementsToState( INorbeviaViewerState state, Element option ) throws NorbeviaViewerException
	{
		// Picks the value of the option item named verticalElements and copies its text into both
		// the form field and the run option.
		Element verticalElements = (Element)(option.selectSingleNode("./value/item[./name = 'verticalElements']/value")); 
			
		if ( verticalElements != null )
		{
		    state.setFormFieldFromString("run.verticalElements", verticalElements.getText() );
		    state.getOptionManager().addOption("run.verticalElements",verticalElements.getText());
		}
	}

	
	/** 
	 * Check if a Saved Report - in order to set the correct wait threshold
	 */
	public static void addBUXAsynchOptions( INorbeviaViewerState state, OptionManager optionManager ) throws NorbeviaViewerException
	{
	    // Primary wait is 1 second for a saved report and 3 otherwise.
	    String primaryWait = null;          // Wait Time ( secs ) for synchronous response
        // If it's a saved report then we'll wait 1 sec, otherwise wait 3    
        String sIsSavedReport = state.getFormFieldAsString("widget.isSavedReport");
        if("true".equals(sIsSavedReport) ) 
        {
            primaryWait = "1";
        }
        else
        {
            primaryWait = "3";
        }            
        optionManager.setPrimaryWaitThreshold(primaryWait,true);
        // The secondary wait is fixed at 5 seconds.
        String secondaryWait = "5";     // Wait Time ( secs ) for asynchronous response (total time)
        optionManager.setSecondaryWaitThreshold(secondaryWait,true);
        // Added unconditionally as false, which overrides the "true" default that
        // setDefaultOptions adds only when absent.
        optionManager.addOption("asynch.alwaysIncludePrimaryRequest", "false");
	}
	
	
	public static void prepareForBUXRunRequest( INorbeviaViewerState state ) throws NorbeviaViewerException
	{
        // Switches the stylesheet to bux.xsl before the wait options are set.
        state.getOptionManager().addOption("run.xslURL", "bux.xsl");
        addBUXAsynchOptions( state, state.getOptionManager() );

        // Initialize the XSL run options as for a runSpecification action
        if ( state instanceof NorbeviaViewerDispatcherHandlerState )
        {
	        // initializeXslRunOptions is called while ui.action reads "runSpecification", and the
	        // original action is put back afterwards. This happens only for
	        // NorbeviaViewerDispatcherHandlerState instances.
	        String originalAction = state.getFormFieldAsString("ui.action");
	        state.setFormFieldFromString("ui.action", "runSpecification");
	        ((NorbeviaViewerDispatcherHandlerState) state).initializeXslRunOptions();
	        state.setFormFieldFromString("ui.action", originalAction);
        }	     	
	}
	
	
	/**
	 * Add Asynch runOptions set via service methods ( setPrimaryWait,setSecondaryWait, and set alwaysIncludePrimaryRequestMethod )
	 */
    public static void addAsynchOptions(INorbeviaViewerState state, int primaryWaitThreshold, int secondaryWaitThreshold, boolean alwaysIncludePrimaryRequest) throws NorbeviaViewerException
    {
        // The integer thresholds are turned into strings and passed to the single-argument
        // setters. alwaysIncludePrimaryRequest is added as "true" or "false".
        OptionManager optionManager=state.getOptionManager();
        optionManager.setPrimaryWaitThreshold(Integer.toString(primaryWaitThreshold));
        optionManager.setSecondaryWaitThreshold(Integer.toString(secondaryWaitThreshold));
        optionManager.addOption("asynch.alwaysIncludePrimaryRequest", Boolean.toString(alwaysIncludePrimaryRequest));
    }

    /**
     * Adds a fixed set of format, encoding and stylesheet options, each added unconditionally with
     * no check for an existing value.
     */
    public static void addIROTOptions( INorbeviaViewerState state ) throws NorbeviaViewerException
    {
        OptionManager optionManager=state.getOptionManager();
		optionManager.addOption("asynch.attachmentEncoding", "base64");  
		optionManager.addOption("run.outputEncapsulation", "URLQueryString" );  
		optionManager.addOption("run.outputFormat" , "HTML");
		optionManager.addOption("run.xslURL" , "V5html.xsl");
		optionManager.addOption("run.promptFormat" , "HTMLFragment");
		optionManager.addOption("generic.anyURI.http://developer.norbevia.com/ceba/constants/runOptionEnum#promptXslUrl" , "rv.xsl");

		// Set preview unless a download was requested or the response format is mobile data
		boolean bDownload = "true".equals( state.getFormFieldAsString("cv.promptForDownload") );
		
		// Preview is added unless a download was requested or the response format is mobileData.
		if( bDownload == false && !"mobileData".equals(state.getResponseFormat()) )
		{
		    optionManager.addOption("generic.boolean.http://developer.norbevia.com/ceba/constants/runOptionEnum#preview", "true");
		}
	}
    
    /**
     * Only for isBUX states: sets the _ContextBlockSize form field on the bus envelope to 30000.
     */
    public static void setContextBlockSize( INorbeviaViewerState state )        
    {
    	if ( state.isBUX() )
    	{
	        BIBusEnvelope busEnvelope = state.getBusEnvelope();
	        busEnvelope.setFormField("_ContextBlockSize", "30000");    	
    	}
    }

    
    /**
     * Add the return specification option (for BUX only)
     */
    public static void addReturnSpecificationOption( INorbeviaViewerState state ) throws NorbeviaViewerException
    {
        // Only for isBUX states: returnSpecification defaults to true unless already set.
        if( state.isBUX() )
        {
            if ( state.getOptionManager().getOption(RunOptionEnum.returnSpecification.toString()) == null )
                state.getOptionManager().addOption( "run." + RunOptionEnum.returnSpecification.toString(), "true");
        }
    }
    
    
    /**
     * Handle the XML response from a run, runSpecification, or runSpecificationDialog call.
     * Extract the report specification.
     * Call getReportInfo to extract information about the report.
     * 
     * @param state The norbevia viewer state.
     * @param serviceFactory Factory to create NorbeviaService object.
     * @param soapInteruptResponse The xml response from a run, runSpecification, or runSpecificationDialog call.
     */
    public static void handleRunResponse(INorbeviaViewerState state, NorbeviaViewerServiceFactory serviceFactory, SOAPResponse soapInteruptResponse)  throws NorbeviaViewerException
    {
        // Set the report specification.
        setReportSpecification(state, soapInteruptResponse);
        //Get information about the report.
        if( ("false".equals(state.getFormFieldAsString("rap.getReportInfo"))) == false ||
        	   "false".equals( NorbeviaViewerDispatcherHandler.getConfigValues().getProperty("useSavedReportInfo") ) )
            getReportInfo(state, serviceFactory);
    }
    
    /**
     * Stores the report specification from the response. A missing envelope, body or specification
     * leaves the stored specification unchanged.
     */
    public static void setReportSpecification(INorbeviaViewerState state, SOAPResponse soapResponse) throws NorbeviaViewerException
    {
        BIBusEnvelope busEnvelope = soapResponse.getBusEnvelope();
        if(busEnvelope != null)
        {
            Element soapBody = busEnvelope.getBody();
            if(soapBody != null)
            {
                // Tries the specification inside the asynch-detail item of the result first.
                Element asyncSpec = (Element)(soapBody.selectSingleNode("./*/*[local-name()='result']/*[local-name()='details']/item[@xsi:type='bus:asynchDetailAsynchSpecification']/*[local-name()='specification']/*[local-name()='value']"));
                // Falls back to the first specification/value found anywhere in the body.
                if ( asyncSpec == null ) {
                    asyncSpec = (Element)(soapBody.selectSingleNode(".//*[local-name()='specification']/*[local-name()='value']"));
                }
                if(asyncSpec != null)
                {
                    state.setReportSpecification( asyncSpec.getText());
                }
            }
        }
    }
    


    
    /**
     * Runs only for isBUX states whose spec is non-empty and whose primary action is not
     * runSpecification. It builds a reportActions document and executes it as a modifyReport
     * action.
     */
    private static void getReportInfo(INorbeviaViewerState state, NorbeviaViewerServiceFactory serviceFactory) throws NorbeviaViewerException
    {    

        state.getFormFieldAsString("ui.action");
        String sSpec          = state.getFormFieldAsString("ui.spec");
        String sPrimaryAction = state.getFormFieldAsString("ui.primaryAction");
        String preserveTags   = state.getFormFieldAsString("ui.preserveRapTags");
        
        if(state.isBUX() && !sPrimaryAction.equals("runSpecification") && sSpec.length() > 0)
        {
            // run="false" is set on the reportActions element.
            Element reportActions = DocumentHelper.createElement("reportActions");
            reportActions.addAttribute("run", "false");
        	
            // The actions are appended in order: set report properties, ProcessLockedFilters, one
            // UpdateDataFilter per filter, ProcessSortLabels, then GetInfo.
            reportActions.add(BuxAction.createSetReportPropertiesAction());
            
            String reportAction = "reportAction";
    	    String name = "name";   

    	    Element processLockedFiltersAction = reportActions.addElement(reportAction);
    	    processLockedFiltersAction.addAttribute(name, "ProcessLockedFilters");
    	    addFilters(state,reportActions);
    	    
    	    
    	    Element processSortLabelsAction = reportActions.addElement(reportAction);
    	    processSortLabelsAction.addAttribute(name, "ProcessSortLabels");
    	    
    	    Element getInfoReportAction = reportActions.addElement(reportAction);
    	    getInfoReportAction.addAttribute(name, "GetInfo");
    	    // preserveTags is added only when ui.preserveRapTags is exactly "true".
    	    if (preserveTags != null && preserveTags.equals("true"))
    	    {
    	    	// Add preserveTags element to GetInfo ReportAction.  This will tell the RAP web service
    	    	// to include the RAP tags when returning the report specification/spec.
    	    	getInfoReportAction.addElement("preserveTags");
    	    }
    	    // The action document reaches the modifyReport action through cv.actionContext.
    	    state.setFormFieldFromString("cv.actionContext", reportActions.asXML() );
    	    // ui.action is left as "modifyReport" afterwards; it is not restored.
    	    state.setFormFieldFromString("ui.action", "modifyReport");
    	    
    	    // The action is loaded by name through a factory sharing the same service factory, and
    	    // runs synchronously inside this call.
    	    ActionFactory actionFactory = new ActionFactory(serviceFactory);
    	    ModifyReportAction modifyReportAction = (ModifyReportAction)actionFactory.load("modifyReport", state);
    	    modifyReportAction.execute();
    	    
    	}
    } 

    /**
     * Appends one UpdateDataFilter reportAction to parent for each filter child of the
     * cv.updateDataFilters document. An empty field, or a document that yields null, appends
     * nothing.
     */
    public static void addFilters(INorbeviaViewerState state, Element parent)
    {
        String updateDataFiltersString = state.getFormFieldAsString("cv.updateDataFilters");
        if (!"".equals(updateDataFiltersString))
        {
	        Document document = XMLUtility.createXMLDocument(updateDataFiltersString);
	        if(document != null && document.getRootElement() != null)
	        {
	            Element updateDataFilterNode = document.getRootElement();
	            Iterator iterator = updateDataFilterNode.elementIterator("filter");
	            while(iterator.hasNext())
	            {
	                Element filter = (Element)iterator.next();
	                Element updateDataFilterAction = parent.addElement("reportAction");
	                updateDataFilterAction.addAttribute("name", "UpdateDataFilter");
	                updateDataFilterAction.addElement("inlineValues");
	                // The filter's text becomes the text of the action element itself.
	                updateDataFilterAction.setText(filter.getText());
	            }
	        }
        }
    }
  
    /**
     * Uses MIME unless the configuration defines attachmentEncoding, in which case that value is
     * used as is.
     */
    public static void addMIMEEncodingOption( INorbeviaViewerState state ) throws NorbeviaViewerException
    {

    	String asynchOptionEncoding = "MIME"; 
		
    	// The same configuration property is read twice: once for the null test and once for the
    	// value.
    	if ( NorbeviaViewerDispatcherHandler.getConfigValues().getProperty("attachmentEncoding") != null )
    		asynchOptionEncoding = NorbeviaViewerDispatcherHandler.getConfigValues().getProperty("attachmentEncoding"); 

    	state.getOptionManager().addOption( "asynch.attachmentEncoding", asynchOptionEncoding );
    }

    /**
     * Merges parameters from the delayedLoadingExecutionParams XML field into the state's manager,
     * keeping any value that is already there. An empty field returns at once.
     */
    public static void addDelayedLoadingExecutionParamsToParameterManager(INorbeviaViewerState state) throws NorbeviaViewerException
    {
        if (state.getFormFieldAsString( "delayedLoadingExecutionParams" ).length() == 0)
            return;

        Document parametersDocument = XMLUtility.createXMLDocument(state.getFormFieldAsString("delayedLoadingExecutionParams"));
        // XML that yields no document or no root element adds nothing.
        Element parameterValues = parametersDocument != null ? parametersDocument.getRootElement() : null;
        if(parameterValues != null)
        {
        	// Add document to the paramValueManager
            ParameterValueManager paramManager = new ParameterValueManager();
            // Values go first into a scratch manager, so only names missing from the state's
            // manager are copied across.
            paramManager.addParametersValues(parameterValues, false);

            // add any parameters not found in parameterValueManager to the parameterValueManager
            addMissingParameterValuesToParameterManager(paramManager.toArray(), state.getParameterValueManager());
        }

    }
    
    /**
     * Returns only in the service-request case; the other two cases throw.
     */
    public static SOAPResponse handleActionControllerException( ActionControllerException e, INorbeviaViewerState state ) throws NorbeviaViewerException
    {
        // A nested authentication fault is rethrown. Any other service-request failure returns its
        // custom value, cast to SOAPResponse.
        if ( e.getCause() instanceof  NorbeviaServiceRequestException)
        {
//          CenturyService (RAP) specific error handling.
            if( e.getCause().getCause() instanceof NorbeviaViewerException )
            {
            	NorbeviaViewerException viewerExeption = (NorbeviaViewerException) e.getCause().getCause();
            	if(NorbeviaViewerDispatcherHandlerState.isAuthenticationFaultEnvelope( viewerExeption.getFaultEnvelope()))
            	{
            		// re-throw authentication faults
            		throw viewerExeption;
            	}
            }
            
            Object value = ((NorbeviaServiceRequestException) e.getCause()).getCustomValue();
            return (SOAPResponse)value;
        }
        else if(e.getCause() instanceof UnsupportedSpecificationException)
        {
            // Viewer could not parse value for some unsupported reason.
            // Report that viewer was not able to get content.
            NorbeviaViewerException exception = new NorbeviaViewerException(state.getBusEnvelope(), MessageManager.convert("IDS_CONTENT_INSERT_ERROR", NorbeviaViewerDispatcherHandlerState.getProductLocale(state)), null);
            // An unsupported specification becomes a viewer exception carrying the localized
            // IDS_CONTENT_INSERT_ERROR message.
            throw exception;
        }
        else
        {
//          handle all other non rapServiceException
            throw new NorbeviaViewerRAPException(state, (Exception)e.getCause(), state.getFormFieldAsString("cv.actionContext"));
        }
    }

    /**
     * Removes conversation parameters whose names are in paramsToRemove and writes the shortened
     * array back into the conversation. Does nothing when there is no conversation or no
     * parameters.
     */
    private static void removeParamsFromConversation(INorbeviaViewerState state, HashSet<String> paramsToRemove)
    {
        AsynchRequest conv = state.getConversation();
        if ( conv != null && conv.getParameters() != null )
        {
            ParameterValue[] parameters = conv.getParameters();
            for( int i = 0; i < parameters.length; i++ )
            {   
                String sParameterName = parameters[i].getName();
                if (paramsToRemove.contains(sParameterName))
                {
                    // Removal shifts the remaining elements left, so the index steps back to look
                    // at the element that moved into this position.
                    parameters = (ParameterValue[])ArrayUtils.removeElement(parameters, parameters[i]);
                    // the next parameter moved into this position
                    i--;
                }
            }
            conv.setParameters(parameters);
        }
    }
    

    /* 
     * Restrict the parameter values to the report's parameters if widget.userParameters or widget.forceGetParameters is true.
     */
    public static void processIWidgetUserParameters(INorbeviaViewerState state, NorbeviaViewerServiceFactory serviceFactory) throws NorbeviaViewerException
    {
        // Runs when either widget flag is "true"; only widget.userParameters is removed
        // afterwards.
        if ("true".equals(state.getFormFieldAsString("widget.userParameters")) ||
                "true".equals(state.getFormFieldAsString("widget.forceGetParameters")))
        {
            state.removeFormField("widget.userParameters");

            // Make sure getParameters was executed
            String reportPromptsFormField = state.getFormFieldAsString("viewerReportPrompts");
            // When no prompt information is stored yet, a getParameters sub-action is run
            // synchronously and its result is read from the reportPrompts field.
            if (reportPromptsFormField.length() == 0)
            {
                // The sub-action is told not to handle a working response, then executed, given
                // its own response, and handled.
                BuxGetParametersSubAction subAction = new BuxGetParametersSubAction(state, serviceFactory);
                subAction.setCanHandleWorkingResponse(false);
                SOAPResponse soapResponse = subAction.executeRequest();
                subAction.setSoapResponse(soapResponse);
                subAction.handleResponse();
                reportPromptsFormField = state.getFormFieldAsString("reportPrompts");
            }
            if (reportPromptsFormField.length() > 0)
            {
                Element reportPrompts = null;
                try {
                    // Parse the reportPrompts without allowing a DTD.
                    SAXReader reader = new SAXReader();
                    // DTDs are refused, so a DOCTYPE makes the read fail and it is handled by the
                    // catch blocks.
                    reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    Element root = reader.read(new StringReader(reportPromptsFormField)).getRootElement();
                    
                    // Without a reportParameters element the parameter values are left as they
                    // are.
                    reportPrompts = (Element) root.selectSingleNode("./reportParameters");
                    if (reportPrompts == null)
                    {
                        // Could not find parameter information.
                        return;
                    }
                } catch (DocumentException e) {
                    // Any parse failure is logged and the parameter values are left unchanged.
                    IPFLogger.getInstance().error("Could no parse viewerReportPrompts information", "ActionHelper");
                    return;
                } catch (SAXException e) {
                    IPFLogger.getInstance().error("Could no parse viewerReportPrompts information", "ActionHelper");
                    return;
                }
                
                ParameterValueManager parameterValueManager = state.getParameterValueManager();
                // Entries are removed through the iterator of the map this getter returns.
                HashMap<String, ParameterValue> parameterValues = parameterValueManager.getParameterValues();
                // Drop parameters unknown to the report and keep a single value for parameters that are not multi-valued.
                Iterator<Map.Entry<String, ParameterValue>> it = parameterValues.entrySet().iterator();
                HashSet<String> paramsToRemove = new HashSet<String>();
                while (it.hasNext()) 
                {
                    Map.Entry<String, ParameterValue> parameter = it.next();
                    String paramName = (String)parameter.getKey();
                    // The XPath literal takes single quotes unless the name contains an
                    // apostrophe. For example, O'Brien is matched as "O'Brien".
                    String delimiter = (paramName.indexOf("'") == -1 ? "'" : "\"");
                    Element getParameterInfo = (Element)reportPrompts.selectSingleNode("./reportParameter[@parameterName = " + delimiter + paramName + delimiter + "]");
                    // A parameter the report does not list is dropped here and recorded, so it can
                    // also be removed from the conversation.
                    if ( getParameterInfo == null )
                    {
                        // The report does not list this parameter.
                        it.remove();
                        paramsToRemove.add(paramName);
                        continue;
                    }
                    
                    ParameterValue parameterValue = (ParameterValue)parameter.getValue();
                                        
                    // A parameter whose multivalued attribute is not "true" keeps only its first
                    // value; for example A, B, C becomes A.
                    if (!"true".equals(getParameterInfo.attributeValue("multivalued")))
                    {
                        // The parameter does not allow multi-values. 
                        // Remove all but one value from the parameter.
                        if (parameterValue.getValue().length > 1)
                        {
                            parameterValue.setValue(new ParmValueItem[] {parameterValue.getValue()[0]});
                        }
                    }
                }
                // Removing the names from the conversation keeps
                // addParameterValuesFromConversation from adding them back.
                if (!paramsToRemove.isEmpty())
                {
                    removeParamsFromConversation(state, paramsToRemove);
                }
            }
            else
            {
                // Prompt information was not retrieved, probably because there were no prompts.
                state.setParmaeterValueManager(new ParameterValueManager());
                // With no prompt information, the parameter values are reset to an empty manager
                // and both the conversation field and the conversation are cleared.
                state.removeFormField("ui.conversation");
                state.clearConversation();
            }
        }
    }
}
