/*
 * Renders through the inherited secondary request handling, after ActionHelper fills in the
 * default options that the inherited prepareRequest then uses.
 */
package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;

public class RenderAction extends SecondaryRequestAction 
{
	@Override
	public void prepareRequest() throws NorbeviaViewerException 
	{
		ActionHelper.setDefaultOptions(m_state);
		super.prepareRequest();
	}
}
