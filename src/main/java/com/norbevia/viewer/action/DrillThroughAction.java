package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerBlankResponse;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.ContentManagerQueryObject;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.utility.MessageManager;

/**
 * Abstract class representing DrillThrough actions.  DrillThrough report speces for the
 * target report is made from this action.
 */
public abstract class DrillThroughAction extends NorbeviaViewerAction 
{
    /**
     * Subclasses supply the request itself and can use invokeTarget to act on the drill target.
     */
    protected abstract SOAPResponse executeRequest( ) throws NorbeviaViewerException;
 
    public DrillThroughAction()
    {
    }
    
    /**
     * The method will invoke an action against the target report object defined by the drill through request.
     * If the action is either "" or "default", the viewer will run the default action of the target object.
     * If the action contains "edit", the target is prepared for a studio launch.  If the action is view,
     * it will view the target report output.  Otherwise, it will run the target report object.
     * @return SOAPResponse the result of the requested action
     * @throws NorbeviaViewerException
     */
    public SOAPResponse invokeTarget( ) throws NorbeviaViewerException
    {	
		String sDrillAction  =  m_state.getFormFieldAsString("ui.action");	
		String sObjectPath  =  m_state.getFormFieldAsString("ui.object");	
		ActionFactory actionFactory = new ActionFactory( m_serviceFactory );
		SOAPResponse soapResponse;
		
		// The order of these checks decides routing. Empty or "default" runs the object's default
		// action. Any action containing "edit", such as "editX", launches a studio before "view"
		// is tested. Everything else runs the report.
		if( "".equals(sDrillAction)|| "default".equals(sDrillAction) )
		{
			 // The cast requires the factory to return an ObjectDefaultAction for "objectDefault".
			 ObjectDefaultAction objectDefault = (ObjectDefaultAction) actionFactory.load("objectDefault",m_state);
			 soapResponse = objectDefault.execute();
		}
		else  if ( sDrillAction.indexOf( "edit" ) != -1 )
		{
			// launch in studio
            ContentManagerQueryObject queryObject = new ContentManagerQueryObject( m_state, m_serviceFactory.getService( NorbeviaViewerServiceFactory.CMSERVICEREQUEST ) );
            // The studio launch queries the ui.object path, not the state's object path, and
            // copies the returned properties into the state.
            SearchPathMultipleObject searchPath = new SearchPathMultipleObject( sObjectPath );
            CMServerResponse response = queryObject.execute(searchPath);
            ActionHelper.addObjectPropertiesToState( m_state, response );
            
            m_state.setFormFieldFromString( "cv.responseFormat" , "studioLaunch");		
            // The studio branch makes no further service call, so its response is a blank one
            // built from the state.
            soapResponse = new CMServerBlankResponse( m_state );
		}
		else if("view".equals(sDrillAction))
		{
			// View the report output.
			OutputAction outputAction = (OutputAction) actionFactory.load( getOutputActionName(), m_state);
			// The output action name comes from getOutputActionName(), so a subclass can
			// substitute its own output action.
			soapResponse = outputAction.execute();
		}
		else
		{
		    
		    //check for capability before generating report.
		    checkCapabilityForDrillThroughFormat(m_state);
	        INorbeviaViewerAction runAction = actionFactory.load("run", m_state);
	        soapResponse = runAction.execute();
		}	
		return soapResponse;		
    }
    
	/**
	 * Checks for capability for the drillthrough format.
	 * 
	 * @param state
	 * @throws NorbeviaViewerException 
	 */
	public static void checkCapabilityForDrillThroughFormat(INorbeviaViewerState state)
			throws NorbeviaViewerException 
	{
	    // The check runs only when a drillThroughFormat object is present in the state. Otherwise
	    // any format passes.
	    if (state.getObject("drillThroughFormat") != null)
		{
	        String format = (String) state.getObject("drillThroughFormat");
            if (!NorbeviaViewerDispatcherHandler.hasFormatCapability(state, format)){
                throw new NorbeviaViewerException(state.getBusEnvelope(), MessageManager
                    .convert("CANNOT_GENERATE_OUTPUT_FORMAT",
                            NorbeviaViewerDispatcherHandlerState.getFaultLocale(state.getBusEnvelope()), new Object[] {format}), null );
            }	            
		}
	}

    protected String getOutputActionName( )
    {
        // "output" is the default output action that invokeTarget loads for the "view" action.
        return "output";
    }
}
