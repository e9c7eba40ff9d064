// Stand-in for the dispatcher framework's BasicHandler (not served by any registry): base of the host's handlers;
// the host calls configure once, start, invoke for each request, reconfigure on a settings change and stop.
package com.norbevia.pogo.pdk;

import org.apache.log.Logger;

public abstract class BasicHandler implements Handler
{
    protected final Logger m_handlerLogger;

    protected BasicHandler(Logger logger)
    {
        m_handlerLogger = logger;
    }

    public void invoke(MessageContext mc) throws PogoException
    {
        invokeImpl(mc);
    }

    public abstract void invokeImpl(MessageContext mc) throws PogoException;

    /** Hook: the handler reads its settings. */
    public void configure(Configuration configuration)
    {
    }

    /** Hook: the settings changed. */
    public void reconfigure(Configuration configuration)
    {
    }

    /** Hook: the host starts sending requests. */
    public void start()
    {
    }

    /** Hook: the host stops. */
    public void stop()
    {
    }
}
