// Stand-in for the dispatcher framework's ServerConnection (not served by any registry): posts requests over HTTP
// (java.net) to one server (host and port) and keeps the last reply.
package com.norbevia.pogo.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.norbevia.pogo.util.NameValuePair;

public class ServerConnection
{
    private final String m_sHost;
    private final int m_iPort;
    private final boolean m_bSecure;
    private final List<NameValuePair> m_requestHeaders = new ArrayList<NameValuePair>();
    private boolean m_bInUse = false;
    private String m_sResponseContentType = null;
    private byte[] m_responseBody = null;

    public ServerConnection(String sHost, int iPort, boolean bSecure)
    {
        m_sHost = sHost;
        m_iPort = iPort;
        m_bSecure = bSecure;
    }

    /** Adds a header to the next post. */
    public void addRequestHeader(String sName, String sValue)
    {
        m_requestHeaders.add(new NameValuePair(sName, sValue));
    }

    /**
     * Posts the body to the path on this server with the headers added since the last post, and
     * keeps the reply (also that of an error status). Returns the HTTP status.
     */
    public synchronized int post(String sPath, String sContentType, byte[] body) throws IOException
    {
        m_bInUse = true;
        m_sResponseContentType = null;
        m_responseBody = null;

        URL url = new URL(m_bSecure ? "https" : "http", m_sHost, m_iPort, sPath);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", sContentType);
        for (NameValuePair header : m_requestHeaders)
            connection.addRequestProperty(header.getName(), header.getValue());
        m_requestHeaders.clear();
        connection.setFixedLengthStreamingMode(body.length);

        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();

        int iStatus = connection.getResponseCode();
        m_sResponseContentType = connection.getContentType();
        InputStream in = iStatus >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        if (in != null)
        {
            byte[] buffer = new byte[8192];
            int iRead;
            while ((iRead = in.read(buffer)) != -1)
                reply.write(buffer, 0, iRead);
            in.close();
        }
        m_responseBody = reply.toByteArray();
        return iStatus;
    }

    public String getResponseContentType()
    {
        return m_sResponseContentType;
    }

    public byte[] getResponseBody()
    {
        return m_responseBody;
    }

    /** True from the first post until release. */
    public boolean isConnectionInUse()
    {
        return m_bInUse;
    }

    /** Gives the connection back: forgets pending headers and the last reply. */
    public synchronized void release()
    {
        m_bInUse = false;
        m_requestHeaders.clear();
        m_sResponseContentType = null;
        m_responseBody = null;
    }
}
