// Stand-in for the dispatcher framework's BIBusCommand (not served by any registry): one SOAP call. execute() lets the
// subclass fill the request body and headers, posts the envelope (and any MIME attachments) through the connection,
// reads the reply envelope and its attachments, and raises CommandExecutionException on a transport error or a fault.
package com.norbevia.pogo.bibus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.SAXReader;

import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.util.StringUtils;

public abstract class BIBusCommand
{
    public static final Namespace BUS_NAMESPACE = BIBusEnvelope.NS_BUS;

    /** HTTP header that marks a trusted request; its value names the component that sends it. */
    public static final String TRUSTED_REQUEST_HEADER = "X-Trusted-Request";

    private BIBusEnvelope m_requestEnvelope = null;
    private BIBusEnvelope m_responseEnvelope = null;
    private Iterator<InputStream> m_requestAttachments = null;
    private List<InputStream> m_responseAttachments = new ArrayList<InputStream>();
    private boolean m_bAutoRelease = true;
    private boolean m_bTrustedRequest = false;
    private String m_sTrustedComponent = null;

    /** The connection the request goes through. */
    protected abstract ServerConnection fetchServerConnection();

    /** The path on the server that the request is posted to. */
    protected abstract String fetchRequestContext();

    /** Fills the request body. */
    protected abstract void executeImpl(Element bodyElement) throws CommandExecutionException;

    /** Reads the body of a reply without fault. */
    protected abstract void handleResponseImpl(Element bodyElement) throws CommandExecutionException;

    /** Hook: add SOAP headers to the request envelope (after executeImpl). */
    protected void addExtraSOAPHeaders()
    {
    }

    /** Hook: add HTTP headers to the request. */
    protected void addExtraHTTPHeaders(ServerConnection connection)
    {
    }

    /** Whether execute releases the connection when done (default true). */
    public void setAutoRelease(boolean bAutoRelease)
    {
        m_bAutoRelease = bAutoRelease;
    }

    public void setDoTrustedRequest(boolean bTrustedRequest, String sComponent)
    {
        m_bTrustedRequest = bTrustedRequest;
        m_sTrustedComponent = sComponent;
    }

    public void setRequestEvelope(BIBusEnvelope requestEnvelope)
    {
        m_requestEnvelope = requestEnvelope;
    }

    public BIBusEnvelope getRequestEnvelope()
    {
        return m_requestEnvelope;
    }

    /** The reply of the last execute (also a fault reply), or null. */
    public BIBusEnvelope getResponseEnvelope()
    {
        return m_responseEnvelope;
    }

    /** MIME parts to send after the envelope; each stream is a whole part: header lines, a blank line, the content. */
    public void setRequestAttachments(Iterator<InputStream> attachments)
    {
        m_requestAttachments = attachments;
    }

    /** The reply's MIME parts after the envelope, each a stream of header lines, a blank line and the content. */
    public Iterator<InputStream> getAttachments()
    {
        return m_responseAttachments.iterator();
    }

    public void execute() throws CommandExecutionException
    {
        if (m_requestEnvelope == null)
            m_requestEnvelope = new BIBusEnvelope();
        m_responseEnvelope = null;
        m_responseAttachments = new ArrayList<InputStream>();

        executeImpl(m_requestEnvelope.getBody());
        addExtraSOAPHeaders();

        ServerConnection connection = fetchServerConnection();
        try
        {
            addExtraHTTPHeaders(connection);
            if (m_bTrustedRequest)
                connection.addRequestHeader(TRUSTED_REQUEST_HEADER, m_sTrustedComponent);

            int iStatus = send(connection);
            readReply(connection.getResponseContentType(), connection.getResponseBody(), iStatus);
        }
        catch (IOException e)
        {
            throw new CommandExecutionException(e.toString());
        }
        finally
        {
            if (m_bAutoRelease)
                connection.release();
        }

        handleResponseImpl(m_responseEnvelope.getBody());
    }

    private int send(ServerConnection connection) throws IOException
    {
        byte[] envelope = m_requestEnvelope.getAsString().getBytes("UTF-8");
        if (m_requestAttachments == null || !m_requestAttachments.hasNext())
            return connection.post(fetchRequestContext(), "text/xml; charset=UTF-8", envelope);

        String sBoundary = "MIME_boundary_" + StringUtils.getUniqueValue();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + sBoundary + "\r\nContent-Type: text/xml; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
        body.write(envelope);
        while (m_requestAttachments.hasNext())
        {
            body.write(("\r\n--" + sBoundary + "\r\n").getBytes("UTF-8"));
            InputStream part = m_requestAttachments.next();
            byte[] buffer = new byte[8192];
            int iRead;
            while ((iRead = part.read(buffer)) != -1)
                body.write(buffer, 0, iRead);
        }
        body.write(("\r\n--" + sBoundary + "--\r\n").getBytes("UTF-8"));
        m_requestAttachments = null;
        return connection.post(fetchRequestContext(),
            "multipart/related; type=\"text/xml\"; boundary=\"" + sBoundary + "\"", body.toByteArray());
    }

    private void readReply(String sContentType, byte[] reply, int iStatus) throws IOException, CommandExecutionException
    {
        InputStream envelope = new ByteArrayInputStream(reply);
        if (sContentType != null && sContentType.toLowerCase().startsWith("multipart/"))
        {
            try
            {
                MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(reply, sContentType));
                envelope = multipart.getBodyPart(0).getInputStream();
                for (int i = 1; i < multipart.getCount(); i++)
                    m_responseAttachments.add(rawPart(multipart.getBodyPart(i)));
            }
            catch (MessagingException e)
            {
                throw new CommandExecutionException("Unreadable multipart reply (HTTP " + iStatus + "): " + e);
            }
        }

        try
        {
            Document document = new SAXReader().read(envelope);
            if (SOAPEnvelope.SOAP_ENVELOPE.equals(document.getRootElement().getQName()))
                m_responseEnvelope = new BIBusEnvelope(document);
        }
        catch (DocumentException e)
        {
            // not XML: reported below
        }
        if (m_responseEnvelope == null)
            throw new CommandExecutionException("The reply (HTTP " + iStatus + ") is not a SOAP envelope");
        if (m_responseEnvelope.getFault() != null)
            throw new CommandExecutionException("SOAP fault: " + m_responseEnvelope.getFaultString());
        if (iStatus != 200)
        {
            m_responseEnvelope = null;
            throw new CommandExecutionException("HTTP status " + iStatus);
        }
    }

    private static InputStream rawPart(BodyPart part) throws MessagingException
    {
        StringBuilder sbHeaders = new StringBuilder();
        for (Enumeration<?> lines = ((MimeBodyPart) part).getAllHeaderLines(); lines.hasMoreElements();)
            sbHeaders.append(lines.nextElement()).append("\r\n");
        sbHeaders.append("\r\n");
        try
        {
            return new SequenceInputStream(new ByteArrayInputStream(sbHeaders.toString().getBytes("UTF-8")),
                ((MimeBodyPart) part).getRawInputStream());
        }
        catch (IOException e)
        {
            throw new MessagingException(e.toString());
        }
    }
}
