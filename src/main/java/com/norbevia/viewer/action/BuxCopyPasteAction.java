package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.SOAPResponse;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Prepares and runs a copy-paste. When data filters are being updated, only a modifyReport GetInfo
 * pass runs; otherwise the regular run specification request runs.
 */
public class BuxCopyPasteAction extends BuxRunSpecificationAction
{
    /**
     * Set only by the filter branch of prepareRequest; executeRequest uses it to choose which
     * request to run.
     */
    private ModifyReportAction modifyReportAction = null;

    @Override
    public void prepareRequest() throws NorbeviaViewerException 
    {
    	//copy the object properties from the original report and current report
    	String sIsSavedReport = m_state.getFormFieldAsString("widget.isSavedReport");
    	// The original report is passed only when widget.isSavedReport is exactly "true";
    	// otherwise null is passed.
    	BuxCMQueryHelper.queryPropertiesForBothCurrentAndBaseReport(m_state, 
    																m_serviceFactory, 
    																m_state.getFormFieldAsString("ui.object"), 
    																sIsSavedReport.equals("true") ? m_state.getFormFieldAsString("originalReport") : null);
    	
    	//preparing the state is the same for all BuxRunSpecificationAction actions
    	prepareState();

    	//if cv.updateDataFilters exists, call modifyreport first to get info and then execute the request
    	if (!("".equals(m_state.getFormFieldAsString("cv.updateDataFilters"))))
    	{       		
    		//call modify report but don't execute
    		Element reportActions = DocumentHelper.createElement( "reportActions" ) ;
    		ActionHelper.addFilters(m_state, reportActions);
    		Element updateDataFilterAction = reportActions.addElement("reportAction");
    		updateDataFilterAction.addAttribute("name", "GetInfo");
    		// The modifyReport action reads its actions from cv.actionContext, so the field must
    		// be set before that action is loaded and prepared.
    		m_state.setFormFieldFromString("cv.actionContext",reportActions.asXML());
					
    		ActionFactory actionFactory = new ActionFactory(m_serviceFactory);
    		modifyReportAction = (ModifyReportAction)actionFactory.load("modifyReport", m_state);  
    		modifyReportAction.prepareRequest();
    	}
    	else
    	{
    		//no filters, do regular prepare request
    		doPrepareRequest();
    	}
    }
    
    @Override
    protected SOAPResponse executeRequest() throws NorbeviaViewerException
    {   	
    	
    	// Non-null only after the filter branch, so its GetInfo result is returned in place of
    	// running the report.
    	if (modifyReportAction != null)
    	{
    		//if cv.updateDataFilters exist, modifyReportAction was called prepare.  Now executing the request for modifyreport to get info,
    		return modifyReportAction.executeRequest();
    	}
    	else
    		//no filters, run bux report
    		return doExecuteRequest();
    }
}
