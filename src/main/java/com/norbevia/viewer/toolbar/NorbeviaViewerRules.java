/*
 * Decides, for each toolbar item of the report viewer, whether it is enabled, disabled or hidden,
 * and for a few items writes extra child elements into the item's dom4j element. Each "Rule"
 * method reads the action response: the action, form fields, session params, capabilities, the
 * passport id, environment variables or configuration, and returns a ToolbarItemStateEnum. The
 * "Dynamic" methods append a "text" or "action" child, and the action children carry JavaScript
 * that calls into the viewer object named by the CV_jsID form field. Shared tests such as preview
 * mode, BUX interactivity and limited interactive mode are kept in helpers, so many rules give the
 * same answer for the same request.
 */
package com.norbevia.viewer.toolbar;

import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.viewer.action.INorbeviaViewerActionResponse;
import com.norbevia.viewer.configuration.NorbeviaViewerBlacklist;
import com.norbevia.viewer.configuration.NorbeviaViewerSystemParams;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.model.Capabilities;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.utility.BrowserUtility;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.utility.XMLUtility;
import com.norbevia.xts.ext.XTSExt;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Declares no fields, so each result depends only on the response passed in and on static
 * configuration lookups.
 */
public class NorbeviaViewerRules extends ToolbarRule {

	/**
	 * Used by the Glossary, Lineage, WatchNewVersions and OpenReportFromClipboard rules, so each
	 * of them only has to name its capability string.
	 */
	private boolean hasCapability(INorbeviaViewerActionResponse actionResponse, String capability){
		Capabilities capabilities = actionResponse.getCapabilities();
		return capabilities.hasCapability(capability);
		
	}
	
	
    //This method is for getting/showing right state in the case we are showing a merge preview
	//by looking at the form field named as ui.spec and uiSpecAddedFromRun
    public boolean isPreviewMode(INorbeviaViewerState state){
    	String spec = state.getFormFieldAsString("ui.spec");
    	String specAdded = state.getFormFieldAsString("uiSpecAddedFromRun");
		
    	// Preview holds only when ui.spec is non-empty and uiSpecAddedFromRun is not exactly
    	// "true". For example, a non-empty spec with the flag "true" is not preview, while the
    	// same spec with the flag empty or "false" is.
    	return (spec.length() != 0 && !"true".equals(specAdded));
    }


    /* Enum Rules */
    //The item is always enabled
    public ToolbarItemStateEnum userNameRule(INorbeviaViewerActionResponse actionResponse) {
        return ToolbarItemStateEnum.itemEnabled;
    }
    
    /**
     * The text child is added before any test, so for users who are not named the item still gets
     * an empty text element.
     */
    public void userNameDynamic(INorbeviaViewerActionResponse actionResponse, Element toolbarItem) {
    	
    	Element textElement = toolbarItem.addElement("text");
		
    	String sIsNamed = "0";
		// The named flag is the third character of the passport id. The length guard protects
		// substring, so a null passport or an id of three characters or fewer leaves "0". For
		// example, an id "1a1bc" gives "1".
		if (actionResponse.getCAMPassport() != null && (actionResponse.getCAMPassport().getId().length() > 3) )
	    	sIsNamed = actionResponse.getCAMPassport().getId().substring(2,3);

    	if ("1".equals(sIsNamed)){ // IS_NAMED=1
    		// A non-empty ui.username form field wins, and the e_user session param is the
    		// fallback. Both are HTML-encoded because the text ends up in markup.
    		if ("".equals(actionResponse.getFormFieldAsString("ui.username"))){
    			textElement.setText(EncodingUtility.htmlencode(actionResponse.getSessionManager().getSessionParam("e_user")));
    		}
    		else {
    			textElement.setText(EncodingUtility.htmlencode(actionResponse.getFormFieldAsString("ui.username")));
    		}
    	}


    }
    
    
    public ToolbarItemStateEnum logOnRule(INorbeviaViewerActionResponse actionResponse) {
    	// The first character of the passport id is used here, defaulting to "0" when the passport
    	// is null or the id is one character or shorter.
    	String id = "0";
    	if (actionResponse.getCAMPassport() != null && actionResponse.getCAMPassport().getId().length() > 1)
	    	id = actionResponse.getCAMPassport().getId().substring(0,1);
    	
        // Log on is shown only outside preview mode, when that first character is "1" and the
        // show_logon session param is exactly "true". Unlike logOffRule, it never checks the named
        // flag.
        boolean bShowLogOn = !isPreviewMode(actionResponse) && id.compareTo("1")== 0 && ("true".equals(actionResponse.getSessionManager().getSessionParam("show_logon")));
    	    	    	
        return bShowLogOn ? ToolbarItemStateEnum.itemEnabled : ToolbarItemStateEnum.itemHidden;

    }
    
