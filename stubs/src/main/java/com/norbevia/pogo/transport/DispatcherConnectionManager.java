// Stand-in for the dispatcher framework's DispatcherConnectionManager (not served by any registry): connections to the
// local dispatcher and to the content manager, at the addresses of the settings internalDispatcher and contentManager.
package com.norbevia.pogo.transport;

import java.net.MalformedURLException;
import java.net.URL;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.pogo.http.ServerConnection;

public class DispatcherConnectionManager
{
    public static ServerConnection getLocalDispatcherConnection()
    {
        return connectionTo("internalDispatcher");
    }

    public static ServerConnection getContentManagerConnection()
    {
        return connectionTo("contentManager");
    }

    private static ServerConnection connectionTo(String sSetting)
    {
        String sURL = CCLConfigurationFactory.getInstance().getValue(sSetting, true);
        try
        {
            URL url = new URL(sURL);
            return new ServerConnection(url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort(), "https".equals(url.getProtocol()));
        }
        catch (MalformedURLException e)
        {
            throw new IllegalStateException("Setting " + sSetting + " is not a URL: " + sURL, e);
        }
    }
}
