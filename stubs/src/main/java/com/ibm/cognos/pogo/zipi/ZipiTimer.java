// Stand-in for the dispatcher framework's ZipiTimer (not served by any registry): a plain timer that measures the time
// from its start to stop and logs it (java.util.logging, level FINE).
package com.ibm.cognos.pogo.zipi;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.ibm.cognos.pogo.zipi.impl.ZipiStorage;

public class ZipiTimer
{
    private static final Logger s_logger = Logger.getLogger(ZipiTimer.class.getName());

    private final String m_sName;
    private final String m_sService;
    private final long m_lStart = System.nanoTime();
    private long m_lElapsed = -1;
    private String m_sObjectPath = null;

    ZipiTimer(String sName)
    {
        m_sName = sName;
        m_sService = ZipiStorage.getCurrentService();
    }

    public void setObjectPath(String sObjectPath)
    {
        m_sObjectPath = sObjectPath;
    }

    /** Stops the timer (once) and logs the time measured. */
    public void stop()
    {
        if (m_lElapsed < 0)
        {
            m_lElapsed = System.nanoTime() - m_lStart;
            if (s_logger.isLoggable(Level.FINE))
                s_logger.fine(m_sName + " service=" + m_sService + " object=" + m_sObjectPath + " ms=" + getElapsedMillis());
        }
    }

    /** Stops the timer and forgets its object path. */
    public void stopAndClear()
    {
        stop();
        m_sObjectPath = null;
    }

    /** Milliseconds from start to stop, or until now while running. */
    public long getElapsedMillis()
    {
        return ((m_lElapsed < 0 ? System.nanoTime() - m_lStart : m_lElapsed)) / 1000000L;
    }
}
