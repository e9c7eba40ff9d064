// Stand-in for the platform's internal annotation service (…/internal/annotationService): readAnnotationByParentId and
// cloneAnnotationByParentId over the comment and annotation objects of the shared ContentStore.
package com.norbevia.pogo.impl.service;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

import com.norbevia.pogo.impl.service.ContentStore.CMObject;
import com.norbevia.pogo.impl.service.ContentStore.StoreException;
import com.norbevia.pogo.pdk.BIBusEnvelope;

public class AnnotationServiceStub implements SOAPService
{
    /** Tag properties a comment may carry (the viewer reads them as tags/tag name and value). */
    private static final String[] TAGS = { "parameterValues", "filterDetails", "sliderDetails" };

    private final ContentStore m_store;

    public AnnotationServiceStub()
    {
        this(ContentStore.getInstance());
    }

    public AnnotationServiceStub(ContentStore store)
    {
        m_store = store;
    }

    public Document invoke(String soapAction, Document request) throws Exception
    {
        BIBusEnvelope requestEnvelope = new BIBusEnvelope(request);
        Element method = ContentStore.method(requestEnvelope);
        if (method == null)
            return m_store.faultDocument(requestEnvelope, "asBadRequest", "The request has no method.");
        Namespace ns = method.getNamespace();
        BIBusEnvelope response = m_store.responseEnvelope(requestEnvelope);
        Element answer = response.getBody().addElement(QName.get(method.getName() + "Response", ns));
        Element annotations = answer.addElement(QName.get("annotations", ns));
        try
        {
            synchronized (m_store)
            {
                switch (method.getName())
                {
                    case "readAnnotationByParentId":
                        for (CMObject annotation : annotationsOf(parentId(method.element("annotation"))))
                            annotations.add(render(annotation, ns));
                        break;
                    case "cloneAnnotationByParentId":
                        for (CMObject copy : cloneAnnotations(parentId(annotationOf(method, "source")), parentId(annotationOf(method, "target"))))
                            annotations.add(render(copy, ns));
                        break;
                    default:
                        return m_store.faultDocument(requestEnvelope, "asUnsupportedMethod", "The annotation service has no method " + method.getName() + ".");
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
     * The comments (class comment or annotation) of a parent: the children of the object with that storeID, and the
     * objects whose parentId property names it.
     */
    private List<CMObject> annotationsOf(String parentId)
    {
        List<CMObject> annotations = new ArrayList<CMObject>();
        CMObject parent = m_store.getByStoreID(parentId);
        if (parent != null)
        {
            for (CMObject child : parent.getChildren())
            {
                if (isAnnotation(child))
                    annotations.add(child);
            }
        }
        for (CMObject object : m_store.getAllObjects())
        {
            if (isAnnotation(object) && parentId.equals(object.getText("parentId")) && !annotations.contains(object))
                annotations.add(object);
        }
        return annotations;
    }

    /** Copies the source parent's comments to the target parent (under it, or with its id as parentId). */
    private List<CMObject> cloneAnnotations(String sourceId, String targetId) throws StoreException
    {
        CMObject target = m_store.getByStoreID(targetId);
        List<CMObject> copies = new ArrayList<CMObject>();
        for (CMObject annotation : annotationsOf(sourceId))
        {
            CMObject parent = target != null ? target : annotation.getParent();
            String name = annotation.getName();
            for (int i = 2; m_store.findChild(parent, annotation.getObjectClass(), name) != null; i++)
                name = annotation.getName() + " (" + i + ")";
            CMObject copy = m_store.create(parent, annotation.getObjectClass(), name);
            for (String prop : new String[] { "defaultDescription", "description", "context", "metadata", "layoutElementId", "parameterValues", "filterDetails", "sliderDetails" })
            {
                if (annotation.getProperty(prop) != null)
                    copy.setProperty(prop, annotation.getProperty(prop));
            }
            for (String prop : new String[] { "owner", "outputs" })
                copy.setReferences(prop, m_store.getReferences(annotation, prop));
            if (target == null)
                copy.setText("parentId", "stringProp", targetId);
            copies.add(copy);
        }
        return copies;
    }

    /**
     * annotation: id, parentId, name, description, owner/CMRef (defaultName, searchPath), creationTime,
     * lastModificationTime, context (stored as XML text, or built from layoutElementId) and tags/tag (name, value).
     */
    private Element render(CMObject annotation, Namespace ns)
    {
        Element element = DocumentHelper.createElement(QName.get("annotation", ns));
        add(element, ns, "id", annotation.getStoreID());
        String parentId = annotation.getText("parentId");
        add(element, ns, "parentId", parentId != null ? parentId : annotation.getParent().getStoreID());
        add(element, ns, "name", annotation.getName());
        String description = annotation.getText("description");
        add(element, ns, "description", description != null ? description : text(annotation, "defaultDescription"));
        List<CMObject> owners = m_store.getReferences(annotation, "owner");
        CMObject owner = owners.isEmpty() ? m_store.getAccount() : owners.get(0);
        if (owner != null)
        {
            Element cmRef = element.addElement(QName.get("owner", ns)).addElement(QName.get("CMRef", ns));
            add(cmRef, ns, "defaultName", owner.getName());
            add(cmRef, ns, "searchPath", m_store.getSearchPath(owner));
        }
        add(element, ns, "creationTime", annotation.getCreationTime());
        add(element, ns, "lastModificationTime", annotation.getModificationTime());
        Element context = context(annotation, ns);
        if (context != null)
            element.add(context);
        Element tags = null;
        for (String tag : TAGS)
        {
            String value = annotation.getText(tag);
            if (value == null || value.length() == 0)
                continue;
            if (tags == null)
                tags = element.addElement(QName.get("tags", ns));
            Element tagElement = tags.addElement(QName.get("tag", ns));
            add(tagElement, ns, "name", tag);
            add(tagElement, ns, "value", value);
        }
        return element;
    }

    private Element context(CMObject annotation, Namespace ns)
    {
        String context = annotation.getText("context");
        if (context != null && context.trim().startsWith("<"))
        {
            try
            {
                Element parsed = DocumentHelper.parseText(context.trim()).getRootElement().createCopy();
                if ("context".equals(parsed.getName()))
                    return parsed;
                Element wrapper = DocumentHelper.createElement(QName.get("context", ns));
                wrapper.add(parsed);
                return wrapper;
            }
            catch (Exception e)
            {
                // not XML: answered without a context
            }
        }
        String layoutElementId = annotation.getText("layoutElementId");
        if (layoutElementId == null)
            return null;
        Element built = DocumentHelper.createElement(QName.get("context", ns));
        Element selection = built.addElement(QName.get("selections", ns)).addElement(QName.get("query", ns)).addElement(QName.get("selection", ns));
        add(selection, ns, "layoutElementId", layoutElementId);
        return built;
    }

    private static boolean isAnnotation(CMObject object)
    {
        return "comment".equals(object.getObjectClass()) || "annotation".equals(object.getObjectClass());
    }

    private static Element annotationOf(Element method, String part)
    {
        Element element = method.element(part);
        return element == null ? null : element.element("annotation");
    }

    private static String parentId(Element annotation) throws StoreException
    {
        String parentId = annotation == null ? null : annotation.elementTextTrim("parentId");
        if (parentId == null || parentId.length() == 0)
            throw new StoreException("asMissingParentId", "The request names no parentId.");
        return parentId;
    }

    private static String text(CMObject object, String prop)
    {
        String text = object.getText(prop);
        return text == null ? "" : text;
    }

    private static void add(Element parent, Namespace ns, String name, String text)
    {
        parent.addElement(QName.get(name, ns)).setText(text == null ? "" : text);
    }
}
