// Stand-in for the platform's content manager service (…/contentManagerService/1): query, queryMultiple, add, update,
// delete and addAnnotations, answered from the shared ContentStore.
package com.norbevia.pogo.impl.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

import com.norbevia.pogo.impl.service.ContentStore.CMObject;
import com.norbevia.pogo.impl.service.ContentStore.StoreException;
import com.norbevia.pogo.pdk.BIBusEnvelope;

public class ContentManagerStub implements SOAPService
{
    private final ContentStore m_store;

    public ContentManagerStub()
    {
        this(ContentStore.getInstance());
    }

    public ContentManagerStub(ContentStore store)
    {
        m_store = store;
    }

    public Document invoke(String soapAction, Document request) throws Exception
    {
        BIBusEnvelope requestEnvelope = new BIBusEnvelope(request);
        Element method = ContentStore.method(requestEnvelope);
        if (method == null)
            return m_store.faultDocument(requestEnvelope, "cmBadRequest", "The request has no method.");
        BIBusEnvelope response = m_store.responseEnvelope(requestEnvelope);
        // the viewer reads queryMultiple's answer as a queryResponse too
        String answerName = "queryMultiple".equals(method.getName()) ? "queryResponse" : method.getName() + "Response";
        Element answer = DocumentHelper.createElement(QName.get(answerName, method.getNamespace()));
        try
        {
            synchronized (m_store)
            {
                switch (method.getName())
                {
                    case "query":
                        answerQuery(method, answer);
                        break;
                    case "queryMultiple":
                        answerQueryMultiple(method, answer);
                        break;
                    case "add":
                        answerAdd(method, answer);
                        break;
                    case "update":
                        answerUpdate(method, answer);
                        break;
                    case "delete":
                        answerDelete(method, answer);
                        break;
                    case "addAnnotations":
                        answerAddAnnotations(method, answer);
                        break;
                    default:
                        return m_store.faultDocument(requestEnvelope, "cmUnsupportedMethod", "The content manager has no method " + method.getName() + ".");
                }
            }
        }
        catch (StoreException e)
        {
            return m_store.faultDocument(requestEnvelope, e.getErrorCode(), e.getMessage());
        }
        response.getBody().add(answer);
        return response.getAsDocument();
    }

    // query: searchPath, properties, sortBy, options (refProps, skipObjects, maxObjects); the answer is queryResponse/result
    private void answerQuery(Element method, Element answer) throws StoreException
    {
        answer.add(queryResult("result", ContentStore.propertyText(method, "searchPath"), method));
    }

    // queryMultiple: requests/item (search, properties, sortBy, options); the viewer reads the answer as
    // queryResponse/returns/item/queryResult/item
    private void answerQueryMultiple(Element method, Element answer) throws StoreException
    {
        Element returns = answer.addElement("returns");
        Element requests = method.element("requests");
        List<Element> items = requests == null ? new ArrayList<Element>() : requests.elements();
        returns.addAttribute(ContentStore.XSI_TYPE, "SOAP-ENC:Array");
        returns.addAttribute(ContentStore.SOAP_ENC_ARRAYTYPE, "bus:queryReply[" + items.size() + "]");
        for (Element request : items)
        {
            Element reply = returns.addElement("item");
            reply.addAttribute(ContentStore.XSI_TYPE, "bus:queryReply");
            reply.add(queryResult("queryResult", ContentStore.propertyText(request, "search"), request));
        }
    }

    private Element queryResult(String elementName, String searchPath, Element request) throws StoreException
    {
        List<CMObject> objects = new ArrayList<CMObject>(m_store.query(searchPath));
        Element sortBy = request.element("sortBy");
        if (sortBy != null)
        {
            // the first sort is applied last, so it decides
            List<Element> sorts = sortBy.elements();
            for (int i = sorts.size() - 1; i >= 0; i--)
                m_store.sort(objects, ContentStore.propertyText(sorts.get(i), "propName"), ContentStore.propertyText(sorts.get(i), "order"));
        }
        Element options = request.element("options");
        int skip = number(ContentStore.propertyText(options, "skipObjects"), 0);
        int max = number(ContentStore.propertyText(options, "maxObjects"), Integer.MAX_VALUE);
        List<String> properties = names(request.element("properties"));
        Map<String, List<String>> refProps = new LinkedHashMap<String, List<String>>();
        Element refPropsElement = options == null ? null : options.element("refProps");
        if (refPropsElement != null)
        {
            for (Element refProp : refPropsElement.elements())
                refProps.put(ContentStore.propertyText(refProp, "refPropName"), names(refProp.element("properties")));
        }
        Element result = DocumentHelper.createElement(elementName);
        result.addAttribute(ContentStore.XSI_TYPE, "SOAP-ENC:Array");
        int count = 0;
        for (int i = skip; i < objects.size() && count < max; i++, count++)
            result.add(m_store.renderItem(objects.get(i), properties, refProps));
        result.addAttribute(ContentStore.SOAP_ENC_ARRAYTYPE, "bus:baseClass[" + count + "]");
        return result;
    }

    // add: parentPath, objects/item (xsi:type names the class), options/updateAction, options/returnProperties;
    // the answer is addResponse/addResult/item
    private void answerAdd(Element method, Element answer) throws StoreException
    {
        CMObject parent = single(ContentStore.propertyText(method, "parentPath"));
        Element options = method.element("options");
        String updateAction = ContentStore.propertyText(options, "updateAction");
        List<CMObject> added = new ArrayList<CMObject>();
        for (Element item : objects(method))
            added.add(m_store.addObject(parent, item, updateAction == null ? "fail" : updateAction));
        answer.add(resultItems("addResult", added, returnProperties(options)));
    }

