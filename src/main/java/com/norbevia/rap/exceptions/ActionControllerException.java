/*
 * Checked exception that callers must declare or catch; its constructors mirror Exception's,
 * passing any message and cause straight to the superclass.
 */
package com.norbevia.rap.exceptions;

public class ActionControllerException extends Exception
{
    public static final long serialVersionUID = 0L;

    /**
     * Leaves both message and cause null.
     */
    public ActionControllerException()
    {
    }

    public ActionControllerException(String message)
    {
        super(message);
    }

    public ActionControllerException(Throwable cause)
    {
        super(cause);
    }

    public ActionControllerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
