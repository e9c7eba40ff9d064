// Stand-in for the dispatcher (the host program, not served by any registry): the start of the viewer. It does the
// host's part and no more: reads the settings, creates and configures the handlers, listens on localhost, turns each
// HTTP request into a MessageContext, invokes the handler the b_action names and writes its response back. SOAP posts
// of the viewer go by SOAPAction to the service stand-ins in this process; <gateway>/gd/<signed>/ answers the data of
// the output the viewer signed into a report frame's URL, <gateway>/data/<storeID> that of a stored output (its
// dataPathInfo).
package com.norbevia.pogo.impl;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.pogo.impl.service.AnnotationServiceStub;
import com.norbevia.pogo.impl.service.ContentManagerCacheStub;
import com.norbevia.pogo.impl.service.ContentManagerStub;
import com.norbevia.pogo.impl.service.ContentStore;
import com.norbevia.pogo.impl.service.DeliveryServiceStub;
import com.norbevia.pogo.impl.service.PowerPlayServiceStub;
import com.norbevia.pogo.impl.service.ReportServiceStub;
import com.norbevia.pogo.impl.service.SOAPService;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.viewer.batchviewer.controller.BatchViewerServiceHandler;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.expeditor.NorbeviaViewerExpeditorDispatcherHandler;
import com.norbevia.viewer.utility.Protect;
import com.norbevia.xts.ext.XTSExt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.mail.BodyPart;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class StandaloneDispatcher
{
    public static final String PASSPORT_COOKIE = "cam_passport";

    private final Map<String, BasicHandler> m_handlers = new LinkedHashMap<String, BasicHandler>();
    private final Map<String, SOAPService> m_services = new LinkedHashMap<String, SOAPService>();
    private HttpServer m_server;

    public static void main(String[] args) throws Exception
    {
        final StandaloneDispatcher dispatcher = new StandaloneDispatcher();
        dispatcher.start();
        Runtime.getRuntime().addShutdownHook(new Thread(dispatcher::stop));
        System.out.println("Dispatcher listening on http://localhost:" + dispatcher.getPort() + "/p2pd/servlet/dispatch");
    }

    public void start() throws Exception
    {
        Configuration configuration = new Configuration(CCLConfigurationFactory.getInstance());
        m_handlers.put("norbeviaViewer", new NorbeviaViewerDispatcherHandler());
        NorbeviaViewerExpeditorDispatcherHandler expeditor = new NorbeviaViewerExpeditorDispatcherHandler();
        m_handlers.put("cvx", expeditor);
        m_handlers.put("cvx.high", expeditor);
        m_handlers.put("batchViewer", new BatchViewerServiceHandler());
        for (BasicHandler handler : new java.util.LinkedHashSet<BasicHandler>(m_handlers.values()))
        {
            handler.configure(configuration);
            handler.start();
        }

        m_services.put("contentManagerCacheService", new ContentManagerCacheStub());
        m_services.put("contentManagerService", new ContentManagerStub());
        m_services.put("reportService", new ReportServiceStub());
        m_services.put("powerPlayService", new PowerPlayServiceStub());
        m_services.put("deliveryService", new DeliveryServiceStub());
        m_services.put("annotationService", new AnnotationServiceStub());

        int port = Integer.parseInt(CCLConfigurationFactory.getInstance().getValue("port", true));
        m_server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        m_server.createContext("/p2pd/servlet", this::handle);
        m_server.setExecutor(Executors.newFixedThreadPool(16));
        m_server.start();
    }

    public int getPort()
    {
        return m_server.getAddress().getPort();
    }

    public void stop()
    {
        if (m_server != null)
            m_server.stop(0);
        for (BasicHandler handler : new java.util.LinkedHashSet<BasicHandler>(m_handlers.values()))
            handler.stop();
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            int signedDataAt = path.indexOf("/gd/");
            if (signedDataAt >= 0)
            {
                sendSignedData(exchange, path.substring(signedDataAt + "/gd/".length()));
                return;
            }
            int dataAt = path.indexOf("/data/");
            if (dataAt >= 0)
            {
                sendData(exchange, "storeID(\"" + path.substring(dataAt + "/data/".length()) + "\")");
                return;
            }
            String soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
            if (soapAction != null)
                handleSOAP(exchange, soapAction, body);
            else
                handleBrowser(exchange, body);
        }
        catch (Exception e)
        {
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        finally
        {
            exchange.close();
        }
    }

    /**
     * <gateway>/gd/<signed>/: the data of a report output whose search path the viewer signed (";" + search path, web64)
     * into its iframe URL; a value whose signature does not match is refused.
     */
    private void sendSignedData(HttpExchange exchange, String signed) throws IOException
    {
        String searchPath;
        try
        {
            searchPath = XTSExt.web64decode(Protect.cafaction("sign_unwrap", signed.replace("/", "")), true);
        }
        catch (SecurityException | IllegalArgumentException e)
        {
            send(exchange, 403, "text/plain; charset=utf-8", ("Refused: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        sendData(exchange, searchPath.startsWith(";") ? searchPath.substring(1) : searchPath);
    }

    // ---- SOAP requests of the viewer, to the service stand-ins

    private void handleSOAP(HttpExchange exchange, String soapAction, byte[] body) throws Exception
    {
        SOAPService service = null;
        for (Map.Entry<String, SOAPService> entry : m_services.entrySet())
        {
            if (soapAction.contains(entry.getKey()))
            {
                service = entry.getValue();
                break;
            }
        }
        if (service == null)
        {
            send(exchange, 404, "text/plain; charset=utf-8", ("No service for " + soapAction).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        InputStream envelopeStream = new ByteArrayInputStream(body);
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/"))
        {
            MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(body, contentType));
            envelopeStream = multipart.getBodyPart(0).getInputStream();
        }
        Document request = new SAXReader().read(envelopeStream);
        Document response = service.invoke(soapAction, request);
        Element bodyElement = response.getRootElement().element("Body");
        boolean fault = bodyElement != null && bodyElement.element("Fault") != null;
        send(exchange, fault ? 500 : 200, "text/xml; charset=UTF-8", response.asXML().getBytes(StandardCharsets.UTF_8));
    }

    // ---- browser requests, to the handler the b_action names

    private void handleBrowser(HttpExchange exchange, byte[] body) throws Exception
    {
        List<String[]> fields = new ArrayList<String[]>();
        parseQuery(exchange.getRequestURI().getRawQuery(), fields);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        List<InputStream> attachments = new ArrayList<InputStream>();
        if (contentType != null && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded"))
        {
            parseQuery(new String(body, StandardCharsets.UTF_8), fields);
        }
        else if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data"))
        {
            MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(body, contentType));
            for (int i = 0; i < multipart.getCount(); i++)
            {
                BodyPart part = multipart.getBodyPart(i);
                String[] disposition = part.getHeader("Content-Disposition");
                String name = disposition == null ? null : headerParameter(disposition[0], "name");
                if (name != null)
                    fields.add(new String[] { name, new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8) });
            }
        }
        else if (contentType != null && contentType.toLowerCase().startsWith("multipart/"))
        {
            // batch requests: each part, its header lines, a blank line and its body, is one attachment
            String boundary = headerParameter(contentType, "boundary");
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + java.util.regex.Pattern.quote(boundary)))
            {
                if (part.startsWith("--") || part.trim().length() == 0)
                    continue;
                String content = part.replaceFirst("^\r?\n", "").replaceFirst("\r?\n$", "");
                attachments.add(new ByteArrayInputStream(content.getBytes(StandardCharsets.ISO_8859_1)));
            }
        }

        String bAction = fieldValue(fields, "b_action");
        if (bAction == null && "query".equals(fieldValue(fields, "SM")) && "data".equals(fieldValue(fields, "ITEM")))
        {
            sendData(exchange, fieldValue(fields, "search"));
            return;
        }
        BasicHandler handler = m_handlers.get(bAction);
        if (handler == null)
        {
            send(exchange, 404, "text/plain; charset=utf-8", ("Unknown b_action: " + bAction).getBytes(StandardCharsets.UTF_8));
            return;
        }

        BIBusEnvelope envelope = new BIBusEnvelope();
        for (String[] field : fields)
            envelope.addFormField(field[0], field[1]);
        String passport = null;
        String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookieHeader != null)
        {
            for (String cookie : cookieHeader.split(";"))
            {
                int eq = cookie.indexOf('=');
                if (eq > 0)
                {
                    String name = cookie.substring(0, eq).trim();
                    String value = cookie.substring(eq + 1).trim();
                    envelope.setCookieValue(name, value);
                    if (PASSPORT_COOKIE.equals(name))
                        passport = value;
                }
            }
        }
        boolean newPassport = passport == null;
        if (newPassport)
            passport = UUID.randomUUID().toString();
        envelope.setPassportID(passport);
        // the signed-in user's capabilities, as the host hands them to its services
        envelope.getBIBusHeader().add(ContentStore.getInstance().userCapabilityCache());
        envelope.setEnvironmentValue("SCRIPT_NAME", exchange.getRequestURI().getPath());
        String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
        envelope.setEnvironmentValue("HTTP_USER_AGENT", userAgent == null ? "" : userAgent);

        InternetHeaders headers = new InternetHeaders();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
            for (String value : header.getValue())
                headers.addHeader(header.getKey(), value);

        MessageContextImpl mc = new MessageContextImpl();
        List<Object> cleanup = new ArrayList<Object>();
        mc.setProperty("request.envelope", envelope);
        mc.setProperty("request.headers", headers);
        mc.setProperty("cleanup", cleanup);
        if (!attachments.isEmpty())
            mc.setProperty("request.attachments", attachments.iterator());

        handler.invoke(mc);

        if (newPassport)
            exchange.getResponseHeaders().add("Set-Cookie", PASSPORT_COOKIE + "=" + passport + "; Path=/");
        try
        {
            writeResponse(exchange, mc);
        }
        finally
        {
            for (Object cleanable : cleanup)
                ((Cleanable) cleanable).clean(mc);
        }
    }

    /** The data of the stored output a search path names (SM=query, ITEM=data, /gd/ or /data/): the frame of the viewer's page that shows it. */
    private static void sendData(HttpExchange exchange, String searchPath) throws IOException
    {
        ContentStore.CMObject output = searchPath == null ? null : ContentStore.getInstance().find(searchPath);
        String data = output == null ? null : output.getText("data");
        if (data == null)
        {
            send(exchange, 404, "text/plain; charset=utf-8", ("No data at " + searchPath).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String format = String.valueOf(output.getText("format")).toUpperCase();
        if ("PDF".equals(format))
        {
            send(exchange, 200, "application/pdf", data.getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        String contentType = format.contains("HTML") ? "text/html" : "CSV".equals(format) ? "text/csv" : "XML".equals(format) ? "text/xml"
            : "application/octet-stream";
        send(exchange, 200, contentType + "; charset=utf-8", data.getBytes(StandardCharsets.UTF_8));
    }

    private static String fieldValue(List<String[]> fields, String name)
    {
        for (String[] field : fields)
            if (name.equals(field[0]))
                return field[1];
        return null;
    }

    private void writeResponse(HttpExchange exchange, MessageContextImpl mc) throws Exception
    {
        Fault fault = mc.getFault();
        if (fault != null)
        {
            // the host's error page: the fault's text and its messages
            StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><title>Error</title></head><body><h1>");
            if (fault.getEnvelope() != null && fault.getEnvelope().getBody() != null)
            {
                Element faultElement = fault.getEnvelope().getBody().element("Fault");
                page.append(escape(faultElement == null ? fault.getName() : faultElement.elementText("faultstring"))).append("</h1>");
                for (Object message : fault.getEnvelope().getBody().selectNodes(".//*[local-name()='messageString']"))
                    page.append("<p>").append(escape(((Element) message).getText())).append("</p>");
            }
            else
            {
                page.append(escape(fault.getName())).append("</h1><p>").append(escape(String.valueOf(fault.getException()))).append("</p>");
            }
            send(exchange, 500, "text/html; charset=utf-8", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        Object responseEnvelope = mc.getProperty("response.envelope");
        if (responseEnvelope instanceof BIBusEnvelope && ((BIBusEnvelope) responseEnvelope).getSetCookieVars() != null)
        {
            for (Object item : ((BIBusEnvelope) responseEnvelope).getSetCookieVars().elements("item"))
            {
                Element cookie = (Element) item;
                String maxAge = cookie.elementText("maxAge");
                String setCookie = cookie.elementText("name") + "=" + cookie.elementText("value") + "; Path=/";
                if (maxAge != null && Integer.parseInt(maxAge.trim()) > 0)
                    setCookie += "; Max-Age=" + maxAge.trim();
                exchange.getResponseHeaders().add("Set-Cookie", setCookie);
            }
        }
        Iterator<?> attachments = (Iterator<?>) mc.getProperty("response.attachments");
        if (attachments == null)
        {
            // a request answered later (e.g. a delayed output) writes nothing
            send(exchange, 204, null, new byte[0]);
            return;
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        while (attachments.hasNext())
            all.write(((InputStream) attachments.next()).readAllBytes());
        byte[] bytes = all.toByteArray();
        // the handler's output starts with its header lines and a blank line
        int end = indexOf(bytes, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        String contentType = null;
        if (end >= 0)
        {
            for (String line : new String(bytes, 0, end, StandardCharsets.UTF_8).split("\r\n"))
            {
                int colon = line.indexOf(':');
                if (colon <= 0)
                    continue;
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if ("Content-Type".equalsIgnoreCase(name))
                    contentType = value;
                else if (!"Content-Length".equalsIgnoreCase(name))
                    exchange.getResponseHeaders().add(name, value);
            }
            byte[] rest = new byte[bytes.length - end - 4];
            System.arraycopy(bytes, end + 4, rest, 0, rest.length);
            bytes = rest;
        }
        send(exchange, mc.getIntProperty("response.status_code", 200), contentType, bytes);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException
    {
        if (contentType != null)
            exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0)
        {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private static void parseQuery(String query, List<String[]> fields)
    {
        if (query == null || query.length() == 0)
            return;
        for (String pair : query.split("&"))
        {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (name.length() > 0)
                fields.add(new String[] { name, value });
        }
    }

    private static String escape(String text)
    {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String headerParameter(String header, String name)
    {
        for (String part : header.split(";"))
        {
            String p = part.trim();
            if (p.toLowerCase().startsWith(name + "="))
            {
                String value = p.substring(name.length() + 1).trim();
                return value.startsWith("\"") ? value.substring(1, value.length() - 1) : value;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern)
    {
        for (int i = 0; i + pattern.length <= data.length; i++)
        {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j])
                j++;
            if (j == pattern.length)
                return i;
        }
        return -1;
    }
}
