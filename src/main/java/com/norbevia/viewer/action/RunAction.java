package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;

public class RunAction extends ReportRunAction
{
	/*
	 * Processes the iWidget user parameters and queries the object in CM
	 */
	@Override
	public void doCmQuery() throws NorbeviaViewerException
	{
		// User parameters are processed before the CM query.
		ActionHelper.processIWidgetUserParameters (m_state, m_serviceFactory);
	    
		queryContentManager();
	}

	/**
	 * This action adds no options beyond the shared ones.
	 */
	@Override
	public void addOptions() throws NorbeviaViewerException
	{
	}

}
