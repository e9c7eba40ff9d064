package com.norbevia.viewer.action;

import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerBlankResponse;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.utility.ExceptionUtility;

import org.dom4j.Element;

/**
 * The BuxRunReportSubAction is a subaction which is intended for a run report
 * command only. 
 * 
 * If we are not interested in a report this subaction will return a blank SOAPResponse. 
 * If the limitedInteractiveMode option is true this will simply execute the 'runBux'
 * action instead of running the specification.
 * 
 */
public class BuxRunReportSubAction extends BuxSubAction
{
    public BuxRunReportSubAction(INorbeviaViewerState state, NorbeviaViewerServiceFactory factory)
    {
        initialize(state, factory);
    }

    public SOAPResponse executeRequest() throws NorbeviaViewerException
    {
        // Permissions are matched as substrings, so any field value containing "read" and
        // "execute" grants both.
        String objectPermissions = m_state.getFormFieldAsString("cv.objectPermissions");
        boolean hasReadPermission = objectPermissions.indexOf("read") != -1;
        boolean hasExecutePermission = objectPermissions.indexOf("execute") != -1;
        String originalAction = m_state.getFormFieldAsString("ui.action");
        // Cleared before anything runs, including on the blank-response path.
        m_state.setFormFieldFromString("ui.primaryAction", "");

        try
        {
            // When no report run is wanted, a blank response is returned without calling any
            // service.
            if (!m_bRunReport)
            {
                soapResponse = new CMServerBlankResponse(m_state);
                return soapResponse;
            }

            String action = "runBux";

            // buxRunSpec needs read and execute permission and a true checkDoRunSpecification;
            // otherwise runBux runs.
            if (hasReadPermission && hasExecutePermission
                    && checkDoRunSpecification())
            {
                Element parametersElem = (Element) m_state.getObject("parameters");
                if (parametersElem != null)
                {
                    // Parameters from the state are added only on the buxRunSpec path.
                    m_state.getParameterValueManager().addParametersValues(
                                parametersElem, false);
                }
                action = "buxRunSpec";
            }

            m_state.setFormFieldFromString("ui.action", action);
            ActionFactory actionFactory = new ActionFactory(m_serviceFactory);
            INorbeviaViewerAction runnableAction = actionFactory.load(action,
                    m_state);

            soapResponse = runnableAction.execute();

        }
        catch (NorbeviaViewerException e)
        {
            // A missing-member error with no specification in hand re-queries the specification
            // before rethrowing.
            if (!hasReportSpec() && ExceptionUtility.isMissingMemberError(e))
            {
                // re-query the report specification
                invokeBuxQueryReportSpecSubAction();
            }
            
            // Restores ui.action so the state does not keep runBux or buxRunSpec after a failure;
            // the exception is still rethrown.
            m_state.setFormFieldFromString("ui.action", originalAction);
            throw e;
        }
        return soapResponse;
    }

    private boolean checkDoRunSpecification()
    {
        // Limited interactive mode always falls back to runBux.
        if ("true".equals(m_state.getFormFieldAsString(
                "limitedInteractiveMode")))
        {
            return false;
        }
        
        return m_droppingReport || m_changedContentLocale || m_openReportFromClipboard;
    }

    /**
     * Intentionally blank this action will just execute the next BUX action
     * @throws NorbeviaViewerException
     */
    public void handleResponse() throws NorbeviaViewerException
    {
    }
}
