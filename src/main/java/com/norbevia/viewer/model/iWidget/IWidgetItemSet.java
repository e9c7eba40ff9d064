/*
 * Rewrites the form fields of an incoming bus envelope so the viewer handles it as an iWidget
 * request. processItemSet first reads the original fields, then derives viewer fields such as
 * ui.object, ui.action and run.prompt, folds saved slider states into a data-filter update, copies
 * widget properties, and finally strips input-only fields through cleanBiBusHeader. Because
 * earlier steps read fields that the cleanup deletes, the cleanup must stay last. All members are
 * static.
 */
package com.norbevia.viewer.model.iWidget;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.viewer.utility.DebugLogger;
import com.norbevia.viewer.utility.EncodingUtility;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.Iterator;

@SuppressWarnings("unchecked")
public abstract class IWidgetItemSet {
	/**
	 * Version string marking report info as already supplied; compared against the "version" and
	 * "rapReportInfoVersion" fields.
	 */
	private static final String RAP_REPORT_INFO_VERSION =  "1.0.0.0";
	/**
	 * Prefix that turns a slider id into the form field holding its saved state, e.g. id s1 reads
	 * sliderState_s1.
	 */
	private static final String SLIDER_STATE_PREFIX = "sliderState_";
	/**
	 * Separator between slider field and locale, giving names like sliderState_s1_fr-FR.
	 */
	private static final String LOCALE_MARKER = "_";
	