    /**
     * Writes one action child whose script calls authenticate("logon", link) on the viewer object;
     * only the link differs between named and anonymous users.
     */
    public void logOnDynamic(INorbeviaViewerActionResponse actionResponse, Element toolbarItem){

    	// See if they are anonymous (Idenfity Pillar - "1" means "named")
    	String sIsNamed = "0";
		if (actionResponse.getCAMPassport() != null  && (actionResponse.getCAMPassport().getId().length() > 3) )
	    	sIsNamed = actionResponse.getCAMPassport().getId().substring(2,3);
		
		//init logOnLink outside the IF 
		String logOnLink = "";
    	// Named users are sent to ui.backURL. Anonymous users are sent to the script URL plus the
    	// NORBEVIAHome system param, the same link that homeDynamic builds.
    	if (sIsNamed.compareTo("1")==0) {
    		logOnLink += actionResponse.getFormFieldAsString("ui.backURL");    		
    	} else {
    		logOnLink += actionResponse.getEnvironmentVariable("SCRIPT_NAME");
    		logOnLink += "?"+NorbeviaViewerSystemParams.getSystemParam("NORBEVIAHome");

    	}
		
    	// CV_jsID and the link are both JavaScript-encoded because they are spliced into script
    	// text, and the link sits inside double quotes.
    	String cvJSID = XTSExt.javascriptencode(actionResponse.getFormFieldAsString("CV_jsID"));
		
	      //use xts.javascriptencode();
		Element actionElement = toolbarItem.addElement("action");
		
		// For example, CV_jsID "cv1" and link "/v?h" give the text:
		// cv1.getRV().authenticate("logon", "/v?h");
		actionElement.addText(cvJSID + ".getRV().authenticate(\"logon\", \"" +
		                                         XTSExt.javascriptencode(logOnLink) + "\");");		
    }
    
    // This returns proper log off item according to different cases.
    public ToolbarItemStateEnum logOffRule(INorbeviaViewerActionResponse actionResponse) {

    	// Both the first character and the named flag come from the same passport, each with its
    	// own length guard. An id of two or three characters therefore yields a first character
    	// but leaves the named flag at "0", which hides the item.
    	String id = "0";
    	String sIsNamed = "0";
    	
    	CAMPassport passport = actionResponse.getCAMPassport();
    	if (passport != null  && (passport.getId().length() > 1) ) {
	    	id = passport.getId().substring(0,1);
    	}
    	if (passport != null && (passport.getId().length() > 3) ) {
    		sIsNamed = passport.getId().substring(2,3);
    	}
         // Log off needs all three conditions: not in preview, first character "1", and a named
         // user.
         boolean bShowLogOff = !isPreviewMode(actionResponse) && id.compareTo("1") == 0 && sIsNamed.compareTo("1") == 0;
     	return  bShowLogOff ? ToolbarItemStateEnum.itemEnabled : ToolbarItemStateEnum.itemHidden;
    }
    
    public void logOffDynamic(INorbeviaViewerActionResponse actionResponse, Element toolbarItem)
    {

    	// Builds the link from the script URL plus an xts.run action for logoff.xts under the
    	// "app" system param. For example, SCRIPT_NAME "/v" and app "x" give
    	// "/v?b_action=xts.run&m=x/logoff.xts". It is then encoded and quoted the same way as in
    	// logOnDynamic.
    	String logOffLink = actionResponse.getEnvironmentVariable("SCRIPT_NAME");
    	logOffLink += "?b_action=xts.run&m=" + NorbeviaViewerSystemParams.getSystemParam("app") + "/logoff.xts";
    	String cvJSID = XTSExt.javascriptencode(actionResponse.getFormFieldAsString("CV_jsID"));
    	
    	//use xts.javascriptencode();
    	Element actionElement = toolbarItem.addElement("action");
    	
    	actionElement.addText(cvJSID + ".getRV().authenticate(\"logoff\", \"" +
    			 XTSExt.javascriptencode(logOffLink) + "\");");
        
    }


    public ToolbarItemStateEnum homeRule(INorbeviaViewerActionResponse actionResponse) {
        // Home is the only state decided by preview mode, so the item is hidden in preview and
        // enabled otherwise.
        return isPreviewMode(actionResponse) ? ToolbarItemStateEnum.itemHidden : ToolbarItemStateEnum.itemEnabled;
    }
    
