package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.ContentManagerQueryObject;
import com.norbevia.viewer.model.SOAPResponse;

/*
 * Performs the default action of an object: queries Content Manager for the
 * object's default portal action and execute permission, then either shows
 * the output, launches the studio, or runs the object.
 */
public class ObjectDefaultAction extends OutputAction
{

    @Override
    protected SOAPResponse executeRequest() throws NorbeviaViewerException
    {
        ContentManagerQueryObject queryObject = new ContentManagerQueryObject(m_state, m_serviceFactory
            .getService(NorbeviaViewerServiceFactory.CMSERVICEREQUEST));
        SearchPathMultipleObject searchPath = new SearchPathMultipleObject(m_state.getFormFieldAsString("ui.object"));

        // An empty ui.object is answered with a blank response before Content Manager is queried.
        if ("".equals(searchPath.get_value()))
        {
            // no object given: return a blank response
            return buildNoOpResponse();
        }

        // get the response SOAP envelope
        CMServerResponse response = queryObject.execute(searchPath);

        // add the object properties to the state
        ActionHelper.addObjectPropertiesToState(m_state, response);

        // the object's default portal action
        String sDefaultPortalAction = response.getProperty(PropEnum.defaultPortalAction.getValue());

        // check if we have execute permissions
        String sExecutePermission = response.getStringValue("*[local-name()='queryResponse']/result/item/permissions/value/item[.='execute']");

        String sObjectClass = m_state.getFormFieldAsString("ui.objectClass");

        // if the default action is to view output, or there is no execute permission,
        // show the output (or run the report if none is available)
        if ("viewOutput".equals(sDefaultPortalAction) || "".equals(sExecutePermission)) // execute permission
        {
            return super.executeRequest();
        }

        // launch the studio if possible, otherwise run the object
        if (canLaunchStudio(sDefaultPortalAction, sObjectClass))
        {
            // The response format must be set before the no-op response is built, so the blank
            // response carries the studio launch.
            m_state.setFormFieldFromString("cv.responseFormat", "studioLaunchOutput");
            return buildNoOpResponse();
        }

        
        // This is reached for any default action other than viewOutput when a studio cannot be
        // launched, for example edit on a report or reportView.
        return runObject();
        
    }

    /**
     * The NoOpAction shares m_state, so form fields set beforehand shape the blank response.
     */
    public SOAPResponse buildNoOpResponse() throws NorbeviaViewerException
    {
        NoOpAction noOpAction = new NoOpAction();
        noOpAction.initialize(m_state, m_serviceFactory);
        return noOpAction.execute();
    }

    /**
     * True only for an "edit" default action, a response format other than "fragment", and an
     * object class other than report or reportView.
     */
    public boolean canLaunchStudio(String sDefaultPortalAction, String sObjectClass)
    {
        String sResponseFormat = m_state.getFormFieldAsString("cv.responseFormat");
        return (!"fragment".equals(sResponseFormat)) && ("edit".equals(sDefaultPortalAction)) &&
                !("report".equals(sObjectClass) || "reportView".equals(sObjectClass));

    }

}
