// Stand-in for the dispatcher framework's timing API ZipiAPI (not served by any registry): starts plain timers and logs
// markers (java.util.logging, level FINE).
package com.ibm.cognos.pogo.zipi;

import java.util.logging.Logger;

public class ZipiAPI
{
    private static final Logger s_logger = Logger.getLogger(ZipiAPI.class.getName());

    public static ZipiTimer startTimer(String sName)
    {
        return new ZipiTimer(sName);
    }

    public static void createMarker(MarkerType type, String sAction, String sTitle, String sPath)
    {
        s_logger.fine("marker " + type + " action=" + sAction + " title=" + sTitle + " path=" + sPath);
    }
}
