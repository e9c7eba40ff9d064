// Stand-in for the dispatcher framework's CommandExecutionException (not served by any registry): a SOAP command failed
// (transport error, unreadable reply or SOAP fault).
package com.norbevia.pogo.bibus;

public class CommandExecutionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CommandExecutionException(String sMessage)
    {
        super(sMessage);
    }
}
