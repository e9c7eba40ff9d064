// Stand-in for the content manager's content store (not served by any registry): a small store in memory of objects
// (class, name, storeID, parent, properties, references), seeded from content.xml on the classpath, with a parser for
// the search paths the viewer sends. One shared instance serves the start and every service stand-in.
package com.norbevia.pogo.impl.service;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

import com.norbevia.pogo.pdk.BIBusEnvelope;

public class ContentStore
{
    public static final Namespace NS_BUS = Namespace.get("bus", "http://developer.norbevia.com/schemas/bibus/3/");
    public static final Namespace NS_XSI = Namespace.get("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    public static final Namespace NS_SOAP_ENC = Namespace.get("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/");
    public static final QName XSI_TYPE = QName.get("type", NS_XSI);
    public static final QName SOAP_ENC_ARRAYTYPE = QName.get("arrayType", NS_SOAP_ENC);

    private static final String DEFAULT_PERMISSIONS = "read write execute setPolicy traverse";
    private static final String SEED_TIME = "2024-01-15T09:00:00.000Z";
    /** Runnable classes that always answer the parameters property (an empty array when none is stored). */
    private static final Set<String> PARAMETER_CLASSES = Set.of("report", "reportView", "query", "analysis", "interactiveReport");
    /** Properties that hold references to other objects (stored as storeIDs). */
    private static final Set<String> REFERENCE_PROPS = Set.of("base", "metadataModel", "metadataModelPackage", "owner",
        "outputs", "periodicalProducer", "identity", "members", "target");

    private static ContentStore s_instance = null;

    private final CMObject m_root = new CMObject("root", "", "");
    private CMObject m_session = null;
    private CMObject m_account = null;
    private final Map<String, CMObject> m_byStoreID = new HashMap<String, CMObject>();

    /** The shared store, seeded from content.xml on the classpath on first use. */
    public static synchronized ContentStore getInstance()
    {
        if (s_instance == null)
        {
            ContentStore store = new ContentStore();
            try (InputStream in = ContentStore.class.getResourceAsStream("/content.xml"))
            {
                if (in == null)
                    throw new IllegalStateException("content.xml is not on the classpath");
                store.load(new SAXReader().read(in));
            }
            catch (IllegalStateException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new IllegalStateException("content.xml cannot be read: " + e.getMessage(), e);
            }
            s_instance = store;
        }
        return s_instance;
    }

    /** A content manager error: errorCode is the code a fault carries in detail/exception/errorCode. */
    public static class StoreException extends Exception
    {
        private final String m_errorCode;

        public StoreException(String errorCode, String message)
        {
            super(message);
            m_errorCode = errorCode;
        }

        public String getErrorCode()
        {
            return m_errorCode;
        }
    }

    /** One object of the store. */
    public static class CMObject
    {
        private final String m_class;
        private String m_name;
        private final String m_storeID;
        private CMObject m_parent = null;
        private final List<CMObject> m_children = new ArrayList<CMObject>();
        private final Map<String, Element> m_props = new LinkedHashMap<String, Element>();
        private final Map<String, List<String>> m_refs = new LinkedHashMap<String, List<String>>();
        private String m_fixedSearchPath = null;
        private String m_permissions = DEFAULT_PERMISSIONS;
        private String m_creationTime = SEED_TIME;
        private String m_modificationTime = SEED_TIME;
        private final Map<String, String> m_preferences = new LinkedHashMap<String, String>();
        private final List<String> m_capabilities = new ArrayList<String>();

        private CMObject(String objectClass, String name, String storeID)
        {
            m_class = objectClass;
            m_name = name;
            m_storeID = storeID;
        }

        public String getObjectClass()
        {
            return m_class;
        }

        public String getName()
        {
            return m_name;
        }

        public void setName(String name)
        {
            m_name = name;
        }

        public String getStoreID()
        {
            return m_storeID;
        }

        public CMObject getParent()
        {
            return m_parent;
        }

        public List<CMObject> getChildren()
        {
            return Collections.unmodifiableList(m_children);
        }

        public String getCreationTime()
        {
            return m_creationTime;
        }

        public String getModificationTime()
        {
            return m_modificationTime;
        }

        public void touch()
        {
            m_modificationTime = now();
        }

        public boolean hasPermission(String permission)
        {
            return (" " + m_permissions + " ").indexOf(" " + permission + " ") >= 0;
        }

        /** The stored property (an unqualified element with a value child), or null. */
        public Element getProperty(String name)
        {
            return m_props.get(name);
        }

        /** The text of the stored property's value, or null when the property is not stored. */
        public String getText(String name)
        {
            Element prop = m_props.get(name);
            if (prop == null)
                return null;
            Element value = prop.element("value");
            return value == null ? "" : value.getText();
        }

        /** Stores a copy of the property element under the given name (unqualified, as answered). */
        public void setProperty(String name, Element prop)
        {
            m_props.put(name, unqualifiedCopy(name, prop));
        }

        /** Stores a simple property: propType e.g. "stringProp", "booleanProp", "anyTypeProp". */
        public void setText(String name, String propType, String value)
        {
            Element prop = DocumentHelper.createElement(name);
            prop.addAttribute(XSI_TYPE, "bus:" + propType);
            Element valueElement = prop.addElement("value");
            valueElement.addAttribute(XSI_TYPE, valueType(propType));
            valueElement.setText(value == null ? "" : value);
            m_props.put(name, prop);
        }

        /** The storeIDs (or, for targets outside the store, search paths) a reference property holds. */
        public List<String> getReferenceIDs(String name)
        {
            List<String> ids = m_refs.get(name);
            return ids == null ? Collections.<String>emptyList() : Collections.unmodifiableList(ids);
        }

        public void setReferences(String name, List<CMObject> targets)
        {
            List<String> ids = new ArrayList<String>();
            for (CMObject target : targets)
                ids.add(target.m_storeID);
            m_refs.put(name, ids);
        }

        public List<String> getCapabilities()
        {
            return Collections.unmodifiableList(m_capabilities);
        }
    }

    // ------------------------------------------------------------------ access

    public synchronized CMObject getAccount()
    {
        return m_account;
    }

    public synchronized CMObject getSession()
    {
        return m_session;
    }

    public synchronized CMObject getByStoreID(String storeID)
    {
        return storeID == null ? null : m_byStoreID.get(storeID.trim());
    }

    /** The objects a search path selects, in store order; an unreadable path is a cmBadSearchPath error. */
    public synchronized List<CMObject> query(String searchPath) throws StoreException
    {
        if (searchPath == null || searchPath.trim().length() == 0)
            throw new StoreException("cmBadSearchPath", "The search path is empty.");
        return new PathParser(searchPath.trim()).parse();
    }

    /** The first object a search path selects, or null (also for an unreadable path). */
    public synchronized CMObject find(String searchPath)
    {
        try
        {
            List<CMObject> objects = query(searchPath);
            return objects.isEmpty() ? null : objects.get(0);
        }
        catch (StoreException e)
        {
            return null;
        }
    }

    public synchronized String getSearchPath(CMObject object)
    {
        if (object.m_fixedSearchPath != null)
            return object.m_fixedSearchPath;
        if (object == m_root)
            return "/";
        if (object.m_parent == null || object.m_parent == m_root)
            return "/" + object.m_class;
        return getSearchPath(object.m_parent) + "/" + object.m_class + "[@name=" + quote(object.m_name) + "]";
    }

    /** The objects a reference property of the object points at (targets no longer in the store are left out). */
    public synchronized List<CMObject> getReferences(CMObject object, String name)
    {
        List<CMObject> targets = new ArrayList<CMObject>();
        for (String id : object.getReferenceIDs(name))
        {
            CMObject target = m_byStoreID.get(id);
            if (target != null)
                targets.add(target);
        }
        return targets;
    }

    /** Creates an object under the parent; a sibling of the same class and name is a cmDuplicateName error. */
    public synchronized CMObject create(CMObject parent, String objectClass, String name) throws StoreException
    {
        if (findChild(parent, objectClass, name) != null)
            throw new StoreException("cmDuplicateName", "An object named \"" + name + "\" already exists in " + getSearchPath(parent) + ".");
        CMObject object = new CMObject(objectClass, name, newStoreID());
        object.m_creationTime = now();
        object.m_modificationTime = object.m_creationTime;
        attach(parent, object);
        return object;
    }

    /** Deletes the object and everything below it. */
    public synchronized void delete(CMObject object)
    {
        if (object.m_parent != null)
            object.m_parent.m_children.remove(object);
        object.m_parent = null;
        unindex(object);
    }

    public synchronized CMObject findChild(CMObject parent, String objectClass, String name)
    {
        for (CMObject child : parent.m_children)
        {
            if (child.m_class.equals(objectClass) && child.m_name.equals(name))
                return child;
        }
        return null;
    }

    // ------------------------------------------------------------------ objects from and to SOAP

    /**
     * Adds an object given as it travels in an add request (an element whose xsi:type names the class and whose
     * children are properties). updateAction is "fail" (the default), "update" or "replace".
     */
    public synchronized CMObject addObject(CMObject parent, Element item, String updateAction) throws StoreException
    {
        String objectClass = typeName(item);
        if (objectClass == null || objectClass.length() == 0)
            objectClass = item.getName();
        String name = propertyText(item, "defaultName");
        if (name == null || name.length() == 0)
            throw new StoreException("cmMissingName", "The " + objectClass + " to add has no defaultName.");
        CMObject existing = findChild(parent, objectClass, name);
        CMObject object;
        if (existing != null && "update".equals(updateAction))
        {
            object = existing;
        }
        else
        {
            if (existing != null && "replace".equals(updateAction))
                delete(existing);
            object = create(parent, objectClass, name);
        }
        applyProperties(object, item);
        return object;
    }

    /** Updates the object an update request item names through its searchPath (or storeID) property. */
    public synchronized CMObject updateObject(Element item) throws StoreException
    {
        CMObject object = null;
        String storeID = propertyText(item, "storeID");
        if (storeID != null && storeID.length() > 0)
            object = getByStoreID(storeID);
        if (object == null)
        {
            String searchPath = propertyText(item, "searchPath");
            List<CMObject> found = searchPath == null ? Collections.<CMObject>emptyList() : query(searchPath);
            object = found.isEmpty() ? null : found.get(0);
            if (object == null)
                throw new StoreException("cmObjectNotFound", "No object found for " + searchPath + ".");
        }
        String name = propertyText(item, "defaultName");
        if (name != null && name.length() > 0 && !name.equals(object.m_name))
        {
            if (object.m_parent != null && findChild(object.m_parent, object.m_class, name) != null)
                throw new StoreException("cmDuplicateName", "An object named \"" + name + "\" already exists.");
            object.m_name = name;
        }
        applyProperties(object, item);
        return object;
    }

    private void applyProperties(CMObject object, Element item) throws StoreException
    {
        for (Element prop : item.elements())
        {
            String name = prop.getName();
            if ("defaultName".equals(name) || "searchPath".equals(name) || "storeID".equals(name) || "objectClass".equals(name)
                || "parent".equals(name) || "ancestors".equals(name) || "creationTime".equals(name) || "modificationTime".equals(name))
                continue;
            if ("permissions".equals(name))
            {
                object.m_permissions = arrayText(prop);
                continue;
            }
            String type = typeName(prop);
            if (REFERENCE_PROPS.contains(name) || (type != null && type.endsWith("baseClassArrayProp")))
            {
                List<String> ids = new ArrayList<String>();
                Element value = prop.element("value");
                if (value != null)
                {
                    for (Element reference : value.elements())
                    {
                        CMObject target = getByStoreID(propertyText(reference, "storeID"));
                        String searchPath = propertyText(reference, "searchPath");
                        if (target == null && searchPath != null && searchPath.length() > 0)
                            target = find(searchPath);
                        if (target != null)
                            ids.add(target.m_storeID);
                        else if (searchPath != null && searchPath.length() > 0)
                            ids.add(searchPath);
                    }
                }
                object.m_refs.put(name, ids);
            }
            else if ("data".equals(name))
            {
                // data travels base64-encoded; it is kept as text
                String data = propertyText(item, "data");
                try
                {
                    data = new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8);
                }
                catch (IllegalArgumentException e)
                {
                    // not base64: kept as given
                }
                object.setText("data", "base64BinaryProp", data);
            }
            else
            {
                object.setProperty(name, prop);
            }
        }
        object.touch();
    }

