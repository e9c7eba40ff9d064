/*
 * Finds which calculation features the current data source supports and returns them as a JSON
 * array of names under "JSONOutput", caching the answer per model path. executeRequest first
 * compares the request's modelPath and metaDataModelModificationTime with the static cache. A
 * fresh entry short-circuits with a blank response. Otherwise any stale entry is dropped, and a
 * metadata query specification is built and sent with runSpecification. On completion,
 * resumeExecution hands the reply to the handler, which parses the returned Functions document,
 * maps each function's qosLevel to feature names, then stores the cache entry and puts the JSON on
 * the state. getCachedQoSValue applies the same freshness rule to the same shared cache.
 */
package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.AsynchSpecification;
import com.norbevia.developer.schemas.bibus._3.Specification;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerBlankResponse;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.NorbeviaViewerReportSpecificationFactory;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.INorbeviaViewerState;
import com.norbevia.viewer.model.OptionManager;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.AsynchSpecificationMarshaller;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.OptionMarshaller;
import com.norbevia.viewer.model.marshallers.ParameterValuesMarshaller;
import com.norbevia.viewer.utility.EncodingUtility;
import com.norbevia.viewer.utility.XMLUtility;

import java.util.Hashtable;
import java.util.regex.Matcher;

import org.dom4j.Document;
import org.dom4j.Element;

/*
 * 	GetQualityOfServiceAction finds and caches which builtin functions are supported by the current data source,
 * 	keyed by model path and model modification time.
 */

public class GetQualityOfServiceAction extends NorbeviaViewerAction {
	 /**
	  * A cache entry pairs the model modification time the answer was computed for with the
	  * finished JSON array string.
	  */
	 class QualityOfServiceCacheValue {
		public QualityOfServiceCacheValue(String sTime, String sSupportedFunctions) {
			this.m_modificationTime = sTime;
			this.m_supportedFunctionsString = sSupportedFunctions;
		}
		public String m_modificationTime;
		public String m_supportedFunctionsString;	
	}
	/**
	 * Static, so the cache is shared by every instance of this action; Hashtable synchronizes each
	 * single get, put or remove call.
	 */
	private static Hashtable<String,QualityOfServiceCacheValue> qualityOfServiceCache = new Hashtable<String,QualityOfServiceCacheValue>();

	//Initially the cached value will be null
	public static String getCachedQoSValue(INorbeviaViewerState state)
	{
		String metadataModel = state.getFormFieldAsString( "modelPath" );
		String metadataModelModificationTime = state.getFormFieldAsString( "metaDataModelModificationTime");
		// This method only reads the cache. Unlike executeRequest, it never removes a stale entry.
		QualityOfServiceCacheValue cachedValues = qualityOfServiceCache.get( metadataModel );
		// An empty modification time never counts as fresh. For example, cached "t1" with request
		// "t2" or "" returns null, and only "t1" returns the stored array.
		if (cachedValues == null || "".equals( metadataModelModificationTime ) || !metadataModelModificationTime.equals( cachedValues.m_modificationTime ) )
		{
				return  null; //Not yet cached or not up to date
		}
		return cachedValues.m_supportedFunctionsString; // Up to date cached value
	}

	//Set a new cached value
	public void setQualityOfService(String sModelPath, String sModificationTime, String sSupportedFunctions)
	{
		// Unlike setQualityOfServiceValue, this stores the entry without checking for an empty
		// model path.
		qualityOfServiceCache.put( sModelPath, new QualityOfServiceCacheValue( sModificationTime, sSupportedFunctions ) );
	}

