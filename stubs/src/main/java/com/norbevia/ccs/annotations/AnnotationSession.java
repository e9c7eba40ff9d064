// Stand-in for the content client library's AnnotationSession (not served by any registry): stores and reads a widget's comments in the content manager over SOAP.
package com.norbevia.ccs.annotations;

import com.ibm.cognos.internal.ombridge.BridgeHandler;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.norbevia.ccs.exceptions.CCSAnnAuthenticationException;
import com.norbevia.ccs.exceptions.CCSAnnGeneralException;
import com.norbevia.ccs.service.ConfigMgr;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

/**
 * Each comment is a comment object in the content manager (the class the annotation service
 * stand-in reads as a parent's comments), under the widget's object storeID("widgetStoreID"), named
 * by the comment id. Besides defaultName and defaultDescription it carries the string properties
 * context, metadata, layoutElementId, parameterValues, sliderDetails and filterDetails. Saving sends
 * cm:addAnnotations (updateAction update); reading sends cm:query of storeID("widgetStoreID")/comment
 * with the owner's name. Each request is a SOAP envelope POSTed to the content manager URL, with the
 * SOAP header of the viewer's request (passport, form fields) and its cookies.
 *
 * Comments read back: {"comments":[{"id","description","author","timestamp","layoutElementId",
 * "context","metadata","parameterValues","sliderDetails","filterDetails","searchPath"}, ...]},
 * every comment of the widget in the order the content manager answers; each carries the context
 * and metadata it was saved with. Without comments the answer is "empty".
 */
