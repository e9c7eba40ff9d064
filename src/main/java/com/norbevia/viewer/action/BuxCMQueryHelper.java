package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.QueryRequest;
import com.norbevia.developer.schemas.bibus._3.RefProp;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.Capabilities;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.QueryRequestMarshaller;
import com.norbevia.viewer.utility.IPFLogger;

import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This class provides utilities for running some common Content Manager queries like retrieving 
 * CM properties for the current/base report.
 */
public class BuxCMQueryHelper
{
	//A query of this type returns a quert having title, objectClass, and permissions
	public static final Integer CM_QUERY_PROPERTIES_FOR_VIEW = 1;
	//A query of this type gives back the properties named below. 
	public static final Integer CM_QUERY_PROPERTIES_FOR_CURRENT_REPORT = 2;
	//A query of this type gives back the base report's permissions, modification time, name and ancestors
	public static final Integer CM_QUERY_PROPERTIES_FOR_BASE_REPORT = 3;
	
	/**
	 * Reply positions in a CM response. getSavedOutput reads the output's defaultName from
	 * position 1 and the report properties added by executeViewAction from position 2.
	 */
	public static final int OUTPUT_QUERYREPLY = 1; 
	public static final int REPORT_QUERYREPLY = 2; 
	
	//The properties assocated with these CM query types
	private static HashMap<Integer, PropEnum[]> m_cmQueryProperties = new HashMap<Integer, PropEnum[]>();
	/**
	 * Keys are the CM_QUERY_* constants. A query type with no entry here sends no extra report
	 * query in executeViewAction.
	 */
	static
	{
		//The properties asked for when we view the report. When the report is first viewed or updated.
		m_cmQueryProperties.put(
				CM_QUERY_PROPERTIES_FOR_VIEW,
				new PropEnum[] { 
					PropEnum.defaultName,PropEnum.objectClass,
					PropEnum.ancestors,PropEnum.permissions, PropEnum.searchPath
				});
		//The properties asked for when we save the report
		m_cmQueryProperties.put(
				CM_QUERY_PROPERTIES_FOR_CURRENT_REPORT,
				new PropEnum[] {
					PropEnum.defaultName,PropEnum.objectClass,
					PropEnum.ancestors,PropEnum.permissions, PropEnum.searchPath,
					PropEnum.modificationTime, PropEnum.defaultPortalAction,
					PropEnum.options, PropEnum.runAsOwner,
					//limitedInteractiveMode specfic
					PropEnum.runWithOwnerCapabilities, 
					PropEnum.base, 
					PropEnum.executionPrompt,
					//executionPrompt
					PropEnum.locale,
					//Locale
					PropEnum.routingServerGroup, 
					//routingServerGroup
					PropEnum.metadataModelPackage,
					//newModelPath
					PropEnum.metadataModel,
					//newModelPath
					PropEnum.name,
					//name
					PropEnum.parameters,
					//parameters
					PropEnum.module
				});
		//The properties asked for when we going to do (set as) Save As By
		m_cmQueryProperties.put(
				CM_QUERY_PROPERTIES_FOR_BASE_REPORT,
				new PropEnum[] {
					PropEnum.permissions, PropEnum.modificationTime,
					PropEnum.defaultName,PropEnum.ancestors
				});		
	}
	/**
	 * One shared array is reused by every query that asks for reference properties, so changing an
	 * entry changes all of those queries.
	 */
	public static RefProp[] m_ContentManagerRefProperties = null;
	