    /**
     * The object as a query answers it: item typed bus:CLASS with the requested properties. refProps names, per
     * reference property, the properties of the referenced objects to add to their search path and storeID.
     */
    public synchronized Element renderItem(CMObject object, List<String> props, Map<String, List<String>> refProps)
    {
        Element item = DocumentHelper.createElement("item");
        item.addAttribute(XSI_TYPE, "bus:" + object.m_class);
        for (String prop : props)
        {
            Element rendered = renderProperty(object, prop, refProps, 0);
            if (rendered != null)
                item.add(rendered);
        }
        return item;
    }

    private Element renderProperty(CMObject object, String name, Map<String, List<String>> refProps, int depth)
    {
        switch (name)
        {
            case "defaultName":
                return simple(name, "tokenProp", object.m_name);
            case "searchPath":
                return simple(name, "stringProp", getSearchPath(object));
            case "storeID":
                return simple(name, "guidProp", object.m_storeID);
            case "objectClass":
                return simple(name, "classEnumProp", object.m_class);
            case "creationTime":
                return simple(name, "dateTimeProp", object.m_creationTime);
            case "modificationTime":
                return simple(name, "dateTimeProp", object.m_modificationTime);
            case "permissions":
                return stringArray(name, object.m_permissions.trim().split("\\s+"));
            case "parent":
                if (object.m_parent == null || object.m_parent == m_root)
                    return null;
                return references(name, Collections.singletonList(object.m_parent), refProps, depth);
            case "ancestors":
                return ancestors(object);
            case "data":
            {
                String data = object.getText("data");
                return data == null ? null : simple(name, "base64BinaryProp", Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8)));
            }
            case "dataPathInfo":
                return object.getText("data") == null ? null : simple(name, "stringProp", "/data/" + object.m_storeID);
            default:
                break;
        }
        if (object.m_refs.containsKey(name))
        {
            List<CMObject> targets = new ArrayList<CMObject>();
            List<String> unresolved = new ArrayList<String>();
            for (String id : object.m_refs.get(name))
            {
                CMObject target = m_byStoreID.get(id);
                if (target != null)
                    targets.add(target);
                else
                    unresolved.add(id);
            }
            Element prop = references(name, targets, refProps, depth);
            for (String searchPath : unresolved)
            {
                Element reference = prop.element("value").addElement("item");
                reference.addAttribute(XSI_TYPE, "bus:baseClass");
                reference.add(simple("searchPath", "stringProp", searchPath));
            }
            return prop;
        }
        if ("owner".equals(name) && m_account != null && object != m_account)
            return references(name, Collections.singletonList(m_account), refProps, depth);
        Element stored = object.m_props.get(name);
        if (stored != null)
            return stored.createCopy();
        if ("parameters".equals(name) && PARAMETER_CLASSES.contains(object.m_class))
        {
            Element prop = DocumentHelper.createElement(name);
            prop.addAttribute(XSI_TYPE, "bus:parameterValueArrayProp");
            Element value = prop.addElement("value");
            value.addAttribute(XSI_TYPE, "SOAP-ENC:Array");
            value.addAttribute(SOAP_ENC_ARRAYTYPE, "bus:parameterValue[0]");
            return prop;
        }
        return null;
    }

    private Element references(String name, List<CMObject> targets, Map<String, List<String>> refProps, int depth)
    {
        Element prop = DocumentHelper.createElement(name);
        prop.addAttribute(XSI_TYPE, "bus:baseClassArrayProp");
        Element value = prop.addElement("value");
        value.addAttribute(XSI_TYPE, "SOAP-ENC:Array");
        value.addAttribute(SOAP_ENC_ARRAYTYPE, "bus:baseClass[" + targets.size() + "]");
        List<String> requested = depth == 0 && refProps != null && refProps.containsKey(name) ? refProps.get(name) : Collections.<String>emptyList();
        for (CMObject target : targets)
        {
            Element reference = value.addElement("item");
            reference.addAttribute(XSI_TYPE, "bus:" + target.m_class);
            reference.add(renderProperty(target, "searchPath", null, depth + 1));
            reference.add(renderProperty(target, "storeID", null, depth + 1));
            for (String refProp : requested)
            {
                if ("searchPath".equals(refProp) || "storeID".equals(refProp))
                    continue;
                Element rendered = renderProperty(target, refProp, null, depth + 1);
                if (rendered != null)
                    reference.add(rendered);
            }
        }
        return prop;
    }

    private Element ancestors(CMObject object)
    {
        List<CMObject> chain = new ArrayList<CMObject>();
        for (CMObject ancestor = object.m_parent; ancestor != null && ancestor != m_root; ancestor = ancestor.m_parent)
            chain.add(0, ancestor);
        Element prop = DocumentHelper.createElement("ancestors");
        prop.addAttribute(XSI_TYPE, "bus:ancestorInfoArrayProp");
        Element value = prop.addElement("value");
        value.addAttribute(XSI_TYPE, "SOAP-ENC:Array");
        value.addAttribute(SOAP_ENC_ARRAYTYPE, "bus:ancestorInfo[" + chain.size() + "]");
        for (CMObject ancestor : chain)
        {
            Element item = value.addElement("item");
            item.addAttribute(XSI_TYPE, "bus:ancestorInfo");
            item.addElement("defaultName").addAttribute(XSI_TYPE, "xsd:string").setText(ancestor.m_name);
            item.addElement("objectClass").addAttribute(XSI_TYPE, "bus:classEnum").setText(ancestor.m_class);
            item.addElement("searchPath").addAttribute(XSI_TYPE, "xsd:string").setText(getSearchPath(ancestor));
            item.addElement("storeID").addAttribute(XSI_TYPE, "bus:guid").setText(ancestor.m_storeID);
            item.addElement("title").addAttribute(XSI_TYPE, "xsd:string").setText(ancestor.m_name);
        }
        return prop;
    }

    private static Element simple(String name, String propType, String text)
    {
        Element prop = DocumentHelper.createElement(name);
        prop.addAttribute(XSI_TYPE, "bus:" + propType);
        Element value = prop.addElement("value");
        value.addAttribute(XSI_TYPE, valueType(propType));
        value.setText(text == null ? "" : text);
        return prop;
    }

    private static Element stringArray(String name, String[] values)
    {
        Element prop = DocumentHelper.createElement(name);
        prop.addAttribute(XSI_TYPE, "bus:stringArrayProp");
        Element value = prop.addElement("value");
        value.addAttribute(XSI_TYPE, "SOAP-ENC:Array");
        value.addAttribute(SOAP_ENC_ARRAYTYPE, "xsd:string[" + values.length + "]");
        for (String text : values)
            value.addElement("item").addAttribute(XSI_TYPE, "xsd:string").setText(text);
        return prop;
    }

    private static String valueType(String propType)
    {
        switch (propType)
        {
            case "booleanProp": return "xsd:boolean";
            case "intProp": return "xsd:int";
            case "dateTimeProp": return "xsd:dateTime";
            case "guidProp": return "bus:guid";
            case "classEnumProp": return "bus:classEnum";
            case "base64BinaryProp": return "xsd:base64Binary";
            default: return "xsd:string";
        }
    }

    // ------------------------------------------------------------------ header parts for the start and the stand-ins

    /** bus:userPreferenceVars of the current account (item/name/value for each preference). */
    public synchronized Element userPreferenceVars()
    {
        Element vars = DocumentHelper.createElement(QName.get("userPreferenceVars", NS_BUS));
        if (m_account != null)
        {
            for (Map.Entry<String, String> preference : m_account.m_preferences.entrySet())
            {
                Element item = vars.addElement("item");
                item.addElement("name").setText(preference.getKey());
                item.addElement("value").setText(preference.getValue());
            }
        }
        return vars;
    }

    /** bus:userCapabilityCache of the current account (userCapabilities/item for each capability). */
    public synchronized Element userCapabilityCache()
    {
        Element cache = DocumentHelper.createElement(QName.get("userCapabilityCache", NS_BUS));
        Element capabilities = cache.addElement("userCapabilities");
        if (m_account != null)
        {
            for (String capability : m_account.m_capabilities)
                capabilities.addElement("item").setText(capability);
        }
        return cache;
    }

    /** A response envelope for a request: the request's passport and tracking, the user's preferences and capabilities. */
    public BIBusEnvelope responseEnvelope(BIBusEnvelope request)
    {
        BIBusEnvelope response = new BIBusEnvelope();
        if (request != null)
        {
            if (request.getCAM() != null)
                response.setCAM(request.getCAM().createCopy());
            if (request.getTracking() != null)
                response.setTracking(request.getTracking().createCopy());
        }
        response.setUserPreferenceVars(userPreferenceVars());
        response.getBIBusHeader().add(userCapabilityCache());
        return response;
    }

    /** A SOAP fault envelope whose detail carries bus:exception with the error code and message. */
    public Document faultDocument(BIBusEnvelope request, String errorCode, String message)
    {
        BIBusEnvelope response = responseEnvelope(request);
        Element detail = DocumentHelper.createElement("detail");
        Element exception = detail.addElement(BIBusEnvelope.BUS_EXCEPTION);
        exception.addElement("severity").setText("error");
        exception.addElement("errorCode").setText(errorCode);
        exception.addElement("message").addElement("messageString").setText(message == null ? errorCode : message);
        response.createFaultElement("SOAP-ENV:Client", message == null ? errorCode : message, detail);
        return response.getAsDocument();
    }

    /** The first element of the request's SOAP body (the method), or null. */
    public static Element method(BIBusEnvelope request)
    {
        Element body = request.getBody();
        return body == null || body.elements().isEmpty() ? null : body.elements().get(0);
    }

    // ------------------------------------------------------------------ helpers for reading SOAP arguments

    /** The local part of the element's xsi:type, or null. */
    public static String typeName(Element element)
    {
        if (element == null)
            return null;
        String type = element.attributeValue(XSI_TYPE);
        if (type == null)
        {
            for (Attribute attribute : element.attributes())
            {
                if ("type".equals(attribute.getName()))
                    type = attribute.getValue();
            }
        }
        return type == null ? null : type.substring(type.indexOf(':') + 1);
    }

    /** The text of child/value (or of the child itself when it has no value child), or null when there is no such child. */
    public static String propertyText(Element parent, String child)
    {
        if (parent == null)
            return null;
        Element prop = parent.element(child);
        if (prop == null)
            return null;
        Element value = prop.element("value");
        return (value != null ? value.getText() : prop.getText()).trim();
    }

    /** The texts of the item children of an array element (or of its value child), joined by spaces. */
    public static String arrayText(Element array)
    {
        Element items = array.element("value") != null ? array.element("value") : array;
        StringBuilder text = new StringBuilder();
        for (Element item : items.elements())
            text.append(item.getTextTrim()).append(' ');
        return text.toString().trim();
    }

    private static Element unqualifiedCopy(String name, Element prop)
    {
        Element copy = DocumentHelper.createElement(name);
        for (Attribute attribute : prop.attributes())
            copy.addAttribute(attribute.getQName(), attribute.getValue());
        for (Node node : prop.content())
        {
            if (node instanceof Element && "value".equals(((Element) node).getName()))
            {
                Element value = (Element) node;
                Element valueCopy = copy.addElement("value");
                for (Attribute attribute : value.attributes())
                    valueCopy.addAttribute(attribute.getQName(), attribute.getValue());
                for (Node content : value.content())
                {
                    if (content instanceof Element)
                        valueCopy.add(((Element) content).createCopy());
                    else if (content.getNodeType() == Node.TEXT_NODE || content.getNodeType() == Node.CDATA_SECTION_NODE)
                        valueCopy.addText(content.getText());
                }
            }
            else if (node instanceof Element)
            {
                copy.add(((Element) node).createCopy());
            }
            else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                copy.addText(node.getText());
            }
        }
        return copy;
    }

    public static String now()
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String newStoreID()
    {
        return "i" + UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    }

    private static String quote(String value)
    {
        return value.indexOf('\'') < 0 ? "'" + value + "'" : "\"" + value + "\"";
    }

    private void attach(CMObject parent, CMObject object)
    {
        object.m_parent = parent;
        parent.m_children.add(object);
        m_byStoreID.put(object.m_storeID, object);
    }

    private void unindex(CMObject object)
    {
        m_byStoreID.remove(object.m_storeID);
        for (CMObject child : object.m_children)
            unindex(child);
    }

    private List<CMObject> allObjects()
    {
        List<CMObject> all = new ArrayList<CMObject>();
        collect(m_root, all);
        if (m_session != null)
        {
            all.add(m_session);
            collect(m_session, all);
        }
        return all;
    }

    private static void collect(CMObject object, List<CMObject> all)
    {
        for (CMObject child : object.m_children)
        {
            all.add(child);
            collect(child, all);
        }
    }

    // ------------------------------------------------------------------ seeding from content.xml

    private void load(Document document) throws StoreException
    {
        Element store = document.getRootElement();
        List<String[]> pendingRefs = new ArrayList<String[]>();
        for (Element child : store.elements("object"))
            loadObject(child, m_root, pendingRefs);
        Element session = store.element("session");
        if (session != null)
        {
            m_session = new CMObject("session", session.attributeValue("name", "Session"), session.attributeValue("storeID", newStoreID()));
            m_session.m_fixedSearchPath = "~~";
            m_byStoreID.put(m_session.m_storeID, m_session);
            loadContents(session, m_session, pendingRefs);
        }
        for (String[] pending : pendingRefs)
        {
            CMObject object = m_byStoreID.get(pending[0]);
            List<String> ids = object.m_refs.get(pending[1]);
            if (ids == null)
                object.m_refs.put(pending[1], ids = new ArrayList<String>());
            List<CMObject> targets = query(pending[2]);
            if (targets.isEmpty())
                throw new StoreException("cmObjectNotFound", "content.xml: reference " + pending[1] + " to " + pending[2] + " finds nothing");
            for (CMObject target : targets)
                ids.add(target.m_storeID);
        }
    }

    private void loadObject(Element element, CMObject parent, List<String[]> pendingRefs)
    {
        CMObject object = new CMObject(element.attributeValue("class"), element.attributeValue("name", ""),
            element.attributeValue("storeID", newStoreID()));
        attach(parent, object);
        object.m_fixedSearchPath = element.attributeValue("searchPath");
        object.m_permissions = element.attributeValue("permissions", DEFAULT_PERMISSIONS);
        object.m_creationTime = element.attributeValue("created", SEED_TIME);
        object.m_modificationTime = element.attributeValue("modified", object.m_creationTime);
        if ("true".equals(element.attributeValue("current")))
            m_account = object;
        loadContents(element, object, pendingRefs);
    }

    private void loadContents(Element element, CMObject object, List<String[]> pendingRefs)
    {
        for (Element child : element.elements())
        {
            switch (child.getName())
            {
                case "object":
                    loadObject(child, object, pendingRefs);
                    break;
                case "ref":
                    pendingRefs.add(new String[] { object.m_storeID, child.attributeValue("name"), child.attributeValue("path") });
                    break;
                case "preferences":
                    for (Element preference : child.elements("pref"))
                        object.m_preferences.put(preference.attributeValue("name"), preference.getText());
                    break;
                case "capabilities":
                    for (Element capability : child.elements("capability"))
                        object.m_capabilities.add(capability.getTextTrim());
                    break;
                case "prop":
                    loadProperty(child, object);
                    break;
                default:
                    throw new IllegalStateException("content.xml: unknown element " + child.getName());
            }
        }
    }

    private static void loadProperty(Element element, CMObject object)
    {
        String name = element.attributeValue("name");
        String propType = element.attributeValue("type", "stringProp");
        if (element.elements().isEmpty())
        {
            object.setText(name, propType, element.getText());
            return;
        }
        // complex value (parameters, options): the children are the value's items
        Element prop = DocumentHelper.createElement(name);
        prop.addAttribute(XSI_TYPE, "bus:" + propType);
        Element value = prop.addElement("value");
        value.addAttribute(XSI_TYPE, "SOAP-ENC:Array");
        for (Element item : element.elements())
            value.add(item.createCopy());
        object.m_props.put(name, prop);
    }

    // ------------------------------------------------------------------ search paths

    /** A predicate of a search path step: its value for an object at a position (1-based) among size candidates. */
    private interface Expression
    {
        Object value(CMObject object, int position, int size);
    }

    /**
     * Reads and evaluates a search path: ~, ~~, /class, //class, .., ., *, predicates ([@name='x'],
     * [@prop="x"], [n], [last()], [starts-with(@name,'x')], [contains(...)], [permission('read')],
     * [containsReferences(@prop, path)], and/or/not) and the functions storeID("id"), CAMID("id") and
     * defaultOutput(path[, 'format'[, 'locale'[, 'formats']]]).
     */
    private class PathParser
    {
        private final String m_path;
        private int m_pos = 0;

        PathParser(String path)
        {
            m_path = path;
        }

        List<CMObject> parse() throws StoreException
        {
            List<CMObject> result = path();
            skipSpaces();
            if (m_pos < m_path.length())
                throw error("unexpected text");
            return result;
        }

        private List<CMObject> path() throws StoreException
        {
            skipSpaces();
            List<CMObject> nodes;
            if (m_path.startsWith("~~", m_pos))
            {
                m_pos += 2;
                nodes = m_session == null ? new ArrayList<CMObject>() : list(m_session);
            }
            else if (m_path.startsWith("~", m_pos))
            {
                m_pos++;
                nodes = m_account == null ? new ArrayList<CMObject>() : list(m_account);
            }
            else if (m_path.startsWith("/", m_pos))
            {
                nodes = list(m_root);
            }
            else if (peekFunction())
            {
                nodes = function();
            }
            else
            {
                nodes = step(list(m_root), false);
            }
            while (true)
            {
                if (m_path.startsWith("//", m_pos))
                {
                    m_pos += 2;
                    nodes = step(nodes, true);
                }
                else if (m_path.startsWith("/", m_pos))
                {
                    m_pos++;
                    nodes = step(nodes, false);
                }
                else
                {
                    return nodes;
                }
            }
        }

        private List<CMObject> step(List<CMObject> context, boolean bDescendants) throws StoreException
        {
            String test;
            if (m_path.startsWith("..", m_pos))
            {
                m_pos += 2;
                test = "..";
            }
            else if (m_path.startsWith(".", m_pos) || m_path.startsWith("*", m_pos))
            {
                test = m_path.substring(m_pos, m_pos + 1);
                m_pos++;
            }
            else
            {
                test = identifier();
            }
            List<Expression> predicates = new ArrayList<Expression>();
            while (m_path.startsWith("[", m_pos))
            {
                m_pos++;
                predicates.add(or());
                skipSpaces();
                expect("]");
            }
            Set<CMObject> result = new LinkedHashSet<CMObject>();
            for (CMObject node : context)
            {
                List<CMObject> candidates = new ArrayList<CMObject>();
                if ("..".equals(test))
                {
                    if (node.m_parent != null && node.m_parent != m_root)
                        candidates.add(node.m_parent);
                }
                else if (".".equals(test))
                {
                    candidates.add(node);
                }
                else
                {
                    List<CMObject> pool = new ArrayList<CMObject>();
                    if (bDescendants)
                        collect(node, pool);
                    else
                        pool.addAll(node.m_children);
                    for (CMObject candidate : pool)
                    {
                        if ("*".equals(test) || candidate.m_class.equals(test))
                            candidates.add(candidate);
                    }
                }
                for (Expression predicate : predicates)
                {
                    List<CMObject> kept = new ArrayList<CMObject>();
                    for (int i = 0; i < candidates.size(); i++)
                    {
                        if (truth(predicate.value(candidates.get(i), i + 1, candidates.size()), i + 1))
                            kept.add(candidates.get(i));
                    }
                    candidates = kept;
                }
                result.addAll(candidates);
            }
            return new ArrayList<CMObject>(result);
        }

        private List<CMObject> function() throws StoreException
        {
            String name = identifier();
            skipSpaces();
            expect("(");
            List<CMObject> result = new ArrayList<CMObject>();
            if ("storeID".equals(name))
            {
                CMObject object = m_byStoreID.get(literal());
                if (object != null)
                    result.add(object);
            }
            else if ("CAMID".equals(name))
            {
                String id = literal();
                for (CMObject object : allObjects())
                {
                    String fixed = object.m_fixedSearchPath;
                    if (fixed != null && (fixed.equals("CAMID(\"" + id + "\")") || fixed.equals("CAMID('" + id + "')")))
                        result.add(object);
                }
            }
            else if ("defaultOutput".equals(name))
            {
                List<CMObject> objects = path();
                String[] args = { "", "", "" };
                for (int i = 0; i < args.length; i++)
                {
                    skipSpaces();
                    if (!m_path.startsWith(",", m_pos))
                        break;
                    m_pos++;
                    args[i] = literal();
                }
                for (CMObject object : objects)
                {
                    CMObject output = defaultOutput(object, args[0], args[1], args[2]);
                    if (output != null && !result.contains(output))
                        result.add(output);
                }
            }
            else
            {
                throw error("unknown function " + name);
            }
            skipSpaces();
            expect(")");
            return result;
        }

        // ---- predicate expressions

        private Expression or() throws StoreException
        {
            Expression left = and();
            while (keyword("or"))
            {
                final Expression a = left;
                final Expression b = and();
                left = (o, p, s) -> truth(a.value(o, p, s), p) || truth(b.value(o, p, s), p);
            }
            return left;
        }

        private Expression and() throws StoreException
        {
            Expression left = comparison();
            while (keyword("and"))
            {
                final Expression a = left;
                final Expression b = comparison();
                left = (o, p, s) -> truth(a.value(o, p, s), p) && truth(b.value(o, p, s), p);
            }
            return left;
        }

        private Expression comparison() throws StoreException
        {
            final Expression left = primary();
            skipSpaces();
            final boolean bNot = m_path.startsWith("!=", m_pos);
            if (bNot || m_path.startsWith("=", m_pos))
            {
                m_pos += bNot ? 2 : 1;
                final Expression right = primary();
                return (o, p, s) -> equal(left.value(o, p, s), right.value(o, p, s)) != bNot;
            }
            return left;
        }

        private Expression primary() throws StoreException
        {
            skipSpaces();
            if (m_pos >= m_path.length())
                throw error("missing expression");
            char c = m_path.charAt(m_pos);
            if (c == '(')
            {
                m_pos++;
                Expression inner = or();
                skipSpaces();
                expect(")");
                return inner;
            }
            if (c == '@')
            {
                m_pos++;
                final String name = identifier();
                return (o, p, s) -> attribute(o, name);
            }
            if (c == '\'' || c == '"')
            {
                final String text = literal();
                return (o, p, s) -> text;
            }
            if (Character.isDigit(c))
            {
                int start = m_pos;
                while (m_pos < m_path.length() && Character.isDigit(m_path.charAt(m_pos)))
                    m_pos++;
                final Double number = Double.valueOf(m_path.substring(start, m_pos));
                return (o, p, s) -> number;
            }
            String name = identifier();
            skipSpaces();
            expect("(");
            Expression expression;
            switch (name)
            {
                case "last":
                    expression = (o, p, s) -> Double.valueOf(s);
                    break;
                case "position":
                    expression = (o, p, s) -> Double.valueOf(p);
                    break;
                case "not":
                {
                    final Expression inner = or();
                    expression = (o, p, s) -> !truth(inner.value(o, p, s), p);
                    break;
                }
                case "starts-with":
                case "contains":
                {
                    final Expression a = primary();
                    skipSpaces();
                    expect(",");
                    final Expression b = primary();
                    final boolean bStarts = "starts-with".equals(name);
                    expression = (o, p, s) -> {
                        String x = String.valueOf(a.value(o, p, s));
                        String y = String.valueOf(b.value(o, p, s));
                        return bStarts ? x.startsWith(y) : x.contains(y);
                    };
                    break;
                }
                case "permission":
                {
                    final String permission = literal();
                    expression = (o, p, s) -> o.hasPermission(permission);
                    break;
                }
                case "containsReferences":
                {
                    skipSpaces();
                    expect("@");
                    final String prop = identifier();
                    skipSpaces();
                    expect(",");
                    final Set<String> ids = new LinkedHashSet<String>();
                    for (CMObject target : path())
                        ids.add(target.m_storeID);
                    expression = (o, p, s) -> {
                        for (String id : o.getReferenceIDs(prop))
                        {
                            if (ids.contains(id))
                                return Boolean.TRUE;
                        }
                        return Boolean.FALSE;
                    };
                    break;
                }
                default:
                    throw error("unknown function " + name);
            }
            skipSpaces();
            expect(")");
            return expression;
        }

        private Object attribute(CMObject object, String name)
        {
            switch (name)
            {
                case "name":
                case "defaultName":
                    return object.m_name;
                case "objectClass":
                    return object.m_class;
                case "storeID":
                    return object.m_storeID;
                case "searchPath":
                    return getSearchPath(object);
                default:
                    String text = object.getText(name);
                    return text == null ? "" : text;
            }
        }

        private boolean equal(Object a, Object b)
        {
            if (a instanceof Double || b instanceof Double)
            {
                try
                {
                    return Double.parseDouble(String.valueOf(a)) == Double.parseDouble(String.valueOf(b));
                }
                catch (NumberFormatException e)
                {
                    return false;
                }
            }
            return String.valueOf(a).equals(String.valueOf(b));
        }

        private boolean truth(Object value, int position)
        {
            if (value instanceof Boolean)
                return ((Boolean) value).booleanValue();
            if (value instanceof Double)
                return ((Double) value).intValue() == position;
            return value != null && String.valueOf(value).length() > 0;
        }

        // ---- lexical helpers

        private boolean peekFunction()
        {
            int i = m_pos;
            while (i < m_path.length() && (Character.isLetterOrDigit(m_path.charAt(i)) || m_path.charAt(i) == '_'))
                i++;
            while (i < m_path.length() && m_path.charAt(i) == ' ')
                i++;
            return i > m_pos && i < m_path.length() && m_path.charAt(i) == '(';
        }

        private boolean keyword(String word)
        {
            skipSpaces();
            int end = m_pos + word.length();
            if (m_path.startsWith(word, m_pos) && end < m_path.length() && !Character.isLetterOrDigit(m_path.charAt(end)))
            {
                m_pos = end;
                return true;
            }
            return false;
        }

        private String identifier() throws StoreException
        {
            skipSpaces();
            int start = m_pos;
            while (m_pos < m_path.length() && (Character.isLetterOrDigit(m_path.charAt(m_pos)) || m_path.charAt(m_pos) == '_'
                || (m_pos > start && m_path.charAt(m_pos) == '-')))
                m_pos++;
            if (m_pos == start)
                throw error("name expected");
            return m_path.substring(start, m_pos);
        }

        private String literal() throws StoreException
        {
            skipSpaces();
            if (m_pos >= m_path.length() || (m_path.charAt(m_pos) != '\'' && m_path.charAt(m_pos) != '"'))
                throw error("quoted text expected");
            char quote = m_path.charAt(m_pos);
            int end = m_path.indexOf(quote, m_pos + 1);
            if (end < 0)
                throw error("unterminated quoted text");
            String text = m_path.substring(m_pos + 1, end);
            m_pos = end + 1;
            return text;
        }

        private void expect(String token) throws StoreException
        {
            if (!m_path.startsWith(token, m_pos))
                throw error("'" + token + "' expected");
            m_pos += token.length();
        }

        private void skipSpaces()
        {
            while (m_pos < m_path.length() && Character.isWhitespace(m_path.charAt(m_pos)))
                m_pos++;
        }

        private StoreException error(String problem)
        {
            return new StoreException("cmBadSearchPath", "Invalid search path " + m_path + " at position " + m_pos + ": " + problem + ".");
        }

        private List<CMObject> list(CMObject object)
        {
            List<CMObject> list = new ArrayList<CMObject>();
            list.add(object);
            return list;
        }
    }

    /**
     * The output defaultOutput(...) selects for an object: the object itself for an output; otherwise an output of
     * the reportVersion (the newest of a report or reportView) in the given format (or the first of the formats
     * list that exists) and locale (or the user's content locale, or any).
     */
    private CMObject defaultOutput(CMObject object, String format, String locale, String formats)
    {
        if ("output".equals(object.m_class))
            return object;
        CMObject version = "reportVersion".equals(object.m_class) ? object : null;
        if (version == null)
        {
            for (CMObject child : object.m_children)
            {
                if ("reportVersion".equals(child.m_class) && (version == null || child.m_creationTime.compareTo(version.m_creationTime) >= 0))
                    version = child;
            }
        }
        if (version == null)
            return null;
        List<CMObject> outputs = new ArrayList<CMObject>();
        for (CMObject child : version.m_children)
        {
            String burstKey = child.getText("burstKey");
            if ("output".equals(child.m_class) && (burstKey == null || burstKey.length() == 0))
                outputs.add(child);
        }
        List<String> wanted = new ArrayList<String>();
        if (format.trim().length() > 0)
            wanted.add(format.trim());
        else if (formats.trim().length() > 0)
            Collections.addAll(wanted, formats.trim().split("\\s+"));
        List<CMObject> candidates = new ArrayList<CMObject>();
        if (wanted.isEmpty())
        {
            candidates.addAll(outputs);
        }
        else
        {
            for (String wantedFormat : wanted)
            {
                for (CMObject output : outputs)
                {
                    if (wantedFormat.equals(output.getText("format")))
                        candidates.add(output);
                }
            }
        }
        String wantedLocale = locale.trim();
        boolean bExplicitLocale = wantedLocale.length() > 0;
        if (!bExplicitLocale && m_account != null && m_account.m_preferences.containsKey("contentLocale"))
            wantedLocale = m_account.m_preferences.get("contentLocale");
        for (CMObject output : candidates)
        {
            if (wantedLocale.equalsIgnoreCase(output.getText("locale")))
                return output;
        }
        String language = wantedLocale.split("[-_]")[0];
        for (CMObject output : candidates)
        {
            String outputLocale = output.getText("locale");
            if (language.length() > 0 && outputLocale != null && outputLocale.split("[-_]")[0].equalsIgnoreCase(language))
                return output;
        }
        return bExplicitLocale || candidates.isEmpty() ? null : candidates.get(0);
    }

    /** Sorts objects by a property's text ("ascending" or "descending"). */
    public synchronized void sort(List<CMObject> objects, final String propName, String order)
    {
        final boolean bDescending = "descending".equals(order);
        Collections.sort(objects, (a, b) -> {
            int result = sortKey(a, propName).compareToIgnoreCase(sortKey(b, propName));
            return bDescending ? -result : result;
        });
    }

    private String sortKey(CMObject object, String propName)
    {
        switch (propName)
        {
            case "defaultName":
                return object.m_name;
            case "objectClass":
                return object.m_class;
            case "searchPath":
                return getSearchPath(object);
            case "creationTime":
                return object.m_creationTime;
            case "modificationTime":
                return object.m_modificationTime;
            case "storeID":
                return object.m_storeID;
            default:
                String text = object.getText(propName);
                return text == null ? "" : text;
        }
    }

    /** Every object in the store order (the content tree, then the session), for the stand-ins that scan. */
    public synchronized List<CMObject> getAllObjects()
    {
        return allObjects();
    }
}
