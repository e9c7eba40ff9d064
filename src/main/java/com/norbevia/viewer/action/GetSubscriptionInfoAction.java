/*
 * Gathers subscription and notification information for the current object. It queries the content
 * manager and, unless the request comes from a context menu, the delivery service as well. queryCM
 * builds a single queryMultiple request whose list of queries depends on the "initialized" and
 * "contextMenu" form fields. executeRequest wraps the one or two responses in a
 * MultipleServerResponse. The envelope comes from the delivery service response when that call is
 * made, and from the content manager response otherwise.
 */
package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryRequest;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.DeliveryServiceResponse;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.MultipleServerResponse;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.QueryRequestMarshaller;
import com.norbevia.viewer.model.marshallers.SingleSearchPathMarshaller;

//Gathers subscription and notification info for the current object
public class GetSubscriptionInfoAction extends NorbeviaViewerAction
{
	@Override
	protected SOAPResponse executeRequest() throws NorbeviaViewerException
	{
		CMServerResponse cmResponse = queryCM(); 
		MultipleServerResponse multipleServerResponse = null;
		
		// The comparison ignores case, so "TRUE" also counts. A context-menu request skips the
		// delivery service call entirely.
		if(m_state.getFormFieldAsString("contextMenu").equalsIgnoreCase("true"))
		{
			multipleServerResponse = new MultipleServerResponse( m_state, new SOAPResponse[] {cmResponse}, cmResponse.getBusEnvelope() );
		}
		else
		{
			DeliveryServiceResponse dsResponse = queryDeliveryService();
			// Both responses are kept in order, content manager first, and the delivery service
			// envelope becomes the combined envelope.
			multipleServerResponse = new MultipleServerResponse( m_state, new SOAPResponse[] {cmResponse, dsResponse}, dsResponse.getBusEnvelope() );
		}
		
		return multipleServerResponse;
	}
	
	//Delivery service - query notifications for the current object
	public DeliveryServiceResponse queryDeliveryService() throws NorbeviaViewerException
	{
		IArgumentMarshaller[] arguments = new IArgumentMarshaller[1];
		// The notification query is keyed on the string value of the current object's path.
		arguments[0] = new SingleSearchPathMarshaller(new SearchPathSingleObject( m_state.getObjectPath().get_value() ) );
		INorbeviaViewerRequest dsRequest = m_serviceFactory.getService( NorbeviaViewerServiceFactory.DELIVERYSERVICEREQUEST );
		DeliveryServiceResponse dsResponse = (DeliveryServiceResponse)dsRequest.executeRequest( "queryNotification", m_state, arguments, "" );
		return dsResponse;
	}

	
	//CM - get info
	public CMServerResponse queryCM() throws NorbeviaViewerException
	{
		//Query the content store
		CMServerResponse cmResponse = null; 
		String sSearchPath = m_state.getObjectPath().get_value();
		QueryRequest query1 = new QueryRequest();
		// This query finds subscription-folder schedules whose periodicalProducer references the
		// current object, then steps up to their parent objects. The object path is inserted into
		// the expression as it is.
		query1.setSearch( "~/subscriptionFolder//reportDataServiceAgentDefinition/schedule[containsReferences(@periodicalProducer, " + sSearchPath + ")]/..");
		query1.setProperties( new PropEnum[] {PropEnum.defaultName , PropEnum.searchPath} );
		
		IArgumentMarshaller[] arguments = new IArgumentMarshaller[1];

		// query2 reads email settings from "~", and query3 reads the object's allowNotification
		// and allowSubscription flags.
		if(m_state.getFormFieldAsString("initialized").equalsIgnoreCase("false"))
		{
			QueryRequest query2 = new QueryRequest();
			query2.setSearch( "~" );
			query2.setProperties( new PropEnum[] {PropEnum.email, PropEnum.notificationEMail, PropEnum.searchPath} ); 
			
			QueryRequest query3 = new QueryRequest();
			query3.setSearch( sSearchPath );
			query3.setProperties( new PropEnum[] {PropEnum.allowNotification, PropEnum.allowSubscription } );
			
			// With initialized "false", a context-menu request sends [query2, query3] and any
			// other request sends [query2, query3, query1]. When initialized is anything else,
			// only [query1] is sent.
			if(m_state.getFormFieldAsString("contextMenu").equalsIgnoreCase("true"))
			{
				arguments[0] = new QueryRequestMarshaller(new QueryRequest[]{ query2, query3 });
			}
			else
			{
				arguments[0] = new QueryRequestMarshaller(new QueryRequest[]{ query2, query3, query1 });
			}
		}
		else
		{
			arguments[0] = new QueryRequestMarshaller( new QueryRequest[]{ query1 } );
		}
		
		INorbeviaViewerRequest cmRequest = m_serviceFactory.getService( NorbeviaViewerServiceFactory.CMSERVICEREQUEST );
		// All chosen queries go to the content manager in one queryMultiple call.
		cmResponse = (CMServerResponse)cmRequest.executeRequest( "queryMultiple", m_state, arguments, "" );
		return cmResponse;
	}
	

}
