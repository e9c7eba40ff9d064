/*
 * Queries the content store for the object named by the ui.object form field and copies what it
 * learns into the request state. prepareRequest builds m_arguments, so it must run before
 * executeRequest sends them as one queryMultiple call. The response then drives, in order, an
 * optional copy of the raw data property for XML output, the report name, model and package paths,
 * the response format, the execute permission and an audit record. Some of these steps issue their
 * own follow-up "query" calls through the same service factory. State is shared through the
 * inherited m_state, m_arguments and m_serviceFactory.
 */
package com.norbevia.viewer.action;

import com.norbevia.developer.schemas.bibus._3.EncodingEnum;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.QueryRequest;
import com.norbevia.developer.schemas.bibus._3.RefProp;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.CMServerResponse;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;
import com.norbevia.viewer.model.NorbeviaViewerServiceFactory;
import com.norbevia.viewer.model.INorbeviaViewerRequest;
import com.norbevia.viewer.model.SOAPResponse;
import com.norbevia.viewer.model.marshallers.IArgumentMarshaller;
import com.norbevia.viewer.model.marshallers.PropEnumMarshaller;
import com.norbevia.viewer.model.marshallers.QueryOptionsMarshaller;
import com.norbevia.viewer.model.marshallers.QueryRequestMarshaller;
import com.norbevia.viewer.model.marshallers.SearchPathMultipleObjectMarshaller;
import com.norbevia.viewer.utility.BrowserUtility;

import java.util.HashMap;

import org.dom4j.Element;

public class ViewAction extends NorbeviaViewerAction
{
	/**
	 * Queries sent after the main query in the same queryMultiple call. The empty default means
	 * only the main query is sent; the array must be non-null because prepareRequest reads its
	 * length.
	 */
	private QueryRequest[] m_aExtraQueryRequests = new QueryRequest[0];

	/**
	 * Properties fetched for the main object. The parent's own properties come through the RefProp
	 * built in prepareRequest, not from this list.
	 */
	private static final PropEnum[] m_contentManagerQueryProperties = {
		PropEnum.defaultName,
		PropEnum.searchPath,
		PropEnum.storeID,
		PropEnum.permissions,
		PropEnum.defaultOutputFormat,
		PropEnum.format, 
		PropEnum.burstKey,
		PropEnum.locale,
		PropEnum.ancestors,
		PropEnum.objectClass,
		PropEnum.burstID,
		PropEnum.parent,
		PropEnum.creationTime,
		PropEnum.dataPathInfo,
		PropEnum.dataDescriptor
		};

	/**
	 * Maps a runnable object class, the local part of an xsi:type, to the value setResponseFormat
	 * writes into cv.responseFormat. It is filled once in the static block and only read
	 * afterwards.
	 */
	private static HashMap m_outputMap = new HashMap();

	static
	{
		m_outputMap.put("powerPlay8Report","powerPlay");
		m_outputMap.put("powerPlay8ReportView","powerPlay");
	}

	@Override
	public void prepareRequest() throws NorbeviaViewerException
	{
		// One slot only: every query, main and extra, travels inside a single marshalled array.
		m_arguments = new IArgumentMarshaller[1];

		QueryRequest query = new QueryRequest();

		query.setSearch(m_state.getFormFieldAsString("ui.object"));
		query.setProperties(m_contentManagerQueryProperties);

		// Asks the content store to inline these properties of the parent. addPropertiesToState
		// and generateAuditLogData later read the metadataModel and metadataModelPackage search
		// paths under parent/value/item.
		RefProp[] contentManagerRefProperties = new RefProp[1];
		RefProp parentRefProp = new RefProp();
		parentRefProp.setRefPropName(PropEnum.parent);
		parentRefProp.setProperties(
			new PropEnum[]{ 
							PropEnum.metadataModelPackage, 
							PropEnum.metadataModel,
							PropEnum.parent,
							PropEnum.creationTime,
							PropEnum.parameters});
		contentManagerRefProperties[0] = parentRefProp;


		QueryOptions queryOptions = new QueryOptions();
		queryOptions.setRefProps(contentManagerRefProperties);
		query.setOptions(queryOptions);

		// The main query always sits at index 0, and extras follow in their given order. With two
		// extras the array has length 3, holding main, extra 0 and extra 1.
		QueryRequest[] queryRequests = new QueryRequest[m_aExtraQueryRequests.length + 1];
	
		queryRequests[0] = query;
		
		for (int i = 0; i < m_aExtraQueryRequests.length; i++)
		{
			queryRequests[i + 1] = m_aExtraQueryRequests[i];
		}
		m_arguments[0] = new QueryRequestMarshaller(queryRequests);
	}