	@Override
	protected SOAPResponse executeRequest() throws NorbeviaViewerException
	{
		String metadataModel = m_state.getFormFieldAsString( "modelPath" );
		String metadataModelModificationTime = m_state.getFormFieldAsString( "metaDataModelModificationTime");
		// The same three-way freshness test as getCachedQoSValue decides between the cached answer
		// and a service call.
		QualityOfServiceCacheValue cachedValues = qualityOfServiceCache.get( metadataModel );
		
		//Check the cache if the values for the given model are up to date	
		if (cachedValues == null || "".equals( metadataModelModificationTime ) || ! metadataModelModificationTime.equals( cachedValues.m_modificationTime ) )
		{
			if (cachedValues != null) 
			{
				//Cached value is not up to date --> remove and send a new request to QoS service
				qualityOfServiceCache.remove( metadataModel );
			}
		}
		else
		{
			//Cached value is up to date --> no request to server is needed
			// fake the report service response
			m_state.addObject("JSONOutput", cachedValues.m_supportedFunctionsString);
			// No service call is made; the cached array is placed on the state under the same key
			// the live path uses, and a blank response stands in for the server reply.
			return new CMServerBlankResponse(m_state);
		}
		
		// create arguments
		IArgumentMarshaller[] arguments = new IArgumentMarshaller[3];
		// Argument order is specification, parameter values, options.
		arguments[0] = new AsynchSpecificationMarshaller( buildMAQuerySpec());

		// Parameter values must be added to the state before its manager is turned into an array
		// on the next line.
		ActionHelper.addParameterValues( m_state );
		arguments[1] = new ParameterValuesMarshaller(m_state.getParameterValueManager().toArray());		
	
		// create the options for queryMetadata			
		OptionManager optionManager = new OptionManager();
		// This call is given m_state, while arguments[2] is built only from the local
		// optionManager below.
		ActionHelper.addAsynchOptions( m_state, 30, 30 , false );		
		addPromptOptions( optionManager );
		// The local options also include prompt options and run.continueConversation set to false.
		optionManager.addOption("run.continueConversation","false");		
		arguments[2] = new OptionMarshaller(optionManager.toArray());
	
		INorbeviaViewerRequest rsRequest = m_serviceFactory.getService( NorbeviaViewerServiceFactory.REPORTSERVICEREQUEST);
		SOAPResponse soapResponse = rsRequest.executeRequest( "runSpecification", m_state, arguments, "session");	
		return resumeExecution(soapResponse);
	}
	
	protected boolean insertAsynchReportOutput()
	{
		return false;
	}


	protected SOAPResponse resumeExecution(SOAPResponse soapResponse) throws NorbeviaViewerException {
		// The handler runs only for a complete request; otherwise the response is returned and
		// neither the cache nor JSONOutput is touched.
		if (isActionRequestComplete(soapResponse))
		{
			setQualityOfServiceResponseHandler( soapResponse );
		}
	    return soapResponse;
	}

	// reads the 'metadata' entry of the response, which holds the Functions document with qosLevel per function
	public void setQualityOfServiceResponseHandler( SOAPResponse soapResponse ) throws NorbeviaViewerException
	{
		Element soapBody = soapResponse.getBusEnvelope().getBody();
		// The first element named metadata anywhere in the body holds the Functions document as
		// text; if it is absent, nothing is cached or output.
		Element metadataElement = (Element) soapBody.selectSingleNode(".//*[local-name() = 'metadata']");
		if(metadataElement != null)
		{
			setQualityOfServiceValue( metadataElement.getText() );
		}
	}

	private AsynchSpecification buildMAQuerySpec() throws NorbeviaViewerException {
		// build the spec
		String contentLocale = NorbeviaViewerDispatcherHandlerState.getContentLocale(m_state);
		StringBuilder sbQuery = new StringBuilder();
		// The connection attribute holds the literal word modelPath as a placeholder, swapped for
		// the real path further down. The content locale is inserted as it is.
		sbQuery.append( "<metadataRequest connection=\"modelPath\">" ).append("<Functions Depth=\"\" authoringLocale=\"").append( contentLocale ).append( "\" start_at=\"\">" );
		sbQuery.append( "<Properties>" );
		sbQuery.append( "<Property name=\"./group\"/> <Property name=\"group/@\"/>");
		sbQuery.append( "<Property name=\"./function\"/>" ).append( "<Property name=\"function/@id\"/>" ).append( "<Property name=\"function/@name\"/>" ); 
		sbQuery.append( "<Property name=\"function/@qosLevel\"/>" );
		sbQuery.append( "</Properties>" );
		sbQuery.append( "</Functions>" ).append( "</metadataRequest>" );
		String maQuerySpec = sbQuery.toString();
		
		String modelPath = m_state.getFormFieldAsString("modelPath");
		// The path is passed through encodeXMLAttribute before being placed inside the
		// double-quoted connection attribute.
		modelPath = EncodingUtility.encodeXMLAttribute(modelPath);
		// replaceFirst hits the placeholder because it is the first occurrence of modelPath in the
		// string. quoteReplacement keeps any $ or backslash in the path literal instead of
		// treating it as a group reference.
		maQuerySpec = maQuerySpec.replaceFirst("modelPath", Matcher.quoteReplacement(modelPath)); 
		
		// create the spec
		NorbeviaViewerReportSpecificationFactory specificationFactory = new NorbeviaViewerReportSpecificationFactory();
		// A named specification template is loaded, and its value is then replaced by the
		// generated metadata query.
		AsynchSpecification asynchSpecification = specificationFactory.load("reportServiceMetadataSpecification");
		Specification specification = new Specification();
		specification.set_value( maQuerySpec );
		asynchSpecification.setValue( specification );
		
		
		return asynchSpecification;
	}