    public void homeDynamic(INorbeviaViewerActionResponse actionResponse, Element toolbarItem) {

    	// The result is passed to returnHome inside double quotes after JavaScript encoding;
    	// CV_jsID names the viewer object, as in the authenticate calls.
    	String homeLink = actionResponse.getEnvironmentVariable("SCRIPT_NAME");
    	homeLink += "?" + NorbeviaViewerSystemParams.getSystemParam("NORBEVIAHome");
    		
    	String cvJSID = XTSExt.javascriptencode(actionResponse.getFormFieldAsString("CV_jsID"));

    	Element actionElement = toolbarItem.addElement("action");

    	actionElement.addText(cvJSID + ".getRV().returnHome(\"" +
                XTSExt.javascriptencode(homeLink) + "\");");
    	
    }
    
    public ToolbarItemStateEnum returnRule(INorbeviaViewerActionResponse actionResponse) {
        // Return is shown only outside preview, when ui.backURL is non-empty and does not contain
        // "window.close" anywhere. The click handler itself is chosen in returnDynamic and does
        // not use ui.backURL.
        return (!isPreviewMode(actionResponse) && (actionResponse.getFormFieldAsString("ui.backURL").length() != 0) && 
        		(actionResponse.getFormFieldAsString("ui.backURL").indexOf("window.close") == -1))? ToolbarItemStateEnum.itemEnabled : ToolbarItemStateEnum.itemHidden;

    }
    
    public void returnDynamic(INorbeviaViewerActionResponse actionResponse, Element toolbarItem) {

    	String uiPostBack = actionResponse.getFormFieldAsString("ui.postBack");
    	
    	String sOnClickEvent = "";
    	// An empty ui.postBack selects executeBackURL with the JavaScript-encoded cv.id in single
    	// quotes. Any other value, even "false", selects doPostBack on the CV_jsID viewer object.
    	if(("").equals(uiPostBack))
    	{
       		sOnClickEvent = "executeBackURL('"+XTSExt.javascriptencode(actionResponse.getFormFieldAsString("cv.id"))+"');";

    	}
    	else
    	{
    		sOnClickEvent = XTSExt.javascriptencode(actionResponse.getFormFieldAsString("CV_jsID")) + ".getRV().doPostBack();";
    	}
		Element actionElement = toolbarItem.addElement("action");
		
		actionElement.addText(sOnClickEvent);
    }

    
    public ToolbarItemStateEnum keepThisVersionRule(INorbeviaViewerActionResponse actionResponse) {
    	
    	// Repeats the isPreviewMode test inline, so the item is hidden in preview and enabled
    	// otherwise. A change to the preview test has to be repeated here to keep the two in step.
    	boolean bSpecAddedFromRun = "true".equals(actionResponse.getFormFieldAsString("uiSpecAddedFromRun"));
        return (actionResponse.getFormFieldAsString("ui.spec").length() != 0 && !bSpecAddedFromRun ) ? ToolbarItemStateEnum.itemHidden : ToolbarItemStateEnum.itemEnabled;

    }


    /* File Menu */ 

    
    public ToolbarItemStateEnum downloadReportRule(
            INorbeviaViewerActionResponse actionResponse) {
        // Get the list of format black list 
    	
        NorbeviaViewerBlacklist cvBlacklist = actionResponse.getUIBlacklist();
        
        // Only the view action shows this item; every other action hides it.
        if( "view".equals(actionResponse.getAction()) ){
        	
        	// A format the blacklist lets through is enabled unless its name contains "HTML"
        	// (case-sensitive). For example, "PDF" is enabled while "HTML" or "XHTML" is disabled.
        	// A blacklisted format is disabled, not hidden.
        	if( cvBlacklist.isDownloadable(actionResponse.getContentFormat()))
        	{return (actionResponse.getContentFormat().indexOf("HTML") == -1) ? ToolbarItemStateEnum.itemEnabled : ToolbarItemStateEnum.itemDisabled;
        	}
        	else
        		return ToolbarItemStateEnum.itemDisabled;
        	
        }
        
        return ToolbarItemStateEnum.itemHidden;
    }

    public ToolbarItemStateEnum emailReportRule(INorbeviaViewerActionResponse actionResponse) {
        return ToolbarItemStateEnum.itemEnabled;
    }

    public ToolbarItemStateEnum saveReportRule(INorbeviaViewerActionResponse actionResponse) {
    	// Shown for every action except view, which makes it the opposite of viewInRule.
    	if( !"view".equals(actionResponse.getAction()) ){
    		return ToolbarItemStateEnum.itemEnabled;
    	}
    	return ToolbarItemStateEnum.itemHidden;
    }
    
    

