// Stand-in for the dispatcher framework's DispatcherListService (not served by any registry): a service a dispatcher runs.
package com.norbevia.pogo.config;

public class DispatcherListService
{
    private final String m_sName;
    private final String m_sComponentID;
    private final boolean m_bDisabled;

    public DispatcherListService(String sName, String sComponentID, boolean bDisabled)
    {
        m_sName = sName;
        m_sComponentID = sComponentID;
        m_bDisabled = bDisabled;
    }

    public String getName()
    {
        return m_sName;
    }

    public String getComponentID()
    {
        return m_sComponentID;
    }

    public boolean getDisabled()
    {
        return m_bDisabled;
    }
}
