// Stand-in for the dispatcher framework's MessageContext (not served by any registry): one request passing through the
// host's handlers, as named properties (request.envelope, request.headers, cleanup, response.envelope, ...).
package com.norbevia.pogo.pdk;

import javax.servlet.http.Cookie;

public interface MessageContext
{
    Object getProperty(String sName);

    void setProperty(String sName, Object value);

    String getStrProperty(String sName);

    int getIntProperty(String sName, int iDefault);

    void setFault(Fault fault);

    void setResponseName(String sName);

    long getArrivalTime();

    void addCookie(Cookie cookie);

    void addPreRespondHook(Handler handler);
}
