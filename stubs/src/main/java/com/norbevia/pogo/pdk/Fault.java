// Stand-in for the dispatcher framework's Fault (not served by any registry): a fault a handler leaves on the message context.
package com.norbevia.pogo.pdk;

public class Fault
{
    private final String m_sName;
    private final BIBusEnvelope m_envelope;
    private final Exception m_exception;

    /** A fault described by a SOAP envelope (its body holds SOAP-ENV:Fault). */
    public Fault(String sName, BIBusEnvelope envelope)
    {
        m_sName = sName;
        m_envelope = envelope;
        m_exception = null;
    }

    public Fault(String sName, Exception exception)
    {
        m_sName = sName;
        m_envelope = null;
        m_exception = exception;
    }

    public String getName()
    {
        return m_sName;
    }

    /** The fault envelope, or null for a fault made from an exception. */
    public BIBusEnvelope getEnvelope()
    {
        return m_envelope;
    }

    /** The exception, or null for a fault made from an envelope. */
    public Exception getException()
    {
        return m_exception;
    }
}