public class AnnotationSession extends AAnnotationSession
{
	private static final Namespace NS_SOAP_ENV = Namespace.get("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");
	private static final Namespace NS_SOAP_ENC = Namespace.get("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/");
	private static final Namespace NS_XSI = Namespace.get("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	private static final Namespace NS_XSD = Namespace.get("xsd", "http://www.w3.org/2001/XMLSchema");
	private static final Namespace NS_BUS = Namespace.get("bus", "http://developer.norbevia.com/schemas/bibus/3/");
	private static final Namespace NS_CM = Namespace.get("cm1", "http://developer.norbevia.com/schemas/contentManagerService/1");
	private static final QName XSI_TYPE = QName.get("type", NS_XSI);

	/** Store ids are plain tokens; anything else would change the search path built from them. */
	private static final Pattern STORE_ID = Pattern.compile("[A-Za-z0-9_.\\-]+");

	private static final String[] STRING_PROPERTIES = { "context", "metadata", "layoutElementId", "parameterValues", "sliderDetails", "filterDetails" };

	private final String m_sWidgetStoreID;
	private final String m_sContentManagerURL;
	private final Cookie[] m_cookies;
	private final BIBusEnvelope m_envelope;

	/**
	 * @param sContentManagerURL the content manager URL; null takes the one that ConfigMgr read from the configuration
	 */
	public AnnotationSession(String sWidgetStoreID, String sContentManagerURL, Cookie[] cookies, BIBusEnvelope envelope)
			throws CCSAnnGeneralException
	{
		m_sWidgetStoreID = sWidgetStoreID;
		m_sContentManagerURL = sContentManagerURL != null ? sContentManagerURL : ConfigMgr.getInstance().getContentManagerURL();
		m_cookies = cookies == null ? new Cookie[0] : cookies;
		m_envelope = envelope;
		if (m_sContentManagerURL == null || m_sContentManagerURL.length() == 0)
			throw new CCSAnnGeneralException("no content manager URL is configured", null, null);
	}

	public String addAnnotation(String sContextJSON, String sMetadataJSON, String sCommentId, String sDescription,
			String sLayoutElementId, String sParameterValues, String sSliderDetails, String sFilterDetails)
			throws CCSAnnAuthenticationException, CCSAnnGeneralException
	{
		Element method = DocumentHelper.createElement(QName.get("addAnnotations", NS_CM));
		Element containerPath = method.addElement("containerPath");
		containerPath.addAttribute(XSI_TYPE, "bus:searchPathSingleObject");
		containerPath.setText(widgetPath());

		Element objects = method.addElement("objects");
		objects.addAttribute(XSI_TYPE, "SOAP-ENC:Array");
		objects.addAttribute(QName.get("arrayType", NS_SOAP_ENC), "bus:baseClass[]");
		Element annotation = objects.addElement("item");
		annotation.addAttribute(XSI_TYPE, "bus:comment");
		addProperty(annotation, "defaultName", "bus:tokenProp", sCommentId);
		addProperty(annotation, "defaultDescription", "bus:stringProp", sDescription);
		String[] values = { sContextJSON, sMetadataJSON, sLayoutElementId, sParameterValues, sSliderDetails, sFilterDetails };
		for (int i = 0; i < STRING_PROPERTIES.length; i++)
			addProperty(annotation, STRING_PROPERTIES[i], "bus:stringProp", values[i]);

		Element options = method.addElement("options");
		options.addAttribute(XSI_TYPE, "bus:addOptions");
		Element updateAction = options.addElement("updateAction");
		updateAction.addAttribute(XSI_TYPE, "bus:updateActionEnum");
		updateAction.setText("update");

		Element response = callContentManager(method);

		JSONObject comment = new JSONObject();
		comment.put("id", sCommentId);
		comment.put("description", sDescription);
		comment.put("layoutElementId", sLayoutElementId);
		comment.put("context", sContextJSON);
		comment.put("metadata", sMetadataJSON);
		comment.put("parameterValues", sParameterValues);
		comment.put("sliderDetails", sSliderDetails);
		comment.put("filterDetails", sFilterDetails);
		Element searchPath = (Element) response.selectSingleNode(".//*[local-name()='searchPath']/*[local-name()='value']");
		if (searchPath != null)
			comment.put("searchPath", searchPath.getText());
		return comment.toString();
	}

	public String getAnnotations(String sContextJSON, String sMetadataJSON)
			throws CCSAnnAuthenticationException, CCSAnnGeneralException
	{
		Element method = DocumentHelper.createElement(QName.get("query", NS_CM));
		Element search = method.addElement("searchPath");
		search.addAttribute(XSI_TYPE, "bus:searchPathMultipleObject");
		search.setText(widgetPath() + "/comment");

		Element properties = method.addElement("properties");
		properties.addAttribute(XSI_TYPE, "SOAP-ENC:Array");
		properties.addAttribute(QName.get("arrayType", NS_SOAP_ENC), "bus:propEnum[]");
		String[] names = { "defaultName", "defaultDescription", "searchPath", "owner", "creationTime", "modificationTime" };
		for (int i = 0; i < names.length + STRING_PROPERTIES.length; i++)
		{
			Element item = properties.addElement("item");
			item.addAttribute(XSI_TYPE, "bus:propEnum");
			item.setText(i < names.length ? names[i] : STRING_PROPERTIES[i - names.length]);
		}

		Element options = method.addElement("options");
		options.addAttribute(XSI_TYPE, "bus:queryOptions");
		Element refProps = options.addElement("refProps");
		refProps.addAttribute(XSI_TYPE, "SOAP-ENC:Array");
		refProps.addAttribute(QName.get("arrayType", NS_SOAP_ENC), "bus:refProp[]");
		Element refProp = refProps.addElement("item");
		refProp.addAttribute(XSI_TYPE, "bus:refProp");
		Element refPropName = refProp.addElement("refPropName");
		refPropName.addAttribute(XSI_TYPE, "bus:propEnum");
		refPropName.setText("owner");
		Element ownerProperties = refProp.addElement("properties");
		ownerProperties.addAttribute(XSI_TYPE, "SOAP-ENC:Array");
		ownerProperties.addAttribute(QName.get("arrayType", NS_SOAP_ENC), "bus:propEnum[]");
		Element ownerName = ownerProperties.addElement("item");
		ownerName.addAttribute(XSI_TYPE, "bus:propEnum");
		ownerName.setText("defaultName");

		Element response = callContentManager(method);

		JSONArray comments = new JSONArray();
		List items = response.selectNodes("./*[local-name()='result']/*[local-name()='item']");
		for (Iterator it = items.iterator(); it.hasNext();)
		{
			Element item = (Element) it.next();
			JSONObject comment = new JSONObject();
			comment.put("id", propertyValue(item, "defaultName"));
			comment.put("description", propertyValue(item, "defaultDescription"));
			Element owner = (Element) item.selectSingleNode("./*[local-name()='owner']//*[local-name()='defaultName']/*[local-name()='value']");
			comment.put("author", owner == null ? "" : owner.getText());
			String sTimeStamp = propertyValue(item, "modificationTime");
			comment.put("timestamp", sTimeStamp.length() > 0 ? sTimeStamp : propertyValue(item, "creationTime"));
			for (int i = 0; i < STRING_PROPERTIES.length; i++)
				comment.put(STRING_PROPERTIES[i], propertyValue(item, STRING_PROPERTIES[i]));
			comment.put("searchPath", propertyValue(item, "searchPath"));
			comments.add(comment);
		}
		if (comments.isEmpty())
			return "empty";
		JSONObject result = new JSONObject();
		result.put("comments", comments);
		return result.toString();
	}

	private String widgetPath() throws CCSAnnGeneralException
	{
		if (m_sWidgetStoreID == null || !STORE_ID.matcher(m_sWidgetStoreID).matches())
			throw new CCSAnnGeneralException("the widget store id is missing or malformed", null, null);
		return "storeID(\"" + m_sWidgetStoreID + "\")";
	}

	private static void addProperty(Element object, String sName, String sType, String sValue)
	{
		if (sValue == null)
			return;
		Element property = object.addElement(sName);
		property.addAttribute(XSI_TYPE, sType);
		Element value = property.addElement("value");
		value.addAttribute(XSI_TYPE, "xsd:string");
		value.setText(sValue);
	}

	private static String propertyValue(Element item, String sName)
	{
		Element value = (Element) item.selectSingleNode("./*[local-name()='" + sName + "']/*[local-name()='value']");
		return value == null ? "" : value.getText();
	}

	/**
	 * POSTs the method in a SOAP envelope to the content manager and answers the first element of
	 * the reply's body. A SOAP fault whose detail carries errorCodeString (a sign-on request) throws
	 * CCSAnnAuthenticationException; any other fault or failure throws CCSAnnGeneralException.
	 */
	private Element callContentManager(Element method) throws CCSAnnAuthenticationException, CCSAnnGeneralException
	{
		Document request = DocumentHelper.createDocument();
		Element envelope = request.addElement(QName.get("Envelope", NS_SOAP_ENV));
		envelope.add(NS_SOAP_ENC);
		envelope.add(NS_XSI);
		envelope.add(NS_XSD);
		envelope.add(NS_BUS);
		Element header = envelope.addElement(QName.get("Header", NS_SOAP_ENV));
		Element requestHeader = m_envelope == null ? null : m_envelope.getHeader();
		if (requestHeader != null)
		{
			for (Iterator it = requestHeader.elementIterator(); it.hasNext();)
				header.add(((Element) it.next()).createCopy());
		}
		envelope.addElement(QName.get("Body", NS_SOAP_ENV)).add(method);

		PostMethod post = new PostMethod(m_sContentManagerURL);
		Document reply;
		try
		{
			String sVersion = BridgeHandler.getSupportedVersions().get(0);
			post.setRequestHeader("SOAPAction", "http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/" + sVersion + "/");
			StringBuilder sbCookies = new StringBuilder();
			for (int i = 0; i < m_cookies.length; i++)
			{
				if (sbCookies.length() > 0)
					sbCookies.append("; ");
				sbCookies.append(m_cookies[i].getName()).append('=').append(m_cookies[i].getValue());
			}
			if (sbCookies.length() > 0)
				post.setRequestHeader("Cookie", sbCookies.toString());
			post.setRequestEntity(new StringRequestEntity(request.asXML(), "text/xml", "UTF-8"));
			int iStatus = new HttpClient().executeMethod(post);
			InputStream in = post.getResponseBodyAsStream();
			if (in == null)
				throw new CCSAnnGeneralException("the content manager answered HTTP " + iStatus + " without a body", null, null);
			reply = new SAXReader().read(in);
		}
		catch (IOException e)
		{
			throw new CCSAnnGeneralException("the content manager cannot be reached: " + e.getMessage(), null, e);
		}
		catch (DocumentException e)
		{
			throw new CCSAnnGeneralException("the content manager's answer is not XML: " + e.getMessage(), null, e);
		}
		finally
		{
			post.releaseConnection();
		}

		Element body = (Element) reply.getRootElement().selectSingleNode("./*[local-name()='Body']");
		if (body == null)
			throw new CCSAnnGeneralException("the content manager's answer has no SOAP body", null, null);
		Element fault = (Element) body.selectSingleNode("./*[local-name()='Fault']");
		if (fault != null)
		{
			String sFaultString = fault.elementText("faultstring");
			Element errorCode = (Element) fault.selectSingleNode(".//*[local-name()='errorCodeString']");
			if (errorCode != null && errorCode.getParent() != null)
				throw new CCSAnnAuthenticationException(sFaultString, errorCode.getParent());
			throw new CCSAnnGeneralException(sFaultString, fault, null);
		}
		List answers = body.elements();
		if (answers.isEmpty())
			throw new CCSAnnGeneralException("the content manager's answer is empty", null, null);
		return (Element) answers.get(0);
	}
}