	static
	{
		//The reference properties asked for when we save the report
		m_ContentManagerRefProperties = new RefProp[3];
		//This is the equivalent of the queryrequest.xml for the CM call issued when we save the report
		RefProp baseRefProp = new RefProp();
		// The base report's searchPath fetched here is what setReportViewBasePath reads as
		// value/item/searchPath/value.
		baseRefProp.setRefPropName(PropEnum.base);
		baseRefProp.setProperties(new PropEnum[] {PropEnum.searchPath,  PropEnum.permissions,PropEnum.metadataModel, PropEnum.metadataModelPackage, PropEnum.ancestors});
		m_ContentManagerRefProperties[0] = baseRefProp;
		RefProp metaDataModelRefProp = new RefProp();
		// The modificationTime and searchPath fetched here feed metaDataModelModificationTime and
		// modelPath in setModelPath.
		metaDataModelRefProp.setRefPropName(PropEnum.metadataModel);
		metaDataModelRefProp.setProperties(new PropEnum[] {PropEnum.modificationTime, PropEnum.searchPath, PropEnum.parent});
		m_ContentManagerRefProperties[1] = metaDataModelRefProp;
		RefProp metaDataModelPackageRefProp = new RefProp();
		// This searchPath is what setPackageBase reads to build packageBase.
		metaDataModelPackageRefProp.setRefPropName(PropEnum.metadataModelPackage);
		metaDataModelPackageRefProp.setProperties(new PropEnum[] {PropEnum.searchPath});
		m_ContentManagerRefProperties[2] = metaDataModelPackageRefProp;
		
	}
	/**
	 * The object class and permissions always come from the current report reply. The name,
	 * ancestors and searchPath come from the original report reply when its position is not -1.
	 */
	private static void processCommonCMResponseProperties(INorbeviaViewerState state, CMServerResponse cmResponse, 
			int reportQueryReplyPosition, int originalReportQueryReplyPosition)
	{
		state.setFormFieldFromString("ui.objectClass", cmResponse.getProperty(PropEnum.objectClass.getValue(),reportQueryReplyPosition), false);
		ActionHelper.addObjectPermissionsToState(state, cmResponse, reportQueryReplyPosition);
		int queryReplyPosition=  originalReportQueryReplyPosition != -1 ? originalReportQueryReplyPosition: reportQueryReplyPosition;
		state.setFormFieldFromString("ui.name",	cmResponse.getProperty(PropEnum.defaultName.getValue(),queryReplyPosition), false);
		ActionHelper.addAncestorsTitlesToState(state,cmResponse,queryReplyPosition);
		// An empty searchPath leaves any searchPath object already in state in place.
		if(cmResponse.getProperty("searchPath", queryReplyPosition).length() > 0){
			state.addObject("searchPath", cmResponse.getProperty("searchPath", queryReplyPosition));
		}
	}
	/**
	 * This function prepares the given state for different types of redirects.
	 * Depending on the type of redirect. All redirect operations need a common operation
	 * performed.
	 * @param state	The state that will be used to obtain CM calls and execute them, if any. 
	 * @param cmResponse The response received from calling content manager using the the supplied state.
	 * @param cmCurrentReportQueryProperties
	 * 				The name of the type of the query. This name must match a value in the 
	 * 			  	m_cmQueryProperties table for a list of CM properties to be quiried for.
	 * 			  	Recall that there is a diffent CM query for different types of redirects.
	 * @throws NorbeviaViewerException 
	 * 
	 */
	private static void processCMResponse(INorbeviaViewerState state, CMServerResponse cmResponse, 
			Integer cmCurrentReportQueryProperties, int cmCurrentReportQueryReplyPosition, 
			Integer cmOriginalReportQueryProperties, int cmOriginalReportQueryReplyPosition) throws NorbeviaViewerException
	{
		// This must run first, because setReportViewBasePath below depends on the ui.objectClass
		// set here.
		processCommonCMResponseProperties(state, cmResponse, 
				cmCurrentReportQueryReplyPosition, cmOriginalReportQueryReplyPosition);
		//Some of the save type operations only need these props
        if(cmCurrentReportQueryProperties.equals(CM_QUERY_PROPERTIES_FOR_VIEW))
        {
        	// The view query only carries the basic properties, so only these two fields are
        	// derived from it.
        	setCreationTime(state, cmResponse);//creation time
        	setReRunObject(state, cmResponse);//rerunObj		
        }else
        {

    		// setModelPath runs before setPackageBase. When both apply, the model's own searchPath
    		// becomes modelPath, and the package-derived path is used only if modelPath is still
    		// empty.
    		setReportViewBasePath(state,cmResponse, cmCurrentReportQueryReplyPosition);
    		//limitedInteractiveMode specfic
        	setLimitedInteractiveMode(state, cmResponse, cmCurrentReportQueryReplyPosition);
    		//newModelPath=newModelPath
        	setModelPath(state, cmResponse, cmCurrentReportQueryReplyPosition);
        	//packageBase=Packagebase
        	setPackageBase(state, cmResponse, cmCurrentReportQueryReplyPosition);
        	//routingServerGroup
        	setRoutingServerGroup(state, cmResponse, cmCurrentReportQueryReplyPosition);
        	// When a base report was queried, its reply supplies the modification time and
        	// availability. Otherwise the current report's reply is used.
        	if(cmOriginalReportQueryProperties != null)
        	{
	        	setModificationTime(state, cmResponse, cmOriginalReportQueryReplyPosition);
	        	setBaseReportAvailability(state, cmResponse,cmOriginalReportQueryReplyPosition);	        		        	
        	}
        	else
        	{
	        	setModificationTime(state, cmResponse, cmCurrentReportQueryReplyPosition);
	        	setBaseReportAvailability(state, cmResponse,cmCurrentReportQueryReplyPosition);	        		        	
        	}
        	// Only the full current-report query fetches options, parameters and executionPrompt,
        	// which these setters read.
        	if(cmCurrentReportQueryProperties.equals(CM_QUERY_PROPERTIES_FOR_CURRENT_REPORT))
        	{
        		setCreationTime(state, cmResponse);//creation time
        		setVerticalElementsOption(state, cmResponse, cmCurrentReportQueryReplyPosition);
        		setParametersValue(state, cmResponse, cmCurrentReportQueryReplyPosition);
            	setReRunObject(state, cmResponse);//rerunObj
            	setExecutionPrompt(state, cmResponse, cmCurrentReportQueryReplyPosition);
            	setAAFLaunchParameters(state, cmResponse, cmCurrentReportQueryReplyPosition);
        	}
        }
		
	}
	/**
	 * If getSavedOutput ran executeViewAction, ui.object has already been restored, so this copies
	 * the report path and not the output path.
	 */
	private static void setReRunObject(INorbeviaViewerState state,
			CMServerResponse cmResponse) {
		state.setFormFieldFromString("ui.reRunObj", 
				state.getFormFieldAsString("ui.object"), 
				false);
	}
	private static void setRoutingServerGroup(INorbeviaViewerState state, CMServerResponse cmResponse,
			int cmCurrentReportQueryReplyPosition) {
		String routingServerGroup = cmResponse.getProperty(PropEnum.routingServerGroup.getValue(),cmCurrentReportQueryReplyPosition);
		if(routingServerGroup.length() > 0)
		{
			state.setFormFieldFromString("ui.routingServerGroup", routingServerGroup);
		}		
	}
	private static void setModelPath(INorbeviaViewerState state,
			CMServerResponse cmResponse, int cmCurrentReportQueryReplyPosition) {
		// A modelPath already in state is never overwritten.
		if(!"".equals(state.getFormFieldAsString("modelPath")))
		{
			//a value is already set so no reason to continue
			return;
		}		
		Element metadataModel = cmResponse.getComplexProperty(PropEnum.metadataModel.getValue(),cmCurrentReportQueryReplyPosition);
		if(metadataModel != null)
		{
			Element modelPath = (Element)metadataModel.selectSingleNode("./value/item/searchPath/value");
			if(modelPath != null)
			{
				state.setFormFieldFromString("modelPath", modelPath.getText());
			}
			Element modificationTime = (Element)metadataModel.selectSingleNode("./value/item/modificationTime/value");
			if(modificationTime != null)
			{
				state.setFormFieldFromString("metaDataModelModificationTime", modificationTime.getText());
			}						
		}		
	}
	private static void setPackageBase(INorbeviaViewerState state, CMServerResponse cmResponse,
			int cmCurrentReportQueryReplyPosition) {
		if(!"".equals(state.getFormFieldAsString("packageBase")))
		{
			//a value is already set so no reason to continue
			return;
		}					
		// This reads the first queryResult item by absolute path, ignoring the reply position
		// passed in.
		String sPackageBase = cmResponse.getStringValue("*[local-name()='queryResponse']/returns/item/queryResult/item/metadataModelPackage/value/item/searchPath/value");
		if(sPackageBase.length() > 0)
		{
			state.setFormFieldFromString("packageBase", sPackageBase);
			if(!"".equals(state.getFormFieldAsString("modelPath")))
			{
				//a value is already set so no reason to continue
				return;
			}					
			// A package searchPath P gives modelPath "P/model[last()]", meaning the last model
			// under that package.
			state.setFormFieldFromString("modelPath", sPackageBase + "/model[last()]");
		}		
	}
	private static void setParametersValue(INorbeviaViewerState state,
			CMServerResponse cmResponse, int cmCurrentReportQueryReplyPosition) {
		Element parametersElem = cmResponse.getComplexProperty(PropEnum.parameters.getValue(),cmCurrentReportQueryReplyPosition);
		if(parametersElem != null)
		{
			state.addObject("parameters", parametersElem);
		} 
	}
	/**
	 * false when permissions are missing or the value is present with no item. true otherwise,
	 * including when there is no value element at all.
	 */
	private static void setBaseReportAvailability(INorbeviaViewerState state, CMServerResponse cmResponse,
			int	reportQueryReplyPosition) 
	{				
		Element permissions = cmResponse.getComplexProperty("permissions", reportQueryReplyPosition);
		if(permissions == null)
		{
			state.setFormFieldFromString("baseReportAvailable",	"false");		
		}
		else
		{
			Element permissionsValueElement = permissions.element("value");
			if(permissionsValueElement != null)
			{
				//The check for value does not suffice if there is an empty value tag.
				Element itemElement = permissionsValueElement.element("item");
				if(itemElement == null)
				{
					state.setFormFieldFromString("baseReportAvailable",	"false");
					return;
				}
			}
			state.setFormFieldFromString("baseReportAvailable",	"true");
		}
	}		
	private static void setCreationTime(INorbeviaViewerState state,
			CMServerResponse cmResponse) {
		// This always reads reply position 1, whatever position the other properties came from.
		Element parent = cmResponse.getComplexProperty(PropEnum.parent.getValue(),1);
		if(parent != null)
		{
			Element reportVersionCreationTime = (Element)parent.selectSingleNode("value/item/creationTime/value");
			if(reportVersionCreationTime != null)
			{
				state.setFormFieldFromString("creationTime", reportVersionCreationTime.getText());
			}
		}		
	}
	private static void setModificationTime(INorbeviaViewerState state, CMServerResponse cmResponse, int reportQueryReplyPosition)
	{
		String sBaseReportModificationTime = cmResponse.getProperty(PropEnum.modificationTime.getValue(),reportQueryReplyPosition);
		if(sBaseReportModificationTime.length() > 0)
		{
			// Only a non-empty modification time replaces the stored value.
			state.setFormFieldFromString("baseReportModificationTime", 
					sBaseReportModificationTime,
					true);
		}			
	}
	private static void setReportViewBasePath(INorbeviaViewerState state, CMServerResponse cmResponse,
			int reportQueryReplyPosition) 
	{
		// Only report views have a base report, so every other object class leaves
		// baseReportSearchPath untouched.
		if(!"reportView".equals(state.getFormFieldAsString("ui.objectClass"))){
			return;
		}
		Element baseProp = cmResponse.getComplexProperty(PropEnum.base.getValue(),reportQueryReplyPosition);
		if(baseProp != null)
		{
			Element baseReportSearchPath = (Element)baseProp.selectSingleNode("value/item/searchPath/value");
			if(baseReportSearchPath != null)
			{
				state.setFormFieldFromString("baseReportSearchPath", baseReportSearchPath.getText());
			}
		}
	}			
	private static void setVerticalElementsOption(INorbeviaViewerState state,
			CMServerResponse cmResponse, int reportQueryReplyPosition) 
		throws NorbeviaViewerException
	{
		// A verticalElements option already set takes precedence over the report's stored options.
		if(state.getOptionManager().getOption("verticalElements") == null){
			Element optionsProp = cmResponse.getComplexProperty(PropEnum.options.getValue(),reportQueryReplyPosition);				
			if(optionsProp != null){
				ActionHelper.addVerticalElementsToState(state, optionsProp);
			}
		}		
	}

