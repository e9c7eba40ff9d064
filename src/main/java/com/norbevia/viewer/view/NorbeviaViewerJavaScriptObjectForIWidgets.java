/*
 * Extends the viewer's JavaScript object with iWidget-specific output: extra environment members,
 * many extra response-state members, and one capability line written straight into the shared
 * output buffer. Most values come from form fields on m_state, and most are added only when
 * non-empty. When widget.reloadToolbar is "true", toolbar and context menu payloads are rendered
 * from the response. The toolbar payload is reused at the end of customizeJSONState for
 * missing-member recovery, which runs only if setMissingMemberRecoveryMode(true) was called before
 * that method.
 */
package com.norbevia.viewer.view;

import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.model.Capabilities;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.utility.JSONObject;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.dom4j.Element;

/**
 * Norbevia Viewer JavaScript object for iWidgets.
 */
public class NorbeviaViewerJavaScriptObjectForIWidgets extends NorbeviaViewerJavaScriptObject
{
	/**
	 * Read only at the end of customizeJSONState and defaults to false, so recovery details are
	 * left out unless the setter is called first.
	 */
	private boolean m_bMissingMemberRecoveryMode = false;
	
	public NorbeviaViewerJavaScriptObjectForIWidgets(INorbeviaViewerState cv, StringBuilder sbOutput){
		super(cv, sbOutput);
	}
	
	protected void customizeEnvironmentVariables(JSONObject envJSON)
	{
   	    StringBuilder flashChartOption=getFlashChartOption();
	    // The flash chart option object is wrapped in square brackets, so it is emitted as a
	    // one-element array such as [{...}].
	    envJSON.addMember("flashChartOption", "["+flashChartOption.toString()+"]", false, true);
		
	    if(m_state.getFormFieldAsString("reportPrompts").length()!=0)
	    {
	    	envJSON.addMember("reportPrompts", m_state.getFormFieldAsString("reportPrompts"), false, true);	    	
	    }
	    // Enable Toolbar if a fault occurs
	    if ( "true".equals(m_state.getObject("enableToolbarOnFault")) )
	    {
	    	envJSON.addMember("updateToolbar", "true", false, true);
	    }
	    
	    // The state object is cast to String, and aafBaseURL is simply omitted when it is null.
	    String aafBaseURL = (String)m_state.getObject("AAFBaseUrl");
	    if(aafBaseURL != null){
	    	envJSON.addMember("aafBaseURL", aafBaseURL, false, true);
	    }	    
	}
	