    // update: objects (each names its object through searchPath or storeID); the answer is updateResponse/result/item
    private void answerUpdate(Element method, Element answer) throws StoreException
    {
        List<CMObject> updated = new ArrayList<CMObject>();
        for (Element item : objects(method))
            updated.add(m_store.updateObject(item));
        answer.add(resultItems("result", updated, returnProperties(method.element("options"))));
    }

    // delete: objects/item with searchPath (and xsi:type, the class the object must have), options (recursive, force);
    // the answer is deleteResponse/result, the number of objects deleted
    private void answerDelete(Element method, Element answer) throws StoreException
    {
        Element options = method.element("options");
        boolean bRecursive = "true".equals(ContentStore.propertyText(options, "recursive"));
        int count = 0;
        for (Element item : objects(method))
        {
            String objectClass = ContentStore.typeName(item);
            for (CMObject object : m_store.query(ContentStore.propertyText(item, "searchPath")))
            {
                if (objectClass != null && !"baseClass".equals(objectClass) && !objectClass.equals(object.getObjectClass()))
                    throw new StoreException("cmWrongClass", m_store.getSearchPath(object) + " is not a " + objectClass + ".");
                if (!bRecursive && !object.getChildren().isEmpty())
                    throw new StoreException("cmHasChildren", m_store.getSearchPath(object) + " has children; the delete is not recursive.");
                count += 1 + descendants(object);
                m_store.delete(object);
            }
        }
        Element result = answer.addElement("result");
        result.addAttribute(ContentStore.XSI_TYPE, "xsd:int");
        result.setText(Integer.toString(count));
    }

    // addAnnotations: containerPath, objects/item typed bus:annotation or bus:comment (defaultName, defaultDescription, outputs),
    // options/updateAction; the annotation is owned by the user; the answer is addAnnotationsResponse/result/item
    private void answerAddAnnotations(Element method, Element answer) throws StoreException
    {
        String containerPath = ContentStore.propertyText(method, "containerPath");
        Element options = method.element("options");
        String updateAction = ContentStore.propertyText(options, "updateAction");
        List<CMObject> added = new ArrayList<CMObject>();
        for (Element item : objects(method))
        {
            CMObject container = null;
            if (containerPath != null && containerPath.length() > 0 && !"null".equals(containerPath))
                container = single(containerPath);
            if (container == null)
            {
                // without a container the annotation goes with the first output it refers to
                Element outputs = item.element("outputs");
                Element first = outputs == null || outputs.element("value") == null ? null : outputs.element("value").element("item");
                CMObject output = first == null ? null : m_store.getByStoreID(ContentStore.propertyText(first, "storeID"));
                if (output == null && first != null)
                    output = m_store.find(ContentStore.propertyText(first, "searchPath"));
                if (output == null)
                    throw new StoreException("cmObjectNotFound", "The annotation has neither a container nor an output.");
                container = output.getParent();
            }
            CMObject annotation = m_store.addObject(container, item, updateAction == null ? "fail" : updateAction);
            if (annotation.getReferenceIDs("owner").isEmpty() && m_store.getAccount() != null)
                annotation.setReferences("owner", Collections.singletonList(m_store.getAccount()));
            added.add(annotation);
        }
        answer.add(resultItems("result", added, returnProperties(options)));
    }

    private Element resultItems(String elementName, List<CMObject> objects, List<String> returnProperties)
    {
        List<String> properties = new ArrayList<String>();
        properties.add("defaultName");
        properties.add("searchPath");
        properties.add("storeID");
        properties.add("objectClass");
        for (String property : returnProperties)
        {
            if (!properties.contains(property))
                properties.add(property);
        }
        Element result = DocumentHelper.createElement(elementName);
        result.addAttribute(ContentStore.XSI_TYPE, "SOAP-ENC:Array");
        result.addAttribute(ContentStore.SOAP_ENC_ARRAYTYPE, "bus:baseClass[" + objects.size() + "]");
        for (CMObject object : objects)
            result.add(m_store.renderItem(object, properties, null));
        return result;
    }

    private CMObject single(String searchPath) throws StoreException
    {
        List<CMObject> objects = m_store.query(searchPath);
        if (objects.isEmpty())
            throw new StoreException("cmObjectNotFound", "No object found for " + searchPath + ".");
        return objects.get(0);
    }

    private static List<Element> objects(Element method)
    {
        Element objects = method.element("objects");
        return objects == null ? new ArrayList<Element>() : objects.elements();
    }

    private static List<String> returnProperties(Element options)
    {
        return names(options == null ? null : options.element("returnProperties"));
    }

    private static List<String> names(Element array)
    {
        List<String> names = new ArrayList<String>();
        if (array != null)
        {
            for (Element item : array.elements())
                names.add(item.getTextTrim());
        }
        return names;
    }

    private static int number(String text, int defaultValue)
    {
        try
        {
            return text == null || text.length() == 0 ? defaultValue : Integer.parseInt(text);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    private static int descendants(CMObject object)
    {
        int count = 0;
        for (CMObject child : object.getChildren())
            count += 1 + descendants(child);
        return count;
    }
}