	private void setQualityOfServiceValue( String qosString) throws NorbeviaViewerException
	{
		try
		{
			StringBuffer qosFunctionsNodesStrBuff = new StringBuffer();
			Document xmlDoc = XMLUtility.createXMLDocument(qosString);
			Element newRoot = xmlDoc.getRootElement();
			// Each supported feature is appended with a trailing comma, and the last stray comma
			// is trimmed below.
			qosFunctionsNodesStrBuff.append( "[ ");
			if ( isSupportedFunction(newRoot, "ces_add") )
			{
				qosFunctionsNodesStrBuff.append("\"").append("AdditionCalculation").append("\",");
			}
			boolean subtractenabled;
			// The subtract and divide results are kept in variables because percent difference
			// needs both of them.
			subtractenabled = isSupportedFunction(newRoot, "ces_subtract");
			if ( subtractenabled )
			{
				qosFunctionsNodesStrBuff.append("\"").append("SubtractionCalculation").append("\",");
				qosFunctionsNodesStrBuff.append("\"").append("SubtractionCalculationSwapOrder").append("\",");
			}
			if ( isSupportedFunction(newRoot, "ces_multiply") )
			{
				qosFunctionsNodesStrBuff.append("\"").append("MultiplicationCalculation").append("\",");
			}
			boolean divideenabled;
			divideenabled = isSupportedFunction( newRoot, "ces_divide");
			if ( divideenabled )
			{
				qosFunctionsNodesStrBuff.append("\"").append("DivisionCalculation").append("\",");
				qosFunctionsNodesStrBuff.append("\"").append("DivisionCalculationSwapOrder").append("\",");
			}
			// Percent difference is offered only when both subtraction and division are supported.
			if ( divideenabled && subtractenabled )
			{
				qosFunctionsNodesStrBuff.append("\"").append("PercentDifferenceCalculation").append("\",");
				qosFunctionsNodesStrBuff.append("\"").append("PercentDifferenceCalculationSwapOrder").append("\",");
			}
			if ( isSupportedFunction( newRoot, "MULTIPLE_MEASURE_DIMENSION_CALCULATIONS"))
			{
				qosFunctionsNodesStrBuff.append("\"").append("MULTIPLE_MEASURE_DIMENSION_CALCULATIONS").append("\",");
			}
			if ( isSupportedFunction( newRoot, "VALUE_EXPRESSIONS_REF_MULTIPLE_HIERARCHIES_OF_SAME_DIMENSION"))
			{
				// This last entry is appended without a trailing comma.
				qosFunctionsNodesStrBuff.append("\"").append("VALUE_EXPRESSIONS_REF_MULTIPLE_HIERARCHIES_OF_SAME_DIMENSION").append("\"");
			}
			// If only ces_add is OK, the buffer is "[ \"AdditionCalculation\"," and is trimmed to
			// "[ \"AdditionCalculation\" ]". If nothing is supported, the last character is a
			// space and the result is "[  ]".
			if ( qosFunctionsNodesStrBuff.charAt( qosFunctionsNodesStrBuff.length() - 1 ) == ',' )
			{
				qosFunctionsNodesStrBuff.deleteCharAt( qosFunctionsNodesStrBuff.length() - 1 );
			}
			qosFunctionsNodesStrBuff.append( " ]");
			String qosFunctionsStr = qosFunctionsNodesStrBuff.toString();
			String metadataModel = m_state.getFormFieldAsString( "modelPath" );
			String metadataModelModificationTime = m_state.getFormFieldAsString( "metaDataModelModificationTime");
			
			// The entry is cached even when the modification time is empty, but getCachedQoSValue
			// and executeRequest will never treat such an entry as fresh.
			if( ! "".equals( metadataModel ) && metadataModelModificationTime != null)
			{
				qualityOfServiceCache.put( metadataModel, new QualityOfServiceCacheValue( metadataModelModificationTime, qosFunctionsStr ));
			}
			
			// fake the report service response
			m_state.addObject("JSONOutput", qosFunctionsStr);
		}
		catch ( Exception e ) {
			// Parse errors and any other exception are rethrown as a viewer exception carrying the
			// state's envelope.
			throw new NorbeviaViewerException( m_state.getBusEnvelope(), e.getMessage(), e );  
		}		

	}
	
	private boolean isSupportedFunction( Element newRoot, String functionId )
	{
		boolean isSupported  = false;
		// The function id is concatenated into the XPath, and the first function element with that
		// id anywhere under the root is used.
		Element functionElement = (Element)newRoot.selectSingleNode(".//*[local-name() = 'function'][@id = '" + functionId + "']");
		if( functionElement != null) 
		{
				String qosLevel = functionElement.attribute("qosLevel").getValue();
				// Only the exact qosLevel value OK counts as supported; any other level gives
				// false.
				if ( "OK".equals(qosLevel) )
				{
					isSupported = true;
				}
			return isSupported;
		}
		else
		{
				return false;
		}
	}
}
