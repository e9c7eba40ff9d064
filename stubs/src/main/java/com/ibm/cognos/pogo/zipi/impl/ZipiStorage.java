// Stand-in for the dispatcher framework's timing storage ZipiStorage (not served by any registry): the service the
// current thread works for, which names its timers.
package com.ibm.cognos.pogo.zipi.impl;

public class ZipiStorage
{
    private static final ThreadLocal<String> s_currentService = new ThreadLocal<String>();

    public static void setCurrentService(String sService)
    {
        s_currentService.set(sService);
    }

    public static String getCurrentService()
    {
        return s_currentService.get();
    }

    public static void clearCurrentService()
    {
        s_currentService.remove();
    }
}
