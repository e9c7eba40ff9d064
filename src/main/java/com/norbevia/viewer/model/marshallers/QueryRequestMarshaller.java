/*
 * Writes an array of QueryRequest objects as a requests array with one item per request. Each item
 * holds a search element, a properties list written by PropEnumMarshaller, and optional sort and
 * options children written by SortMarshaller and QueryOptionsMarshaller, always in that order.
 */
package com.norbevia.viewer.model.marshallers;

import com.norbevia.developer.schemas.bibus._3.QueryRequest;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;

import org.dom4j.Element;

public class QueryRequestMarshaller implements IArgumentMarshaller
{
	private QueryRequest[] m_queryRequests = null;

	public QueryRequestMarshaller( 	QueryRequest[] 	queryRequests )
	{
		m_queryRequests = queryRequests;
	}

	private QueryRequest[] getQueryRequests()
	{
		return m_queryRequests;
	}

	public void marshall( Element parentNode ) throws NorbeviaViewerException
	{
		// The array node is added before the try, so it stays under parentNode if an item fails; a
		// null array fails at length and is rethrown as NorbeviaViewerException.
		Element requestsNode = parentNode.addElement("requests");
		requestsNode.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
		requestsNode.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, "bus:queryRequest[]");

		try
		{
			QueryRequest[] queryRequests = getQueryRequests();
			for (int iIndex = 0; iIndex < queryRequests.length; iIndex++)
			{
				Element itemNode = requestsNode.addElement("item");
				itemNode.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:queryRequest");

				QueryRequest currentRequest = queryRequests[iIndex];
				Element searchNode = itemNode.addElement("search");
				// The xsi:type comes from SearchPathMultipleObjectMarshaller's constant, and the
				// text is the request's search string as given.
				searchNode.addAttribute(SOAPEnvelope.XSI_TYPE, SearchPathMultipleObjectMarshaller.BUS_SEARCH_PATH_MULTIPLE_OBJECT_TYPE);
				searchNode.setText(currentRequest.getSearch());
				
				// properties is always written; a request without properties makes
				// PropEnumMarshaller fail, and its NorbeviaViewerException is wrapped again below.
				PropEnumMarshaller propEnumMarshaller = 
						new PropEnumMarshaller(currentRequest.getProperties());
				propEnumMarshaller.marshall(itemNode);

				// sortBy and options are optional, and their elements are left out when they are
				// null.
				if (currentRequest.getSortBy() != null)
				{
					SortMarshaller sortMarshaller = new SortMarshaller(currentRequest.getSortBy());
					sortMarshaller.marshall(itemNode);
				}
				if (currentRequest.getOptions() != null)
				{
					QueryOptionsMarshaller queryOptionsMarshaller = new QueryOptionsMarshaller(currentRequest.getOptions());
					queryOptionsMarshaller.marshall(itemNode);
				}
			}
		}
		catch (Exception ex)
		{
			NorbeviaViewerException norbeviaViewerException =
				new NorbeviaViewerException(null, ex.getMessage(), ex);
			throw norbeviaViewerException;
		}
	}
}