    public ToolbarItemStateEnum saveAsReportViewRule(INorbeviaViewerActionResponse actionResponse) {
    	
    	String sObjectClass = actionResponse.getFormFieldAsString("ui.objectClass");
        // Also hidden when ui.objectClass is exactly "reportView", even outside view.
        if( !"view".equals(actionResponse.getAction()) && 
    			 !"reportView".equals(sObjectClass) ){
            return ToolbarItemStateEnum.itemEnabled;
        }
        return ToolbarItemStateEnum.itemHidden;
    }

    public ToolbarItemStateEnum runReportRule(INorbeviaViewerActionResponse actionResponse) {
        // Outside view the item is always enabled. In view it needs cv.executePermission to be
        // exactly "true" and is hidden, not disabled, otherwise. RunReportRule, which differs only
        // by its leading capital, checks cv.objectPermissions instead.
        if(  "view".equals(actionResponse.getAction()) ){
           return "true".equals(actionResponse.getFormFieldAsString("cv.executePermission")) ? 
        		   ToolbarItemStateEnum.itemEnabled : ToolbarItemStateEnum.itemHidden;
        }
        return ToolbarItemStateEnum.itemEnabled;
    }


    /**
     * The lower-case drillDown and drillUp rules are always disabled, while DrillDownRule and
     * DrillUpRule follow buxInteractivityRule.
     */
    public ToolbarItemStateEnum drillDownRule(INorbeviaViewerActionResponse actionResponse) {
        return ToolbarItemStateEnum.itemDisabled;
    }

    public ToolbarItemStateEnum drillUpRule(INorbeviaViewerActionResponse actionResponse) {
    	return ToolbarItemStateEnum.itemDisabled;
    }

    public ToolbarItemStateEnum gotoRule(INorbeviaViewerActionResponse actionResponse) {
        return ToolbarItemStateEnum.itemEnabled;
    }

    public ToolbarItemStateEnum viewInRule(INorbeviaViewerActionResponse actionResponse) {
    	if( "view".equals(actionResponse.getAction())){
    		return ToolbarItemStateEnum.itemEnabled;
    	}
    	return ToolbarItemStateEnum.itemHidden;
   }

    public ToolbarItemStateEnum runInRule(INorbeviaViewerActionResponse actionResponse) {
        // Mirrors viewInRule: exactly one of viewIn and runIn is shown for any action.
        if( !"view".equals(actionResponse.getAction())){
            return ToolbarItemStateEnum.itemEnabled;
        }
        return ToolbarItemStateEnum.itemHidden;
     }
    
    
    /**
     * Each format item under "view in" is enabled unconditionally; its parent viewIn item alone
     * decides visibility by action.
     */
    public ToolbarItemStateEnum viewInHTMLRule(INorbeviaViewerActionResponse actionResponse) {
    	return ToolbarItemStateEnum.itemEnabled;
    }
    
    public ToolbarItemStateEnum viewInPDFRule(INorbeviaViewerActionResponse actionResponse) {
    	return ToolbarItemStateEnum.itemEnabled;
    }
    
    public ToolbarItemStateEnum viewInXMLRule(INorbeviaViewerActionResponse actionResponse) {
    	return ToolbarItemStateEnum.itemEnabled;
    }
    
    public ToolbarItemStateEnum viewInExcelRule(INorbeviaViewerActionResponse actionResponse) {
    	return ToolbarItemStateEnum.itemEnabled;
    }
    
    public ToolbarItemStateEnum viewInspreadsheetMLRule(INorbeviaViewerActionResponse actionResponse) {
    	return ToolbarItemStateEnum.itemEnabled;
    }

    public ToolbarItemStateEnum viewInXLWARule(INorbeviaViewerActionResponse actionResponse) {
    	return ToolbarItemStateEnum.itemEnabled;
    }
    
    public ToolbarItemStateEnum viewInSingleXLSRule(INorbeviaViewerActionResponse actionResponse) {
    	return ToolbarItemStateEnum.itemEnabled;
    }
    
    public ToolbarItemStateEnum viewInXLSRule(INorbeviaViewerActionResponse actionResponse) {
    	return ToolbarItemStateEnum.itemEnabled;
    }
    
    public ToolbarItemStateEnum viewInCSVRule(INorbeviaViewerActionResponse actionResponse) {
    	return ToolbarItemStateEnum.itemEnabled;
    }
    /* Favorites Menu */

    public ToolbarItemStateEnum addThisReportRule(INorbeviaViewerActionResponse actionResponse)
    {	
        // Hidden in preview, like the home item.
        return isPreviewMode(actionResponse)? ToolbarItemStateEnum.itemHidden : ToolbarItemStateEnum.itemEnabled;
    }

