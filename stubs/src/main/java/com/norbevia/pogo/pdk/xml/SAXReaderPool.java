// Stand-in for the dispatcher framework's SAXReaderPool (not served by any registry): reuses dom4j SAX readers.
package com.norbevia.pogo.pdk.xml;

import java.util.ArrayDeque;
import java.util.Deque;

public class SAXReaderPool
{
    private static final SAXReaderPool s_instance = new SAXReaderPool();

    private final Deque<PooledSAXReader> m_readers = new ArrayDeque<PooledSAXReader>();

    public static SAXReaderPool getInstance()
    {
        return s_instance;
    }

    /** A free reader of the pool, or a new one. */
    public synchronized PooledSAXReader get()
    {
        PooledSAXReader reader = m_readers.poll();
        return reader != null ? reader : new PooledSAXReader(this);
    }

    synchronized void put(PooledSAXReader reader)
    {
        m_readers.push(reader);
    }
}
