/*
 * Runs a drill request as a secondary request: prepareRequest first turns the form fields
 * rv_drillOption, rv_drillparams and rv_drillRefQuery into a drill option on the state's
 * OptionManager, then hands over to the parent's preparation. An empty field, unparsable parameter
 * XML or a missing DrillParameters root stops the request with a NorbeviaViewerException before
 * any option is added. The added options run the report without prompting, as an HTML fragment
 * with no encapsulation.
 */
package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.OptionManager;
import com.norbevia.viewer.utility.MessageManager;
import com.norbevia.viewer.utility.XMLUtility;

import org.dom4j.Document;
import org.dom4j.Element;

public class DrillAction extends SecondaryRequestAction
{
	public DrillAction()
	{
		super();
	}
	
	public void prepareRequest() throws NorbeviaViewerException
	{
		generateOptions();
		super.prepareRequest();
	}

	/**
	 * Format the drill array and store the DrillParameters.  Create the options to pass
	 * to Bi Bus Server.
	 */
	public void generateOptions() throws NorbeviaViewerException
	{
		String	sDrillOptionName	= m_state.getFormFieldAsString("rv_drillOption") ;	
		String	sDrillParameters	= m_state.getFormFieldAsString("rv_drillparams") ;	
		String	sDrillRefQuery		= m_state.getFormFieldAsString("rv_drillRefQuery") ;	
		
		Element drillParameters;
		
		// An empty option name, parameters string or query reference each raise the same localized
		// RV_DRILL_ACTION_ERROR message.
		if (sDrillOptionName.length() == 0)
		{
			throw new NorbeviaViewerException(m_state.getBusEnvelope(),
					MessageManager.convert("RV_DRILL_ACTION_ERROR", NorbeviaViewerDispatcherHandlerState.getProductLocale(m_state)), null);
		}
		
		if (sDrillParameters.length() == 0)
		{
			// throw Exception

			throw new NorbeviaViewerException(m_state.getBusEnvelope(),
					MessageManager.convert("RV_DRILL_ACTION_ERROR", NorbeviaViewerDispatcherHandlerState.getProductLocale(m_state)), null);
		}
		
		if (sDrillRefQuery.length() == 0)
		{
			// the request has no querRef, return Exception

			throw new NorbeviaViewerException(m_state.getBusEnvelope(),
					MessageManager.convert("RV_DRILL_ACTION_ERROR", NorbeviaViewerDispatcherHandlerState.getProductLocale(m_state)), null);
		}

		// Get Drill parameters
		drillParameters = null;
		try
		{
			Document  document = XMLUtility.createXMLDocument(sDrillParameters);
			// The relative path selects a DrillParameters element directly under the document
			// node, so parameters wrapped in any other root give null here.
			drillParameters = (Element) document.selectSingleNode("./DrillParameters");
		}
		catch (Exception ex)
		{
			// Parse failures are rethrown with a null envelope, unlike the other errors here,
			// which carry the bus envelope.
			NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, ex.getMessage(), ex);
			throw norbeviaViewerException;
		}
		
		if (drillParameters == null)
		{
            m_state.getIPFLogger().error("drillParameters is null. The drill request is invalid!!! ", this.getClass().getName());
			throw new NorbeviaViewerException(m_state.getBusEnvelope(), "CV-009 The drill request is invalid.\n", null);
		}		

		OptionManager optionManager = m_state.getOptionManager();
		optionManager.addDrillOption(sDrillOptionName, drillParameters, sDrillRefQuery);
		optionManager.addOption("run.prompt", "false");	
		optionManager.addOption("run.outputFormat", "HTMLFragment");   
		optionManager.addOption("run.outputEncapsulation", "none");	
	}
	
}