    public ToolbarItemStateEnum addToMyFoldersRule(INorbeviaViewerActionResponse actionResponse)
    {
    	return ToolbarItemStateEnum.itemEnabled;
    }

    public ToolbarItemStateEnum watchNewVersionsRule(INorbeviaViewerActionResponse actionResponse)
    {
        // Differs from WatchNewVersionsRule, which is capability-based and never enabled.
        return "view".equals(actionResponse.getAction()) ? ToolbarItemStateEnum.itemEnabled : ToolbarItemStateEnum.itemHidden;
    }

    public ToolbarItemStateEnum addAnnotationsRule(INorbeviaViewerActionResponse actionResponse)
    {
          return "view".equals(actionResponse.getAction()) ? ToolbarItemStateEnum.itemEnabled : ToolbarItemStateEnum.itemHidden;
    }

    public ToolbarItemStateEnum openWithRule(INorbeviaViewerActionResponse actionResponse)
    {
    	String objectPermissions = actionResponse.getFormFieldAsString("cv.objectPermissions");
    	
        // indexOf matches "read" anywhere in the permissions string, so any value containing that
        // substring counts.
        return ( !"view".equals(actionResponse.getAction()) && (objectPermissions.indexOf("read") != -1))
                ? ToolbarItemStateEnum.itemEnabled : ToolbarItemStateEnum.itemHidden;
    }


    public ToolbarItemStateEnum openWithQueryStudioRule(INorbeviaViewerActionResponse actionResponse)
    {
    	// The browser is looked up before the test, so it is computed even when an earlier
    	// condition already fails.
    	String sBrowser = BrowserUtility.getBrowser(actionResponse.getEnvironmentVariable("HTTP_USER_AGENT"));
    	
    	String sObjectClass = actionResponse.getFormFieldAsString("ui.objectClass");    	
    	
    	// All five must hold: not view, empty ui.spec, a browser that BrowserUtility reports as
    	// "moz" or "ie", the canUseQueryStudio capability, and an object class containing "query".
    	return (!"view".equals(actionResponse.getAction())
    			&& (actionResponse.getFormFieldAsString("ui.spec").compareTo("") == 0)
    			&& ((sBrowser.compareTo("moz") == 0)|| (sBrowser.compareTo("ie") == 0))
                    && (actionResponse.getCapabilities().hasCapability("canUseQueryStudio"))
                    && (sObjectClass.indexOf("query") != -1)) ?
                         ToolbarItemStateEnum.itemEnabled : ToolbarItemStateEnum.itemHidden;
    }


    public ToolbarItemStateEnum openWithAnalysisStudioRule(INorbeviaViewerActionResponse actionResponse)
    {
    	String sObjectClass = actionResponse.getFormFieldAsString("ui.objectClass");    	

    	// Same shape as the query studio rule but without a browser check; the object class must
    	// contain "analysis".
    	return (( !"view".equals(actionResponse.getAction()) && 
    			  (actionResponse.getFormFieldAsString("ui.spec").compareTo("") == 0) && 
    			  (actionResponse.getCapabilities().hasCapability("canUseAnalysisStudio")) &&
    			  (sObjectClass.indexOf("analysis") != -1))) ? ToolbarItemStateEnum.itemEnabled : ToolbarItemStateEnum.itemHidden;
    	   
    }

    public ToolbarItemStateEnum openWithReportStudioRule(INorbeviaViewerActionResponse actionResponse)
    {
      	String sObjectClass = actionResponse.getFormFieldAsString("ui.objectClass");
        // Logs the object class at debug level on every call, before the decision.
        actionResponse.getIPFLogger().debug("ui.objectClass = "+ sObjectClass , getClass().getName());
        // Unlike the other two studio rules, this one only excludes the exact class "reportView"
        // instead of requiring a substring.
        return ( !("view".equals(actionResponse.getAction())) && (actionResponse.getFormFieldAsString("ui.spec").compareTo("") == 0) && (actionResponse.getCapabilities().hasCapability("canUseReportStudio")) && !"reportView".equals(sObjectClass) ) ? ToolbarItemStateEnum.itemEnabled : ToolbarItemStateEnum.itemHidden;
    }
    
    public ToolbarItemStateEnum addToMyBookmarksRule(INorbeviaViewerActionResponse actionResponse){
    	String sBrowser = BrowserUtility.getBrowser(actionResponse.getEnvironmentVariable("HTTP_USER_AGENT"));
    	// Only a browser reported as "ie" shows the bookmark item.
    	return (sBrowser.compareTo("ie")== 0) ? ToolbarItemStateEnum.itemEnabled : ToolbarItemStateEnum.itemHidden;
    }