	private static void setAAFLaunchParameters(INorbeviaViewerState state, CMServerResponse cmResponse,
			int reportQueryReplyPosition){
		Capabilities capabilities = state.getCapabilities();
		// Either capability is enough. Without both, AAFBaseUrl is never added.
		if(!capabilities.hasCapability("canUseAdaptiveAnalytics") && !capabilities.hasCapability("canUseAdaptiveAnalyticsAdministration")){
			//nothing to do, not allowed to use AA.
			return;
		}

		Element optionsProp = cmResponse.getComplexProperty(PropEnum.options.getValue(),reportQueryReplyPosition);				
		if(optionsProp != null){
			// The value of this option is XML held as text, so it is parsed separately below.
			Element AAFLaunchParameters = (Element) optionsProp.selectSingleNode("./value/item[./name = 'http://developer.norbevia.com/ceba/constants/serviceProvider#AA_Info']/value"); 
			if(AAFLaunchParameters != null){
				String value = AAFLaunchParameters.getText();
				try {
					//The text that we have is xml that we need to parse
					Document document = DocumentHelper.parseText(value);
					// local-name() matching finds baseUrl whatever namespace the embedded XML
					// uses.
					Element baseURL = (Element) document.selectSingleNode("./*[local-name()='aaInfo']/*[local-name()='item'][./*[local-name()='name']='baseUrl']/*[local-name()='value']");
					if(baseURL != null){
						state.addObject("AAFBaseUrl", baseURL.getText());
					}
				} catch (Exception e) {
					IPFLogger.getInstance().error("Could not parse AAF Options", BuxCMQueryHelper.class.getName());
				}
			}
		}
	}
	
