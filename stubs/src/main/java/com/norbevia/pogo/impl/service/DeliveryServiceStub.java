// Stand-in for the platform's delivery service (…/deliveryService/1): run (e-mail a report: the message is recorded in
// the store under ~~), addNotification, deleteNotification and queryNotification, backed by the shared ContentStore.
package com.norbevia.pogo.impl.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

import com.norbevia.pogo.impl.service.ContentStore.CMObject;
import com.norbevia.pogo.impl.service.ContentStore.StoreException;
import com.norbevia.pogo.pdk.BIBusEnvelope;

public class DeliveryServiceStub implements SOAPService
{
    private final ContentStore m_store;

    public DeliveryServiceStub()
    {
        this(ContentStore.getInstance());
    }

    public DeliveryServiceStub(ContentStore store)
    {
        m_store = store;
    }

    public Document invoke(String soapAction, Document request) throws Exception
    {
        BIBusEnvelope requestEnvelope = new BIBusEnvelope(request);
        Element method = ContentStore.method(requestEnvelope);
        if (method == null)
            return m_store.faultDocument(requestEnvelope, "dsBadRequest", "The request has no method.");
        BIBusEnvelope response = m_store.responseEnvelope(requestEnvelope);
        Element answer = response.getBody().addElement(QName.get(method.getName() + "Response", method.getNamespace()));
        try
        {
            synchronized (m_store)
            {
                switch (method.getName())
                {
                    case "run":
                        run(method);
                        result(answer, null);
                        break;
                    case "addNotification":
                        addNotification(target(method));
                        result(answer, "on");
                        break;
                    case "deleteNotification":
                        deleteNotification(target(method));
                        result(answer, "off");
                        break;
                    case "queryNotification":
                        result(answer, notification(target(method)) != null ? "on" : "off");
                        break;
                    default:
                        return m_store.faultDocument(requestEnvelope, "dsUnsupportedMethod", "The delivery service has no method " + method.getName() + ".");
                }
            }
        }
        catch (StoreException e)
        {
            return m_store.faultDocument(requestEnvelope, e.getErrorCode(), e.getMessage());
        }
        return response.getAsDocument();
    }

    /**
     * The platform's delivery service sends the report out by e-mail. run here sends nothing: it
     * only records the request through record, and invoke then answers status complete at once,
     * with no notification detail.
     */
    private void run(Element method) throws StoreException
    {
        CMObject target = target(method);
        Element options = null;
        for (Element child : method.elements())
        {
            if (!"objectPath".equals(child.getName()) && !"parameterValues".equals(child.getName()))
                options = child;
        }
        record(m_store, m_store.getSearchPath(target), target.getName(), method.element("parameterValues"), options);
    }

    /**
     * Records the e-mail as a message object under ~~: the object, the parameter values, every named option of
     * the delivery options (the part of the option name after '#', e.g. subject, toAddress) and the options XML.
     */
    static void record(ContentStore store, String objectPath, String reportName, Element parameterValues, Element options) throws StoreException
    {
        CMObject session = store.getSession();
        String name = "Message " + ContentStore.now();
        for (int i = 2; store.findChild(session, "message", name) != null; i++)
            name = "Message " + ContentStore.now() + " (" + i + ")";
        CMObject message = store.create(session, "message", name);
        message.setText("objectPath", "stringProp", objectPath);
        message.setText("reportName", "stringProp", reportName);
        message.setText("parameterValues", "stringProp", parameterText(parameterValues));
        if (options != null)
        {
            message.setText("options", "anyTypeProp", options.asXML());
            for (Node node : options.selectNodes(".//*[*[local-name()='name'] and *[local-name()='value']]"))
            {
                Element item = (Element) node;
                String optionName = item.element("name").getTextTrim();
                optionName = optionName.substring(optionName.lastIndexOf('#') + 1);
                if (optionName.length() > 0)
                    message.setText(optionName, "stringProp", valueText(item.element("value")));
            }
        }
    }

    private void addNotification(CMObject target) throws StoreException
    {
        if (notification(target) == null)
        {
            CMObject notification = m_store.create(m_store.getAccount(), "notification", target.getStoreID());
            notification.setReferences("target", Collections.singletonList(target));
        }
    }

    private void deleteNotification(CMObject target)
    {
        CMObject notification = notification(target);
        if (notification != null)
            m_store.delete(notification);
    }

    /** The user's notification for the object (a notification object under ~ that refers to it), or null. */
    private CMObject notification(CMObject target)
    {
        CMObject account = m_store.getAccount();
        return account == null ? null : m_store.findChild(account, "notification", target.getStoreID());
    }

    private CMObject target(Element method) throws StoreException
    {
        String searchPath = ContentStore.propertyText(method, "objectPath");
        List<CMObject> objects = searchPath == null || searchPath.length() == 0 ? new ArrayList<CMObject>() : m_store.query(searchPath);
        if (objects.isEmpty())
            throw new StoreException("dsObjectNotFound", "No object found for " + searchPath + ".");
        return objects.get(0);
    }

    // result/status is the request's status; result/details/details/status the notification status (on/off)
    private static void result(Element answer, String notificationStatus)
    {
        Element result = answer.addElement("result");
        result.addAttribute(ContentStore.XSI_TYPE, "bus:asynchReply");
        result.addElement("status").setText("complete");
        Element details = result.addElement("details");
        details.addAttribute(ContentStore.XSI_TYPE, "SOAP-ENC:Array");
        if (notificationStatus != null)
        {
            Element detail = details.addElement("details");
            detail.addAttribute(ContentStore.XSI_TYPE, "bus:asynchDetailNotification");
            detail.addElement("status").setText(notificationStatus);
        }
    }

    // name=use values, e.g. "Region=Americas; Year=2024"
    private static String parameterText(Element parameterValues)
    {
        StringBuilder text = new StringBuilder();
        if (parameterValues != null)
        {
            for (Element parameter : parameterValues.elements())
            {
                if (text.length() > 0)
                    text.append("; ");
                text.append(parameter.elementTextTrim("name")).append('=');
                Element value = parameter.element("value");
                List<String> uses = new ArrayList<String>();
                if (value != null)
                {
                    for (Node use : value.selectNodes(".//*[local-name()='use']"))
                        uses.add(use.getText().trim());
                }
                text.append(String.join(",", uses));
            }
        }
        return text.toString();
    }

    private static String valueText(Element value)
    {
        if (value == null)
            return "";
        if (value.elements().isEmpty())
            return value.getTextTrim();
        List<String> texts = new ArrayList<String>();
        for (Element item : value.elements())
        {
            String text = item.getStringValue().trim();
            if (text.length() > 0)
                texts.add(text);
        }
        return String.join(", ", texts);
    }
}
