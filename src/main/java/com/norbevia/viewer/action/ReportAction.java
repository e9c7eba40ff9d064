/*
 * A page action that sends every option from the state's option manager and asks for the
 * "currentPage" action.
 */
package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.Option;

public class ReportAction extends PageAction 
{
	@Override
	protected Option[] getOptions()
	{
		return m_state.getOptionManager().toArray();
	}
	
	@Override
	protected String getAction()
	{
		return "currentPage";
	}
}