    @Override
    protected SOAPResponse executeRequest() throws NorbeviaViewerException
    {
		INorbeviaViewerRequest cmRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.CMSERVICEREQUEST);
		// The casts below require the CM service to return a CMServerResponse.
		SOAPResponse cmResponse = cmRequest.executeRequest("queryMultiple", m_state,  m_arguments, "");

		//If it is an XML request, copy the data property into the response.
		if( !NorbeviaViewerDispatcherHandler.useRestAPI() )
		{
			updateDataPropertyForXML( cmResponse );
		}

		// setReportName runs inside this call and may issue its own query before the permission
		// and logging steps.
		addPropertiesToState((CMServerResponse)cmResponse);
		setExecutePermissions((CMServerResponse)cmResponse);
		
		// Audit logging happens only when the state is a dispatcher-handler state.
		if (m_state instanceof NorbeviaViewerDispatcherHandlerState)
		{
			addIPFLogs((CMServerResponse)cmResponse);
		}
		
		return cmResponse;
    }

	/**
	 * Acts only when the content format is XML and the user agent is not Internet Explorer. It
	 * runs a second query for the base64-encoded data property and appends that element to the
	 * first queryResult item. If either node is missing, the response is left unchanged.
	 */
	public void updateDataPropertyForXML( SOAPResponse cmResponse ) throws NorbeviaViewerException
	{
		String contentFormat = cmResponse.getContentFormat();

		String browserType = m_state.getEnvironmentVariable("HTTP_USER_AGENT");
		if (("XML".equals( contentFormat )) && (BrowserUtility.isInternetExplorer(browserType) == false))
		{
			//Get data property
			SOAPResponse cmDataOutput = getDataProperty();
			Element dataProperty = (Element) cmDataOutput.getBusEnvelope().getBody().selectSingleNode("*[local-name()='queryResponse']/result/item/data" );

			//copy the data property into the response envelope.
			Element queryItem = (Element) cmResponse.getBusEnvelope().getBody().selectSingleNode("*[local-name()='queryResponse']/returns/item/queryResult/item");
			if( null != queryItem && null != dataProperty )
			{
				// A dom4j node can belong to only one parent, so a copy is added instead of
				// detaching the element from the other envelope.
				queryItem.add(dataProperty.createCopy());
	}
		}

	}

	/**
	 * Replaces any earlier extras rather than appending to them, and keeps the caller's array. It
	 * must be called before prepareRequest to have any effect.
	 */
	public void addExtraQueryRequests(QueryRequest[] queryRequests)
	{
		m_aExtraQueryRequests = queryRequests;
	}

	public void addPropertiesToState(CMServerResponse cmResponse) throws NorbeviaViewerException
	{
		// A name already supplied in ui.name is kept, and only an empty one is derived from the
		// response.
		if( m_state.getFormFieldAsString("ui.name").length() <= 0)
		{
			setReportName(cmResponse);
		}

		String sMetadataModel = cmResponse.getStringValue("*[local-name()='queryResponse']/returns/item/queryResult/item/parent/value/item/metadataModel/value/item/searchPath/value");
		if (sMetadataModel != null && sMetadataModel.length() != 0)
		{
			m_state.setFormFieldFromString("modelPath", sMetadataModel);
		}
		
		String sMetaDataModelPackage = cmResponse.getStringValue("*[local-name()='queryResponse']/returns/item/queryResult/item/parent/value/item/metadataModelPackage/value/item/searchPath/value");
		if (sMetaDataModelPackage != null && sMetaDataModelPackage.length() > 0)
		{
			m_state.setFormFieldFromString("packageBase", sMetaDataModelPackage);
			// Also set model if we have a metadataModelPackage
			if (sMetadataModel == null || sMetadataModel.length() == 0)
			{
				// When only a package is known, the model is taken as the last model child of that
				// package. For example, the package path /content/package[@name='X'] gives
				// /content/package[@name='X']/model[last()].
				m_state.setFormFieldFromString("modelPath", sMetaDataModelPackage + "/model[last()]");
			}
		}

		//Adjust the response format to the runnable object class.
		setResponseFormat(cmResponse);
	}
			
	/**
	 * Reads the parent of the queried object's parent and takes its xsi:type with any prefix
	 * removed, so "bus:powerPlay8Report" becomes "powerPlay8Report". A class found in m_outputMap
	 * sets cv.responseFormat, except in fragment mode, where it is recorded as ui.objectClass
	 * instead. interactiveReport is recorded as ui.objectClass. A reportView with XHTML content
	 * triggers a lookup of its base.
	 */
	public void setResponseFormat(CMServerResponse cmResponse) throws NorbeviaViewerException
	{
		Element outputParent = cmResponse.getComplexProperty("parent");
		if (outputParent != null)
		{
			Element reportVersionParent = (Element)outputParent.selectSingleNode("./value/item/parent/value/item");
			if (reportVersionParent != null)
			{
				String typeAttribute = reportVersionParent.attributeValue(SOAPEnvelope.XSI_TYPE);
					
				if (typeAttribute != null)
				{
					String runnableObjectClass = "";
					if (typeAttribute.indexOf(":") == -1)
					{
						runnableObjectClass = typeAttribute;	
					}
					else
					{
						runnableObjectClass = typeAttribute.substring(typeAttribute.indexOf(":") + 1);
					}

					// In fragment mode the existing response format is kept, and only the class is
					// recorded.
					if (m_outputMap.containsKey(runnableObjectClass))
					{
						if ("fragment".equals(m_state.getFormFieldAsString("cv.responseFormat")))
						{
							cmResponse.setFormFieldFromString("ui.objectClass", runnableObjectClass);
						}
						else
						{
							String outputClass = (String)m_outputMap.get(runnableObjectClass);
							cmResponse.setFormFieldFromString("cv.responseFormat", outputClass);
						}
					}

					if ("interactiveReport".equals(runnableObjectClass))
					{
						cmResponse.setFormFieldFromString("ui.objectClass", runnableObjectClass);
					}
					else if ("reportView".equals(runnableObjectClass)) 
					{
						if ("XHTML".equals(cmResponse.getContentFormat()))
						{
							queryReportViewBase(reportVersionParent);
						}
					}
				}
			}
		}
	}

    /**
     * Issues a "query" on the report view's search path that asks for its base reference along
     * with the base's objectClass. ActionHelper then records the result in the state. It does
     * nothing if the element has no searchPath value.
     */
    private void queryReportViewBase(Element reportView) throws NorbeviaViewerException
    {
        if (reportView != null)
        {
			Element reportViewSearchPath = (Element)reportView.selectSingleNode("./searchPath/value");
            if (reportViewSearchPath != null)
            {
                IArgumentMarshaller[] arguments = new IArgumentMarshaller[3];
                arguments[0] = new SearchPathMultipleObjectMarshaller(new SearchPathMultipleObject(reportViewSearchPath.getText()));
                arguments[1] = new PropEnumMarshaller(new PropEnum[]{ PropEnum.base });
                // Get the base
                RefProp[] contentManagerRefProperties = new RefProp[1];
                RefProp parentRefProp = new RefProp();
                parentRefProp.setRefPropName(PropEnum.base);
                parentRefProp.setProperties(new PropEnum[]{ PropEnum.objectClass });
                contentManagerRefProperties[0] = parentRefProp;

                QueryOptions queryOptions = new QueryOptions();
                queryOptions.setRefProps(contentManagerRefProperties);

                arguments[2] = new QueryOptionsMarshaller(queryOptions);

                INorbeviaViewerRequest cmRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.CMSERVICEREQUEST);
                CMServerResponse cmResponse = (CMServerResponse)cmRequest.executeRequest("query", m_state,  arguments, "");
                ActionHelper.addBaseObjectClass(m_state, (CMServerResponse)cmResponse);
            }
        }
    }

	/**
	 * Writes an audit record only when the response holds a query result and the audit logger
	 * exists.
	 */
	private void addIPFLogs(CMServerResponse cmResponse)
	{
		//Don't fail on logging, log the error in the IPF and continue.
		try
		{
			if(ActionHelper.hasQueryResult(cmResponse.getBusEnvelope()))
			{
				LogTypedLogger logAuditIndication = (LogTypedLogger)LogTypedLogger.getInstance("Audit.RTUsage.VIEWER", LogAuditIndication.class);
				if (logAuditIndication != null)
				{
					LogAuditAccessIndication logAuditAccessIndication = getLogAuditData(cmResponse);
					
					if (logAuditAccessIndication != null)
					{
						logAuditIndication.log(logAuditAccessIndication);
					}
				}
			}
		}
		catch (Exception exception)
		{
			// Any failure is logged and swallowed, so a logging problem never stops the view
			// response from being returned.
			m_state.getIPFLogger().error(exception.getMessage(), exception, this.getClass().getName());
		}
	}

    /**
     * For objects of class "output", it takes the defaultName from the response or, if that is
     * empty, queries the object two levels above the output's search path for its defaultName. For
     * every other class it uses the top-level defaultName directly. With an empty name and an
     * empty search path, ui.name is left untouched.
     */
    public void setReportName(CMServerResponse cmResponse) throws NorbeviaViewerException
    {
        String sObjectClass = cmResponse.getProperty("objectClass");
        String sSearchPath = cmResponse.getProperty("searchPath");
		if( "output".equals(sObjectClass) )
		{
			String defaultName = cmResponse.getProperty(PropEnum.defaultName.getValue(), 2);
			if(defaultName.length() > 0)
			{
				m_state.setFormFieldFromString("ui.name", defaultName);
			} 
			else if(sSearchPath.length() > 0)
			{
				IArgumentMarshaller[] reportArguments = new IArgumentMarshaller[3];
				PropEnum[] reportProperties = { PropEnum.defaultName };

				// For a search path P this queries P/../.., the ancestor two steps up.
				reportArguments[0] = new SearchPathMultipleObjectMarshaller(new SearchPathMultipleObject(sSearchPath + "/../.."));
				reportArguments[1] = new PropEnumMarshaller(reportProperties);
				reportArguments[2] = new QueryOptionsMarshaller(new QueryOptions());
	
				INorbeviaViewerRequest cmRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.CMSERVICEREQUEST);
				SOAPResponse cmReportResponse = cmRequest.executeRequest("query", m_state,  reportArguments, "" );
				m_state.setFormFieldFromString("ui.name", ((CMServerResponse)cmReportResponse).getProperty(PropEnum.defaultName.getValue()));
			}
		} 
		else 
		{
			m_state.setFormFieldFromString("ui.name", cmResponse.getProperty("defaultName"));
		}
    }

	/**
	 * Builds an audit record for the VIEW operation. Request and session IDs are copied from the
	 * tracking header only when those elements exist.
	 */
	public LogAuditAccessIndication getLogAuditData(CMServerResponse cmResponse)
	{
		LogAuditAccessIndication logAuditAccessIndication = new LogAuditAccessIndication("VIEWER", 1);

		logAuditAccessIndication.setLevel(30000);

		Element tracking = m_state.getBusEnvelope().getTracking();	
	
		if (tracking != null)
		{
			Element requestContextElement = tracking.element("requestContext");
			
			if (requestContextElement != null)
			{
				logAuditAccessIndication.setRequestID(requestContextElement.getText());	
			}
	
			Element sessionContextElement = tracking.element("sessionContext");
			
			if (sessionContextElement != null)
			{
				logAuditAccessIndication.setSessionID(sessionContextElement.getText());
			}
		}
		
		logAuditAccessIndication.setLogData(generateAuditLogData(cmResponse));	
		logAuditAccessIndication.setOperation("VIEW");

		// use the output searchpath if available
		String sObjectPath = m_state.getFormFieldAsString("ui.object");
		String sOutputSearchPath = cmResponse.getProperty("searchPath");
		// Falls back to the requested ui.object path when the response carries no searchPath.
		if (sOutputSearchPath == null || sOutputSearchPath.length() == 0)
		{
			sOutputSearchPath = sObjectPath;
		}
		logAuditAccessIndication.setObjectPath(sOutputSearchPath);
		
		// Get the object class from the searchpath
		String sObjectClass = getObjectClassFromSearchPath(sOutputSearchPath);
		logAuditAccessIndication.setObjectType(sObjectClass);		
		logAuditAccessIndication.setStatus( "Success" );
		return logAuditAccessIndication;	
	}
	
	public String getObjectClassFromSearchPath(String sSearchPath)
	{
		String sObjectClass = "";
		if (sSearchPath.indexOf("/reportView") != -1)
		{
			sObjectClass = "REPORTVIEW";
		}
		else if (sSearchPath.indexOf("/query") != -1)
		{
			sObjectClass = "QUERY";
		}
		else if (sSearchPath.indexOf("/analysis") != -1)
		{
			sObjectClass = "ANALYSIS";
		}
		else	
		{
			sObjectClass = "REPORT";
		}
		return sObjectClass;
	}
	
	/**
	 * Sets cv.executePermission to "true" when any permissions value item equals "execute". It
	 * never writes "false", so an earlier value survives when the permission is absent.
	 */
	public void setExecutePermissions(CMServerResponse cmResponse)
	{
		Element permissions = cmResponse.getComplexProperty("permissions");
		if (permissions != null && 
			permissions.selectSingleNode("./*[local-name()='value']/*[local-name()='item'][.='execute']") != null)
		{	
			m_state.setFormFieldFromString("cv.executePermission", "true");	
		}
	}

	/**
	 * Produces a string like <parameters><item name="model"><![CDATA[...]]></item>...</parameters>
	 * with four items. It applies the same package-to-model fallback as addPropertiesToState.
	 */
	private String generateAuditLogData(CMServerResponse cmResponse)
	{
		String sMetaDataModelPackage = cmResponse.getStringValue("*[local-name()='queryResponse']/returns/item/queryResult/item/parent/value/item/metadataModelPackage/value/item/searchPath/value");
		String sMetadataModel = cmResponse.getStringValue("*[local-name()='queryResponse']/returns/item/queryResult/item/parent/value/item/metadataModel/value/item/searchPath/value");
		if (sMetadataModel.length() == 0 && sMetaDataModelPackage.length() > 0)
		{
			sMetadataModel = sMetaDataModelPackage + "/model[last()]";
		}
		
		// parameters section
		StringBuffer logData = new StringBuffer("<parameters>");
		addLogDataItem(logData, "model", sMetadataModel);
		addLogDataItem(logData, "package", sMetaDataModelPackage);
		addLogDataItem(logData, "reportFormat", cmResponse.getContentFormat() );
		addLogDataItem(logData, "storeID", cmResponse.getProperty(PropEnum.storeID.getValue()));
		logData.append("</parameters>");
		
		return logData.toString();
	}

	private void addLogDataItem(StringBuffer sbLogData, String sName, String sValue)
	{
		sbLogData.append("<item name=\"" + sName + "\">");
		// split any CDATA terminator in the value so it cannot close the section
		sbLogData.append("<![CDATA[" + String.valueOf(sValue).replace("]]>", "]]]]><![CDATA[>") + "]]>");
		sbLogData.append("</item>");
	}
				
	// This method is use only in role of obtaining data prop for xml response.
	private SOAPResponse getDataProperty() throws NorbeviaViewerException
	{
		// Build the arguments to be passed to the service request.
		IArgumentMarshaller[] arguments = new IArgumentMarshaller[3];
		
		// Requests only the data property, encoded as base64, for the ui.object path.
		// updateDataPropertyForXML reads it at queryResponse/result/item/data, which is a
		// different path from the main response's returns/item/queryResult.
		PropEnum[] properties = { PropEnum.data };
		QueryOptions queryOptions = new QueryOptions();
		queryOptions.setDataEncoding(EncodingEnum.base64);
		
		arguments[0] = new SearchPathMultipleObjectMarshaller(new SearchPathMultipleObject(m_state.getFormFieldAsString("ui.object"))); 
		arguments[1] = new PropEnumMarshaller(properties);
		arguments[2] = new QueryOptionsMarshaller(queryOptions);
		
		// Let the service factory determine which type of request to
		// use.
		INorbeviaViewerRequest cmRequest = m_serviceFactory.getService(NorbeviaViewerServiceFactory.CMSERVICEREQUEST);
		
		return cmRequest.executeRequest("query", m_state, arguments, "" );	
	}
}