    public ToolbarItemStateEnum aboutRule(INorbeviaViewerActionResponse actionResponse){
    	return ToolbarItemStateEnum.itemEnabled;
    }
    
    public ToolbarItemStateEnum previousReportRule(INorbeviaViewerActionResponse actionResponse) {
    	String sPreviousReports = actionResponse.getFormFieldAsString("cv.previousReports");
    	
    	// An empty cv.previousReports hides the item without parsing.
    	if (!("").equals(sPreviousReports))
    	{
    		try
    		{
    	    	Document document = XMLUtility.createXMLDocument(sPreviousReports);
    	    	Element previousReports = document.getRootElement();

    	    	// Hidden unless the root is named previousReports and has at least one
    	    	// previousReport child. For example, "<previousReports/>" hides the item, while
    	    	// one child enables it.
    	    	if(previousReports == null || !"previousReports".equals(previousReports.getName()) || (previousReports.elements("previousReport") == null) || (previousReports.elements("previousReport").size() == 0))
    	    	{
    	    		return ToolbarItemStateEnum.itemHidden;
    	    	}	    	    	
    		}
    		catch(Exception e)
    		{
    			// Parse failures are logged with the exception and hide the item instead of
    			// propagating out of the toolbar build.
    			actionResponse.getIPFLogger().error("Caught exception in previousReportRule: " + e.getMessage(), e, getClass().getName());
    			return ToolbarItemStateEnum.itemHidden;
    		}
    	}
    	else
    	{
    		return ToolbarItemStateEnum.itemHidden;
    	}

    	// Reached only when parsing succeeded and at least one previousReport child exists.
    	return ToolbarItemStateEnum.itemEnabled;
    }
    
    /* BUX */

    // Return disabled if "Limited Interactive Mode" is off and the object has read and execute permissions, hidden otherwise.
    private ToolbarItemStateEnum buxInteractivityRule(INorbeviaViewerActionResponse actionResponse) {
    	String objectPermissions = actionResponse.getFormFieldAsString("cv.objectPermissions");
    	String limitedInteractiveMode = actionResponse.getFormFieldAsString("limitedInteractiveMode");
    	
    	// This helper never returns itemEnabled. For example, mode "false" with permissions
    	// "read,execute" gives disabled, while permissions "read" alone or mode "true" gives
    	// hidden.
    	return ( "true".equals(limitedInteractiveMode) || (objectPermissions.indexOf("read") == -1) || (objectPermissions.indexOf("execute") == -1) ) ? ToolbarItemStateEnum.itemHidden : ToolbarItemStateEnum.itemDisabled;
    }
    
    //This is for BUX
    public ToolbarItemStateEnum EditContentRule(INorbeviaViewerActionResponse actionResponse) {
         // Starts from buxInteractivityRule, which is either hidden or disabled.
         ToolbarItemStateEnum toolbarState =  buxInteractivityRule(actionResponse);

         String sRSUIProfile = actionResponse.getSessionManager().getSessionParam("rsuiprofile");
         // Only the exact rsuiprofile values "all" or "bua" count; any other value hides the item
         // below.
         boolean bExpressUIProfileEnabled = 
         ( sRSUIProfile.length()!=0 
           && (sRSUIProfile.equals("all") || sRSUIProfile.equals("bua")) );
         
         // Hidden also when the report studio capability is missing.
         if (toolbarState == ToolbarItemStateEnum.itemHidden || 
        		 
        		actionResponse.getCapabilities().hasCapability("canUseReportStudio") == false || bExpressUIProfileEnabled == false)
        {
        	 toolbarState = ToolbarItemStateEnum.itemHidden;
         }

         // Any state that is not hidden is turned into enabled, so the disabled result of
         // buxInteractivityRule becomes enabled here.
         return (ToolbarItemStateEnum.itemHidden != toolbarState) ? ToolbarItemStateEnum.itemEnabled : ToolbarItemStateEnum.itemHidden;
    }

    /**
     * Undo and Redo are always disabled here.
     */
    public ToolbarItemStateEnum UndoRule(INorbeviaViewerActionResponse actionResponse) {
         return ToolbarItemStateEnum.itemDisabled ;
    }

    public ToolbarItemStateEnum RedoRule(INorbeviaViewerActionResponse actionResponse) {
    	return ToolbarItemStateEnum.itemDisabled ;
    }

    public ToolbarItemStateEnum FilterRule(INorbeviaViewerActionResponse actionResponse) {
        // Filter, Sort, Calculation, SwapRowsAndColumns, ChangePalette, Group, DrillDown, DrillUp,
        // RenameFromContextMenu and Move all return buxInteractivityRule unchanged, so they are
        // only ever disabled or hidden.
        return buxInteractivityRule(actionResponse);
    }

