package com.norbevia.viewer.configuration;

import org.dom4j.Element;

public class SystemReportFormat {
	
	private String m_sBrowserHide = "";
	private boolean m_bDownloadable = false;
	private boolean m_bShowInReportViewer = false;
	private boolean m_bCheckCafAction = false;
	
	public SystemReportFormat()
	{
		
	}
	
	/**
	 * With a null element, the show-in-report-viewer flag stays false, so isBlacklisted always
	 * returns true.
	 */
	public SystemReportFormat(Element formatElement)
	{
		if(formatElement == null){
			return;
		}
		
//		Set browser hide
		if(formatElement.attribute("browserHide") != null){
			m_sBrowserHide = formatElement.attributeValue("browserHide");
		}
		
//Set donwloadable
		if(formatElement.attribute("downloadable") != null && "true".equals(formatElement.attribute("downloadable").getStringValue())){
			m_bDownloadable = true;
		}
		
		//Set show in report viewer
		if(formatElement.attribute("appMode") != null && formatElement.attribute("appMode").getStringValue().indexOf("rv") !=-1){
			m_bShowInReportViewer = true;
		}
		
		//Set check caf action
		if(formatElement.attribute("cafaction") != null && "true".equals(formatElement.attribute("cafaction").getStringValue())){
			m_bCheckCafAction = true;
		}
	}
	
	/**
	 * 
	 * @param sBrowser
	 * @param bCafAction
	 * @return True if the format is not shown in report viewer, browser hide contains the browser or caf has say hide it
	 */
	public boolean isBlacklisted(String sBrowser, boolean bCafAction){
		// An empty sBrowser matches every browserHide value, including an empty one, because
		// indexOf("") is 0.
		if(!m_bShowInReportViewer
				|| m_sBrowserHide.indexOf(sBrowser) != -1 || (m_bCheckCafAction && bCafAction)){
			return true;
		}
		
		return false;
	}
	
	public boolean isDownloadable(){
		return m_bDownloadable;
	}

}
