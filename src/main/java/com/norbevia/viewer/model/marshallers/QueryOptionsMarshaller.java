/*
 * Writes a QueryOptions object as an options element whose children appear only for the fields
 * that are set. Each scalar becomes a typed child holding its string form. refProps is handed to
 * RefPropMarshaller, which writes its own refProps array inside the options element. There is no
 * unmarshall, and every failure surfaces as NorbeviaViewerException.
 */
package com.norbevia.viewer.model.marshallers;

import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;

import org.dom4j.Element;

public class QueryOptionsMarshaller implements IArgumentMarshaller
{
	private QueryOptions m_queryOptions = null;

	public QueryOptionsMarshaller( 	QueryOptions 	queryOptions )
	{
		m_queryOptions = queryOptions;
	}

	private QueryOptions getQueryOptions()
	{
		return m_queryOptions;
	}

	public void marshall( Element parentElement ) throws NorbeviaViewerException
	{
		// Added before the try: a null QueryOptions leaves an empty options element under
		// parentElement before the NorbeviaViewerException.
		Element queryOptionsNode = parentElement.addElement("options");
		queryOptionsNode.addAttribute(SOAPEnvelope.XSI_TYPE, 
									  BIBusEnvelope.NS_BUS.getPrefix() + ":queryOptions"); 

		try
		{
			QueryOptions queryOptions = getQueryOptions();
			// Each field is omitted when it is null, so an object with nothing set yields an
			// options element with no children. Children always come in this fixed order, from
			// dataEncoding first to skipObjects last.
			if (queryOptions.getDataEncoding() != null)
			{
				Element dataEncoding = queryOptionsNode.addElement("dataEncoding"); 
				dataEncoding.addAttribute(SOAPEnvelope.XSI_TYPE, 
										  BIBusEnvelope.NS_BUS.getPrefix() + ":encodingEnum");
				dataEncoding.addText(queryOptions.getDataEncoding().getValue());
			}
			if (queryOptions.getMaxDataBytes() != null)
			{
				Element maxDataBytes = queryOptionsNode.addElement("maxDataBytes"); 
				maxDataBytes.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_INTEGER);
			    // Numbers are written through toString; a maxDataBytes of 1024 becomes the text
			    // 1024, typed as an XSD integer.
			    maxDataBytes.addText(queryOptions.getMaxDataBytes().toString());
			}
			if (queryOptions.getMaxObjects() != null)
			{
				Element maxObjects = queryOptionsNode.addElement("maxObjects");
				maxObjects.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_INTEGER);
			    maxObjects.addText(queryOptions.getMaxObjects().toString());
			}
			if (queryOptions.getPermission() != null)
			{
				Element permissionsNode = queryOptionsNode.addElement("permission");
				permissionsNode.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING );
			    permissionsNode.addText(queryOptions.getPermission());
			}
			if (queryOptions.getRefProps() != null)
			{
				RefPropMarshaller refPropMarshaller = new RefPropMarshaller(queryOptions.getRefProps());
				// RefPropMarshaller adds a refProps child under options; a NorbeviaViewerException
				// from it is caught below and wrapped again.
				refPropMarshaller.marshall(queryOptionsNode);
			}
			// schemaInfo is written only when the flag is true; a false flag leaves the element
			// out instead of writing false.
			if (queryOptions.isSchemaInfo() == true)
			{
				Element schemaInfo = queryOptionsNode.addElement("schemaInfo");
				schemaInfo.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_BOOLEAN );
				schemaInfo.addText("true");
			}
			if (queryOptions.getSkipDataBytes() != null)
			{
				Element skipDataBytes = queryOptionsNode.addElement("skipDataBytes");
				skipDataBytes.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_INTEGER);
			    skipDataBytes.addText(queryOptions.getSkipDataBytes().toString());
			}
			if (queryOptions.getSkipObjects() != null)
			{
				Element skipObjects = queryOptionsNode.addElement("skipObjects");
				skipObjects.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_INTEGER);
			    skipObjects.addText(queryOptions.getSkipObjects().toString());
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
