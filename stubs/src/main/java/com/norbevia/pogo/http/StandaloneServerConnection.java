// Stand-in for the dispatcher framework's StandaloneServerConnection (not served by any registry): a connection to a
// server named directly by host and port rather than through the dispatcher's settings.
package com.norbevia.pogo.http;

public class StandaloneServerConnection extends ServerConnection
{
    public StandaloneServerConnection(String sHost, int iPort, boolean bSecure)
    {
        super(sHost, iPort, bSecure);
    }
}
