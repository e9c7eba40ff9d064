/*
 * Handles an authored drill-through: the form field "authoredDrill.request" is parsed once into an
 * XML element whose named param children supply the source, target, action, locale, format,
 * prompt, bookmark, object paths, selection context and execution parameters. executeRequest
 * either builds a drillThroughSpecification with parameter values and options and sends
 * runSpecification to the report service, or, for a "view" action without drillServiceOnly, copies
 * source-context and credential parameters into state and invokes the target directly. When
 * runSpecification completes, resumeExecution reads the returned drill parameters and options back
 * into state, sets the ui.* target form fields and invokes the target. The parsed request, the
 * cached credential parameters and the drillServiceOnly flag are instance state shared by these
 * steps, and initialize must run before the flag is read.
 */
package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.AsynchSpecification;
import com.norbevia.developer.schemas.bibus._3.DrillThroughOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.DrillThroughOptionEnum;
import com.norbevia.developer.schemas.bibus._3.DrillThroughOptionXMLEncodedXML;
import com.norbevia.developer.schemas.bibus._3.NameValue;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.RunOptionEnum;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.Specification;
import com.norbevia.developer.schemas.bibus._3.XmlEncodedXML;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.NorbeviaViewerReportSpecificationFactory;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.model.OptionManager;
import com.norbevia.viewer.model.ParameterValueManager;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.AsynchSpecificationMarshaller;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.OptionMarshaller;
import com.norbevia.viewer.model.marshallers.ParameterValuesMarshaller;
import com.norbevia.viewer.model.marshallers.PropEnumMarshaller;
import com.norbevia.viewer.model.marshallers.SearchPathMultipleObjectMarshaller;
import com.norbevia.viewer.utility.Protect;
import com.norbevia.viewer.utility.XMLUtility;
import com.norbevia.xts.ext.XTSExt;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;

@SuppressWarnings("unchecked")
public class AuthoredDrillThrough2Action extends DrillThroughAction{
	/**
	 * Namespace given to every element of the drillThroughSpecification that
	 * getDrillThroughSpecification and buildParameterAssignments build.
	 */
	private static final Namespace  drillThroughNamespace = DocumentHelper.createNamespace("dts","http://developer.norbevia.com/schemas/drillThroughSpecification/1/");
	/**
	 * Declared on the specification root element so that xsi-qualified attributes inside the
	 * generated document have a bound prefix.
	 */
	private static final Namespace  xsiNamespace = DocumentHelper.createNamespace("xsi","http://www.w3.org/2001/XMLSchema-instance");
	/**
	 * Root of the parsed authoredDrill.request form field, loaded lazily by getProperty,
	 * getSourceContextValues or buildParameterAssignments. It stays null while the field is empty,
	 * so each of those calls tries the parse again and property lookups return "".
	 */
	private Element m_authoredDrilllRequest = null;
	/**
	 * Cache for getCredentialParameters, filled on its first call and returned unchanged
	 * afterwards.
	 */
	private ParameterValue[] m_credentialParameters = null;
	/**
	 * When true, runSpecification is always sent (even for a "view" action), prompts use the
	 * XHTMLFRGMT format, the raw response envelope is returned, and asynch report output insertion
	 * is turned off.
	 */
	private boolean m_drillServiceOnly = false;
	
	public AuthoredDrillThrough2Action()
	{
		super();
	}
	
	public void initialize(INorbeviaViewerState state, NorbeviaViewerServiceFactory serviceFactory)
	{
		super.initialize(state, serviceFactory);
		// Only the exact string "true" enables drill-service-only mode; any other value leaves it
		// false. The field is read after super.initialize has run.
		m_drillServiceOnly = "true".equals(m_state.getFormFieldAsString("cv.drillServiceOnly"));	
	}
	
	public void prepareRequest() throws NorbeviaViewerException {
		// The routing server group is looked up only while ui.routingServerGroup is empty. A
		// lookup that finds no group stores "" again, so a later call repeats the query.
		if (m_state.getFormFieldAsString("ui.routingServerGroup").isEmpty()){
			//The routingServerGroup is not already set.
			getSourceRoutingServerGroup();
		}
		// dynamicDrill comes from the authored request. Only the value "true" adds the
		// useEditSpecification drill option; getProperty never returns null, so the null test
		// never decides the outcome.
		String dynamicDrill = getProperty("dynamicDrill");
		if(dynamicDrill != null && "true".equals(dynamicDrill)){
			//If the drill we're doing is dynamic, pass this preference on to the run specification.
			DrillThroughOptionBoolean editSpecification = new DrillThroughOptionBoolean();
			editSpecification.setName(DrillThroughOptionEnum.useEditSpecification);
			editSpecification.setValue(true);
			// Stored under the key "drillThrough.useEditSpecification" so that executeRequest
			// sends it with the other options when it calls optionManager.toArray.
			m_state.getOptionManager().addOption("drillThrough.useEditSpecification", editSpecification);
		}
	}
	
