// Stand-in for the dispatcher framework's DispatcherList (not served by any registry): the dispatchers the host knows.
package com.norbevia.pogo.config;

import java.util.ArrayList;
import java.util.List;

public class DispatcherList
{
    private final List<DispatcherListElement> m_dispatchers = new ArrayList<DispatcherListElement>();

    public void add(DispatcherListElement dispatcher)
    {
        m_dispatchers.add(dispatcher);
    }

    /** Every dispatcher, available or not. */
    public List<DispatcherListElement> getCompleteDispatcherListElements()
    {
        return m_dispatchers;
    }
}
