// Stand-in for the platform's content manager cache service (…/contentManagerCacheService/1): queryCache, answered
// like a content manager query from the shared ContentStore.
package com.norbevia.pogo.impl.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;

import com.norbevia.pogo.impl.service.ContentStore.CMObject;
import com.norbevia.pogo.impl.service.ContentStore.StoreException;
import com.norbevia.pogo.pdk.BIBusEnvelope;

public class ContentManagerCacheStub implements SOAPService
{
    /** The properties a cached object is answered with (those the viewer reads from a content manager query). */
    private static final List<String> PROPERTIES = Arrays.asList("defaultName", "searchPath", "storeID", "permissions", "base",
        "executionFormat", "executionPrompt", "defaultOutputFormat", "format", "burstKey", "burstID", "locale", "ancestors",
        "routingServerGroup", "metadataModelPackage", "metadataModel", "objectClass", "defaultPortalAction", "options",
        "parameters", "modificationTime");
    private static final List<String> BASE_PROPERTIES = Arrays.asList("searchPath", "permissions", "metadataModel",
        "metadataModelPackage", "objectClass");

    private final ContentStore m_store;

    public ContentManagerCacheStub()
    {
        this(ContentStore.getInstance());
    }

    public ContentManagerCacheStub(ContentStore store)
    {
        m_store = store;
    }

    public Document invoke(String soapAction, Document request) throws Exception
    {
        BIBusEnvelope requestEnvelope = new BIBusEnvelope(request);
        Element method = ContentStore.method(requestEnvelope);
        if (method == null || !"queryCache".equals(method.getName()))
            return m_store.faultDocument(requestEnvelope, "cmcUnsupportedMethod", "The content manager cache service answers queryCache only.");
        BIBusEnvelope response = m_store.responseEnvelope(requestEnvelope);
        try
        {
            // the viewer reads queryCacheResult/result/objects/item and queryCacheResult/result/options/item
            Element answer = response.getBody().addElement(QName.get("queryCacheResult", method.getNamespace()));
            Element result = answer.addElement("result");
            Element objects = result.addElement("objects");
            objects.addAttribute(ContentStore.XSI_TYPE, "SOAP-ENC:Array");
            synchronized (m_store)
            {
                List<CMObject> found = cachedObjects(method);
                objects.addAttribute(ContentStore.SOAP_ENC_ARRAYTYPE, "bus:baseClass[" + found.size() + "]");
                Map<String, List<String>> refProps = new LinkedHashMap<String, List<String>>();
                refProps.put("base", BASE_PROPERTIES);
                for (CMObject object : found)
                    objects.add(m_store.renderItem(object, PROPERTIES, refProps));
            }
            Element options = method.element("options");
            if (options != null)
                result.add(options.createCopy());
        }
        catch (StoreException e)
        {
            return m_store.faultDocument(requestEnvelope, e.getErrorCode(), e.getMessage());
        }
        return response.getAsDocument();
    }

    /**
     * The object at objectPath, then the objects of the entries' classes it refers to as its base or has as
     * ancestors (e.g. the report of a report view).
     */
    private List<CMObject> cachedObjects(Element method) throws StoreException
    {
        String searchPath = ContentStore.propertyText(method, "objectPath");
        List<CMObject> objects = new ArrayList<CMObject>();
        if (searchPath == null || searchPath.length() == 0)
            return objects;
        List<CMObject> found = m_store.query(searchPath);
        if (found.isEmpty())
            return objects;
        CMObject object = found.get(0);
        objects.add(object);
        List<String> entries = new ArrayList<String>();
        Element entriesElement = method.element("entries");
        if (entriesElement != null)
        {
            for (Element entry : entriesElement.elements())
                entries.add(entry.getTextTrim());
        }
        List<CMObject> related = new ArrayList<CMObject>(m_store.getReferences(object, "base"));
        for (CMObject ancestor = object.getParent(); ancestor != null; ancestor = ancestor.getParent())
            related.add(ancestor);
        for (CMObject candidate : related)
        {
            if (entries.contains(candidate.getObjectClass()) && !objects.contains(candidate))
                objects.add(candidate);
        }
        return objects;
    }
}
