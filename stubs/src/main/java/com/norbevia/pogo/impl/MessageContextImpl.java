// Stand-in for the dispatcher framework's MessageContextImpl (not served by any registry): the host's message context.
package com.norbevia.pogo.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;

public class MessageContextImpl implements MessageContext
{
    private final Map<String, Object> m_properties = new HashMap<String, Object>();
    private final List<Cookie> m_cookies = new ArrayList<Cookie>();
    private final List<Handler> m_traceBack = new ArrayList<Handler>();
    private Fault m_fault = null;
    private String m_sResponseName = null;
    private boolean m_bResponded = false;
    private long m_lArrivalTime = System.currentTimeMillis();

    public Object getProperty(String sName)
    {
        return m_properties.get(sName);
    }

    public void setProperty(String sName, Object value)
    {
        m_properties.put(sName, value);
    }

    public String getStrProperty(String sName)
    {
        Object value = m_properties.get(sName);
        return value == null ? null : value.toString();
    }

    /** A number property, given as a Number or as its decimal text; iDefault when unset or not a number. */
    public int getIntProperty(String sName, int iDefault)
    {
        Object value = m_properties.get(sName);
        if (value instanceof Number)
            return ((Number) value).intValue();
        if (value != null)
        {
            try
            {
                return Integer.parseInt(value.toString().trim());
            }
            catch (NumberFormatException e)
            {
                return iDefault;
            }
        }
        return iDefault;
    }

    public Fault getFault()
    {
        return m_fault;
    }

    public void setFault(Fault fault)
    {
        m_fault = fault;
    }

    public boolean isFaulted()
    {
        return m_fault != null;
    }

    public String getResponseName()
    {
        return m_sResponseName;
    }

    public void setResponseName(String sName)
    {
        m_sResponseName = sName;
    }

    /** Marks the context as answered, under the response name given. */
    public void respond(String sName) throws IOException
    {
        m_sResponseName = sName;
        m_bResponded = true;
    }

    public boolean hasResponded()
    {
        return m_bResponded;
    }

    public long getArrivalTime()
    {
        return m_lArrivalTime;
    }

    public void setArrivalTime(long lArrivalTime)
    {
        m_lArrivalTime = lArrivalTime;
    }

    /** Adds a cookie the host sets in the HTTP response. */
    public void addCookie(Cookie cookie)
    {
        m_cookies.add(cookie);
    }

    public List<Cookie> getCookieListToSet()
    {
        return m_cookies;
    }

    public Iterator<Cookie> getCookiesToSet()
    {
        return m_cookies.iterator();
    }

    /** A handler to run before the response is written; the viewer registers none, so this host keeps none. */
    public void addPreRespondHook(Handler handler)
    {
    }

    /** Records a handler entered for this message (the traceback). */
    public void pushTB(Handler handler)
    {
        m_traceBack.add(handler);
    }

    public Handler popTB()
    {
        return m_traceBack.isEmpty() ? null : m_traceBack.remove(m_traceBack.size() - 1);
    }

    public List<Handler> getHandlerTraceBackSnapShot()
    {
        return new ArrayList<Handler>(m_traceBack);
    }
}
