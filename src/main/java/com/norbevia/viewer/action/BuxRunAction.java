package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.OptionManager;
import com.norbevia.viewer.model.SOAPResponse;

/**
 * Run action for BUX that skips the Content Manager query and asks for the report specification
 * format with upgrade.
 */
public class BuxRunAction extends ReportRunAction
{

    /**
     * doCmQuery()
     * 
     * For BUX, we don't do a CM Query here
     * 
     * 
     */
    public void doCmQuery() throws NorbeviaViewerException
    {
        // Nothing to do
        return;
    }

    /**
     * addOptions()
     * 
     * Adds the reportService/query specification format and upgrade options
     * for BUX.
     * 
     * 
     */
    public void addOptions() throws NorbeviaViewerException
    {
        //If required, setup the defaults appropriate for BUX
        ActionHelper.prepareForBUXRunRequest(m_state);

        // Set up prompt options and other options
        OptionManager optionMgr = m_state.getOptionManager();
        // Added to the state's own option manager rather than a new one, so other users of this
        // state see them.
        optionMgr.addOption(
                "reportServiceQuery.specificationFormat", "report");
        optionMgr.addOption("reportServiceQuery.upgrade", "true");
        // Added after the BUX defaults have been prepared.
        ActionHelper.addReturnSpecificationOption(m_state);
    }

    /**
     * postExecution()
     * 
     * Process the results
     * 
     */
    protected void postExecution(SOAPResponse soapResponse)
            throws NorbeviaViewerException
    {
        ActionHelper
                .handleRunResponse(m_state, m_serviceFactory, soapResponse);
    }
}
