// Stand-in for the dispatcher framework's CAFFactoryNoOpImpl (not served by any registry): protection switched off.
package com.norbevia.pogo.impl;

import com.norbevia.pogo.pdk.CAFFactory;

public class CAFFactoryNoOpImpl implements CAFFactory
{
    public String protect(String sActions, String sValue)
    {
        return sValue;
    }
}