	/**
	 * Once limitedInteractiveMode is "true" in state, it stays true. Otherwise it is recomputed on
	 * every call.
	 */
	public static void setLimitedInteractiveMode(INorbeviaViewerState state,
			CMServerResponse cmResponse, int reportQueryReplyPosition) 
	{
		if("true".equals(state.getFormFieldAsString("limitedInteractiveMode")))
		{
			return;
		}		

		//if the user does not have read permissions but they do have execute
		//or if runAsOwner or runWithOwnerCapabilities are true
		//or the report has module content
		String runAsOwner = cmResponse.getProperty(PropEnum.runAsOwner.getValue(),reportQueryReplyPosition);
		String runWithOwnerCapabilities = cmResponse.getProperty(PropEnum.runWithOwnerCapabilities.getValue(),reportQueryReplyPosition);
		Element module = cmResponse.getComplexProperty(PropEnum.module.getValue(),reportQueryReplyPosition);
		String permissions = state.getFormFieldAsString("cv.objectPermissions");
		// These are substring checks. For example, "execute" alone gives limited mode, while "read
		// execute" does not, unless runAsOwner, runWithOwnerCapabilities or a non-empty module
		// applies.
		if( (permissions.indexOf("read")==-1 && permissions.indexOf("execute")!=-1) 
			|| "true".equals(runAsOwner) || "true".equals(runWithOwnerCapabilities) || (module != null && module.hasContent())) {
					state.setFormFieldFromString("limitedInteractiveMode","true");
		}

		else 
			state.setFormFieldFromString("limitedInteractiveMode","false");
	}	
	private static void setExecutionPrompt(INorbeviaViewerState state,
			CMServerResponse cmResponse, int reportQueryReplyPosition) 
	{
		String executionPromptValue = cmResponse.getProperty(PropEnum.executionPrompt.getValue(),reportQueryReplyPosition);
		if(executionPromptValue.length() > 0)
		{
			state.setFormFieldFromString("executionPrompt", executionPromptValue);
		}		
	}

