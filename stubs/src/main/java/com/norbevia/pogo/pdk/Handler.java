// Stand-in for the dispatcher framework's Handler (not served by any registry): a request handler of the host.
package com.norbevia.pogo.pdk;

public interface Handler
{
    void invoke(MessageContext mc) throws PogoException;
}