	protected void customizeJSONState(INorbeviaViewerActionResponse response, JSONObject model)
	{
	    // RAP state is added before the widget-specific members below.
	    addRAPJSONState(response, model);
	    
	    StringBuilder flashChartOption=getFlashChartOption();
		model.addMember("flashChartOption", "["+flashChartOption.toString()+"]", false, true);
    	
	    String sMetadataModel=m_state.getFormFieldAsString("modelPath");
	    if(sMetadataModel.length()>0)
	    {
	    	model.addMember("modelPath", sMetadataModel, false, true);
	    }	    

    	String sMetaDataModelModificationTime=m_state.getFormFieldAsString("metaDataModelModificationTime");
	    if(sMetaDataModelModificationTime.length()>0)
	    {
	    	model.addMember("metaDataModelModificationTime", sMetaDataModelModificationTime, false, true);	    	
	    }

	    // Check if annotation is available and add it if true
	    String sAnnotationData = m_state.getFormFieldAsString("cv.annotationData");
	    if(sAnnotationData != null && sAnnotationData.length() > 0){
	    	model.addMember("cv.annotationData", sAnnotationData, false, true);
	    }
	    
	    String sBaseReportModificationTime = m_state.getFormFieldAsString("baseReportModificationTime");
	    if(sBaseReportModificationTime != null && sBaseReportModificationTime.length() > 0)
	    {
	    	model.addMember("baseReportModificationTime", sBaseReportModificationTime, false, true);
	    }

	    if(m_state.getFormFieldAsString("creationTime").length()>0)
	    {
	    	model.addMember("creationTime", m_state.getFormFieldAsString("creationTime"), false, true);	    	
	    }

	    if(m_state.getFormFieldAsString("originalReportLocation").length()>0)
	    {
	    	model.addMember("originalReportLocation", m_state.getFormFieldAsString("originalReportLocation"), false, true);	    	
	    }
	    
	    // Unlike the surrounding members, action, object and reRunObject are added even when their
	    // form fields are empty.
	    model.addMember("action", m_state.getFormFieldAsString("ui.action"), false, true);
	    model.addMember("object", m_state.getFormFieldAsString("ui.object"), false, true);
	    model.addMember("reRunObject", m_state.getFormFieldAsString("ui.reRunObj"), false, true);

	    if(m_state.getFormFieldAsString("cv.objectPermissions").length()>0)
	    {
	    	model.addMember("cv.objectPermissions", m_state.getFormFieldAsString("cv.objectPermissions"), false, true);	    	
	    }
	    
	    if(m_state.getFormFieldAsString("reportPrompts").length()!=0)
	    {
	    	model.addMember("reportPrompts", m_state.getFormFieldAsString("reportPrompts"), false, true);	    	
	    }
	    
	    // Both payloads stay null unless the toolbar is reloaded; a null toolbar payload later
	    // makes bCanEditContent false.
	    String toolbarPayload = null;
	    String contextMenuPayload = null;
	    if( "true".equals(m_state.getFormFieldAsString("widget.reloadToolbar")))
	    {
	    	// Only the exact action "view" selects the saved-output toolbar and context menu; any
	    	// other action, including an empty one, uses buxToolbar and buxContextMenu.
	    	if("view".equals(m_state.getFormFieldAsString("ui.action")))
	    	{
	    		toolbarPayload = BUXJSONToolbar.render(response,"buxSavedOutputToolbar").toString();
	    		model.addMember("buxToolbarPayload", toolbarPayload, false, true);
	    		contextMenuPayload = BUXJSONToolbar.render(response,"buxSavedOutputContextMenu").toString();
	    		model.addMember("buxContextMenuPayload", contextMenuPayload, false, true);	    		
	    	}
	    	else 
	    	{
	    		toolbarPayload = BUXJSONToolbar.render(response,"buxToolbar").toString();
	    		model.addMember("buxToolbarPayload", toolbarPayload, false, true);
	    		contextMenuPayload = BUXJSONToolbar.render(response,"buxContextMenu").toString();
	    		model.addMember("buxContextMenuPayload", contextMenuPayload, false, true);	    			    			    		
	    	}	    	
	    }
	    
	    // Add the Limited Interactivity mode
	    if(m_state.getFormFieldAsString("limitedInteractiveMode").length()>0){
	    	model.addMember("limitedInteractiveMode", m_state.getFormFieldAsString("limitedInteractiveMode"), false, true);
	    }
	    
	    // Add user locale information
	    String userProductLocale = NorbeviaViewerDispatcherHandlerState.getProductLocale(m_state);
    	if (userProductLocale != null && userProductLocale.length() > 0){
    		model.addMember("productLocale", userProductLocale, false, true);
    	}

    	// Add user content locale information
    	String userContentLocale = NorbeviaViewerDispatcherHandlerState.getContentLocale(response);
    	if (userContentLocale != null && userContentLocale.length() > 0){
    		model.addMember("contentLocale", userContentLocale, false, false);

    		// The content locale string is split into language and optional country. For example "fr" gives
    		// a decimal separator of ',' and "en" gives '.'.
    		String[] localeParts = userContentLocale.split("[-_]", -1);
    		Locale locale = localeParts.length > 1 ? new Locale(localeParts[0], localeParts[1]) : new Locale(localeParts[0]);
    		model.addMember("contentDecimalSeparator", String.valueOf( new DecimalFormatSymbols(locale).getDecimalSeparator() ), false, false);
    	}    	
	    	
	    // add parameters to the JSON state only when the report is not run right away
	    if( "false".equals(m_state.getFormFieldAsString("widget.runReport")) && (m_state.getObject("parameters") != null))
	    {
	    	// Reached only when widget.runReport is exactly "false" and a parameters object is
	    	// present; the dom4j element is serialized to XML text with asXML.
	    	Element parametersElem = (Element) m_state.getObject("parameters");
	    	if(parametersElem != null)
	    	{
	    		model.addMember("delayedLoadingExecutionParams", parametersElem.asXML(), false, true);
	    	}
	    }
	    
	    // Runs last so it can inspect the toolbarPayload rendered above.
	    if (m_bMissingMemberRecoveryMode)
	    {
	    	insertDetailsForMissingMemberRecovery(response, toolbarPayload, model);
	    }
	}
	
	protected void customizeCapabilities(Capabilities capabilities)
	{
	    // Writes a JavaScript assignment into the output buffer instead of the JSON model, for
	    // example "<ref>.bCanUseReportStudio = true;" followed by a newline.
	    m_sbOutput.append(m_sCVObjectRef + ".bCanUseReportStudio = " + Boolean.toString(capabilities.hasCapability("canUseReportStudio")) + ";\n");
	}
		
    /**
     * Builds the text of a JSON object: the builder starts with "{", the JSONObject is handed that
     * same builder for the two flash chart members, and "}" is appended afterwards. Each call
     * creates a new builder, so the two callers do not share one.
     */
    private StringBuilder getFlashChartOption()
    {
        StringBuilder flashChartOption=new StringBuilder("{");
        JSONObject flashChartOptionJSON = new JSONObject(flashChartOption);
        flashChartOptionJSON.addMember("isOptionDisabled",m_state.isFlashChartOptionDisabled(),true);
        flashChartOptionJSON.addMember("defaultValue",m_state.getDefaultFlashChartOptionValue(),true);
        flashChartOption.append("}");
        return flashChartOption;
    }
	
	public void setMissingMemberRecoveryMode(boolean bMode)
	{
		m_bMissingMemberRecoveryMode = bMode;
	}
	
	protected void insertDetailsForMissingMemberRecovery(INorbeviaViewerActionResponse faultResponse, String toolbarPayload, JSONObject model)
	{
		// Always marked "true" whenever recovery details are inserted.
		model.addMember("bMissingMemberException", "true", false, false);

		// check if the Edit Content item exists in the toolbar payload
		boolean bCanEditContent = toolbarPayload != null && toolbarPayload.indexOf("name: \"EditContent\"") != -1; 
		model.addMember("bCanEditContent", Boolean.toString(bCanEditContent), false, false);

		// add CV properties needed for recovery
		{
			// flag whether parameters exist
			Element paramElement = (Element) faultResponse.getObject("parameters");
			// bHasParameters is added only when the parameters element exists and has content;
			// otherwise the member is absent rather than set to "false".
			if (paramElement != null && paramElement.hasContent())
				model.addMember("bHasParameters", "true", false, false);

			// pass ui.spec for 'edit content'
			String sSpec = EncodingUtility.xmlencode(faultResponse.getFormFieldAsString("ui.spec"));			
			model.addMember("ui.spec", sSpec, false, true);
		}
	}
}
