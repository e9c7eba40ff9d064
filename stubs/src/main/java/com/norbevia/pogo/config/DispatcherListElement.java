// Stand-in for the dispatcher framework's DispatcherListElement (not served by any registry): a dispatcher and its services.
package com.norbevia.pogo.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DispatcherListElement implements Iterable<DispatcherListService>
{
    private final String m_sURI;
    private final boolean m_bAvailable;
    private final List<DispatcherListService> m_services = new ArrayList<DispatcherListService>();

    public DispatcherListElement(String sURI, boolean bAvailable)
    {
        m_sURI = sURI;
        m_bAvailable = bAvailable;
    }

    public String getURI()
    {
        return m_sURI;
    }

    public boolean isAvailable()
    {
        return m_bAvailable;
    }

    public void addService(DispatcherListService service)
    {
        m_services.add(service);
    }

    /** The dispatcher's services. */
    public Iterator<DispatcherListService> iterator()
    {
        return m_services.iterator();
    }
}