	public static void processItemSet(BIBusEnvelope biBusEnvelope) throws IOException {
		// The envelope is logged before any field changes, so the debug copy shows the request as
		// received.
		if (DebugLogger.isDebugEnabledForAllUsers()) {
			String directory = DebugLogger.getBaseDebugDirectory(biBusEnvelope);
			DebugLogger.logXML(biBusEnvelope.getAsString(), "initialBiBusEnvelope.xml", directory);
		}
				
		// These values are captured up front because later steps overwrite originalReport and
		// cleanBiBusHeader removes several of the source fields.
		String sOriginalItem = getFormValue(biBusEnvelope, "originalReport");
		String sOriginalReportPart = getFormValue(biBusEnvelope, "originalReportPart");
		
		String sSavedItem = getSavedItem(biBusEnvelope);
		// Saved means a savedReportPath or savedReportName is present and differs from
		// originalReport; if both name the same item it is handled as the original report.
		boolean bIsSavedReport = isSavedReport(sOriginalItem, sSavedItem);
		String sFlexPromptData = getFormValue(biBusEnvelope, "flexParam_promptData");
		String sInitialSpec = getFormValue(biBusEnvelope, "specification");

		// An absent viewerProperties value, or one equal to "<empty>", parses as an empty object,
		// so the containsKey checks below simply find nothing.
		JSONObject jsonProperties = JSONObject.parse(getPropertiesJSON(biBusEnvelope));
		setPromptRunOption(biBusEnvelope, sFlexPromptData, bIsSavedReport, jsonProperties);
		
		// These three fields are set for every request regardless of the branch taken below.
		biBusEnvelope.setFormField("run.outputFormat", "HTML");
		biBusEnvelope.setFormField("bux", "true");
		biBusEnvelope.setFormField("cv.responseFormat", "iWidget");
		// The raw gateway and webcontent fields are deleted during cleanup, so their values
		// survive only in the cv.-prefixed copies.
		if(getFormValue(biBusEnvelope, "gateway").length() > 0)
		{
			biBusEnvelope.setFormField("cv.gateway", getFormValue(biBusEnvelope, "gateway"));
		}
		if(getFormValue(biBusEnvelope, "webcontent").length() > 0)
		{
			biBusEnvelope.setFormField("cv.webcontent", getFormValue(biBusEnvelope, "webcontent"));
		}
		
		//handle setting the report or spec
		if(sInitialSpec.length() == 0)
		{
			// Reached only when no specification was posted; a saved report then points both
			// ui.object and ui.reRunObj at its resolved search path.
			if(bIsSavedReport)
			{
				String searchPath = getSavedReportSearchPath(biBusEnvelope, sSavedItem);
				biBusEnvelope.setFormField("ui.object", searchPath);
				biBusEnvelope.setFormField("ui.reRunObj", searchPath); 
				biBusEnvelope.setFormField("widget.isSavedReport", "true");
				if(getFormValue(biBusEnvelope, "savedReportPath").length() == 0 && getFormValue(biBusEnvelope, "savedReportName").length() > 0)
				{
					biBusEnvelope.setFormField("savedReportName", sSavedItem);
				}	
			}
			else
			{
				// For the original report, flex properties and prompt answers are carried over
				// under the field names the viewer reads.
				biBusEnvelope.setFormField("ui.object", sOriginalItem);
				if(getFormValue(biBusEnvelope, "flexParam_properties").length() > 0)
				{
					biBusEnvelope.setFormField("flexParamProperties", getFormValue(biBusEnvelope, "flexParam_properties"));
				}
				if(sFlexPromptData.length() > 0)
				{
					biBusEnvelope.setFormField("gdPromptAnswers", sFlexPromptData);
				}
			}
			
			// Written back in either branch; cleanup does not remove originalReport, so it reaches
			// the viewer.
			biBusEnvelope.setFormField("originalReport", sOriginalItem);
		}
		
		// The checks run in priority order: saved output path, most recent saved output, saved
		// report, report part, specification, and otherwise a report drop. A saved report is
		// matched here even when a specification was posted, since bIsSavedReport does not depend
		// on sInitialSpec.
		if(getFormValue(biBusEnvelope, "savedOutputSearchPath").length() > 0)
		{
			//set ui.action to buxView and put the search path to the saved output in the form
			biBusEnvelope.setFormField("ui.savedOutputSearchPath", getFormValue(biBusEnvelope, "savedOutputSearchPath"));
			biBusEnvelope.setFormField("ui.action", "buxView");
		}
		else if(getFormValue(biBusEnvelope, "mostRecentSavedOutput").length() > 0)
		{
			biBusEnvelope.setFormField("ui.action", "buxView");
		}
		else if(bIsSavedReport)
		{
			biBusEnvelope.setFormField("widget.userParameters", "true");
			
			// Only the exact string "true" selects limited interactive mode.
			if("true".equals(getFormValue(biBusEnvelope, "limitedInteractiveMode")))
			{
				biBusEnvelope.setFormField("limitedInteractiveMode", "true");
				biBusEnvelope.setFormField("ui.action", "run");
				biBusEnvelope.setFormField("run.xslURL", "bux.xsl"); //if we run in limited mode then the response is a bux response and not iWidget
			}
			else
			{
				biBusEnvelope.setFormField("ui.action", "bux");	
			}
		} 
		else if(sOriginalReportPart.length() > 0)
		{
			// The report part id is copied here because cleanup later deletes originalReportPart.
			biBusEnvelope.setFormField("ui.reportDrop", "true");
			biBusEnvelope.setFormField("ui.action", "bux");	
			biBusEnvelope.setFormField("reportpart_id", sOriginalReportPart);
		}
		else if(sInitialSpec.length() > 0)
		{
			biBusEnvelope.setFormField("ui.spec", sInitialSpec);
			biBusEnvelope.setFormField("ui.action", "buxRunSpecification");
			//grant the permissions needed to run the specification directly
			biBusEnvelope.setFormField("cv.objectPermissions", "read write execute setPolicy traverse");
		}
		else
		{
			// The fallback when no more specific input was posted.
			biBusEnvelope.setFormField("ui.reportDrop", "true");
			biBusEnvelope.setFormField("ui.action", "buxDropReportOnCanvas");
		}
		
		//this is where we check for and apply slider filters to the report spec from an embed
		if(getFormValue(biBusEnvelope, "cv.updateDataFilters").length() == 0)
		{
			// Skipped when the request already carries cv.updateDataFilters, so an explicit filter
			// update is not replaced by saved slider states.
			addSliderState(biBusEnvelope);
		}
		
		//pass on the user's role
		if(getFormValue(biBusEnvelope, "userRole").length() > 0)
		{
			biBusEnvelope.setFormField("cv.buxCurrentUserRole", getFormValue(biBusEnvelope, "userRole"));
		}
		
		// Runs after the action is chosen; it only adds savedFlashChartOption and
		// run.verticalElements.
		loadWidgetProperties(biBusEnvelope, jsonProperties);
		
		//this is where we preserve the <rap> tags for opening an embed/saved dashboard
		if(isOpeningSavedDashboard(biBusEnvelope))
		{
			// This check reads viewerProperties and version, so it has to run before
			// cleanBiBusHeader deletes viewerProperties.
			biBusEnvelope.setFormField("ui.preserveRapTags", "true");
		}
		
		// Likewise reads rapReportInfoVersion and rapReportInfo, both removed by the cleanup that
		// follows.
		setGetReportInfo(biBusEnvelope);
		
		//clean up the biBusEnvelope of viewer specific details
		cleanBiBusHeader(biBusEnvelope);
	}
	