	private void getSourceRoutingServerGroup() throws NorbeviaViewerException{
		//First need to get the source search path for the drill action
		String sRoutingServerGroup = "";
		String sQuerySearchPath = "";
		// getProperty returns "" when the source param is absent, so the length test below is
		// enough to choose between the source path and the object paths.
		String sSourceSearchPath = getProperty("source");
		
		if( sSourceSearchPath.length() > 0 ) {
			// If the source search path value was sent then we can use that
			sQuerySearchPath = sSourceSearchPath;
		} else {
			// Else we have to build it
			
			// Ensure that there are object path values
        	ArrayList<String> objPathValues = getObjectPathsValues();
			if(objPathValues.size() > 0){
        		/*
        		 * Build the source search path from the first object path.
        		 * Unless there are exactly two object paths, go up one level from it.
        		 */
        		String sFirstPathValue = (String) objPathValues.get(0);
        		// With exactly two object paths the first one is queried as is; with one, or with
        		// three or more, its parent is queried. For example, three paths starting with
        		// "/content/a/b" give the query path "/content/a/b/..", while two paths give
        		// "/content/a/b".
        		if(objPathValues.size() != 2){
        			sFirstPathValue = sFirstPathValue + "/..";
    			}
                sQuerySearchPath = sFirstPathValue;
            }
		        	
		}
    	//Create query arguments to be able to query for the routingServerGroup property
    	if(sQuerySearchPath.length() > 0){
        	// The query takes two arguments: the search path to look up and the single property to
        	// return, routingServerGroup.
        	IArgumentMarshaller[] contentManagerQueryArguments = new IArgumentMarshaller[2];
		    //The source object search path is constructed by either the value of the source or
        	//the object paths. 
        	contentManagerQueryArguments[0] = new SearchPathMultipleObjectMarshaller(new SearchPathMultipleObject(sQuerySearchPath));
        	contentManagerQueryArguments[1] = new PropEnumMarshaller(new PropEnum[]{PropEnum.routingServerGroup});
        	INorbeviaViewerRequest cmServerRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.CMSERVICEREQUEST);
        	// The response is cast to CMServerResponse so the returned property can be read by
        	// name below.
        	CMServerResponse cmResponse = (CMServerResponse)cmServerRequest.executeRequest("query", m_state, contentManagerQueryArguments, "");
	        //The routing server group is determined by the properties returned by query of the source object
        	//It may be optional and may be blank. 
        	if (cmResponse.getProperty(PropEnum.routingServerGroup.getValue()).length() > 0)
        		sRoutingServerGroup = cmResponse.getProperty(PropEnum.routingServerGroup.getValue());
    	}		
		//Now that we have an attribute for routingServerGroup regardless of its value, store it so that it can be retrieved when appropriate
		m_state.setFormFieldFromString("ui.routingServerGroup", sRoutingServerGroup);
	}
	
	public ParameterValue[] getCredentialParameters() throws NorbeviaViewerException
    {
    	// The first call computes the credential parameters and later calls reuse them. A result
    	// of null would be computed again on the next call.
    	if (m_credentialParameters == null) {
	    	String sExecutionParameters = getProperty("executionParameters");
	    	boolean bSigned = false;
	    	if (sExecutionParameters.length() > 0) {
	    		// A value that does not start with "<" is treated as signed: it is unwrapped
	    		// through Protect.cafaction with "sign_unwrap", decoded with XTSExt.web64decode,
	    		// and marked as signed. Plain XML that starts with "<" stays unsigned and so
	    		// yields no credential parameters.
	    		if (!sExecutionParameters.startsWith("<")) {
	   	    		sExecutionParameters = XTSExt.web64decode(Protect.cafaction("sign_unwrap", sExecutionParameters), true);
	   	    		bSigned = true;
	    		}
	    	}
			
	    	ParameterValueManager parameterValueManager = new ParameterValueManager();
	    	// Credential parameters are only taken from signed execution parameters
	    	if (bSigned && sExecutionParameters != null && sExecutionParameters.length() > 0) {
				try {
					// A parse failure is logged, not thrown, which leaves the manager empty and
					// caches an empty credential set.
					parameterValueManager.addParameterValues(sExecutionParameters);
				} catch (Exception e) {
					m_state.getIPFLogger().error(e.getMessage(), e, getClass().getName());
				}
	    	}
	    	// Only the credential subset of the signed execution parameters is kept. The other
	    	// execution parameters are handled by getAllUnmappedExecutionParameterValues.
	    	m_credentialParameters = parameterValueManager.getCredentialParameters();	    	
    	}
    	return m_credentialParameters;
    } 
	
	/*
     * Depending whether drillServiceOnly is true add some of the run
     * options for the runSpecification call required to return prompt output.
     */
    public void 
    addPromptRunOptions( OptionManager optionManager, boolean drillServiceOnly )
    	throws NorbeviaViewerException
    {
    	// Drill-service-only mode asks for XHTMLFRGMT prompts and also sets a prompt XSL URL
    	// option. Otherwise prompts come back as HTMLFragment with no prompt XSL option.
    	optionManager.addOption("run.promptFormat", drillServiceOnly?"XHTMLFRGMT":"HTMLFragment");
    	if ( drillServiceOnly )
    		optionManager.addOption("generic.anyURI.http://developer.norbevia.com/ceba/constants/runOptionEnum#promptXslUrl", "V5html_viewer.xsl");
    		
        // These three options are set in both modes. run.prompt is "false" here, and
        // setDrillTargetPromptValue can set it again later from the authored prompt value.
        optionManager.addOption("run.outputFormat", "HTMLFragment");        
        optionManager.addOption("run.xslURL", "sa.xsl");
        optionManager.addOption("run.prompt", "false");
        
        // Now we need to pass our own Norbevia Viewer ID in as an Option 
        // so that the XSL can retrieve it
        String sCVId = m_state.getFormFieldAsString("cv.id");
        // The viewer id is passed as an xslParameters run option only when cv.id is non-empty. An
        // empty id adds no NameValue.
        if (sCVId.length() != 0)
        {
        	NameValue nameValue = new NameValue();
            nameValue.setName("NorbeviaViewerID");
            nameValue.setValue(sCVId);
            optionManager.newRunOptionNameValueArray(RunOptionEnum.xslParameters, new NameValue[] {nameValue});
        }
    }
	
	public ParameterValue[] getSourceContextValues()
	{
		// Each param child of drillParameters becomes one parameter value named by its name
		// attribute. Its raw text, usually a selectChoices XML string, is passed unparsed.
		ParameterValueManager parameterValueManager = new ParameterValueManager();
		try
		{
			// Same lazy load as in getProperty. A failed parse throws here and is caught below, so
			// the method then returns an empty array.
			if(m_authoredDrilllRequest == null) {
				String sDrillRequest = m_state.getFormFieldAsString("authoredDrill.request");
				m_authoredDrilllRequest = parseXMLSpecification(sDrillRequest);
				m_state.getDebugLogger().logXML(sDrillRequest,"authoredDrillRequest.xml",true,"authoredDrillRequest");			
			}
			
			if(m_authoredDrilllRequest != null)
			{
                // The local-name test matches drillParameters in any namespace, but only as a
                // direct child of the request root. The first match is used.
                Element drillParameters = (Element)m_authoredDrilllRequest.selectSingleNode("./*[local-name()='drillParameters']");
			
                if (drillParameters != null) {
                	List drillParametersList = (List) drillParameters.elements("param");          
                	int listSize = drillParametersList.size();
        			for (int index = 0; index < listSize; index++) {
        				Element drillParameter = (Element) drillParametersList.get(index);			            
        				
        				String sSelectChoicesSpecification = drillParameter.getText();
        				// Unlike buildParameterAssignments, the name keeps any "p_" prefix here.
        				parameterValueManager.addParameterValue(drillParameter.attributeValue("name"), sSelectChoicesSpecification);
        			}
	            }	            
			}
		} catch (Exception e) {
			// Any failure is logged and not rethrown. The values added before the failure are
			// still returned.
			m_state.getIPFLogger().error(e.getMessage(), e, getClass().getName());
		}
		return parameterValueManager.toArray();
	}	
	
	
	public void setDrillTargetAction() throws NorbeviaViewerException
	{
		// getActionProperty is used so that subclasses can supply a changed action. "default" is
		// mapped to "" in the line below.
		String sDrillAction = getActionProperty();
		//If the user wants to take the default action, pass on an empty string action.
        if("default".equals(sDrillAction)) {
        	sDrillAction = "";
        }
		m_state.setFormFieldFromString("ui.action", sDrillAction);		
	}

	public void setDrillTargetSearchPath() throws NorbeviaViewerException
	{
		String sTarget = getProperty("target");
		// The target is stored even when empty, which clears any earlier ui.object value.
		m_state.setFormFieldFromString("ui.object", sTarget);
	}	

	public void setDrillTargetBookmark() throws NorbeviaViewerException
	{
		String sBookmark = getProperty("bookmark");
		// An empty bookmark leaves any existing ui.bookmark value unchanged.
		if(sBookmark.length() > 0)
		{
        	m_state.setFormFieldFromString("ui.bookmark", sBookmark);
		}
	}

	public void setDrillTargetPromptValue() throws NorbeviaViewerException
	{			
        OptionManager optionManager = m_state.getOptionManager();
		String sPrompt = getProperty("prompt");
	
		if(sPrompt.length() > 0)
		{
			// "yes" and "no" become "true" and "false". Any other non-empty value, such as "true",
			// is passed through unchanged.
			if("yes".equals(sPrompt)) {
				sPrompt = "true";
			} else if("no".equals(sPrompt)) {
				sPrompt = "false";
			}			
			// An empty prompt value adds no option, so the run.prompt set by addPromptRunOptions
			// or by the drill options stays in effect.
			optionManager.addOption("run.prompt", sPrompt);
		}
	}

	public void setDrillTargetLocale() throws NorbeviaViewerException
	{			
        OptionManager optionManager = m_state.getOptionManager();
		String sLocale = getProperty("locale");
		if(sLocale.length() > 0)
		{
			// The locale goes into both the run options and the ui.outputLocale form field. Both
			// are skipped when the locale is empty.
			optionManager.addOption("run.outputLocale", sLocale);
			m_state.setFormFieldFromString("ui.outputLocale", sLocale);
		}		
	}

	public void setDrillTargetFormat() throws NorbeviaViewerException
	{			
        OptionManager optionManager = m_state.getOptionManager();
		String sFormat = getProperty("format");
		if(sFormat.length() > 0)
		{
			if("HTMLFragment".equals(sFormat))
			{
				// HTMLFragment is rewritten to HTML before it is stored, so the stored format is
				// HTML and never HTMLFragment. Other formats pass through unchanged.
				sFormat = "HTML"; 
			}
			// The same format is recorded in three places: a state object, the run.outputFormat
			// option and the ui.format form field.
			m_state.addObject("drillThroughFormat", sFormat);		
			optionManager.addOption("run.outputFormat", sFormat);	
			m_state.setFormFieldFromString("ui.format", sFormat);		
		}		
	}
	
	public void prepareToInvokeTarget(SOAPResponse runSpecificationResponse) throws NorbeviaViewerException
	{		
		// Primary action and conversation are cleared first so that the target request is not
		// treated as part of the drill source's conversation.
		m_state.setFormFieldFromString("ui.primaryAction","");
		m_state.setFormFieldFromString("ui.conversation","");
		
		// The drill response is processed before the setters below, so the authored action,
		// target, bookmark, prompt, locale and format are added after the options the server
		// returned.
		processRunSpecificationResponse(runSpecificationResponse);
		
		setDrillTargetAction();
		setDrillTargetSearchPath();
        setDrillTargetBookmark();
        setDrillTargetPromptValue();
        setDrillTargetLocale();
        setDrillTargetFormat();
        
        // initializeXslRunOptions exists only on NorbeviaViewerDispatcherHandlerState, so other
        // state types skip this step.
        if(m_state instanceof NorbeviaViewerDispatcherHandlerState)
        {
	        ((NorbeviaViewerDispatcherHandlerState)m_state).initializeXslRunOptions();
        }		        
	}
	
	
    /*
     * processRunSpecificationResponse processes the drill through parameters and options from a
     * runSpecification response
     */
    public void processRunSpecificationResponse(SOAPResponse runSpecificationResponse) throws NorbeviaViewerException{
    	 // A null response, as passed by executeView, does nothing, so the state's parameters and
    	 // options are left as they are.
    	 if (runSpecificationResponse != null) {
 			BIBusEnvelope busEnvelope = runSpecificationResponse.getBusEnvelope();
 			if (busEnvelope != null) {
 				Element soapBody = busEnvelope.getBody();
 				// This selects the first details item typed bus:asynchDetailDrillThroughRequest
 				// under the first child of the SOAP body. A response without it leaves the state
 				// untouched.
 				Element asynchDetailDrillThroughRequest = (Element) soapBody
 						.selectSingleNode("./*/*[local-name()='result']/*[local-name()='details']/item[@xsi:type='bus:asynchDetailDrillThroughRequest']");
 				// The pass-all setting is read here. It decides below whether every unmapped
 				// execution parameter or only the credential parameters are added.
 				boolean bIncludeUnmappedExecutionParameterValues = NorbeviaViewerDispatcherHandler.getConfigValues().getBoolean("enablePassAllParameters");
 				if (asynchDetailDrillThroughRequest != null) {
 					/////////////////////////
 					// Parameter Values    //
 					/////////////////////////
 					ParameterValueManager parameterValueManager = new ParameterValueManager();
 					Element parameterValues = (Element)asynchDetailDrillThroughRequest.element("parameters");
 					// This assumes the item has a parameters child. An empty one means no target
 					// parameter was mapped, and source context values are passed only when
 					// enablePassAllParametersWhenNoneMap is set.
 					if (parameterValues.elements().size() == 0) { // No valid drill target mappings
 						boolean bPassSourceContextParametersWhenNoneMap = NorbeviaViewerDispatcherHandler.getConfigValues().getBoolean("enablePassAllParametersWhenNoneMap");
 						if(bPassSourceContextParametersWhenNoneMap) {
 							parameterValueManager.addParameterValues(getSourceContextValues());
 						}
 					} else {
 						// The mapped parameters are passed as their serialized XML so the manager
 						// can parse them.
 						parameterValueManager.addParameterValues(parameterValues.asXML());
 					}
 			    	// Add unmapped Execution Parameters to the ParameterValues argument
 			    	parameterValueManager.addParameterValues(bIncludeUnmappedExecutionParameterValues?getAllUnmappedExecutionParameterValues():getCredentialParameters());
 			    	// A new manager replaces the state's manager. It holds the mapped or
 			    	// source-context values, plus either all unmapped execution parameters
 			    	// (enablePassAllParameters) or only the credential parameters.
 			    	m_state.setParmaeterValueManager(parameterValueManager);
 					
 					/////////////////////////
 					// Drill Options       //
 					/////////////////////////
 					Element options = (Element)asynchDetailDrillThroughRequest.element("options");			
 					// The marshaller is built with null because it is used here only to unmarshall
 					// the options element.
 					OptionMarshaller optionsMarshaller = new OptionMarshaller(null);
 	
 					Option[] drillThroughOptions = (Option[])optionsMarshaller.unmarshall(options);
 					try {
 						// The true flag makes the server-returned drill options replace any
 						// existing values with the same option.
 						m_state.getOptionManager().addOptions(drillThroughOptions, true); // replace any existing option values;
 					} catch ( NorbeviaViewerException e ) {
 						// Errors while adding the drill options are logged, not rethrown.
 						m_state.getIPFLogger().error( e.getMessage(), e, getClass().getName() );
 					}
 				}
 			}
 		}
    }
	
	public AsynchSpecification getDrillThroughSpecification() throws NorbeviaViewerException
	{
		// Create specification document
		NorbeviaViewerReportSpecificationFactory specificationFactory = new NorbeviaViewerReportSpecificationFactory();
		// The asynch specification starts from the "reportServiceDrillThroughSpecification"
		// template, and only its value is replaced below.
		AsynchSpecification asynchSpecification = specificationFactory.load("reportServiceDrillThroughSpecification");
		
		Specification specification = new Specification();
		// Create softcopied specification
		Element drillThroughSpecification = DocumentHelper.createElement(DocumentHelper.createQName("drillThroughSpecification", drillThroughNamespace));
		drillThroughSpecification.add(xsiNamespace);
		
		String sLocale = getProperty("locale");
		if(sLocale.length() > 0){
			// The locale attribute is added only when the authored locale is non-empty.
			drillThroughSpecification.addAttribute("locale",sLocale);
		}
		
		/*
		 * The object paths are used to build the model search paths:
		 * each object path passed in becomes a search path as is.
		 */
		Element modelSearchPath = drillThroughSpecification.addElement(DocumentHelper.createQName("modelSearchPaths", drillThroughNamespace));			
		// Each object path is copied verbatim into its own searchPath. With no object paths,
		// modelSearchPaths is left empty.
		ArrayList<String> objPathValues = getObjectPathsValues();
	    for (String objPathValue : objPathValues) {
	    	Element searchPath = modelSearchPath.addElement(DocumentHelper.createQName("searchPath", drillThroughNamespace));									
			searchPath.setText(objPathValue);			
		}
		
		// Calculate the ParameterAssignments and add them to the drillThroughSpecification
		buildParameterAssignments(drillThroughSpecification);		
		
		// Target goes last :
		Element reportTarget = drillThroughSpecification.addElement(DocumentHelper.createQName("reportTarget", drillThroughNamespace));		
		Element action = reportTarget.addElement(DocumentHelper.createQName("action", drillThroughNamespace));
		// The action is appended to the drillThroughActionEnum constant prefix unchanged. For
		// example, "run" gives a value ending in "#run", and "default" is not mapped to "" as it
		// is in setDrillTargetAction.
		action.setText("http://developer.norbevia.com/schemas/bibus/3/constants/drillThroughActionEnum#"+getActionProperty());
		Element targetSearchPath = reportTarget.addElement(DocumentHelper.createQName("targetSearchPath", drillThroughNamespace));
		// The target search path is written even when empty.
		targetSearchPath.setText(getProperty("target"));		
		
		// And finally :
		String sDrillThroughSpecification = drillThroughSpecification.asXML();
		// The serialized specification is written to the debug log only when debugging is enabled.
		if(m_state.getDebugLogger().isDebugEnabled())
		{
			m_state.getDebugLogger().log(sDrillThroughSpecification.getBytes(), "drillThroughSpecification.xml",true,"drillThroughSpec");
		}			
		// The specification is sent as its serialized XML string inside the template's value.
		specification.set_value(sDrillThroughSpecification);
		asynchSpecification.setValue(specification);
		
		return asynchSpecification;
	}
	
  	private ArrayList<String> getObjectPathsValues() throws NorbeviaViewerException
  	{
  		ArrayList<String> result = new ArrayList<String>(); 
  		
  		// getProperty never returns null, so only the length test matters here.
  		String sObjectPaths = getProperty("objectPaths");
  		if (sObjectPaths != null && sObjectPaths.length() > 0){
  			// Wrap the snippet in a root element declaring the namespaces objectPaths may use
  			sObjectPaths = "<root xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" " +
  					"xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
  					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" + sObjectPaths
  					+ "</root>";
  			Element root = parseXMLSpecification(sObjectPaths);
  			if (root != null){
  				// Only an objectPaths element directly under the wrapper is read. Any other
  				// content gives an empty list.
  				Element objectPaths = (Element)root.element("objectPaths");			
				if( objectPaths != null )
				{	
					String sObjectPath;
					// Each item child adds its text. For example,
					// "<objectPaths><item>A</item><item>B</item></objectPaths>" returns [A, B], in
					// document order.
					List items = (List)objectPaths.selectNodes("item");
					for( int iIndex = 0; iIndex < items.size(); iIndex++ )
					{
						Element item =  (Element) items.get( iIndex );
						sObjectPath = item.getText();
						result.add(sObjectPath);
					}
				}
			}
  		}
  		return result;
  	}
    
	
  	
	private Element buildParameterAssignments(Element drillThroughSpecification) throws NorbeviaViewerException
	{
		// The parameterAssignments element is always added, even if no assignment is produced, and
		// is then marked nil below.
		Element parameterAssignments = drillThroughSpecification.addElement(DocumentHelper.createQName("parameterAssignments", drillThroughNamespace));

		if(m_authoredDrilllRequest == null) {
			String sDrillRequest = m_state.getFormFieldAsString("authoredDrill.request");
			m_authoredDrilllRequest = parseXMLSpecification(sDrillRequest);
			m_state.getDebugLogger().logXML(sDrillRequest,"authoredDrillRequest.xml",true,"authoredDrillRequest");			
		}
		
		if(m_authoredDrilllRequest != null)
		{
            Element drillParameters = (Element)m_authoredDrilllRequest.selectSingleNode("./*[local-name()='drillParameters']");
		
            if (drillParameters != null) {
            	List drillParametersList = (List) drillParameters.elements("param");          
            	int listSize = drillParametersList.size();
    			for (int index = 0; index < listSize; index++) {
    				Element drillParameter = (Element) drillParametersList.get(index);			            
    				String parameterName = drillParameter.attributeValue("name");
    				// A leading "p_" is stripped from the target parameter name. For example,
    				// "p_Year" becomes "Year", while "Year" is left as it is.
    				if(parameterName.startsWith("p_")) {
    					parameterName = parameterName.substring(2, parameterName.length());
    				}
    				
    				String sSelectChoicesSpecification = drillParameter.getText();
    				// Each param's text is parsed as its own selectChoices XML. A malformed value
    				// throws NorbeviaViewerException out of this method and out of
    				// getDrillThroughSpecification.
    				Element selectChoices = parseXMLSpecification(sSelectChoicesSpecification);
    				
    				if (selectChoices != null) {
                        // Only the first selectOption child is used. A param without one produces
                        // no assignment.
                        Element selectOption = (Element)selectChoices.element("selectOption");
    					
    					if (selectOption != null) {
    						String munAttributeValue = selectOption.attributeValue("mun");
    						/*
    						 * In some cases the propertyToPass may be found in the parent
    						 * In some cases the propertyToPass is in the selectOption itself
    						 * The parent's value is used first, then the selectOption's
    						 */
    						String propertyToPassAttributeValue = selectChoices.attributeValue("propertyToPass");
    						// The parent's propertyToPass attribute is used whenever it is
    						// present, even if it is empty. Only a missing attribute falls back to
    						// the selectOption's own attribute.
    						if(propertyToPassAttributeValue == null){
    							propertyToPassAttributeValue = selectOption.attributeValue("propertyToPass");
    						}
    						// An assignment is written only when there is a mun attribute or a
    						// non-empty propertyToPass. Otherwise the parameter is skipped.
    						if (munAttributeValue != null || (propertyToPassAttributeValue != null && propertyToPassAttributeValue.length() > 0)) {
	    						Element parameterAssignment = parameterAssignments.addElement(DocumentHelper.createQName("parameterAssignment", drillThroughNamespace));
	    						Element parameterNameNode = parameterAssignment.addElement(DocumentHelper.createQName("parameterName", drillThroughNamespace));
	    						parameterNameNode.setText(parameterName);
	    						
	    						if (propertyToPassAttributeValue != null  && propertyToPassAttributeValue.length() > 0) {
	    							Element item = parameterAssignment.addElement(DocumentHelper.createQName("item", drillThroughNamespace));
	    							StringBuffer sbItem = new StringBuffer("roleValue('_");
	    							// The item text takes the form
	    							// roleValue('_'+propertyToPass+','+useValue+')'. For example,
	    							// propertyToPass "key" with useValue "[Sales]" gives
	    							// roleValue('_key',[Sales]).
	    							sbItem.append(propertyToPassAttributeValue);
	    							sbItem.append("',");
	    							sbItem.append(selectOption.attributeValue("useValue"));
	    							sbItem.append(")");					
	    							item.setText(sbItem.toString());
	    						} else {
	    							Element item = parameterAssignment.addElement(DocumentHelper.createQName("item", drillThroughNamespace));
	    							// With a mun but no propertyToPass, the item asks for an empty
	    							// role value.
	    							item.setText("roleValue('')");
	    						}
	    						
	    						if (munAttributeValue != null) {
	    							// Any assignment built from a selectOption with a mun
	    							// attribute also gets an extension whose sourceUsage is
	    							// "attribute".
	    							Element extension = parameterAssignment.addElement(DocumentHelper.createQName("extension", drillThroughNamespace));
	    							Element sourceUsage = extension.addElement(DocumentHelper.createQName("sourceUsage", drillThroughNamespace));
	    							sourceUsage.setText("attribute");
	    						}
    						}
    					}
    				}
    			}
            }	            
		}
		
		// If no assignments were produced, the element is marked nil with value "true" instead of
		// being left empty.
		if (parameterAssignments.elements().size() == 0) {
			parameterAssignments.addAttribute(SOAPEnvelope.XSI_NIL,"true");
		}
		
		return parameterAssignments;
	}
	
	public IArgumentMarshaller getParameterValuesArgument()
	{					
    	ParameterValueManager sourceValues = new ParameterValueManager();
    	// Source context values go in first, then the credential parameters. A failure while
    	// getting the credentials is logged and the source values are still sent.
    	sourceValues.addParameterValues(getSourceContextValues());
		try
		{
	    	sourceValues.addParameterValues(getCredentialParameters());
		} catch (Exception e) {
			m_state.getIPFLogger().error(e.getMessage(), e, getClass().getName());
		}
		// The values are wrapped as a bus-namespace parameterValues element, the second
		// runSpecification argument.
		return new ParameterValuesMarshaller(sourceValues.toArray(), DocumentHelper.createQName("parameterValues", BIBusEnvelope.NS_BUS));
	}	
	
    public ParameterValue[] getAllUnmappedExecutionParameterValues() 
    {
    	// The result is every execution parameter, minus unsigned credential parameters, minus any
    	// name that also appears in the source context. For example, execution values A, B and
    	// unsigned credential C, with source value A, leave only B.
    	ParameterValueManager unmappedExecutionParameters = new ParameterValueManager();
    	// Create ParameterValueManager that has the Drill Through Source values in it
    	ParameterValueManager drillThroughSourceParameters = new ParameterValueManager();
    	drillThroughSourceParameters.addParameterValues(getSourceContextValues());
    	try
    	{
	    	String sExecutionParameters = getProperty("executionParameters");	    	
	    	// An empty executionParameters value skips all the filtering and returns an empty
	    	// array.
	    	if (sExecutionParameters.length() > 0) {
	    		boolean bSigned = false;
	    		if (!sExecutionParameters.startsWith("<")) {
	   	    		// Signed values are unwrapped and decoded the same way as in
	   	    		// getCredentialParameters.
	   	    		sExecutionParameters = XTSExt.web64decode(Protect.cafaction("sign_unwrap", sExecutionParameters), true);
	   	    		bSigned = true;
	    		}
		    	unmappedExecutionParameters.addParameterValues(sExecutionParameters); // adds all the ParameterValues in the ExecutionParameters PV
		    	// Credential parameters are removed by name when the execution parameters were
		    	// plain XML, so only signed input can pass them on.
		    	if (!bSigned) {
		    		// Credential parameters are only taken from signed execution parameters
		    		ParameterValue[] unsignedCredentialParameters = unmappedExecutionParameters.getCredentialParameters();
		    		if (unsignedCredentialParameters != null) {
		    			for (int index=0;index<unsignedCredentialParameters.length; index++) {
		    				unmappedExecutionParameters.removeParameterValue(unsignedCredentialParameters[index].getName());
		    			}
		    		}
		    	}
		    	// Iterate over ParameterValues in DrillThroughSource and remove all those from ParameterValues that exist in DrillThroughSource
		    	ParameterValue[] drillThroughSourceParametersArray = drillThroughSourceParameters.toArray();
		    	// Removal is by name, so a source context value overrides an execution parameter
		    	// with the same name, whatever its value.
		    	for (int index=0;index<drillThroughSourceParametersArray.length; index++) {
		    		ParameterValue drillThroughSourceParameter = drillThroughSourceParametersArray[index];
		    		unmappedExecutionParameters.removeParameterValue(drillThroughSourceParameter.getName());
		    	}
	    	}
    	} catch (Exception e) {
    		// Errors are logged, and whatever the manager holds at that point is returned.
    		m_state.getIPFLogger().error(e.getMessage(), e, getClass().getName());
    	}
		return unmappedExecutionParameters.toArray();
    }	
    
	/*
	 * Returns the action property retrieved with getProperty().  Subclasses can override this
	 * to return a modified action property
	 */	
	protected String getActionProperty() throws NorbeviaViewerException {
		return getProperty("action");
	}

	protected SOAPResponse executeRequest() throws NorbeviaViewerException
	{
		OptionManager optionManager = m_state.getOptionManager();
        SOAPResponse result = null;
		
		// The raw action property decides the branch, not getActionProperty. Only the exact value
		// "view" without drill-service-only mode skips runSpecification.
		String sDrillAction = getProperty("action");		
		if ( m_drillServiceOnly || !"view".equals(sDrillAction) ){			
			// Setup the specification argument
	        m_arguments = new IArgumentMarshaller[3];		
			m_arguments[0] = new AsynchSpecificationMarshaller(getDrillThroughSpecification(), true);
			
			/*
			 * Setup the ParameterValues argument
			 */
	    	m_arguments[1] = getParameterValuesArgument();
	    															
	    	// Add the run options needed to get the prompt output back
	    	addPromptRunOptions( optionManager, m_drillServiceOnly );
	    	
	    	// Set up the selection context for the drillThrough options
	    	addSelectionContextOptions( optionManager );
	    	// Add Options argument
	        m_arguments[2] = new OptionMarshaller(optionManager.toArray());
	        INorbeviaViewerRequest rsRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.REPORTSERVICEREQUEST);
	        SOAPResponse rsResponse = (SOAPResponse)rsRequest.executeRequest("runSpecification", m_state, m_arguments, "session");        
	        // The manager is cleared after the call, so the options built for runSpecification are
	        // not carried into later uses of the same manager.
	        optionManager.clear();
	        
			// When only the drill service is requested, return the runSpecification
        	// response envelope as an xml response.
        	if ( m_drillServiceOnly )
			{
	            BIBusEnvelope envelope = rsResponse.getBusEnvelope();
				// The envelope is stored under "SOAPResponse", and the response format is set to
				// "xmlResponse" so the envelope is returned as XML instead of invoking the target.
				rsResponse.addObject("SOAPResponse", envelope);
	    	   	rsResponse.setFormFieldFromString("cv.responseFormat", "xmlResponse");
	        
    			return rsResponse;
			}
	
			// If the request is not complete then the response is returned, otherwise
	        // the target is invoked
			if ( isActionRequestComplete(rsResponse) )
	        {
				result = resumeExecution(rsResponse);
	        } else {
	        	result = rsResponse;
	        }			
		} else {			
			result = executeView();
		}
		return result;
	}
	
	public SOAPResponse executeView() throws NorbeviaViewerException {
	   	ParameterValueManager parameterValueManager = m_state.getParameterValueManager();	    
		// Values are added to the state's existing manager instead of replacing it. Source context
		// values go first, then the credentials.
		parameterValueManager.addParameterValues(getSourceContextValues());
		parameterValueManager.addParameterValues(getCredentialParameters());
		// A null response makes prepareToInvokeTarget skip response processing and only set the
		// target form fields and options.
		prepareToInvokeTarget(null);
		return invokeTarget();
	}
	
	// Returns true when the drill source and target are the same non-empty search path.
	public boolean isDrillThroughToSelf() throws NorbeviaViewerException {
		boolean result = false;
		String sSource = getProperty("source");
		String sTarget = getProperty("target");
		if ( sSource.length() != 0 && sTarget.length() != 0
			 && sSource.equals(sTarget) ) {
			result = true;
		}
		return result;
	}
	
	public void addSelectionContextOptions( OptionManager optionManager )
		throws NorbeviaViewerException
	{
		// The selection context is wrapped as XML-encoded drill option text and added even when it
		// is empty.
		String sSelectionContext = getProperty("selectionContext");
		DrillThroughOptionXMLEncodedXML drillThroughSelectionContext = new DrillThroughOptionXMLEncodedXML();
		drillThroughSelectionContext.setName(DrillThroughOptionEnum.selectionContext);
		drillThroughSelectionContext.setValue( new XmlEncodedXML(sSelectionContext) );
		optionManager.addOption("drillThrough.selectionContext", drillThroughSelectionContext);
	}
	
	public void setDrillThroughParameterValues( SOAPResponse determineDrillResponse )
		throws NorbeviaViewerException
	{
		ParameterValueManager parameterValueManager = m_state.getParameterValueManager();
        // This takes the parameters element of the asynchDetailParameterValues item in the
        // response details, matched by local name and xsi:type.
        Element drillThroughParameterValuesResponseNode = (Element)determineDrillResponse.getBusEnvelope().getBody().selectSingleNode("./*/*/*[local-name()='details']/*[local-name()='item'][@xsi:type='bus:asynchDetailParameterValues']/*[local-name()='parameters']");
 		
        ParameterValuesMarshaller parameterValuesMarshaller = new ParameterValuesMarshaller(null);
		ParameterValue[] parameterValues = (ParameterValue[]) parameterValuesMarshaller.unmarshall(drillThroughParameterValuesResponseNode);
		// The unmarshalled values are added to the state's existing manager, and the credential
		// parameters are added after them.
		parameterValueManager.addParameterValues(parameterValues);
		parameterValueManager.addParameterValues(getCredentialParameters());
	}

	/**
	 * resumeExecution is used to gather the output from the runSpecification call
	 * when it is complete.
	 * @param runSpecificationResponse - SOAPResponse
	 * @return SOAPResponse of the invoked target.
	 * @throws NorbeviaViewerException	 
	 */
    protected SOAPResponse resumeExecution(SOAPResponse runSpecificationResponse) throws NorbeviaViewerException
    {
        SOAPResponse result=null;
		// The response is processed and the target fields are set before invokeTarget runs.
		prepareToInvokeTarget(runSpecificationResponse);
		result = invokeTarget();
		return result;
    }

    protected boolean insertAsynchReportOutput() {
    		// In drill-service-only mode no asynch report output is inserted. Otherwise the base
    		// class decides.
    		return m_drillServiceOnly?false:super.insertAsynchReportOutput();
    }
    
	public SearchPathSingleObject getDrillTarget() throws NorbeviaViewerException {
		String sTarget = getProperty("target");
		// An empty target returns null instead of a search path object.
		if(sTarget.length() > 0){
			return new SearchPathSingleObject(sTarget);
		} else {
			return null;
		}
	}		

	public String getProperty(String sName) throws NorbeviaViewerException
	{
    	// Load authoredDrillRequest if is hasn't already been done
		if(m_authoredDrilllRequest == null) {
			String sDrillRequest = m_state.getFormFieldAsString("authoredDrill.request");
			m_authoredDrilllRequest = parseXMLSpecification(sDrillRequest);
			m_state.getDebugLogger().logXML(sDrillRequest,"authoredDrillRequest.xml",true,"authoredDrillRequest");			
		}		
	
		String sPropertyValue = "";
		if(m_authoredDrilllRequest != null)
		{
            // Only a direct param child whose name attribute equals sName is matched, using the
            // first match. For example, <param name="target">/content/x</param> makes
            // getProperty("target") return "/content/x". A missing param returns "".
            Element node = (Element)m_authoredDrilllRequest.selectSingleNode("./*[local-name()='param'][@name='" + sName + "']");
			if (node != null) {
				sPropertyValue = node.getText();
			}
		}		    	
    	return sPropertyValue;
	}
	
    public Element parseXMLSpecification(String sSpecification) throws NorbeviaViewerException
    {
		Element drillRequest = null;
		// A null or empty specification returns null without parsing; malformed XML is rethrown as
		// NorbeviaViewerException.
		if (sSpecification != null && sSpecification.length() > 0)
        {
			try
			{
				Document document = XMLUtility.createXMLDocument(sSpecification);
				// The root element is returned, so callers query relative to the specification's
				// top-level element.
				drillRequest = document.getRootElement();
			}
			catch (Exception exception)
			{
				// The parse error is rethrown as a NorbeviaViewerException that carries the
				// state's bus envelope and the original message and cause.
				NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(m_state.getBusEnvelope(), exception.getMessage(), exception);
				throw norbeviaViewerException;
			}
        }
        return drillRequest;
    }	
}
