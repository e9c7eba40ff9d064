/*
 * Collects the stored runTimeState log objects from the content store, deletes each one, and
 * returns their decoded contents joined into a single JSON array. prepareRequest must run first.
 * It turns off JSON log generation for this request and builds the three query arguments that
 * executeRequest hands to the content manager "query" call. executeRequest then walks each
 * returned item, sends a separate "delete" for its search path, decodes its state value and
 * appends it. The finished array goes on the shared state under "JSONOutput", and the original
 * query response is returned.
 */
package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.DeleteOptions;
import com.norbevia.developer.schemas.bibus._3.OrderEnum;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.Sort;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.DeleteRequestMarshaller;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.PropEnumMarshaller;
import com.norbevia.viewer.model.marshallers.SearchPathMultipleObjectMarshaller;
import com.norbevia.viewer.model.marshallers.SortMarshaller;
import com.norbevia.xts.ext.XTSExt;

import java.util.List;

import org.dom4j.Element;

/**
 * This Action will retrieve the stored RunTimeState objects from the content store, 
 * convert the data to JSON, and delete them from the store.
 */
public class GetJSONLogsAction extends NorbeviaViewerAction {

	@Override
	public void prepareRequest() throws NorbeviaViewerException {
		// disable JSON log generation for this request
		m_state.getDebugLogger().setGenerateJSONLogs(false);
		
		// The argument slots are positional: search path, then requested properties, then sort
		// order, and executeRequest passes the array unchanged to the query call.
		m_arguments = new IArgumentMarshaller[3];
		// The starts-with filter matches every stored log object named ViewerJSONLogs..., so all
		// pending batches are collected in one pass.
		m_arguments[0] = new SearchPathMultipleObjectMarshaller(new SearchPathMultipleObject( "~~/runTimeState[starts-with(@name,'ViewerJSONLogs')]"));
		// executeRequest reads ./state/value for the payload and ./searchPath/value for the
		// delete; creationTime is needed for the sort below.
		m_arguments[1] = new PropEnumMarshaller(new PropEnum[] { PropEnum.state, PropEnum.searchPath, PropEnum.creationTime});		
		Sort sort = new Sort();
		// Ascending creation time puts the oldest log entry first in the output array.
		sort.setOrder(OrderEnum.ascending);
		sort.setPropName(PropEnum.creationTime);
		m_arguments[2] = new SortMarshaller(new Sort[] { sort });			
	}

	@SuppressWarnings("unchecked")
	@Override
	protected SOAPResponse executeRequest() throws NorbeviaViewerException {

		// query CM for the stored log objects
		INorbeviaViewerRequest cmRequest = m_serviceFactory.getService( NorbeviaViewerServiceFactory.CMSERVICEREQUEST);
		CMServerResponse cmResponse = (CMServerResponse)cmRequest.executeRequest("query", m_state, m_arguments, "");
				
		// One options object with force and recursive set is shared by every per-item delete
		// request.
		DeleteOptions deleteOptions = new DeleteOptions();
		deleteOptions.setForce(true);
		deleteOptions.setRecursive(true);
				
		// Create the output JSON string based on all runTimeState objects
		int i,size;
		// If the query returns no items, the loop is skipped and the output is "[ ]".
		List nodes = cmResponse.getNodes("./*[local-name()='queryResponse']/*[local-name()='result']/*[local-name()='item']");
		size = nodes.size();
		StringBuilder jsonOutput = new StringBuilder("[ ");
		
		for ( i=0; i<size; i++ )
		{
			// A comma goes before every item except the first; three items a, b and c give "[
			// a,b,c]".
			if ( i > 0 )
				jsonOutput.append(",");
			
			Element item = (Element)nodes.get( i);
			String searchPath = item.selectSingleNode( "./searchPath/value").getText();
	
			// delete the object
			IArgumentMarshaller[] deleteArguments = new IArgumentMarshaller[1];
			// Each object is deleted by its own request, so N stored logs cost one query plus N
			// delete calls.
			deleteArguments[0] = new DeleteRequestMarshaller( new String[] { searchPath }, new String[] { "runTimeState" }, deleteOptions );
			cmRequest.executeRequest( "delete", m_state, deleteArguments, "");
			
			// convert the state back to regular unicode and append as JSON
			String stateData = XTSExt.web64decode( item.selectSingleNode( "./state/value").getText(), true);
			// The decoded text is appended as it is, so each stored state must already be a JSON
			// value for the array to parse.
			jsonOutput.append( stateData);
		}
		
		jsonOutput.append("]");
		
		try
		{				
			// write out JSON as string
			m_state.addObject("JSONOutput", jsonOutput.toString() );
		}
		catch ( Exception e ) {
			throw new NorbeviaViewerException( m_state.getBusEnvelope(), e.getMessage(), e );  
		}		

		// The caller gets the query response, not the delete responses; the JSON itself travels on
		// the state.
		return cmResponse;
	}
}
