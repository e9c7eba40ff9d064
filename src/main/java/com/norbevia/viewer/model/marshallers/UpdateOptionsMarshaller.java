package com.norbevia.viewer.model.marshallers;

import com.norbevia.developer.schemas.bibus._3.UpdateOptions;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;

import org.dom4j.Element;

/**
 * This class is used by the Update operation to mark up
 * the UpdateOption object.
 *
 */
public class UpdateOptionsMarshaller implements IArgumentMarshaller 
{
	/**
	 * marshall never reads this object. It is only returned by getUpdateOptions, so a null value
	 * marshalls the same as any other.
	 */
	private UpdateOptions m_updateOptions = null;
	
	/**
	 * Constructor used to set all of the args.
	 * @param updateOptions The UpdateOptions object to 
	 * be marshalled.
	 */
	public UpdateOptionsMarshaller(UpdateOptions updateOptions)
	{
		m_updateOptions = updateOptions;
	}

	/**
	 * Get hold of the UpdateOptions object.
	 * @return the UpdateOptions object
	 */
	public UpdateOptions getUpdateOptions()
	{
		return m_updateOptions;
	} // getUpdateOptions
	
	/**
	 * Creates the options element with its type attribute.
	 * No properties of the UpdateOptions object are marshalled.
	 * @param parentElement The parentElement that this one is marshalled under.
	 */
	public void marshall(Element parentElement) throws NorbeviaViewerException
	{
		// The element is written empty apart from its xsi:type, whatever the UpdateOptions holds.
		Element updateOptionsNode = parentElement.addElement("options");

		updateOptionsNode.addAttribute(SOAPEnvelope.XSI_TYPE,
			                       BIBusEnvelope.NS_BUS.getPrefix() + ":updateOptions");
	} // marshall		
	
} // UpdateOptionsMarshaller
