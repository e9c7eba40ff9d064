/*
 * Mobile variant of authored drill-through: it settles whether the drill target is viewed or run
 * and records that choice as a mobile response format in the form state. It also forces HTML
 * output and names the mobile output action. The resolved choice is cached in m_sDrillAction, so
 * the content manager lookup for a "default" action is not repeated within an instance.
 */
package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.ContentManagerQueryObject;
import com.norbevia.viewer.model.OptionManager;

public class AuthoredDrillThroughMobileAction extends AuthoredDrillThrough2Action
{
	/**
	 * Empty means not yet resolved; after a completed call it holds "view" or "run".
	 */
	private String m_sDrillAction = "";
	
	/**
	 * Get the property indicating what action to take, defaults to 'run'.
	 * 
	 * @return	'view' or 'run'
	 */
	protected String getActionProperty()
		throws NorbeviaViewerException
	{
		// Later calls return the cached value directly and do not set cv.responseFormat again.
		if (m_sDrillAction.length() > 0) 
		{
			return m_sDrillAction;
		}
		else 
		{
			m_sDrillAction = super.getActionProperty();
		}
		
		// "default" is resolved from the target's defaultPortalAction property: "viewOutput" gives
		// "view", and anything else gives "run".
		if ("default".equals(m_sDrillAction)) 
		{
			ContentManagerQueryObject queryObject = new ContentManagerQueryObject(m_state, m_serviceFactory.getService(NorbeviaViewerServiceFactory.CMSERVICEREQUEST));
	    	SearchPathMultipleObject searchPath = new SearchPathMultipleObject(getProperty("target"));
	    	CMServerResponse response = queryObject.execute(searchPath);
	    	String sDefaultPortalAction = response.getProperty(PropEnum.defaultPortalAction.getValue());
	    	if ("viewOutput".equals(sDefaultPortalAction))
	    		m_sDrillAction = "view";
	    	else
	    		m_sDrillAction = "run";
		}
		
		if ("view".equals(m_sDrillAction)) 
		{
			m_state.setFormFieldFromString("cv.responseFormat", "mobileView");
		}
		else 
		{
			// Any value other than "view" is normalized to "run" here.
			m_state.setFormFieldFromString("cv.responseFormat", "mobileData");
			m_sDrillAction = "run";
		}
		return m_sDrillAction;
	}
    
    protected boolean insertAsynchReportOutput()
    {
    	return false;
    }
    
    protected String getOutputActionName()
    {
    	return "outputMobile";
    }
    
    public void setDrillTargetFormat() throws NorbeviaViewerException {
		OptionManager optionManager = m_state.getOptionManager();
		optionManager.addOption("run.outputFormat", "HTML");
		m_state.setFormFieldFromString("ui.format", "HTML");
    }
}
