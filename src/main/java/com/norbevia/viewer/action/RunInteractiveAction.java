/*
 * Prepares and runs a report specification interactively. Outside limited interactive mode it
 * loads the spec when "ui.spec" is empty, records its report info, and adds a saveSearchPath
 * option before the inherited preparation runs. At execution time it runs the spec only when there
 * is one and the mode is not limited; otherwise it falls back to a plain "run" action.
 */
package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.SOAPResponse;

public class RunInteractiveAction extends RunSpecificationAction
{
    @Override
    public void doPrepareRequest() throws NorbeviaViewerException
    {
        queryContentManager();
        
        // This branch needs the flag to be exactly "false", while shouldExecuteRunSpecification
        // only rejects "true". With an empty flag and a posted spec, the loading steps are skipped
        // but the spec still runs.
        if("false".equals(m_state.getFormFieldAsString("limitedInteractiveMode"))){
            if (m_state.getFormFieldAsString("ui.spec").length() == 0)
            {
        	    invokeBuxQueryReportSpecSubAction();	
            }

            String reportSpec = m_state.getFormFieldAsString("ui.spec");
            if (reportSpec.length() > 0)
            {
                m_state.setFormFieldFromString("uiSpecAddedFromRun", "true");
                addRAPReportInfoToFormField(reportSpec);
            }
            if (shouldExecuteRunSpecification())
            {
                // The saveSearchPath run option takes the object path from "ui.object".
                m_state.getOptionManager().addOption("generic.anyURI.http://developer.norbevia.com/ceba/constants/runOptionEnum#saveSearchPath", m_state.getFormFieldAsString("ui.object"));
            }
        }
		super.doPrepareRequest();
    }

    /**
     * @return true if we have a spec and we aren't in limited interactive mode
     */
    private boolean shouldExecuteRunSpecification()
    {
        return !"true".equals(m_state.getFormFieldAsString("limitedInteractiveMode"))
                    && m_state.getFormFieldAsString("ui.spec").length() > 0;
    }
    
    @Override
    protected boolean doTrustedRequest() 
    {
        // The request is also treated as trusted when the state allows spec modification.
        return super.doTrustedRequest() || m_state.getAllowSpecModification();
    }
    
    @Override
    protected SOAPResponse executeRequest() throws NorbeviaViewerException
    {
        //If we have a spec outside limited interactive mode, we run the spec.
        if (shouldExecuteRunSpecification())
        {
            return doExecuteRequest();
        }
        else
        {
            //Otherwise fall back to a plain run action, marked as not interactive.
            m_state.addObject("LOAD_INTERACTIVE_ACTION", "false");
            ActionFactory actionFactory = new ActionFactory(m_serviceFactory);
            m_state.setFormFieldFromString("ui.action","run");
            INorbeviaViewerAction runAction = actionFactory.load("run", m_state);
            return runAction.execute();
        }
    }

}