    public ToolbarItemStateEnum SortRule(INorbeviaViewerActionResponse actionResponse) {
    	return buxInteractivityRule(actionResponse);
    }

    public ToolbarItemStateEnum CalculationRule(INorbeviaViewerActionResponse actionResponse) {
    	return buxInteractivityRule(actionResponse);
    }

    public ToolbarItemStateEnum SwapRowsAndColumnsRule(INorbeviaViewerActionResponse actionResponse) {
    	return buxInteractivityRule(actionResponse);
    }
    
    /**
     * A positive coach mode hides this item, while the two Dynamic variants below are hidden when
     * the mode is zero. For a positive mode only the Dynamic ones reach buxInteractivityRule, for
     * zero only this one, and a negative mode lets all three through.
     */
    public ToolbarItemStateEnum ChangeDisplayTypeRule(INorbeviaViewerActionResponse actionResponse) {
    	// Legacy Report Coach Mode Handling
    	if (actionResponse.getVisCoachMode() > 0){
    		 return  ToolbarItemStateEnum.itemHidden;
    	}    	
    	return buxInteractivityRule(actionResponse);
    }
    
    public ToolbarItemStateEnum ChangeDisplayTypeDynamicRule(INorbeviaViewerActionResponse actionResponse) {
    	// Legacy Report Coach Mode Handling
    	if ( actionResponse.getVisCoachMode() == 0 ){
    		 return ToolbarItemStateEnum.itemHidden;
    	}
    	return buxInteractivityRule(actionResponse);
    }
    
    public ToolbarItemStateEnum InvokeChangeDisplayTypeDialogDynamicRule(INorbeviaViewerActionResponse actionResponse) {
    	// Legacy Report Coach Mode Handling
    	if ( actionResponse.getVisCoachMode() == 0 ){
    		return ToolbarItemStateEnum.itemHidden;
    	}
    	
    	return buxInteractivityRule(actionResponse);
    	
    }

    public ToolbarItemStateEnum ChangePaletteRule(INorbeviaViewerActionResponse actionResponse) {
        return buxInteractivityRule(actionResponse);
    }

    public ToolbarItemStateEnum GroupRule(INorbeviaViewerActionResponse actionResponse) {
    	return buxInteractivityRule(actionResponse);
    }

    public ToolbarItemStateEnum DrillDownRule(INorbeviaViewerActionResponse actionResponse) {
    	return buxInteractivityRule(actionResponse);
    }

    public ToolbarItemStateEnum DrillUpRule(INorbeviaViewerActionResponse actionResponse) {
    	return buxInteractivityRule(actionResponse);
    }

    public ToolbarItemStateEnum RenameFromContextMenuRule(INorbeviaViewerActionResponse actionResponse) {
    	return buxInteractivityRule(actionResponse);
    }

    public ToolbarItemStateEnum MoveRule(INorbeviaViewerActionResponse actionResponse) {
    	return buxInteractivityRule(actionResponse);
    }
    
    /**
     * Always disabled, unlike the lower-case gotoRule, which is always enabled.
     */
    public ToolbarItemStateEnum GoToRule(INorbeviaViewerActionResponse actionResponse) {
    	return ToolbarItemStateEnum.itemDisabled;
    }
    
    public ToolbarItemStateEnum GlossaryRule(INorbeviaViewerActionResponse actionResponse) {
    	// Having the capability gives disabled, not enabled, and lacking it hides the item. The
    	// Lineage and WatchNewVersions rules below follow the same pattern.
    	return hasCapability(actionResponse, "canUseGlossary") ? ToolbarItemStateEnum.itemDisabled : ToolbarItemStateEnum.itemHidden;
    }
    
    public ToolbarItemStateEnum LineageRule(INorbeviaViewerActionResponse actionResponse) {
    	return hasCapability(actionResponse, "canUseLineage") ? ToolbarItemStateEnum.itemDisabled : ToolbarItemStateEnum.itemHidden;
    }
    
    public ToolbarItemStateEnum WatchNewVersionsRule(INorbeviaViewerActionResponse actionResponse) {
    	return hasCapability(actionResponse, "canUseConditionalSubscriptions") ? ToolbarItemStateEnum.itemDisabled : ToolbarItemStateEnum.itemHidden;
    }
    
    public ToolbarItemStateEnum RunReportRule(INorbeviaViewerActionResponse actionResponse) {
    	String objectPermissions = actionResponse.getFormFieldAsString("cv.objectPermissions");
    	// The item is shown when "execute" appears anywhere in cv.objectPermissions; the action is
    	// not checked.
    	return (objectPermissions.indexOf("execute") != -1) ? ToolbarItemStateEnum.itemEnabled : ToolbarItemStateEnum.itemHidden;
    }
    
