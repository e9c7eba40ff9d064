// Stand-in for the dispatcher framework's PooledSAXReader (not served by any registry): a dom4j SAXReader lent by
// SAXReaderPool; release() gives it back.
package com.norbevia.pogo.pdk.xml;

import org.dom4j.io.SAXReader;

public class PooledSAXReader extends SAXReader
{
    private final SAXReaderPool m_pool;

    PooledSAXReader(SAXReaderPool pool)
    {
        m_pool = pool;
    }

    public void release()
    {
        m_pool.put(this);
    }
}