	/**
	 * This function get the creates a defaultoutput search path for the given spec using the defaults
	 * expected by the perl viewer.
	 * :defaultOutput(spec,'HTML', '', 'HTML XHTML')
	 * @param outputSearchPath The spec to apply the default output to. If the spec is 
	 * already a defaultoutput search path, it is not altered. Example:
	 * BiBus://~/inheritanceRegressional.xml 
	 * @return A new default outputsearch path reflecting reportOutputPath. If reportOutputPath is already a defaultoutput
	 * search path, it is returned. Example:
	 * defaultOutput(BiBus://~/inheritanceRegressional.xml,'HTML', '', 'HTML XHTML')
	 */
	public static String generateDefaultOutputSearchPath(String outputSearchPath) {
		// Any path that already contains "defaultOutput" is returned unchanged. For example, "~/r"
		// becomes "defaultOutput(~/r,'HTML', '', 'HTML XHTML')".
		if(outputSearchPath.indexOf("defaultOutput") == -1)
		{
			outputSearchPath =  "defaultOutput("+outputSearchPath+",'HTML', '', 'HTML XHTML')";				
		}
		return outputSearchPath;
	}
	/**
	 * This function is designed to retrieve the saved report in different outports.<br>
	 * 1. spec<br>
	 * 2. defaultoutput of spec.<br>
	 *
	 * @param state  		Used to do the CM calls. This function will change the state's 
	 * 						ui.object and ui.action fieldS to ->
	 * 						perform the CM operation.
	 * @param serviceFactory A service factory needed by the view action execute operation.
	 * @return The CM response, or null if no output search path is given or the output has no name.
	 * @throws NorbeviaViewerException 
	 */
	public static CMServerResponse getSavedOutput(INorbeviaViewerState state,
			NorbeviaViewerServiceFactory serviceFactory, String outputSearchPath, Integer cmQueryProperties) throws NorbeviaViewerException
	{
		// A null or empty path returns null before state is touched.
		if (outputSearchPath == null||outputSearchPath.length() == 0)
		{
			return null;
		}
		// ui.action is restored only on the failure paths. On success it is left as "view", set by
		// executeViewAction.
		String originalAction = state.getFormFieldAsString("ui.action");
		CMServerResponse cmResponse = null;
		try
		{
			cmResponse = (CMServerResponse)BuxCMQueryHelper.executeViewAction(state, serviceFactory, outputSearchPath, cmQueryProperties);			
		}
		catch(NorbeviaViewerException cve)
		{
			//If we have failed to get the results.xml we bail out and reset state variable
			state.setFormFieldFromString("ui.action",originalAction);
			throw cve;
		}
		// The report properties are taken from reply 2. No original report is given, so -1 makes
		// the common properties use reply 2 as well.
		processCMResponse(state, cmResponse, cmQueryProperties, REPORT_QUERYREPLY, null, -1);
		// defaultName is read from reply 1, the output itself. An empty name is treated as no
		// saved output.
		String sDefaultName = cmResponse.getProperty(PropEnum.defaultName.getValue(),OUTPUT_QUERYREPLY);
		if (sDefaultName.length() == 0 )
		{
			//If we have failed to get the results.xml we bail out and reset state variable 
			state.setFormFieldFromString("ui.action",originalAction);
			return null;
		}
		return cmResponse;
	}
	/**
	 * This function perform a cm view operation on the given spec. Any results returned by the CM server are added to state.
	 * When complete, the state's ui.object is restored to its original value.
	 * @param state Used to do the CM calls. 
	 * @param serviceFactory
	 * @param outputSearchPath
	 * @param cmQueryProperties
	 * 			The name of the type of the query. This name must match a value in the 
	 * 			  m_cmQueryProperties table for a list of properties to be quiried for.
	 * @throws NorbeviaViewerException
	 */
	private static SOAPResponse executeViewAction(INorbeviaViewerState state,NorbeviaViewerServiceFactory serviceFactory, String outputSearchPath,Integer cmQueryProperties) throws NorbeviaViewerException
	{       
		ActionFactory actionFactory = new ActionFactory(serviceFactory);
		String originalObj = state.getFormFieldAsString("ui.object");
		// ui.action and ui.object must be set before load, so that the ViewAction is built for the
		// output path.
		state.setFormFieldFromString("ui.action", "view");
		state.setFormFieldFromString("ui.object", outputSearchPath);
		ViewAction viewAction = (ViewAction)actionFactory.load("view",state);
		if(cmQueryProperties != null)
		{
			PropEnum[] reportQueryProperties = m_cmQueryProperties.get(cmQueryProperties);
			if(reportQueryProperties != null)
			{
				RefProp[] refProps = null;
				String objectClass = state.getFormFieldAsString("ui.objectClass");
				// Report views and the view query skip reference properties, so only other objects
				// get base and model details.
				if(!"reportView".equals(objectClass) && cmQueryProperties != BuxCMQueryHelper.CM_QUERY_PROPERTIES_FOR_VIEW)
				{
					refProps = m_ContentManagerRefProperties;		
				}
				// The extra query targets the original ui.object, the report, not the output path.
				QueryRequest reportQuery = createQueryRequest(originalObj, reportQueryProperties, refProps);
				viewAction.addExtraQueryRequests(new QueryRequest[] {reportQuery});
			}
		}
		CMServerResponse cmResponse = null;
		//Make all the use of results.xml and errorResults.xml transparent to BUX
		try
		{
			// ui.object is restored on both the failure and success paths. ui.action is not
			// restored here.
			cmResponse = (CMServerResponse)viewAction.execute();
		}
		catch(NorbeviaViewerException cve)
		{
			//If we have failed to get the results.xml we bail out and reset state variable
			state.setFormFieldFromString("ui.object",originalObj);
			throw cve;
		}
		//Restore old values.
		state.setFormFieldFromString("ui.object",originalObj);
		
		return cmResponse;	
		
	}
	
