/*
 * Holds the set of capability names granted to a user, read from a cached XML element, and answers
 * membership checks by name. The constructor copies the trimmed text of each userCapabilities item
 * into a map and keeps the element's XML text. The string constants are names that callers can
 * pass to hasCapability.
 */
package com.norbevia.viewer.model;

import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;

public class Capabilities {
	/**
	 * Keys are capability names; hasCapability tests only whether a key is present, never its
	 * value.
	 */
	private HashMap m_hmCapabilities = new HashMap();
	/**
	 * Stays empty when the constructor gets null.
	 */
	private String  capabilitiesXML = "";
	
	//constants
	public static final String CAN_USE_NORBEVIA_VIEWER									= "canUseNorbeviaViewer";
	public static final String CAN_USE_NORBEVIA_VIEWER_CONTEXT_MENU						= "canUseNorbeviaViewerContextMenu";
	public static final String CAN_USE_NORBEVIA_VIEWER_RUN_WITH_OPTIONS					= "canUseNorbeviaViewerRunWithOptions";
	public static final String CAN_USE_NORBEVIA_VIEWER_SELECTION							= "canUseNorbeviaViewerSelection";
	public static final String CAN_USE_NORBEVIA_VIEWER_TOOLBAR							= "canUseNorbeviaViewerToolbar";
	public static final String CAN_USE_ADMIN_TOOL										= "canUseAdministrationPortal";
	public static final String CAN_USE_REPORT_STUDIO									= "canUseReportStudio";
	public static final String CAN_USE_REPORT_STUDIO_FILE_MANAGEMENT					= "canUseReportStudioFileManagement";
	public static final String CAN_USE_QUERY_STUDIO										= "canUseQueryStudio";
	public static final String CAN_USE_QUERY_STUDIO_FILE_MANAGEMENT						= "canUseQueryStudioFileManagement";
	public static final String CAN_USE_ANALYSIS_STUDIO									= "canUseAnalysisStudio";
	public static final String CAN_USE_INDEX_SEARCH										= "canUseIndexSearch";
	public static final String CAN_USE_CONDITIONAL_SUBSCRIPTION							= "canUseConditionalSubscriptions";
	public static final String CAN_USE_LINEAGE											= "canUseLineage";
	public static final String CAN_USE_GLOSSARY											= "canUseGlossary";
	public static final String CAN_USE_DASHBOARD_VIEWER 								= "canUseDashboardViewer";
	public static final String CAN_USE_ADAPTIVE_ANALYTICS 								= "canUseAdaptiveAnalytics";
	public static final String CAN_USE_ADAPTIVE_ANALYTICS_ADMINISTRATION				= "canUseAdaptiveAnalyticsAdministration";
	
	public Capabilities(Element userCapabilityCache) {
		initialize(userCapabilityCache);
	}
	
	private void initialize(Element userCapabilityCache) {
		
		// A null cache leaves no capabilities, so every check returns false until setCapability is
		// called.
		if(userCapabilityCache == null) return;
		
		capabilitiesXML = userCapabilityCache.asXML();
		
		List userCapabilities = userCapabilityCache.selectNodes("./*[local-name()='userCapabilities']/item");
		for (int iIndex=0; iIndex<userCapabilities.size(); iIndex++)
		{
			Element capability = (Element)userCapabilities.get(iIndex);
			
			// Duplicate items collapse into a single key.
			if(capability != null && capability.getTextTrim() != null ) {
				m_hmCapabilities.put(capability.getTextTrim(), "true" );
			}			
		}
	}
	
	public boolean hasCapability(String sCapability) {
		
		if ( sCapability == null ) return false;

            return m_hmCapabilities.get( sCapability ) != null;	
	}
	
	public String getCapabilitiesXML() {
		return capabilitiesXML;
	}
	
	public void setCapability( String sCapability, String sValue ) {
	    
	    // Any non-null value, including the text false, makes hasCapability report true for that
	    // name, since only presence is checked; passing null as the value makes it report false
	    // again.
	    m_hmCapabilities.put( sCapability, sValue );
	}
	    
}