    // Return hidden if "Limited Interactive Mode" is enabled.
    private ToolbarItemStateEnum buxLimitedInteractiveModeRule(INorbeviaViewerActionResponse actionResponse) {
    	String limitedInteractiveMode = actionResponse.getFormFieldAsString("limitedInteractiveMode");
    	// Only the exact value "true" hides the item; an empty or any other value enables it.
    	return ( "true".equals(limitedInteractiveMode) ? ToolbarItemStateEnum.itemHidden : ToolbarItemStateEnum.itemEnabled );
    }
    
    public ToolbarItemStateEnum ExportRule(INorbeviaViewerActionResponse actionResponse) {
    	// Export, PrintAsPDF, Copy, Cut and Delete depend only on limited interactive mode.
    	return buxLimitedInteractiveModeRule(actionResponse);
    }

    public ToolbarItemStateEnum PrintAsPDFRule(INorbeviaViewerActionResponse actionResponse) {
    	return buxLimitedInteractiveModeRule(actionResponse);
    }
    
    public ToolbarItemStateEnum CopyRule(INorbeviaViewerActionResponse actionResponse) {
    	return buxLimitedInteractiveModeRule(actionResponse);
    }

    public ToolbarItemStateEnum CutRule(INorbeviaViewerActionResponse actionResponse) {
    	return buxLimitedInteractiveModeRule(actionResponse);
    }

    public ToolbarItemStateEnum ExploreWithAAFRule(INorbeviaViewerActionResponse actionResponse) {
    	Capabilities capabilities = actionResponse.getCapabilities();
    	// A report counts as an adaptive analytics report when any non-null AAFBaseUrl object is
    	// present, and either of the two capabilities is enough.
    	boolean isAAReport = actionResponse.getObject("AAFBaseUrl") != null; 

    	if (isAAReport && (capabilities.hasCapability("canUseAdaptiveAnalytics") || capabilities.hasCapability("canUseAdaptiveAnalyticsAdministration"))) {
    		return ToolbarItemStateEnum.itemEnabled;
    	}
    	else {
    		return ToolbarItemStateEnum.itemHidden;
    	}
    }

    public ToolbarItemStateEnum ResetToOriginalRule(INorbeviaViewerActionResponse actionResponse) {
    	String original = actionResponse.getFormFieldAsString("originalReport");
    	// An empty originalReport hides the item before limited interactive mode is considered.
    	if (original.isEmpty()){
    		return ToolbarItemStateEnum.itemHidden;
    	}
    	return buxLimitedInteractiveModeRule(actionResponse);
    }
    
    public ToolbarItemStateEnum DeleteRule(INorbeviaViewerActionResponse actionResponse) {
    	return buxLimitedInteractiveModeRule(actionResponse);
    }
    
    // The item "OpenReportFromClipboard" must not be available if the user has not the capability to use the report studio
    public ToolbarItemStateEnum OpenReportFromClipboardRule(INorbeviaViewerActionResponse actionResponse){
    	if (!hasCapability(actionResponse, "canUseReportStudio"))
    	{
    		return ToolbarItemStateEnum.itemHidden;
    	}
    	else
    	{
    		return ToolbarItemStateEnum.itemEnabled;
    	}
    }

    // Enable business process integration guided menu item for BPM restful web service to be configured.
    public ToolbarItemStateEnum BusinessProcessRule(INorbeviaViewerActionResponse actionResponse){
    	String sBPMRestURI = actionResponse.getFormFieldAsString("bpmRestURI");
		// Any non-empty bpmRestURI enables the item; its content is not checked.
		if(sBPMRestURI.length() <= 0) {
	        return ToolbarItemStateEnum.itemHidden;
		} else {
			return ToolbarItemStateEnum.itemEnabled;
		} 
    }
    
    /**
     * The toolbar print item is available when ui.action is view and
     * saved output toolbar printing is enabled in the configuration.
     */
    public ToolbarItemStateEnum printRule(INorbeviaViewerActionResponse actionResponse)
	{
		// The configuration flag is read on each call, and only when the action is view, because
		// && short-circuits.
		if ("view".equals(actionResponse.getAction()) &&
			NorbeviaViewerDispatcherHandler.getConfigValues().getBoolean("enableSavedOutputToolbarPrint"))
		{
			return ToolbarItemStateEnum.itemEnabled;
		}
		else
		{
			return ToolbarItemStateEnum.itemHidden;
		}
	}
}
