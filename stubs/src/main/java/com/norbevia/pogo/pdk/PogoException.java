// Stand-in for the dispatcher framework's PogoException (not served by any registry): a failure of a handler.
package com.norbevia.pogo.pdk;

public class PogoException extends Exception
{
    private static final long serialVersionUID = 1L;

    public PogoException(String sMessage)
    {
        super(sMessage);
    }
}
