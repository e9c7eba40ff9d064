/*
 * Converts report specifications between AsynchSpecification objects and SOAP elements in both
 * directions. Marshalling writes a specification element whose xsi:type is derived from the
 * runtime class name, with a value child carrying the specification text. That text is replaced by
 * its protected form when signing was requested at construction. Unmarshalling reads the xsi:type
 * back, asks NorbeviaViewerReportSpecificationFactory for an instance of that local type name, and
 * fills its value from the value child.
 */
package com.norbevia.viewer.model.marshallers;

import com.norbevia.accman.jcam.crypto.ReportSpecProtectionSession;
import com.norbevia.developer.schemas.bibus._3.AsynchSpecification;
import com.norbevia.developer.schemas.bibus._3.Specification;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.NorbeviaViewerReportSpecificationFactory;
import com.norbevia.viewer.utility.CAMFactoryPool;

import org.dom4j.Element;
import org.dom4j.QName;

public class AsynchSpecificationMarshaller
	implements IArgumentMarshaller
{

	public static final String BUS_SPECIFICATION
		= BIBusEnvelope.NS_BUS.getPrefix() + ":" + "specification";

	private AsynchSpecification m_asynchSpecification = null;
	/**
	 * Set only by the two-argument constructor; the one-argument form leaves signing off.
	 */
	private boolean m_bSignSpecification = false;

	public AsynchSpecificationMarshaller(AsynchSpecification asynchSpecification)
	{
		m_asynchSpecification = asynchSpecification;
	}

	public AsynchSpecificationMarshaller(AsynchSpecification asynchSpecification, boolean bSignSpecification)
	{
		m_asynchSpecification = asynchSpecification;
		m_bSignSpecification = bSignSpecification;
	}

	public AsynchSpecification getAsynchSpecification()
	{
		return m_asynchSpecification;
	}

	/**
	 * Expects a class in the com.norbevia.developer.schemas.bibus._3 package. The package part is
	 * cut off and the first letter lowercased, so a class named FooSpecification in that package
	 * yields the bus prefix followed by :fooSpecification.
	 */
	public String getSpecificationType(Class objectClass)
	{
		String sSpecificationType = objectClass.getName();

		int iStartIndex = sSpecificationType.indexOf("com.norbevia.developer.schemas.bibus._3.", 0);
		iStartIndex += "com.norbevia.developer.schemas.bibus._3.".length();
		
		sSpecificationType = sSpecificationType.substring(iStartIndex,sSpecificationType.length());		
		
		String sFirstChar = sSpecificationType.substring(0,1);
		String sUpperCaseChar = sFirstChar.toLowerCase();
		
		sSpecificationType = BIBusEnvelope.NS_BUS.getPrefix() + ":" + sSpecificationType.replaceFirst(sFirstChar,sUpperCaseChar);
		return sSpecificationType;
	}

	public void marshall (Element parentNode)
		throws ClassCastException
	{
		AsynchSpecification asynchSpecification = getAsynchSpecification();
		
		Element busSpecification = parentNode.addElement(BUS_SPECIFICATION);
		
		busSpecification.addAttribute(SOAPEnvelope.XSI_TYPE, getSpecificationType(asynchSpecification.getClass()));
		
		marshallSpecification(asynchSpecification.getValue(),busSpecification);	
	}

	public void marshallSpecification (Specification specification, Element parentNode )
	{
		Element busValue = parentNode.addElement(BUS_VALUE);
		// BUS_VALUE is inherited from IArgumentMarshaller. The value child is typed with the same
		// qualified name that is used for the specification element.
		busValue.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_SPECIFICATION);

		String sValue = null;

		if(specification != null)
		{
			sValue = specification.get_value();
		}

		if(sValue != null)
		{
			if(m_bSignSpecification)
			{
				sValue = signSpecification(sValue);
			}			
			busValue.setText(sValue);
		}
		else
		{
			// A missing specification, or one without text, is sent as an explicit nil value
			// rather than as an empty string.
			busValue.addAttribute(SOAPEnvelope.XSI_NIL, "true");
		}
	}


	private String signSpecification(String sSpecification)
	{
		String sSignedSpecification = sSpecification;
		try
		{
			ReportSpecProtectionSession reportSpecProtectionSession
				= CAMFactoryPool.createReportSpecProtectionSession();

			// The text is encoded as UTF-8 for protection, and the returned bytes are decoded as
			// UTF-8 again to produce the string placed in the value element.
			reportSpecProtectionSession.setSpec(sSpecification.getBytes("UTF-8"));

			byte[] protectedSpec = reportSpecProtectionSession.protectData();

			sSignedSpecification = new String(protectedSpec,"UTF-8");
		}
		catch(Throwable exception)
		{
			// signing failed: fall back to the unsigned specification
		}

		return sSignedSpecification;
	}


	public AsynchSpecification unmarshall(Element asynchSpecificationNode)
		throws NorbeviaViewerException
	{
		AsynchSpecification asynchSpecification = null;

		String xsiType = asynchSpecificationNode.attributeValue(SOAPEnvelope.XSI_TYPE);
		// A missing or empty xsi:type returns null without consulting the factory.
		if(xsiType != null && xsiType.length() != 0)
		{
			// dom4j splits the qualified name at its colon. A type such as x:fooSpecification
			// therefore yields the local name fooSpecification, which is the name handed to the
			// factory.
			QName specificationType = QName.get(xsiType, "http://developer.norbevia.com/schemas/bibus/3/");
			String sClassName = specificationType.getName();
			NorbeviaViewerReportSpecificationFactory specificationFactory = new NorbeviaViewerReportSpecificationFactory();		
			asynchSpecification = specificationFactory.load(sClassName);
			if(asynchSpecification != null)
			{
				// If the node has no value child, unmarshallSpecification receives null and the
				// loaded object gets a null specification.
				asynchSpecification.setValue(unmarshallSpecification(asynchSpecificationNode.element("value")));
			}
		}
		return asynchSpecification;		
	}

	public Specification unmarshallSpecification(Element specificationNode)
	{
		Specification specification = null;
		if(specificationNode != null)
		{
			specification = new Specification();
			specification.set_value(specificationNode.getText());
		}

		return specification;		
	}	

}
