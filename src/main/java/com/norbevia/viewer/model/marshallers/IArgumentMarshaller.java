/*
 * Contract shared by the argument marshallers: marshall appends the implementer's content beneath
 * the given parent element and may fail with NorbeviaViewerException. The constants give
 * implementers common bus-qualified element names and an xs:string type string built from the
 * declared xs namespace prefix.
 */
package com.norbevia.viewer.model.marshallers;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public interface IArgumentMarshaller {
	public static final QName BUS_NAME = DocumentHelper.createQName("name", BIBusEnvelope.NS_BUS);
	public static final QName BUS_VALUE = DocumentHelper.createQName("value", BIBusEnvelope.NS_BUS);
	public static final String BUS_ITEM = "item";
	public static final QName BUS_INCLUSIVE = DocumentHelper.createQName("inclusive", BIBusEnvelope.NS_BUS);
	public static final QName BUS_DISPLAY = DocumentHelper.createQName("display", BIBusEnvelope.NS_BUS);
	public static final QName BUS_USE = DocumentHelper.createQName("use", BIBusEnvelope.NS_BUS);
	public static final Namespace NS_XS = Namespace.get("xs", "http://www.w3.org/2001/XMLSchema");
	public static final String XS_STRING = NS_XS.getPrefix() + ":" + "string";
	
	public void marshall(Element parentNode) throws NorbeviaViewerException;
}
