// Stand-in for the dispatcher framework's BIBusEnvelope (not served by any registry): a SOAP envelope over dom4j whose
// header bus:biBusHeader carries the form fields, environment, cookies, user preferences, passport and tracking.
//
// Layout of SOAP-ENV:Header/bus:biBusHeader (items are unqualified item/name/value elements):
//   bus:hdrSession/bus:formFieldVars/item, bus:hdrSession/bus:environmentVars/item, bus:hdrSession/bus:cookieVars/item
//   bus:userPreferenceVars/item, bus:setCookieVars/item (name, value, maxAge), bus:dispatcherTransportVars/item
//   bus:CAM/CAMPassport/id, bus:CAF/secureState, bus:routing/routingServerGroup
//   bus:tracking (requestContext, sessionContext, bus:conversationContext), bus:userCapabilityCache
package com.norbevia.pogo.pdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.Cookie;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

import com.norbevia.pogo.util.NameValuePair;

public class BIBusEnvelope extends SOAPEnvelope
{
    public static final Namespace NS_BUS = Namespace.get("bus", "http://developer.norbevia.com/schemas/bibus/3/");

    public static final QName BUS_TRACKING = QName.get("tracking", NS_BUS);
    public static final QName BUS_CONVERSATION_CONTEXT = QName.get("conversationContext", NS_BUS);
    public static final QName BUS_EXCEPTION = QName.get("exception", NS_BUS);

    private static final QName BUS_HEADER = QName.get("biBusHeader", NS_BUS);
    private static final QName BUS_HDR_SESSION = QName.get("hdrSession", NS_BUS);
    private static final QName BUS_FORM_FIELD_VARS = QName.get("formFieldVars", NS_BUS);
    private static final QName BUS_ENVIRONMENT_VARS = QName.get("environmentVars", NS_BUS);
    private static final QName BUS_COOKIE_VARS = QName.get("cookieVars", NS_BUS);
    private static final QName BUS_USER_PREFERENCE_VARS = QName.get("userPreferenceVars", NS_BUS);
    private static final QName BUS_SET_COOKIE_VARS = QName.get("setCookieVars", NS_BUS);
    private static final QName BUS_DISPATCHER_TRANSPORT_VARS = QName.get("dispatcherTransportVars", NS_BUS);
    private static final QName BUS_CAM = QName.get("CAM", NS_BUS);
    private static final QName BUS_CAF = QName.get("CAF", NS_BUS);
    private static final QName BUS_ROUTING = QName.get("routing", NS_BUS);

    public BIBusEnvelope()
    {
        super();
        getEnvelope().add(NS_BUS);
    }

    public BIBusEnvelope(Element header, Element body)
    {
        super(header, body);
        getEnvelope().add(NS_BUS);
    }

    public BIBusEnvelope(Document document)
    {
        super(document);
    }

    /** The bus:biBusHeader of the SOAP header, created when missing. */
    public Element getBIBusHeader()
    {
        return child(getHeader(), BUS_HEADER, true);
    }

    /** The session part of the bus header (form fields, environment, cookies), or null. */
    public Element getHdrSession()
    {
        return getBIBusHeader().element(BUS_HDR_SESSION);
    }

    // ---- form fields

    /** A copy of the form fields, in order; changing the envelope does not change the list. */
    public List<NameValuePair> getFormFieldValues()
    {
        List<NameValuePair> formFields = new ArrayList<NameValuePair>();
        Element vars = sessionVars(BUS_FORM_FIELD_VARS, false);
        if (vars != null)
        {
            for (Iterator<?> it = vars.elementIterator("item"); it.hasNext();)
            {
                Element item = (Element) it.next();
                formFields.add(new NameValuePair(item.elementText("name"), itemValue(item)));
            }
        }
        return formFields;
    }

    /** The value of the first form field of that name, or null. */
    public String getFormValue(String sName)
    {
        return getItemValue(sessionVars(BUS_FORM_FIELD_VARS, false), sName);
    }

    /** Sets the value of the first form field of that name, or adds the field. */
    public void setFormField(String sName, String sValue)
    {
        setItem(sessionVars(BUS_FORM_FIELD_VARS, true), sName, sValue);
    }

    /** Adds a form field, also when one of that name exists (a repeated request parameter). */
    public void addFormField(String sName, String sValue)
    {
        Element item = sessionVars(BUS_FORM_FIELD_VARS, true).addElement(QName.get("item"));
        item.addElement(QName.get("name")).setText(sName);
        item.addElement(QName.get("value")).setText(sValue == null ? "" : sValue);
    }

    /** Removes the first form field of that name. */
    public void removeFormValue(String sName)
    {
        Element item = findItem(sessionVars(BUS_FORM_FIELD_VARS, false), sName);
        if (item != null)
            item.detach();
    }

    // ---- environment and request cookies (filled by the host from the HTTP request)

    public String getEnvironmentValue(String sName)
    {
        return getItemValue(sessionVars(BUS_ENVIRONMENT_VARS, false), sName);
    }

    public void setEnvironmentValue(String sName, String sValue)
    {
        setItem(sessionVars(BUS_ENVIRONMENT_VARS, true), sName, sValue);
    }

