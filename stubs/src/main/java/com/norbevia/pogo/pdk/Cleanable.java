// Stand-in for the dispatcher framework's Cleanable (not served by any registry): work the host runs after responding.
package com.norbevia.pogo.pdk;

public interface Cleanable
{
    void clean(MessageContext mc);
}