	/**
	 * Queries the CM server for the properties of the currentReport and baseReport and adds them to the state.
	 * @param state
	 *            Used to do the CM calls
	 * @param serviceFactory
	 * @param sCurrentReportSearchPath
	 *            The searchpath to the report view
	 * @param sBaseReportSearchPath
	 *            The searchpath to the base report
	 * @throws NorbeviaViewerException
	 *             If the CM query fails
	 */
	public static void queryPropertiesForBothCurrentAndBaseReport(INorbeviaViewerState state, NorbeviaViewerServiceFactory serviceFactory, 
														   String sCurrentReportSearchPath, String sBaseReportSearchPath)
        throws NorbeviaViewerException
    {
		Integer currentReportQueryProps = BuxCMQueryHelper.CM_QUERY_PROPERTIES_FOR_CURRENT_REPORT;
		QueryRequest currentReportQuery = null;
		PropEnum[] currentReportQueryProperties = m_cmQueryProperties.get(currentReportQueryProps);
		if (currentReportQueryProperties != null && sCurrentReportSearchPath != null
              && sCurrentReportSearchPath.length() > 0)
        {
            currentReportQuery = BuxCMQueryHelper.createQueryRequest(sCurrentReportSearchPath,
                                                                     currentReportQueryProperties,
                                                                     m_ContentManagerRefProperties);
        }
        Integer baseReportQueryProps = BuxCMQueryHelper.CM_QUERY_PROPERTIES_FOR_BASE_REPORT;
        QueryRequest baseReportQuery = null;
        PropEnum[] baseReportQueryProperties = m_cmQueryProperties.get(baseReportQueryProps);
        if (baseReportQueryProperties != null && sBaseReportSearchPath != null && sBaseReportSearchPath.length() > 0)
        {
            baseReportQuery = BuxCMQueryHelper.createQueryRequest(sBaseReportSearchPath, baseReportQueryProperties,
                                                                  null);
        }
        // With no base query, the base position becomes -1 and its query type null, so
        // processCMResponse takes everything from reply 1.
        if (currentReportQuery != null || baseReportQuery != null)
        {
        	int currentReportPosition = 1;
        	int baseReportPosition = 2;
        	QueryRequest[] queryRequests;
        	if(baseReportQuery == null)
        	{
        		baseReportPosition = -1;
        		baseReportQueryProps = null;
        		queryRequests = new QueryRequest[1];
        		queryRequests[0] = currentReportQuery;        		
        	}else {
        		// The array order fixes the reply positions: the current report is 1 and the base
        		// report is 2.
        		queryRequests = new QueryRequest[2];
        		queryRequests[0] = currentReportQuery;
        		queryRequests[1] = baseReportQuery;
        	}
            IArgumentMarshaller[] arguments = { new QueryRequestMarshaller(queryRequests)
            };

            INorbeviaViewerRequest cmRequest = serviceFactory
                .getService(NorbeviaViewerServiceFactory.CMSERVICEREQUEST);
            // Both queries go in one queryMultiple request, so their replies arrive in a single
            // response.
            CMServerResponse cmResponse = (CMServerResponse)cmRequest.executeRequest("queryMultiple", state, arguments, "");
            processCMResponse(state, cmResponse, currentReportQueryProps, currentReportPosition, baseReportQueryProps, baseReportPosition);
        }
    }
	
	/**
	 * Helper method to create a query request
	 * @param sCurrentReportSearchPath The SearchPath
	 * @param currentReportQueryProperties properties
	 * @param refProps reference properties
	 * @return A query request
	 */
	private static QueryRequest createQueryRequest(String  sCurrentReportSearchPath, PropEnum[] currentReportQueryProperties, RefProp[] refProps)
	{
		QueryRequest query = new QueryRequest();
		query.setSearch(sCurrentReportSearchPath);
		query.setProperties(currentReportQueryProperties);
		// Query options are attached only when reference properties are requested.
		if (refProps != null)
		{
			//reference properties asked for, setup query options.
			QueryOptions queryOptions = new QueryOptions();
			queryOptions.setRefProps(refProps);
			query.setOptions(queryOptions);
		}
		return query;
	}	
}