    public String getCookieValue(String sName)
    {
        return getItemValue(sessionVars(BUS_COOKIE_VARS, false), sName);
    }

    public void setCookieValue(String sName, String sValue)
    {
        setItem(sessionVars(BUS_COOKIE_VARS, true), sName, sValue);
    }

    // ---- user preferences

    public Element getUserPreferenceVars()
    {
        return getBIBusHeader().element(BUS_USER_PREFERENCE_VARS);
    }

    /** Replaces the user preference vars by the given element (which must have no parent). */
    public void setUserPreferenceVars(Element preferenceVars)
    {
        replace(BUS_USER_PREFERENCE_VARS, preferenceVars);
    }

    public String getUserPreferenceValue(String sName)
    {
        return getItemValue(getUserPreferenceVars(), sName);
    }

    // ---- cookies to set in the HTTP response

    public Element getSetCookieVars()
    {
        return getBIBusHeader().element(BUS_SET_COOKIE_VARS);
    }

    /** Adds (or replaces) a cookie to set; iMaxAge in seconds, negative for a session cookie. */
    public void setSetCookie(String sName, String sValue, int iMaxAge)
    {
        Element item = setItem(child(getBIBusHeader(), BUS_SET_COOKIE_VARS, true), sName, sValue);
        child(item, QName.get("maxAge"), true).setText(Integer.toString(iMaxAge));
    }

    /** Adds a cookie to set; without an expiry date it is a session cookie. */
    public void addSetCookie(Cookie cookie)
    {
        int iMaxAge = -1;
        if (cookie.getExpiryDate() != null)
            iMaxAge = (int) Math.max(0, (cookie.getExpiryDate().getTime() - System.currentTimeMillis()) / 1000);
        setSetCookie(cookie.getName(), cookie.getValue(), iMaxAge);
    }

    // ---- security: passport and secure state

    public Element getCAM()
    {
        return getBIBusHeader().element(BUS_CAM);
    }

    /** Replaces the CAM element by the given one (which must have no parent). */
    public void setCAM(Element cam)
    {
        replace(BUS_CAM, cam);
    }

    /** The id of CAM/CAMPassport, or null. */
    public String getPassportID()
    {
        Element cam = getCAM();
        Element passport = cam == null ? null : cam.element("CAMPassport");
        return passport == null ? null : passport.elementText("id");
    }

    public void setPassportID(String sPassportID)
    {
        Element passport = child(child(getBIBusHeader(), BUS_CAM, true), QName.get("CAMPassport"), true);
        child(passport, QName.get("id"), true).setText(sPassportID);
    }

    public void setCAFSecureState(String sSecureState)
    {
        child(child(getBIBusHeader(), BUS_CAF, true), QName.get("secureState"), true).setText(sSecureState);
    }

    // ---- tracking and routing

    public Element getTracking()
    {
        return getBIBusHeader().element(BUS_TRACKING);
    }

    /** Replaces the tracking element by the given one (which must have no parent). */
    public void setTracking(Element tracking)
    {
        replace(BUS_TRACKING, tracking);
    }

    public void clearConversationContext()
    {
        Element tracking = getTracking();
        if (tracking != null)
        {
            Element conversationContext = tracking.element(BUS_CONVERSATION_CONTEXT);
            if (conversationContext != null)
                conversationContext.detach();
        }
    }

    public void setRoutingServerGroup(String sServerGroup)
    {
        child(child(getBIBusHeader(), BUS_ROUTING, true), QName.get("routingServerGroup"), true).setText(sServerGroup);
    }

    public void setDispatcherTransport(String sName, String sValue)
    {
        setItem(child(getBIBusHeader(), BUS_DISPATCHER_TRANSPORT_VARS, true), sName, sValue);
    }

    // ---- helpers

    private Element sessionVars(QName name, boolean bCreate)
    {
        Element session = child(getBIBusHeader(), BUS_HDR_SESSION, bCreate);
        return session == null ? null : child(session, name, bCreate);
    }

    private void replace(QName name, Element element)
    {
        Element header = getBIBusHeader();
        Element old = header.element(name);
        if (old != null)
            old.detach();
        if (element != null)
            header.add(element);
    }

    private static Element child(Element parent, QName name, boolean bCreate)
    {
        Element child = parent.element(name);
        if (child == null && bCreate)
            child = parent.addElement(name);
        return child;
    }

    private static Element findItem(Element vars, String sName)
    {
        if (vars != null)
        {
            for (Iterator<?> it = vars.elementIterator("item"); it.hasNext();)
            {
                Element item = (Element) it.next();
                if (sName.equals(item.elementText("name")))
                    return item;
            }
        }
        return null;
    }

    private static String getItemValue(Element vars, String sName)
    {
        Element item = findItem(vars, sName);
        return item == null ? null : itemValue(item);
    }

    private static String itemValue(Element item)
    {
        String sValue = item.elementText("value");
        return sValue == null ? "" : sValue;
    }

    private static Element setItem(Element vars, String sName, String sValue)
    {
        Element item = findItem(vars, sName);
        if (item == null)
        {
            item = vars.addElement(QName.get("item"));
            item.addElement(QName.get("name")).setText(sName);
        }
        child(item, QName.get("value"), true).setText(sValue == null ? "" : sValue);
        return item;
    }
}
