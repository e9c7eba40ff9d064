/*
 * Serialises an Annotation into an annotation element typed bus annotation, writing only the
 * properties that are non-null. Each written property has the same shape: a wrapper element typed
 * as a bus property kind, holding a value child with the actual data and its own xsi:type. Outputs
 * become a SOAP-encoded array of output items, each carrying at most a searchPath and a storeID.
 * Any exception after the annotation element is attached is rethrown as NorbeviaViewerException,
 * and the partly filled element stays on the parent.
 */
package com.norbevia.viewer.model.marshallers;

import com.norbevia.developer.schemas.bibus._3.Annotation;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;

import org.dom4j.Element;

public class AnnotationMarshaller implements IArgumentMarshaller
{
	private Annotation mAnnotation = null;
	
	public AnnotationMarshaller(Annotation annotation)
	{
		mAnnotation = annotation;
	}
	
	private Annotation getAnnotation()
	{
		return mAnnotation;
	}

	public void marshall(Element parentNode) throws NorbeviaViewerException
	{
		Element annotationNode = parentNode.addElement("annotation");
		annotationNode.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":annotation");

		try
		{
			if(getAnnotation().getSearchPath() != null)
			{
				Element searchPathNode = annotationNode.addElement("searchPath");
				searchPathNode.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":stringProp");
				Element searchPathValue = searchPathNode.addElement("value");
				searchPathValue.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
				searchPathValue.setText(getAnnotation().getSearchPath().getValue());
			}
			if(getAnnotation().getDefaultName() != null)
			{
				Element defaultName = annotationNode.addElement("defaultName");
				// defaultName uses a tokenProp wrapper while searchPath and defaultDescription use
				// stringProp, although all three value children are typed as xsd string.
				defaultName.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":tokenProp");
				Element defaultNameValue = defaultName.addElement("value");
				defaultNameValue.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
				defaultNameValue.setText(getAnnotation().getDefaultName().getValue());
			}
			if(getAnnotation().getDefaultDescription() != null)
			{
				Element descriptionNode = annotationNode.addElement("defaultDescription");
				descriptionNode.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":stringProp");
				Element descriptionValue = descriptionNode.addElement("value");
				descriptionValue.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
				descriptionValue.setText(getAnnotation().getDefaultDescription().getValue());
			}	
			if(getAnnotation().getContact() != null)
			{
			}		
			if(getAnnotation().getContactEMail() != null)
			{
			}
			if(getAnnotation().getOutputs() != null)
			{
				Element outputs = annotationNode.addElement("outputs");
				outputs.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":baseClassArrayProp");
	
				Element value = outputs.addElement("value");
				value.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
				value.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":baseClass[]");
				
				// The outputs property holds a BaseClass array. Every entry is written as an item
				// typed output, whatever its concrete class, so three entries give three item
				// children in array order.
				BaseClass[] outputBaseClassArr = getAnnotation().getOutputs().getValue();
				for(int iIndex = 0; iIndex < outputBaseClassArr.length; ++iIndex)
				{
					Element item = value.addElement("item");
					item.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":output");
	
					// An entry with neither a searchPath nor a storeID still produces an empty
					// item element, which keeps the item count equal to the input length.
					if(outputBaseClassArr[iIndex].getSearchPath() != null)
					{
						Element searchPath = item.addElement("searchPath");
						searchPath.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":stringProp");
	
						Element searchPathValue = searchPath.addElement("value");
						searchPathValue.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
						
						searchPathValue.setText(outputBaseClassArr[iIndex].getSearchPath().getValue());
					}
				
					if(outputBaseClassArr[iIndex].getStoreID() != null)
					{
						Element storeID = item.addElement("storeID");
						storeID.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":guidProp");
	
						Element storeIDValue = storeID.addElement("value");
						storeIDValue.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":guid");
	
						// The store ID is unwrapped twice, first from the guid property to its
						// guid value and then to the raw string. That string becomes the text of a
						// value element typed bus guid.
						storeIDValue.setText(outputBaseClassArr[iIndex].getStoreID().getValue().get_value());
					}				
				}
			}
			if(getAnnotation().getSelectionContext() != null)
			{
			}
		}
		catch(Exception ex)
		{
			NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, ex.getMessage(), ex);
			throw norbeviaViewerException;			
		}
	}
}