	/**
	 * Removes only input fields; every viewer field set above, plus originalReport and
	 * savedReportName, remains.
	 */
	private static void cleanBiBusHeader(BIBusEnvelope biBusEnvelope)
	{
		biBusEnvelope.removeFormValue("originalReportPart");
		biBusEnvelope.removeFormValue("savedReportPath");
		biBusEnvelope.removeFormValue("flexParam_properties");
		biBusEnvelope.removeFormValue("flexParam_promptData");
		biBusEnvelope.removeFormValue("viewerProperties");
		biBusEnvelope.removeFormValue("gateway");
		biBusEnvelope.removeFormValue("webcontent");
		biBusEnvelope.removeFormValue("specification");
		biBusEnvelope.removeFormValue("dashboardID");
		biBusEnvelope.removeFormValue("savedOutputSearchPath");
		biBusEnvelope.removeFormValue("mostRecentSavedOutput");
		biBusEnvelope.removeFormValue("sliderIDs");
		biBusEnvelope.removeFormValue("rapReportInfoVersion");
		biBusEnvelope.removeFormValue("rapReportInfo");
		biBusEnvelope.removeFormValue("userRole");
		biBusEnvelope.removeFormValue("userParams");
	}
	
	
	private static boolean isOpeningSavedDashboard(BIBusEnvelope biBusEnvelope)
	{
		// Either non-empty widget properties or a version equal to RAP_REPORT_INFO_VERSION counts
		// as opening a saved dashboard.
		if(getFormValue(biBusEnvelope, "viewerProperties").length() > 0)
		{
			return true;
		}
		
		if(RAP_REPORT_INFO_VERSION.equals(getFormValue(biBusEnvelope, "version")))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Maps a missing field to "", so callers can test length() without null checks.
	 */
	private static String getFormValue(BIBusEnvelope biBusEnvelope, String param)
	{
		String formValue = biBusEnvelope.getFormValue(param);
		if(formValue == null)
		{
			return "";
		}
		else
		{
			return formValue;
		}
	}
	
	private static void setGetReportInfo(BIBusEnvelope biBusEnvelope)
	{
		// rap.getReportInfo is set to "false" only when the matching version and non-empty report
		// info are both present; otherwise the field is left as it was.
		if(RAP_REPORT_INFO_VERSION.equals(getFormValue(biBusEnvelope, "rapReportInfoVersion")))
		{
			if(getFormValue(biBusEnvelope, "rapReportInfo").length() > 0)
			{
				// the report info is already present, so don't ask the server for it again
				biBusEnvelope.setFormField("rap.getReportInfo", "false");
			}
		}
	}
	
	private static void loadWidgetProperties(BIBusEnvelope biBusEnvelope, JSONObject properties) 
	{
		if(properties != null)
		{
			// Values are stored through toString, so a JSON true becomes "true" and a number 20
			// becomes "20".
			if(properties.containsKey("flashCharts")) {
				biBusEnvelope.setFormField("savedFlashChartOption", properties.get("flashCharts").toString());
			}

			if(properties.containsKey("rowsPerPage")) {
				biBusEnvelope.setFormField("run.verticalElements", properties.get("rowsPerPage").toString());
			}
		}		
	}
		
	private static String getPropertiesJSON(BIBusEnvelope biBusEnvelope)
	{
		// "<empty>" is treated as an explicit empty property set.
		String sProperties = getFormValue(biBusEnvelope, "viewerProperties");
		if(sProperties.equals("<empty>"))
		{
			return "{}";
		}
		
		// quote the keys when they are given unquoted
		if(sProperties.length() > 0) {
			// A quoted promptUserOnLoad is taken to mean the keys are already quoted; otherwise
			// each known key name is wrapped in quotes, e.g.
			// {promptUserOnLoad:true,rowsPerPage:20} becomes
			// {"promptUserOnLoad":true,"rowsPerPage":20}. String.replace acts on every occurrence
			// of each name in the text.
			if(sProperties.indexOf("\"promptUserOnLoad\"") == -1) {
				sProperties = sProperties.replace("promptUserOnLoad", "\"promptUserOnLoad\"");
				sProperties = sProperties.replace("flashCharts", "\"flashCharts\"");
				sProperties = sProperties.replace("rowsPerPage", "\"rowsPerPage\"");
				sProperties = sProperties.replace("retrieveAll", "\"retrieveAll\"");
				sProperties = sProperties.replace("addSummaryMembers", "\"addSummaryMembers\"");
				sProperties = sProperties.replace("backwardsCompatible", "\"backwardsCompatible\"");
			}
		}
		
		// An absent field ends here as "{}".
		if(sProperties.length() == 0)
		{
			sProperties = "{}";
		}
		
		return sProperties;
	}
	
	private static void addSliderState(BIBusEnvelope biBusEnvelope) throws IOException
	{
		// sliderIDs holds a JSON array of ids; for ["s1","s2"] where only s1 has a saved state, a
		// single filter element is produced.
		if(getFormValue(biBusEnvelope, "sliderIDs").length() > 0)
		{
			JSONArray sliderIDs = JSONArray.parse(getFormValue(biBusEnvelope, "sliderIDs"));
			StringBuilder updateDataFilters = new StringBuilder();
			Iterator<String> it = sliderIDs.iterator();
			while(it.hasNext())
			{
				String sliderID =  SLIDER_STATE_PREFIX + it.next();
				
				String savedState = getSavedSliderState(biBusEnvelope, sliderID);
				if(savedState.length() > 0)
				{
					// Saved states are XML-encoded so their markup sits as text inside the filter
					// element; empty states produce no filter.
					updateDataFilters.append("<filter>" + EncodingUtility.xmlencode(savedState) + "</filter>");
				}
				// Each base slider field is removed whether or not it held a state;
				// locale-suffixed variants are not removed here.
				biBusEnvelope.removeFormValue(sliderID);
			}

			biBusEnvelope.removeFormValue("sliderIDs");
			
			// cv.updateDataFilters is written only when at least one filter was produced.
			if(updateDataFilters.length() > 0)
			{
				biBusEnvelope.setFormField("cv.updateDataFilters", "<UpdateDataFilters>" + updateDataFilters.toString() + "</UpdateDataFilters>");
			}			
		}
	}
	
	private static String getSavedSliderState(BIBusEnvelope biBusEnvelope, String sliderID)
	{
		// prefer a slider state saved for the content locale
		
		String contentLocale = biBusEnvelope.getUserPreferenceValue("contentLocale");
		// For contentLocale fr-FR and field sliderState_s1 the lookup order is
		// sliderState_s1_fr-FR, then sliderState_s1_fr, then sliderState_s1, ending in "" when
		// none exists.
		if(contentLocale != null && contentLocale.length() > 0)
		{
			// A present but empty locale value still wins over the fallbacks, since only null
			// moves the search on.
			if(biBusEnvelope.getFormValue(sliderID + LOCALE_MARKER + contentLocale) != null) 
			{
				return biBusEnvelope.getFormValue(sliderID + LOCALE_MARKER + contentLocale);
			}
			else
			{
				// fall back to the language part of the locale, such as fr for fr-FR
				int indexOfDash = contentLocale.indexOf("-");
				if(indexOfDash != -1)
				{
					contentLocale = contentLocale.substring(0, indexOfDash);
					if(biBusEnvelope.getFormValue(sliderID + LOCALE_MARKER + contentLocale) != null) 
					{
						return biBusEnvelope.getFormValue(sliderID + LOCALE_MARKER + contentLocale);
					}					
				}
			}
		}
		
		return getFormValue(biBusEnvelope, sliderID);
	}
	
	private static String getSavedReportSearchPath(BIBusEnvelope biBusEnvelope, String sSavedReportName)
	{

		// An explicit savedReportPath is used unchanged; otherwise the path is built from
		// dashboardID with its first eight characters dropped and the report name.
		if(getFormValue(biBusEnvelope, "savedReportPath").length() > 0)
		{
			return getFormValue(biBusEnvelope, "savedReportPath");		
		}
		// no savedReportPath, so build it from the dashboard id
		String sDashboardId = getFormValue(biBusEnvelope, "dashboardID");

		//get rid of iwidget part of the id
		sDashboardId = sDashboardId.substring(8);

		//quote the name with single quotes, or with double quotes if it contains a single quote

		String delimiter = sSavedReportName.indexOf("'") == -1 ? "'" : "\"" ;

		// A name holding both quote kinds fits neither delimiter, and a double quote in the id
		// would end the quoted storeID argument, so either case throws IllegalArgumentException.
		if((sSavedReportName.indexOf("'") != -1 && sSavedReportName.indexOf("\"") != -1) || sDashboardId.indexOf("\"") != -1)
		{
			throw new IllegalArgumentException("Invalid saved report name or dashboard id");
		}

		return "storeID(\"" + sDashboardId + "\")/*[@name=" + delimiter + sSavedReportName + delimiter + "]";

	}
		
	private static boolean isSavedReport(String sOriginalItem, String sSavedItem)
	{
		// Example: savedReportName Sales with originalReport Sales is not a saved report; an empty
		// saved item never is.
		return sSavedItem.length() > 0 && !sSavedItem.equals(sOriginalItem);		
	}
	
	private static String getSavedItem(BIBusEnvelope biBusEnvelope)
	{
		// savedReportPath takes precedence over savedReportName.
		if(getFormValue(biBusEnvelope, "savedReportPath").length() > 0)
		{
			return getFormValue(biBusEnvelope, "savedReportPath");		
		}
		else
		{
			return getFormValue(biBusEnvelope, "savedReportName");
		}			
	}	
	
	private static void setPromptRunOption(BIBusEnvelope biBusEnvelope, String sFlexPromptData, boolean bIsSavedReport, JSONObject jsonProperties)
	{
		// Only non-saved reports with flex prompt answers suppress prompting; for a saved report
		// the promptUserOnLoad property decides, e.g. true sets run.prompt to "true", and
		// otherwise run.prompt is left untouched.
		if(!bIsSavedReport && sFlexPromptData.length() > 0)
		{
			biBusEnvelope.setFormField("run.prompt", "false");
		}
		else if(bIsSavedReport && jsonProperties.containsKey("promptUserOnLoad"))
		{
			biBusEnvelope.setFormField("run.prompt", jsonProperties.get("promptUserOnLoad").toString());
		}		
	}
}
