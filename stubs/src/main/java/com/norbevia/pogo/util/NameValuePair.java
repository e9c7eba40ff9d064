// Stand-in for the dispatcher framework's NameValuePair (not served by any registry): a name and a value.
package com.norbevia.pogo.util;

public class NameValuePair
{
    private String m_sName;
    private String m_sValue;

    public NameValuePair()
    {
    }

    public NameValuePair(String sName, String sValue)
    {
        m_sName = sName;
        m_sValue = sValue;
    }

    public String getName()
    {
        return m_sName;
    }

    public void setName(String sName)
    {
        m_sName = sName;
    }

    public String getValue()
    {
        return m_sValue;
    }

    public void setValue(String sValue)
    {
        m_sValue = sValue;
    }
}
