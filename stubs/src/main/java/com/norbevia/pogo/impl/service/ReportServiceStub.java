// Stand-in for the platform's report service (…/reportService/1): a plain renderer, not the product's. It keeps each
// conversation (status, page, parameter values, drills) and renders from the request: the report's name, the data
// items of the spec's queries (rows generated from the data item names), the parameter values and the page; it answers
// metadata requests and the report action processor's query specs from the spec, and stores reports and saved outputs
// in the shared ContentStore.
package com.norbevia.pogo.impl.service;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

import com.norbevia.pogo.impl.service.ContentStore.CMObject;
import com.norbevia.pogo.impl.service.ContentStore.StoreException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.rap.actions.CCLDbTypesInfo;

public class ReportServiceStub implements SOAPService
{
    public static final String NS_REPORT_SERVICE = "http://developer.norbevia.com/schemas/reportService/1";

    /** Rows a relational data item yields, and rows on one HTML page: three pages. */
    static final int DATA_ROWS = 15;
    /**
     * HTML pages here hold a fixed number of rows per paged container. The platform's report
     * service breaks pages by layout and page size instead.
     */
    static final int PAGE_ROWS = 5;
    /** Members a level, hierarchy or member yields as its members or children. */
    static final int MEMBER_COUNT = 3;

    static final String KIND_REPORT = "report";
    static final String KIND_METADATA = "metadata";
    static final String KIND_DRILL_THROUGH = "drillThrough";
    static final String KIND_LINEAGE = "lineage";
    static final String KIND_EDIT_QUERY = "editQuery";
    static final String KIND_OBJECT_CONTEXT = "objectContext";
    static final String KIND_PARAMETERS = "parameters";

    /** Conversations of every service stand-in of this kind, by id (each records the namespace of its service). */
    private static final Map<String, Conversation> s_conversations = new ConcurrentHashMap<String, Conversation>();
    private static final AtomicLong s_nextConversation = new AtomicLong(1);

    private static final Pattern PARAMETER = Pattern.compile("\\?([^?\\s][^?]*)\\?");
    private static final Pattern PROMPT_MACRO = Pattern.compile("prompt\\s*\\(\\s*'([^']+)'");
    private static final Set<String> CONTAINERS = new HashSet<String>(java.util.Arrays.asList("list", "crosstab", "singleton",
        "repeater", "repeaterTable", "chart", "combinationChart", "pieChart", "v2_combinationChart", "v2_pieChart", "vizControl",
        "mapChart", "table"));
    private static final Set<String> DATA_SOURCES = new HashSet<String>(java.util.Arrays.asList("dataItemValue", "dataItemLabel",
        "memberCaption", "staticValue", "cellValue"));

    protected final ContentStore m_store;

    public ReportServiceStub()
    {
        this(ContentStore.getInstance());
    }

    public ReportServiceStub(ContentStore store)
    {
        m_store = store;
    }

    /** The namespace of the methods this service answers. */
    protected String getServiceNamespace()
    {
        return NS_REPORT_SERVICE;
    }

    protected String getServiceName()
    {
        return "report service";
    }

    /** Whether the service answers the method. */
    protected boolean answers(String method)
    {
        return true;
    }

    public Document invoke(String soapAction, Document request) throws Exception
    {
        BIBusEnvelope requestEnvelope = new BIBusEnvelope(request);
        Element method = ContentStore.method(requestEnvelope);
        if (method == null)
            return m_store.faultDocument(requestEnvelope, "rsBadRequest", "The request has no method.");
        if (!getServiceNamespace().equals(method.getNamespaceURI()) || !answers(method.getName()))
            return m_store.faultDocument(requestEnvelope, "rsUnsupportedMethod", "The " + getServiceName() + " has no method "
                + method.getQualifiedName() + ".");
        BIBusEnvelope response = m_store.responseEnvelope(requestEnvelope);
        Element answer = DocumentHelper.createElement(QName.get(method.getName() + "Response", method.getNamespace()));
        Conversation conversation;
        try
        {
            conversation = answer(method, requestEnvelope, answer);
        }
        catch (ServiceFault e)
        {
            return m_store.faultDocument(requestEnvelope, e.getErrorCode(), e.getMessage());
        }
        catch (StoreException e)
        {
            return m_store.faultDocument(requestEnvelope, e.getErrorCode(), e.getMessage());
        }
        if (conversation != null)
            response.setTracking(tracking(requestEnvelope, conversation));
        else if ("release".equals(method.getName()) || "cancel".equals(method.getName()))
            response.clearConversationContext();
        response.getBody().add(answer);
        return response.getAsDocument();
    }

    /** Answers the method into the answer element; returns the conversation the answer belongs to, or null. */
    private Conversation answer(Element method, BIBusEnvelope request, Element answer) throws ServiceFault, StoreException
    {
        String name = method.getName();
        switch (name)
        {
            case "run":
                return primary(name, method, KIND_REPORT, storedReport(objectPath(method)), answer);
            case "runSpecification":
                return primary(name, method, null, savedAt(givenSpecification(method), method), answer);
            case "getParameters":
                return parameters(name, method, storedReport(objectPath(method)), answer);
            case "getParametersSpecification":
                return parameters(name, method, givenSpecification(method), answer);
            case "editQuery":
            {
                Source source = storedReport(objectPath(method));
                source.m_specType = "reportServiceReportSpecification";
                return primary(name, method, KIND_EDIT_QUERY, source, answer);
            }
            case "editQuerySpecification":
                return primary(name, method, KIND_EDIT_QUERY, givenSpecification(method), answer);
            case "getObjectContext":
                return primary(name, method, KIND_OBJECT_CONTEXT, storedReport(objectPath(method)), answer);
            case "query":
                answerQuery(method, answer);
                return null;
            case "add":
                answerAdd(method, answer);
                return null;
            case "update":
                answerUpdate(method, answer);
                return null;
            case "cancel":
            case "release":
                return endConversation(name, method, request, answer);
            case "firstPage":
            case "nextPage":
            case "previousPage":
            case "lastPage":
            case "currentPage":
            case "render":
            case "forward":
            case "back":
            case "wait":
            case "getOutput":
            case "drill":
            case "getContext":
            case "lineage":
            case "email":
            case "save":
            case "saveAs":
                return secondary(name, method, request, answer);
            default:
                throw new ServiceFault("rsUnsupportedMethod", "The " + getServiceName() + " has no method " + name + ".");
        }
    }

    // ------------------------------------------------------------------ primary requests

    /** A run of a stored report or of a given spec: a new conversation, answered working, prompting or complete. */
    private Conversation primary(String method, Element request, String kind, Source source, Element answer) throws ServiceFault
    {
        Conversation conversation = new Conversation(getServiceNamespace(), method, source);
        conversation.m_kind = kind != null ? kind : kindOf(source);
        addParameters(conversation.m_parameters, source.m_defaultParameters);
        addParameters(conversation.m_parameters, child(request, "parameterValues"));
        addOptions(conversation.m_options, child(request, "options"));
        Report report = conversation.report();
        if (KIND_REPORT.equals(conversation.m_kind))
        {
            // The status comes from the spec and the values alone, and no query is ever executed.
            // It is prompting while a required parameter has no value, working only for a report
            // whose name starts with Slow, and complete otherwise. The platform's service reaches
            // these states by actually running the report.
            if (!report.missingParameters(conversation.values()).isEmpty())
                conversation.m_status = "prompting";
            else if (report.isSlow())
                conversation.m_status = "working";
            else
                conversation.m_status = "complete";
        }
        else
        {
            conversation.m_status = "complete";
        }
        s_conversations.put(conversation.m_id, conversation);
        try
        {
            synchronized (conversation)
            {
                writeReply(conversation, answer, conversation.m_options, true);
            }
        }
        catch (ServiceFault e)
        {
            s_conversations.remove(conversation.m_id);
            throw e;
        }
        return conversation;
    }

    /** getParameters[Specification]: the parameters of the spec, with their types and model items (no conversation stays open). */
    private Conversation parameters(String method, Element request, Source source, Element answer) throws ServiceFault
    {
        Conversation conversation = new Conversation(getServiceNamespace(), method, source);
        conversation.m_kind = KIND_PARAMETERS;
        addParameters(conversation.m_parameters, source.m_defaultParameters);
        addParameters(conversation.m_parameters, child(request, "parameterValues"));
        addOptions(conversation.m_options, child(request, "options"));
        conversation.m_status = "complete";
        Report report = conversation.report();
        Element result = replyStart(conversation, answer);
        Element details = details(result);
        detailStatus(details, "complete");
        detailParameters(details, report, report.parameterNames(), conversation.values());
        return null;
    }

    /** query: the stored report's spec (a report view answers its base report's spec). */
    private void answerQuery(Element request, Element answer) throws ServiceFault
    {
        Source source = storedReport(objectPath(request));
        Element result = answer.addElement("result");
        result.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:asynchReply");
        result.addElement("status").setText("complete");
        detailSpecification(details(result), source.m_spec);
    }

    /** add: a report (or other object) stored under the parent path; updateAction comes from the options. */
    private void answerAdd(Element request, Element answer) throws ServiceFault, StoreException
    {
        String parentPath = text(child(request, "parentPath"));
        Element object = child(request, "object");
        if (object == null)
            throw new ServiceFault("rsBadRequest", "The add request has no object.");
        CMObject parent = parentPath.length() == 0 ? null : m_store.find(parentPath);
        if (parent == null)
            throw new ServiceFault("rsUnknownObject", "No object found for the parent path " + parentPath + ".");
        String updateAction = optionValue(child(request, "options"), "updateAction");
        CMObject added = m_store.addObject(parent, object, updateAction.length() == 0 ? "fail" : updateAction);
        storedResult(answer, added);
    }

    /** update: the stored object the request's searchPath (or storeID) names gets the request's properties. */
    private void answerUpdate(Element request, Element answer) throws ServiceFault, StoreException
    {
        Element object = child(request, "object");
        if (object == null)
            throw new ServiceFault("rsBadRequest", "The update request has no object.");
        storedResult(answer, m_store.updateObject(object));
    }

    private void storedResult(Element answer, CMObject object)
    {
        Element result = answer.addElement("result");
        result.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        result.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, "bus:baseClass[1]");
        result.add(m_store.renderItem(object, java.util.Arrays.asList("searchPath", "storeID", "defaultName", "objectClass"),
            Collections.<String, List<String>>emptyMap()));
    }

    // ------------------------------------------------------------------ requests on a conversation

    private Conversation secondary(String method, Element request, BIBusEnvelope envelope, Element answer) throws ServiceFault, StoreException
    {
        Conversation conversation = conversation(envelope, request);
        synchronized (conversation)
        {
            Map<String, Element> options = new LinkedHashMap<String, Element>(conversation.m_options);
            addOptions(options, child(request, "options"));
            Map<String, Element> parameters = new LinkedHashMap<String, Element>();
            addParameters(parameters, child(request, "parameterValues"));
            Report report = conversation.report();
            boolean inline = true;
            switch (method)
            {
                case "firstPage":
                case "nextPage":
                case "previousPage":
                case "lastPage":
                case "currentPage":
                    requireComplete(conversation, method);
                    conversation.m_page = page(method, conversation.m_page, report.pageCount(conversation));
                    break;
                case "render":
                    requireComplete(conversation, method);
                    addOptions(conversation.m_options, child(request, "options"));
                    options = conversation.m_options;
                    break;
                case "forward":
                    conversation.remember();
                    conversation.m_parameters.putAll(parameters);
                    conversation.m_page = 1;
                    conversation.m_status = nextStatus(conversation, report);
                    break;
                case "back":
                    conversation.restore();
                    break;
                case "wait":
                    conversation.m_parameters.putAll(parameters);
                    if ("working".equals(conversation.m_status) || "prompting".equals(conversation.m_status))
                    {
                        // The first wait completes a slow report that has all its required values,
                        // because m_waited makes nextStatus skip the Slow test. The platform's
                        // service stays working until its run has really finished.
                        conversation.m_waited = true;
                        conversation.m_status = nextStatus(conversation, report);
                        // the output waits for getOutput unless the run asked for it when available
                        inline = !"complete".equals(conversation.m_status)
                            || "true".equalsIgnoreCase(optionText(options.get("returnOutputWhenAvailable")))
                            || !KIND_REPORT.equals(conversation.m_kind);
                    }
                    break;
                case "getOutput":
                    break;
                case "drill":
                    requireComplete(conversation, method);
                    conversation.remember();
                    drill(conversation, child(request, "options"));
                    conversation.m_page = 1;
                    break;
                case "getContext":
                    requireComplete(conversation, method);
                    answerContext(conversation, report, options, answer);
                    return conversation;
                case "lineage":
                    requireComplete(conversation, method);
                    answerLineage(conversation, report, options, answer);
                    return conversation;
                case "email":
                    requireComplete(conversation, method);
                    email(conversation, report, request);
                    answerDone(conversation, answer, options, "complete");
                    return conversation;
                case "save":
                    requireComplete(conversation, method);
                    save(conversation, report);
                    answerDone(conversation, answer, options, "complete");
                    return conversation;
                case "saveAs":
                    requireComplete(conversation, method);
                    saveAs(conversation, report, options.get("saveAs"));
                    answerDone(conversation, answer, options, "complete");
                    return conversation;
                default:
                    break;
            }
            writeReply(conversation, answer, options, inline);
        }
        return conversation;
    }

    /** cancel and release end the conversation. */
    private Conversation endConversation(String method, Element request, BIBusEnvelope envelope, Element answer) throws ServiceFault
    {
        Conversation conversation = conversation(envelope, request);
        s_conversations.remove(conversation.m_id);
        return null;
    }

    private String nextStatus(Conversation conversation, Report report) throws ServiceFault
    {
        if (!KIND_REPORT.equals(conversation.m_kind))
            return "complete";
        if (!report.missingParameters(conversation.values()).isEmpty())
            return "prompting";
        if (report.isSlow() && !conversation.m_waited)
            return "working";
        return "complete";
    }

    private static void requireComplete(Conversation conversation, String method) throws ServiceFault
    {
        if (!"complete".equals(conversation.m_status))
            throw new ServiceFault("rsConversationNotComplete", "The conversation " + conversation.m_id + " is " + conversation.m_status
                + "; " + method + " needs a complete conversation.");
    }

    private static int page(String method, int page, int pageCount)
    {
        switch (method)
        {
            case "firstPage":
                return 1;
            case "nextPage":
                return Math.min(page + 1, pageCount);
            case "previousPage":
                return Math.max(page - 1, 1);
            case "lastPage":
                return pageCount;
            default:
                return Math.min(page, pageCount);
        }
    }

    /** drill option: down shows the children of the member, up the members one level up. */
    private static void drill(Conversation conversation, Element options) throws ServiceFault
    {
        boolean drilled = false;
        if (options != null)
        {
            for (Element option : options.elements())
            {
                if (!"drillOptionParameterValues".equals(ContentStore.typeName(option)))
                    continue;
                String direction = localName(option.elementText("name"));
                Element value = option.element("value");
                if (value == null)
                    continue;
                for (Element parameter : value.elements())
                {
                    String item = parameter.elementText("name");
                    List<String[]> values = parameterItemValues(parameter);
                    if (item == null || values.isEmpty())
                        continue;
                    String mun = values.get(0)[0];
                    if (direction.toLowerCase(Locale.ROOT).endsWith("up"))
                    {
                        String parent = Members.parent(mun);
                        String grandParent = parent == null ? null : Members.parent(parent);
                        conversation.m_drills.put(item, grandParent != null ? "children(" + grandParent + ")"
                            : "members(" + Members.hierarchy(mun) + ")");
                    }
                    else
                    {
                        conversation.m_drills.put(item, "children(" + mun + ")");
                    }
                    drilled = true;
                }
            }
        }
        if (!drilled)
            throw new ServiceFault("rsBadRequest", "The drill request has no drill option with a member.");
    }

    /** save: the current output is stored as a new report version's output under the report. */
    private void save(Conversation conversation, Report report) throws ServiceFault, StoreException
    {
        CMObject target = conversation.m_objectPath.length() == 0 ? null : m_store.find(conversation.m_objectPath);
        if (target == null)
            throw new ServiceFault("rsUnknownObject", "The conversation " + conversation.m_id + " has no stored report to save to.");
        CMObject version = m_store.create(target, "reportVersion", ContentStore.now());
        storeOutput(version, conversation, report);
    }

    /** saveAs: the saveAs option names the class, the name and the parent; a report view refers to the report. */
    private void saveAs(Conversation conversation, Report report, Element option) throws ServiceFault, StoreException
    {
        if (option == null)
            throw new ServiceFault("rsBadRequest", "The saveAs request has no saveAs option.");
        String objectClass = localName(text(option.element("objectClass")));
        String parentPath = text(option.element("parentSearchPath"));
        String name = "";
        Element names = option.element("objectName");
        if (names != null && !names.elements().isEmpty())
            name = text(names.elements().get(0).element("value"));
        if (name.length() == 0)
            name = conversation.m_name;
        CMObject parent = parentPath.length() == 0 ? null : m_store.find(parentPath);
        if (parent == null)
            throw new ServiceFault("rsUnknownObject", "No object found for the parent path " + parentPath + ".");
        if (objectClass.length() == 0)
            objectClass = "reportView";
        CMObject saved = m_store.create(parent, objectClass, name);
        CMObject base = conversation.m_objectPath.length() == 0 ? null : m_store.find(conversation.m_objectPath);
        if ("reportView".equals(objectClass) && base != null)
            saved.setReferences("base", Collections.singletonList(base));
        else
            saved.setText("specification", "anyTypeProp", conversation.m_spec);
        if (!conversation.m_parameters.isEmpty())
            saved.setProperty("parameters", parametersProperty(conversation.m_parameters));
        CMObject version = m_store.create(saved, "reportVersion", ContentStore.now());
        storeOutput(version, conversation, report);
    }

    /** email: the message is recorded as the delivery service records one: the conversation's object, its parameter values, the options. */
    private void email(Conversation conversation, Report report, Element request) throws StoreException
    {
        // Nothing is e-mailed here, unlike the platform, where the message is delivered. The
        // message is only recorded in the store. The conversation's parameter values pass through
        // parametersProperty first, so that record can read them as one value array.
        DeliveryServiceStub.record(m_store, conversation.m_objectPath, report.m_name, parametersProperty(conversation.m_parameters).element("value"),
            child(request, "options"));
    }

    private void storeOutput(CMObject version, Conversation conversation, Report report) throws ServiceFault, StoreException
    {
        String format = conversation.outputFormat(conversation.m_options);
        CMObject output = m_store.create(version, "output", format + " (en-us)");
        output.setText("format", "stringProp", format);
        // The locale is fixed to en-us, and the output's name carries it, whatever locale the
        // request runs in. The platform's service records the locale the output was produced in.
        output.setText("locale", "stringProp", "en-us");
        output.setText("data", "base64BinaryProp", Renderer.render(report, conversation, format, 0, true));
    }

    // ------------------------------------------------------------------ the reply

    /** The asynchReply of a conversation: status, primary request, secondary requests and the details of its state. */
    private void writeReply(Conversation conversation, Element answer, Map<String, Element> options, boolean inline) throws ServiceFault
    {
        Report report = conversation.report();
        conversation.m_outputPending = !inline && "complete".equals(conversation.m_status) && KIND_REPORT.equals(conversation.m_kind);
        Element result = replyStart(conversation, answer);
        Element details = details(result);
        String status = conversation.m_status;
        if ("working".equals(status))
        {
            detailStatus(details, "working");
        }
        else if ("prompting".equals(status))
        {
            detailStatus(details, "prompting");
            detailParameters(details, report, report.parameterNames(), conversation.values());
            detailOutput(details, Renderer.promptPage(report, conversation));
        }
        else if (KIND_METADATA.equals(conversation.m_kind))
        {
            detailStatus(details, "complete");
            for (String metadata : Metadata.answer(report.m_doc))
            {
                Element item = details.addElement("item");
                item.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:asynchDetailMetadata");
                Element value = item.addElement(QName.get("metadata", BIBusEnvelope.NS_BUS));
                value.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
                value.setText(metadata);
            }
        }
        else if (KIND_DRILL_THROUGH.equals(conversation.m_kind))
        {
            detailStatus(details, "complete");
            detailDrillThrough(details, report);
        }
        else if (KIND_OBJECT_CONTEXT.equals(conversation.m_kind))
        {
            detailStatus(details, "complete");
            detailContext(details, Renderer.objectContext(report, conversation));
        }
        else if (KIND_LINEAGE.equals(conversation.m_kind))
        {
            detailStatus(details, "complete");
            Report lineageOf = lineageReport(report);
            String lineage = Renderer.lineage(lineageOf, conversation, null);
            Element item = details.addElement("item");
            item.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:asynchDetailUnstructuredData");
            Element data = item.addElement(QName.get("data", BIBusEnvelope.NS_BUS));
            data.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
            data.setText(lineage);
            detailOutput(details, lineage);
        }
        else if (KIND_EDIT_QUERY.equals(conversation.m_kind))
        {
            detailStatus(details, "complete");
            detailOutput(details, Renderer.queryPage(report, conversation));
        }
        else if (conversation.m_outputPending)
        {
            detailStatus(details, "responseReady");
        }
        else
        {
            detailStatus(details, "complete");
            if ("true".equalsIgnoreCase(optionText(options.get("returnSpecification"))))
                detailSpecification(details, conversation.m_spec);
            String format = conversation.outputFormat(options);
            boolean paged = Renderer.isHtml(format);
            String output = Renderer.render(report, conversation, format, paged ? conversation.m_page : 0, false);
            if ("URLQueryString".equals(localName(optionText(options.get("outputEncapsulation")))))
                output = temporaryOutput(conversation, format, output);
            detailOutput(details, output);
        }
    }

    /**
     * A URL-encapsulated output: kept as the conversation's temporary output object under the session (~~), answered as
     * the URL query string that gets its data (search=the output's search path).
     */
    private String temporaryOutput(Conversation conversation, String format, String data) throws ServiceFault
    {
        CMObject session = m_store.getSession();
        String name = format + " " + conversation.m_id;
        CMObject output = m_store.findChild(session, "output", name);
        try
        {
            if (output == null)
                output = m_store.create(session, "output", name);
        }
        catch (StoreException e)
        {
            throw new ServiceFault(e.getErrorCode(), e.getMessage());
        }
        output.setText("format", "stringProp", format);
        output.setText("locale", "stringProp", "en-us");
        output.setText("data", "base64BinaryProp", data);
        return "SM=query&search=" + java.net.URLEncoder.encode(m_store.getSearchPath(output), java.nio.charset.StandardCharsets.UTF_8)
            + "&SA=propEnum,properties&ITEM=data";
    }

    /** A complete reply without output (email, save, saveAs). */
    private void answerDone(Conversation conversation, Element answer, Map<String, Element> options, String status)
    {
        Element result = replyStart(conversation, answer);
        detailStatus(details(result), status);
    }

    private void answerContext(Conversation conversation, Report report, Map<String, Element> options, Element answer) throws ServiceFault
    {
        Element result = replyStart(conversation, answer);
        Element details = details(result);
        detailStatus(details, "complete");
        detailContext(details, Renderer.context(report, conversation, optionText(options.get("selection")),
            optionText(options.get("type")), optionText(options.get("format"))));
    }

    private void answerLineage(Conversation conversation, Report report, Map<String, Element> options, Element answer) throws ServiceFault
    {
        Element result = replyStart(conversation, answer);
        Element details = details(result);
        detailStatus(details, "complete");
        Element item = details.addElement("item");
        item.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:asynchDetailUnstructuredData");
        Element data = item.addElement(QName.get("data", BIBusEnvelope.NS_BUS));
        data.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
        String lineage = Renderer.lineage(report, conversation, optionText(options.get("selection")));
        data.setText(lineage);
        detailOutput(details, lineage);
    }

    /** The report a lineage request names: the stored report at its searchPath. */
    private Report lineageReport(Report request) throws ServiceFault
    {
        Element param = (Element) request.m_root.selectSingleNode(".//*[local-name()='param'][@name='searchPath']");
        String searchPath = param == null ? "" : param.getTextTrim();
        Source source = storedReport(searchPath);
        return new Report(source.m_spec, source.m_name);
    }

    private Element replyStart(Conversation conversation, Element answer)
    {
        Element result = answer.addElement("result");
        result.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:asynchReply");
        result.addElement("status").setText(conversation.m_status);
        primaryRequest(result, conversation);
        secondaryRequests(result, conversation);
        return result;
    }

    /** primaryRequest as the viewer's conversation marshaller reads it back (and sends it again as bus:conversation). */
    private static void primaryRequest(Element result, Conversation conversation)
    {
        Element primary = result.addElement("primaryRequest");
        primary.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:asynchRequest");
        Element name = primary.addElement(QName.get("name", BIBusEnvelope.NS_BUS));
        name.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
        name.setText(conversation.m_method);
        Element objectPath = primary.addElement(QName.get("objectPath", BIBusEnvelope.NS_BUS));
        objectPath.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:searchPathSingleObject");
        if (conversation.m_objectPath.length() == 0)
            objectPath.addAttribute(SOAPEnvelope.XSI_NIL, "true");
        else
            objectPath.setText(conversation.m_objectPath);
        Element parameters = primary.addElement(QName.get("parameters", BIBusEnvelope.NS_BUS));
        parameters.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        parameters.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, "bus:parameterValue[]");
        for (Element parameter : conversation.m_parameters.values())
            parameters.add(parameter.createCopy());
        Element options = primary.addElement("options");
        options.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        options.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, "bus:option[]");
        for (Element option : conversation.m_options.values())
            options.add(option.createCopy());
        Element specification = primary.addElement(QName.get("specification", BIBusEnvelope.NS_BUS));
        specification.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        specification.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, "bus:asynchSpecification[]");
        if (conversation.m_specType != null)
        {
            Element item = specification.addElement("item");
            item.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:" + conversation.m_specType);
            Element value = item.addElement(QName.get("value", BIBusEnvelope.NS_BUS));
            value.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:specification");
            value.setText(conversation.m_spec);
        }
        Element stateData = primary.addElement(QName.get("stateData", BIBusEnvelope.NS_BUS));
        stateData.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:xmlEncodedXML");
        Element state = DocumentHelper.createElement("conversationState");
        state.addAttribute("conversation", conversation.m_id);
        state.addAttribute("page", Integer.toString(conversation.m_page));
        stateData.setText(state.asXML());
    }

    /** The requests the conversation's state allows, as asynchSecondaryRequest items. */
    private static void secondaryRequests(Element result, Conversation conversation)
    {
        List<String> names = new ArrayList<String>();
        if ("working".equals(conversation.m_status))
        {
            names.addAll(java.util.Arrays.asList("wait", "cancel", "release"));
        }
        else if ("prompting".equals(conversation.m_status))
        {
            names.addAll(java.util.Arrays.asList("forward", "wait", "cancel", "release"));
            if (!conversation.m_history.isEmpty())
                names.add("back");
        }
        else
        {
            if (conversation.m_outputPending)
                names.add("getOutput");
            if (KIND_REPORT.equals(conversation.m_kind))
            {
                int pageCount;
                try
                {
                    pageCount = conversation.report().pageCount(conversation);
                }
                catch (ServiceFault e)
                {
                    pageCount = 1;
                }
                if (conversation.m_page > 1)
                    names.addAll(java.util.Arrays.asList("firstPage", "previousPage"));
                if (conversation.m_page < pageCount)
                    names.addAll(java.util.Arrays.asList("nextPage", "lastPage"));
                names.addAll(java.util.Arrays.asList("currentPage", "render", "forward", "drill", "getContext", "lineage", "email"));
                if (conversation.m_objectPath.length() > 0)
                    names.add("save");
                names.add("saveAs");
                if (!conversation.m_history.isEmpty())
                    names.add("back");
            }
            if (!KIND_PARAMETERS.equals(conversation.m_kind))
                names.add("release");
        }
        Element secondary = result.addElement("secondaryRequests");
        secondary.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        secondary.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, "bus:asynchSecondaryRequest[" + names.size() + "]");
        for (String name : names)
        {
            Element item = secondary.addElement("item");
            item.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:asynchSecondaryRequest");
            Element nameElement = item.addElement("name");
            nameElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
            nameElement.setText(name);
        }
    }

    private static Element details(Element result)
    {
        Element details = result.addElement("details");
        details.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        details.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, "bus:asynchDetail[]");
        return details;
    }

    private static void detailStatus(Element details, String status)
    {
        Element item = details.addElement("item");
        item.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:asynchDetailReportStatus");
        Element statusElement = item.addElement("status");
        statusElement.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:asynchDetailReportStatusEnum");
        statusElement.setText(status);
    }

    private static void detailSpecification(Element details, String spec)
    {
        Element item = details.addElement("item");
        item.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:asynchDetailAsynchSpecification");
        Element specification = item.addElement(QName.get("specification", BIBusEnvelope.NS_BUS));
        specification.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:reportServiceReportSpecification");
        Element value = specification.addElement(QName.get("value", BIBusEnvelope.NS_BUS));
        value.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:specification");
        value.setText(spec);
    }

    private static void detailOutput(Element details, String page)
    {
        Element item = details.addElement("item");
        item.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:asynchDetailReportOutput");
        Element pages = item.addElement(QName.get("outputPages", BIBusEnvelope.NS_BUS));
        pages.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        pages.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, "xsd:string[1]");
        Element pageItem = pages.addElement("item");
        pageItem.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
        pageItem.setText(page);
    }

    private static void detailContext(Element details, String context)
    {
        Element item = details.addElement("item");
        item.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:asynchDetailContext");
        Element contextElement = item.addElement(QName.get("context", BIBusEnvelope.NS_BUS));
        contextElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
        contextElement.setText(context);
    }

    /** asynchDetailParameters: one bus:parameter per parameter (name, type, modelFilterItem, capabilities, values). */
    private static void detailParameters(Element details, Report report, List<String> names, Map<String, List<String[]>> values)
        throws ServiceFault
    {
        Element item = details.addElement("item");
        item.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:asynchDetailParameters");
        Element parameters = item.addElement(QName.get("parameters", BIBusEnvelope.NS_BUS));
        parameters.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        parameters.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, "bus:parameter[" + names.size() + "]");
        for (String name : names)
        {
            ParameterInfo info = report.parameter(name);
            Element parameter = parameters.addElement("item");
            parameter.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:parameter");
            busText(parameter, "name", SOAPEnvelope.XSD_STRING, name);
            busText(parameter, "type", "bus:parmValueDataTypeEnum", info.m_type);
            if (info.m_modelItem != null)
                busText(parameter, "modelFilterItem", SOAPEnvelope.XSD_STRING, info.m_modelItem);
            Element capabilities = parameter.addElement(QName.get("capabilities", BIBusEnvelope.NS_BUS));
            capabilities.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
            capabilities.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, "bus:parameterCapabilityEnum[]");
            if (info.m_multivalued)
                capabilities.addElement("item").setText("multivalued");
            if (info.m_optional)
                capabilities.addElement("item").setText("optional");
            if (info.m_range)
                capabilities.addElement("item").setText("range");
            busText(parameter, "required", SOAPEnvelope.XSD_BOOLEAN, Boolean.toString(!info.m_optional));
            List<String[]> given = values.get(name);
            busText(parameter, "hasValue", SOAPEnvelope.XSD_BOOLEAN, Boolean.toString(given != null && !given.isEmpty()));
        }
    }

    /** A drill-through spec: the parameter values its assignments compute, as the viewer reads them back. */
    private static void detailDrillThrough(Element details, Report report)
    {
        Element request = details.addElement("item");
        request.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:asynchDetailDrillThroughRequest");
        Element parameters = request.addElement(QName.get("parameters", BIBusEnvelope.NS_BUS));
        parameters.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        parameters.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, "bus:parameterValue[]");
        Element values = DocumentHelper.createElement(QName.get("parameters", BIBusEnvelope.NS_BUS));
        values.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        values.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, "bus:parameterValue[]");
        for (Node node : report.m_root.selectNodes(".//*[local-name()='parameterAssignment']"))
        {
            Element assignment = (Element) node;
            String name = text(child(assignment, "parameterName"));
            if (name.length() == 0)
                continue;
            List<String> uses = new ArrayList<String>();
            for (Element item : assignment.elements())
            {
                if ("item".equals(item.getName()))
                    uses.add(Members.roleValueArgument(item.getTextTrim()));
            }
            Element parameter = parameterValue(name, uses);
            parameters.add(parameter);
            values.add(parameter.createCopy());
        }
        Element options = request.addElement("options");
        options.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        options.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, "bus:option[0]");
        Element target = (Element) report.m_root.selectSingleNode(".//*[local-name()='targetSearchPath']");
        if (target != null)
            busText(request, "targetPath", SOAPEnvelope.XSD_STRING, target.getTextTrim());
        Element parameterValues = details.addElement("item");
        parameterValues.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:asynchDetailParameterValues");
        parameterValues.add(values);
    }

    /** A bus:parameterValue item with simple values, as the viewer's parameter value marshaller writes one. */
    static Element parameterValue(String name, List<String> uses)
    {
        Element parameter = DocumentHelper.createElement("item");
        parameter.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:parameterValue");
        busText(parameter, "name", SOAPEnvelope.XSD_STRING, name);
        Element value = parameter.addElement(QName.get("value", BIBusEnvelope.NS_BUS));
        value.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        value.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, "bus:parmValueItem[]");
        for (String use : uses)
        {
            Element item = value.addElement("item");
            item.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:simpleParmValueItem");
            busText(item, "inclusive", SOAPEnvelope.XSD_BOOLEAN, "true");
            busText(item, "display", SOAPEnvelope.XSD_STRING, use);
            busText(item, "use", SOAPEnvelope.XSD_STRING, use);
        }
        return parameter;
    }

    private static Element parametersProperty(Map<String, Element> parameters)
    {
        Element property = DocumentHelper.createElement("parameters");
        property.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:parameterValueArrayProp");
        Element value = property.addElement("value");
        value.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        value.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, "bus:parameterValue[]");
        for (Element parameter : parameters.values())
            value.add(parameter.createCopy());
        return property;
    }

    private static void busText(Element parent, String name, String type, String text)
    {
        Element element = parent.addElement(QName.get(name, BIBusEnvelope.NS_BUS));
        element.addAttribute(SOAPEnvelope.XSI_TYPE, type);
        element.setText(text == null ? "" : text);
    }

    /** The response's tracking: the request's tracking with this conversation's context. */
    private static Element tracking(BIBusEnvelope request, Conversation conversation)
    {
        Element requestTracking = request.getTracking();
        Element tracking = requestTracking != null ? requestTracking.createCopy() : DocumentHelper.createElement(BIBusEnvelope.BUS_TRACKING);
        Element old = tracking.element(BIBusEnvelope.BUS_CONVERSATION_CONTEXT);
        if (old != null)
            old.detach();
        Element context = tracking.addElement(BIBusEnvelope.BUS_CONVERSATION_CONTEXT);
        context.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:conversationContext");
        contextText(context, "id", SOAPEnvelope.XSD_STRING, conversation.m_id);
        // The context names a fixed node, localhost, and this JVM's process id reduced modulo
        // Integer.MAX_VALUE to fit xsd:int, rather than the server that really holds the
        // conversation. Affinity is 1 once the conversation is complete and 2 before.
        contextText(context, "nodeID", SOAPEnvelope.XSD_STRING, "localhost");
        contextText(context, "processID", SOAPEnvelope.XSD_INT, Long.toString(ProcessHandle.current().pid() % Integer.MAX_VALUE));
        contextText(context, "affinityStrength", SOAPEnvelope.XSD_INT, "complete".equals(conversation.m_status) ? "1" : "2");
        contextText(context, "status", SOAPEnvelope.XSD_STRING, conversation.m_status);
        return tracking;
    }

    private static void contextText(Element context, String name, String type, String text)
    {
        Element element = context.addElement(name);
        element.addAttribute(SOAPEnvelope.XSI_TYPE, type);
        element.setText(text);
    }

    // ------------------------------------------------------------------ reading the request

    /** The conversation the request continues: the tracking's conversation context, else the conversation's stateData. */
    private Conversation conversation(BIBusEnvelope request, Element method) throws ServiceFault
    {
        String id = "";
        Element tracking = request.getTracking();
        Element context = tracking == null ? null : tracking.element(BIBusEnvelope.BUS_CONVERSATION_CONTEXT);
        if (context != null)
            id = text(context.element("id"));
        Element conversationElement = child(method, "conversation");
        if (id.length() == 0 && conversationElement != null)
        {
            String stateData = text(conversationElement.element("stateData"));
            try
            {
                if (stateData.length() > 0)
                {
                    String fromState = DocumentHelper.parseText(stateData).getRootElement().attributeValue("conversation");
                    id = fromState == null ? "" : fromState;
                }
            }
            catch (DocumentException e)
            {
                id = stateData;
            }
        }
        if (id.length() == 0)
            throw new ServiceFault("rsUnknownConversation", "The request names no conversation.");
        Conversation conversation = s_conversations.get(id);
        if (conversation == null || !conversation.m_service.equals(getServiceNamespace()))
            throw new ServiceFault("rsUnknownConversation", "The " + getServiceName() + " has no conversation " + id + ".");
        return conversation;
    }

    private static String objectPath(Element method) throws ServiceFault
    {
        String path = text(child(method, "objectPath"));
        if (path.length() == 0)
            throw new ServiceFault("rsBadRequest", "The request names no object.");
        return path;
    }

    /** The stored report a search path names; a report view runs its base report with its own parameter values. */
    protected Source storedReport(String searchPath) throws ServiceFault
    {
        CMObject object = m_store.find(searchPath);
        if (object == null)
            throw new ServiceFault("rsUnknownObject", "No object found for " + searchPath + ".");
        Source source = new Source();
        source.m_name = object.getName();
        source.m_objectPath = searchPath;
        source.m_objectClass = object.getObjectClass();
        CMObject report = object;
        if ("reportView".equals(object.getObjectClass()))
        {
            Element parameters = object.getProperty("parameters");
            source.m_defaultParameters = parameters == null ? null : parameters.element("value");
            List<CMObject> bases = m_store.getReferences(object, "base");
            if (!bases.isEmpty())
                report = bases.get(0);
        }
        String spec = report.getText("specification");
        if (spec == null || spec.trim().length() == 0)
            spec = specificationWithout(object);
        if (spec == null)
            throw new ServiceFault("rsNoSpecification", "The " + object.getObjectClass() + " " + searchPath + " has no specification.");
        source.m_spec = spec;
        source.m_specType = null;
        return source;
    }

    /** A spec run with a saveSearchPath option belongs to that stored object: its name, and where save puts the output. */
    private Source savedAt(Source source, Element method)
    {
        String path = optionValue(child(method, "options"), "saveSearchPath");
        CMObject object = path.length() == 0 ? null : m_store.find(path);
        if (object != null)
        {
            source.m_objectPath = path;
            source.m_name = object.getName();
        }
        return source;
    }

    /** The spec for a stored object that has none; the report service has none to offer. */
    protected String specificationWithout(CMObject object)
    {
        return null;
    }

    /** The spec a runSpecification-like request carries in bus:specification (its xsi:type names the kind). */
    private static Source givenSpecification(Element method) throws ServiceFault
    {
        Element specification = child(method, "specification");
        Element value = specification == null ? null : specification.element("value");
        String spec = text(value);
        if (spec.length() == 0)
            throw new ServiceFault("rsBadRequest", "The request has no specification.");
        Source source = new Source();
        source.m_spec = spec;
        source.m_specType = ContentStore.typeName(specification);
        if (source.m_specType == null || source.m_specType.length() == 0)
            source.m_specType = "reportServiceReportSpecification";
        source.m_objectPath = "";
        source.m_name = null;
        return source;
    }

    private static String kindOf(Source source) throws ServiceFault
    {
        String root = Report.rootName(source.m_spec);
        if ("metadataRequest".equals(root) || "reportServiceMetadataSpecification".equals(source.m_specType))
            return KIND_METADATA;
        if ("drillThroughSpecification".equals(root) || "reportServiceDrillThroughSpecification".equals(source.m_specType))
            return KIND_DRILL_THROUGH;
        if ("lineageRequest".equals(root))
            return KIND_LINEAGE;
        return KIND_REPORT;
    }

    /** Adds the parameterValue items of a parameterValues (or parameters value) element, by name (a later one replaces). */
    static void addParameters(Map<String, Element> parameters, Element values)
    {
        if (values == null)
            return;
        for (Element item : values.elements())
        {
            String name = item.elementText("name");
            if (name != null && name.trim().length() > 0)
                parameters.put(name.trim(), item.createCopy());
        }
    }

    /** The (use, display) pairs of one parameterValue item; ranges join their ends, hierarchical items use their value. */
    static List<String[]> parameterItemValues(Element parameter)
    {
        List<String[]> values = new ArrayList<String[]>();
        Element value = parameter.element("value");
        if (value == null)
            return values;
        for (Element item : value.elements())
        {
            String type = ContentStore.typeName(item);
            if ("boundRangeParmValueItem".equals(type))
                values.add(range(item.element("start"), item.element("end")));
            else if ("unboundedStartRangeParmValueItem".equals(type))
                values.add(range(null, item.element("end")));
            else if ("unboundedEndRangeParmValueItem".equals(type))
                values.add(range(item.element("start"), null));
            else if ("hierarchicalParmValueItem".equals(type) && item.element("value") != null)
                values.add(simple(item.element("value")));
            else
                values.add(simple(item));
        }
        return values;
    }

    private static String[] simple(Element item)
    {
        String use = text(item.element("use"));
        String display = text(item.element("display"));
        return new String[] { use.length() > 0 ? use : display, display.length() > 0 ? display : use };
    }

    private static String[] range(Element start, Element end)
    {
        String[] from = start == null ? new String[] { "", "" } : simple(start);
        String[] to = end == null ? new String[] { "", "" } : simple(end);
        return new String[] { from[0] + ".." + to[0], (from[1].length() > 0 ? from[1] : "…") + " - " + (to[1].length() > 0 ? to[1] : "…") };
    }

    /** Adds the option items of an options element, by option name (a later one replaces). */
    static void addOptions(Map<String, Element> options, Element optionsElement)
    {
        if (optionsElement == null)
            return;
        for (Element item : optionsElement.elements())
        {
            String name = localName(item.elementText("name"));
            if (name.length() > 0)
                options.put(name, item.createCopy());
        }
    }

    /** The value of an option: the texts of its value's items joined by spaces, or the value's text. */
    static String optionText(Element option)
    {
        if (option == null)
            return "";
        Element value = option.element("value");
        if (value == null)
            return "";
        if (value.elements().isEmpty())
            return value.getTextTrim();
        StringBuilder text = new StringBuilder();
        for (Element item : value.elements())
        {
            if (text.length() > 0)
                text.append(' ');
            text.append(item.getTextTrim());
        }
        return text.toString();
    }

    private static String optionValue(Element options, String name)
    {
        Map<String, Element> map = new LinkedHashMap<String, Element>();
        addOptions(map, options);
        return localName(optionText(map.get(name)));
    }

    /** The part after the last '#' (enum values may travel as URIs). */
    static String localName(String value)
    {
        if (value == null)
            return "";
        value = value.trim();
        return value.substring(value.lastIndexOf('#') + 1);
    }

    /** The first child with the local name. */
    static Element child(Element parent, String name)
    {
        return parent == null ? null : parent.element(name);
    }

    static String text(Element element)
    {
        return element == null ? "" : element.getText().trim();
    }

    // ------------------------------------------------------------------ conversations

    /** What a request runs: a stored object's or a given spec, the kind of spec, the object's name and path. */
    protected static final class Source
    {
        String m_spec;
        String m_specType;
        String m_name;
        String m_objectPath = "";
        String m_objectClass;
        Element m_defaultParameters;
    }

    private static final class Snapshot
    {
        final int m_page;
        final String m_status;
        final Map<String, Element> m_parameters;
        final Map<String, String> m_drills;

        Snapshot(Conversation conversation)
        {
            m_page = conversation.m_page;
            m_status = conversation.m_status;
            m_parameters = new LinkedHashMap<String, Element>(conversation.m_parameters);
            m_drills = new LinkedHashMap<String, String>(conversation.m_drills);
        }
    }

    /** One conversation: what it runs, its parameter values, options, drills, status and page. */
    static final class Conversation
    {
        final String m_id;
        final String m_service;
        final String m_method;
        final String m_objectPath;
        final String m_name;
        final String m_spec;
        final String m_specType;
        String m_kind;
        final Map<String, Element> m_parameters = new LinkedHashMap<String, Element>();
        final Map<String, Element> m_options = new LinkedHashMap<String, Element>();
        final Map<String, String> m_drills = new LinkedHashMap<String, String>();
        final Deque<Snapshot> m_history = new ArrayDeque<Snapshot>();
        String m_status;
        int m_page = 1;
        boolean m_waited = false;
        boolean m_outputPending = false;
        private Report m_report;

        Conversation(String service, String method, Source source)
        {
            m_id = "c" + Long.toString(s_nextConversation.getAndIncrement()) + "_" + Integer.toHexString(Math.abs(source.m_spec.hashCode()));
            m_service = service;
            m_method = method;
            m_objectPath = source.m_objectPath == null ? "" : source.m_objectPath;
            m_name = source.m_name;
            m_spec = source.m_spec;
            m_specType = source.m_specType;
        }

        Report report() throws ServiceFault
        {
            if (m_report == null)
                m_report = new Report(m_spec, m_name);
            return m_report;
        }

        /** The parameter values by name: (use, display) pairs. */
        Map<String, List<String[]>> values()
        {
            Map<String, List<String[]>> values = new LinkedHashMap<String, List<String[]>>();
            for (Map.Entry<String, Element> entry : m_parameters.entrySet())
                values.put(entry.getKey(), parameterItemValues(entry.getValue()));
            return values;
        }

        String outputFormat(Map<String, Element> options)
        {
            String format = localName(optionText(options.get("outputFormat")));
            int space = format.indexOf(' ');
            if (space > 0)
                format = format.substring(0, space);
            return format.length() == 0 ? "HTML" : format;
        }

        void remember()
        {
            m_history.push(new Snapshot(this));
        }

        void restore()
        {
            if (m_history.isEmpty())
                return;
            Snapshot snapshot = m_history.pop();
            m_page = snapshot.m_page;
            m_status = snapshot.m_status;
            m_parameters.clear();
            m_parameters.putAll(snapshot.m_parameters);
            m_drills.clear();
            m_drills.putAll(snapshot.m_drills);
        }
    }

    /** A fault the service answers: errorCode goes into detail/exception/errorCode. */
    static final class ServiceFault extends Exception
    {
        private static final long serialVersionUID = 1L;
        private final String m_errorCode;

        ServiceFault(String errorCode, String message)
        {
            super(message);
            m_errorCode = errorCode;
        }

        String getErrorCode()
        {
            return m_errorCode;
        }
    }

    // ------------------------------------------------------------------ the spec

    /** A parameter of a spec: its type, the model item it filters, and how it is used. */
    static final class ParameterInfo
    {
        final String m_name;
        String m_type = "xsdString";
        String m_modelItem = null;
        String m_item = null;
        String m_query = null;
        boolean m_multivalued = false;
        boolean m_optional = true;
        boolean m_range = false;

        ParameterInfo(String name)
        {
            m_name = name;
        }
    }

    /** A data container of the layout (list, crosstab, singleton, chart…) and the data items it shows. */
    static final class Container
    {
        final Element m_element;
        final String m_kind;
        final String m_name;
        final String m_query;
        final List<String> m_items = new ArrayList<String>();

        Container(Element element, String query, int index)
        {
            m_element = element;
            m_kind = element.getName();
            String name = element.attributeValue("name");
            m_name = name != null ? name : m_kind + index;
            m_query = query;
        }
    }

    /** The parsed spec: its name, queries, containers and parameters. */
    static final class Report
    {
        final Document m_doc;
        final Element m_root;
        final String m_name;
        final Map<String, Element> m_queries = new LinkedHashMap<String, Element>();
        final List<Container> m_containers = new ArrayList<Container>();
        final Map<String, ParameterInfo> m_parameters = new LinkedHashMap<String, ParameterInfo>();

        Report(String spec, String name) throws ServiceFault
        {
            try
            {
                m_doc = DocumentHelper.parseText(spec.trim());
            }
            catch (DocumentException e)
            {
                throw new ServiceFault("rsBadSpecification", "The specification is not well-formed XML: " + e.getMessage());
            }
            m_root = m_doc.getRootElement();
            m_name = name != null ? name : nameOf(m_root);
            for (Node node : m_root.selectNodes(".//*[local-name()='query'][@name]"))
            {
                Element query = (Element) node;
                if (query.element("selection") != null || query.element("source") != null)
                    m_queries.put(query.attributeValue("name"), query);
            }
            Element layouts = (Element) m_root.selectSingleNode("./*[local-name()='layouts']");
            if (layouts != null)
                collectContainers(layouts);
            if (m_containers.isEmpty())
            {
                for (Map.Entry<String, Element> query : m_queries.entrySet())
                {
                    Container container = new Container(query.getValue(), query.getKey(), m_containers.size() + 1);
                    for (Node node : query.getValue().selectNodes("./*[local-name()='selection']/*[@name]"))
                        container.m_items.add(((Element) node).attributeValue("name"));
                    m_containers.add(container);
                }
            }
            collectParameters();
        }

        static String rootName(String spec)
        {
            try
            {
                return DocumentHelper.parseText(spec.trim()).getRootElement().getName();
            }
            catch (DocumentException e)
            {
                return "";
            }
        }

        private static String nameOf(Element root)
        {
            String name = root.attributeValue("name");
            if (name == null)
            {
                Element title = (Element) root.selectSingleNode(".//*[local-name()='reportName' or local-name()='title']//*[local-name()='staticValue']");
                name = title != null ? title.getTextTrim() : null;
            }
            if (name == null || name.length() == 0)
            {
                Element page = (Element) root.selectSingleNode(".//*[local-name()='page'][@name]");
                name = page != null ? page.attributeValue("name") : root.getName();
            }
            return name;
        }

        /** A report named so (its stored name, or the spec's name) answers working first: the next wait completes it. */
        boolean isSlow()
        {
            return m_name != null && m_name.startsWith("Slow");
        }

        private void collectContainers(Element element)
        {
            for (Element child : element.elements())
            {
                String query = child.attributeValue("refQuery");
                if (query != null && child.attribute("parameter") == null && (CONTAINERS.contains(child.getName())
                    || (!"page".equals(child.getName()) && !"pageSet".equals(child.getName()) && m_queries.containsKey(query))))
                {
                    Container container = new Container(child, query, m_containers.size() + 1);
                    collectItems(container, child);
                    m_containers.add(container);
                }
                collectContainers(child);
            }
        }

        /** The data items a container shows, in document order, without those of containers nested in it or of group footers. */
        private static void collectItems(Container container, Element element)
        {
            for (Element child : element.elements())
            {
                String item = child.attributeValue("refDataItem");
                if (item != null && !container.m_items.contains(item) && DATA_SOURCES.contains(child.getName()))
                    container.m_items.add(item);
                else if (item != null && !container.m_items.contains(item) && child.getName().startsWith("crosstabNodeMember"))
                    container.m_items.add(item);
                else if (item != null && !container.m_items.contains(item) && "defaultMeasure".equals(child.getName()))
                    container.m_items.add(item);
                if ((child.attributeValue("refQuery") == null || child.attribute("parameter") != null) && !"listFooter".equals(child.getName()))
                    collectItems(container, child);
            }
        }

        Element query(String name)
        {
            return name == null ? null : m_queries.get(name);
        }

        Element dataItem(String query, String name)
        {
            Element queryElement = query(query);
            if (queryElement == null)
                return null;
            for (Node node : queryElement.selectNodes("./*[local-name()='selection']/*[@name]"))
            {
                if (name.equals(((Element) node).attributeValue("name")))
                    return (Element) node;
            }
            return null;
        }

        /** The label a data item shows: its label attribute, the last part of a plain model reference, or its name. */
        String label(String query, String name)
        {
            Element dataItem = dataItem(query, name);
            if (dataItem == null)
                return name;
            String label = dataItem.attributeValue("label");
            if (label != null && label.length() > 0)
                return label;
            String expression = dataItem.elementText("expression");
            if (expression != null && Expressions.isReference(expression.trim()) && expression.indexOf("->") < 0
                && Expressions.parts(expression.trim()).size() > 1)
                return Expressions.lastPart(expression.trim());
            return name;
        }

        // -------------------------------------------------------------- parameters

        private void collectParameters()
        {
            for (Node node : m_root.selectNodes(".//*[local-name()='expression' or local-name()='filterExpression']"))
            {
                Element expression = (Element) node;
                Element filter = expression.getParent();
                String use = filter == null ? null : filter.attributeValue("use");
                if ("prohibited".equals(use))
                    continue;
                boolean optional = "optional".equals(use);
                String text = expression.getText();
                Matcher matcher = PARAMETER.matcher(text);
                while (matcher.find())
                    parameterUse(matcher.group(1).trim(), text, matcher.start(), optional, queryOf(expression));
                Matcher macro = PROMPT_MACRO.matcher(text);
                while (macro.find())
                    parameterUse(macro.group(1).trim(), text, macro.start(), optional, queryOf(expression));
            }
            for (Node node : m_root.selectNodes(".//*[@parameter]"))
            {
                Element prompt = (Element) node;
                String name = prompt.attributeValue("parameter");
                if (!m_parameters.containsKey(name))
                {
                    ParameterInfo info = new ParameterInfo(name);
                    info.m_query = prompt.attributeValue("refQuery");
                    Element item = (Element) prompt.selectSingleNode(".//*[@refDataItem]");
                    info.m_item = item == null ? null : item.attributeValue("refDataItem");
                    m_parameters.put(name, info);
                }
                if ("true".equals(prompt.attributeValue("multiSelect")))
                    m_parameters.get(name).m_multivalued = true;
            }
        }

        private static String queryOf(Element element)
        {
            for (Element parent = element.getParent(); parent != null; parent = parent.getParent())
            {
                if ("query".equals(parent.getName()))
                    return parent.attributeValue("name");
            }
            return null;
        }

        /** One use of ?name? in an expression: the reference before the comparison gives the item; in gives multivalued. */
        private void parameterUse(String name, String text, int at, boolean optional, String query)
        {
            ParameterInfo info = m_parameters.get(name);
            if (info == null)
            {
                info = new ParameterInfo(name);
                m_parameters.put(name, info);
            }
            if (!optional)
                info.m_optional = false;
            String before = text.substring(0, at);
            String operator = before.trim().toLowerCase(Locale.ROOT);
            if (operator.endsWith(" in") || operator.endsWith("in(") || operator.endsWith(" in ("))
                info.m_multivalued = true;
            if (operator.endsWith("in_range") || operator.endsWith("between"))
                info.m_range = true;
            int close = before.lastIndexOf(']');
            if (close > 0 && info.m_item == null)
            {
                String reference = Expressions.referenceEndingAt(before, close);
                if (reference != null)
                {
                    info.m_item = reference;
                    info.m_query = query;
                }
            }
        }

        List<String> parameterNames()
        {
            return new ArrayList<String>(m_parameters.keySet());
        }

        /** The parameter with its type and model item, worked out from the item it is compared with. */
        ParameterInfo parameter(String name) throws ServiceFault
        {
            ParameterInfo info = m_parameters.get(name);
            if (info == null)
                return new ParameterInfo(name);
            if (info.m_item != null)
            {
                String query = info.m_query != null ? info.m_query : (m_queries.isEmpty() ? null : m_queries.keySet().iterator().next());
                Evaluator evaluator = new Evaluator(this, query, Collections.<String, List<String[]>>emptyMap(), Collections.<String, String>emptyMap());
                String reference = info.m_item;
                try
                {
                    Column column = Expressions.isReference(reference) ? evaluator.reference(reference, reference, null)
                        : evaluator.item(reference);
                    // The type is guessed from the generated column of the item the parameter is
                    // compared with, not read from the model as the platform does. For example,
                    // ?p? compared with [Sales].[Orders].[Quantity] gives kindOf a name containing
                    // quantity, so the type comes out as xsdInt.
                    info.m_type = column.parameterType();
                    info.m_modelItem = column.m_modelItem;
                }
                catch (EvalException e)
                {
                    info.m_type = "xsdString";
                }
            }
            return info;
        }

        /** The required parameters that have no value. */
        List<String> missingParameters(Map<String, List<String[]>> values)
        {
            List<String> missing = new ArrayList<String>();
            for (ParameterInfo info : m_parameters.values())
            {
                List<String[]> given = values.get(info.m_name);
                if (!info.m_optional && (given == null || given.isEmpty()))
                    missing.add(info.m_name);
            }
            return missing;
        }

        /** HTML pages: the most any paged container needs. */
        int pageCount(Conversation conversation) throws ServiceFault
        {
            int pages = 1;
            for (Block block : Renderer.blocks(this, conversation))
            {
                if (block.m_paged)
                    pages = Math.max(pages, (block.rowCount() + PAGE_ROWS - 1) / PAGE_ROWS);
            }
            return pages;
        }
    }

    // ------------------------------------------------------------------ expressions and generated data

    static final int TEXT = 0;
    static final int NUMBER = 1;
    static final int DATE = 2;
    static final int MEMBER = 3;

    /** An expression that cannot be evaluated (e.g. arithmetic on text): a run of it is a fault. */
    static final class EvalException extends Exception
    {
        private static final long serialVersionUID = 1L;

        EvalException(String message)
        {
            super(message);
        }
    }

    /** Syntax the evaluator does not read: the data item then yields generated values. */
    static final class ParseException extends Exception
    {
        private static final long serialVersionUID = 1L;

        ParseException(String message)
        {
            super(message);
        }
    }

    /** The values one data item yields, row by row (a column of size 1 repeats on every row). */
    abstract static class Column
    {
        final int m_kind;
        final int m_size;
        boolean m_integer = false;
        String m_modelItem = null;

        Column(int kind, int size)
        {
            m_kind = kind;
            m_size = size;
        }

        abstract String value(int row);

        /** The member behind a row, or null. */
        String member(int row)
        {
            return null;
        }

        boolean has(int row)
        {
            return m_size == 1 || row < m_size;
        }

        String at(int row)
        {
            return has(row) ? value(m_size == 1 ? 0 : row) : "";
        }

        String memberAt(int row)
        {
            return has(row) ? member(m_size == 1 ? 0 : row) : null;
        }

        double number(int row)
        {
            try
            {
                return Double.parseDouble(at(row));
            }
            catch (NumberFormatException e)
            {
                return 0;
            }
        }

        String parameterType()
        {
            switch (m_kind)
            {
                case NUMBER:
                    return m_integer ? "xsdInt" : "xsdDecimal";
                case DATE:
                    return "xsdDate";
                case MEMBER:
                    return "memberUniqueName";
                default:
                    return "xsdString";
            }
        }

        /** The code the context tables carry as dtype. */
        int dataType()
        {
            switch (m_kind)
            {
                case NUMBER:
                    return CCLDbTypesInfo.cclDTypeNumeric;
                case DATE:
                    return 13;
                default:
                    return 1;
            }
        }
    }

    /** Values generated from a seed (the data item's name): numbers, dates or texts, one per row. */
    static final class GeneratedColumn extends Column
    {
        private final String m_seed;
        private final String m_label;
        private final int m_hash;
        private final int m_first;

        GeneratedColumn(String seed, String label, int kind, boolean integer, int first, int size)
        {
            super(kind, size);
            m_seed = seed;
            m_label = label;
            m_hash = seed.hashCode();
            m_integer = integer;
            m_first = first;
        }

        String value(int row)
        {
            // Unlike the platform, which reads values from the data source, this column derives
            // each value from the seed's hash and the row. If floorMod(hash, 90) is 5 and
            // floorMod(hash >> 8, 10) is 3, an integer item gives 15 * 1 + 3 = 18 on row 0 and 33
            // on row 1. A seed containing year cycles through six consecutive years. Dates step a
            // week per row, and texts are the label plus the row counted from 1, e.g. Product 1.
            int r = row + m_first;
            switch (m_kind)
            {
                case NUMBER:
                    if (m_seed.toLowerCase(Locale.ROOT).contains("year"))
                        return Integer.toString(2019 + r % 6);
                    if (m_integer)
                        return Integer.toString((10 + Math.floorMod(m_hash, 90)) * (r + 1) + Math.floorMod(m_hash >> 8, 10));
                    return String.format(Locale.ROOT, "%.2f", (100 + Math.floorMod(m_hash, 900)) * (r + 1) + Math.floorMod(m_hash >> 8, 100) / 100.0);
                case DATE:
                    return LocalDate.of(2024, 1, 1).plusDays(Math.floorMod(m_hash, 28) + 7L * r).toString();
                default:
                    return m_label + " " + (r + 1);
            }
        }
    }

    /** One value on every row. */
    static final class ConstantColumn extends Column
    {
        private final String m_value;

        ConstantColumn(String value, int kind)
        {
            super(kind, 1);
            m_value = value;
        }

        String value(int row)
        {
            return m_value;
        }
    }

    /** Values listed row by row. */
    static final class ListColumn extends Column
    {
        private final List<String> m_values;

        ListColumn(List<String> values, int kind)
        {
            super(kind, values.size());
            m_values = values;
        }

        String value(int row)
        {
            return m_values.get(row);
        }
    }

    /** A set of members; each row shows a role of its member (caption, unique names, level). */
    static final class MemberColumn extends Column
    {
        final List<String> m_members;
        private final String m_role;

        MemberColumn(List<String> members, String role)
        {
            super("memberCaption".equals(role) ? MEMBER : TEXT, members.size());
            m_members = members;
            m_role = role;
        }

        String value(int row)
        {
            return Members.role(m_members.get(row), m_role);
        }

        String member(int row)
        {
            return m_members.get(row);
        }
    }

    /** Arithmetic on numbers, row by row. */
    static final class ArithmeticColumn extends Column
    {
        private final char m_operator;
        private final Column m_left;
        private final Column m_right;

        ArithmeticColumn(char operator, Column left, Column right)
        {
            super(NUMBER, Math.max(left.m_size, right.m_size));
            m_operator = operator;
            m_left = left;
            m_right = right;
            m_integer = left.m_integer && right.m_integer && operator != '/';
        }

        String value(int row)
        {
            double left = m_left.number(row);
            double right = m_right.number(row);
            switch (m_operator)
            {
                case '+':
                    return Expressions.number(left + right);
                case '-':
                    return Expressions.number(left - right);
                case '*':
                    return Expressions.number(left * right);
                default:
                    return right == 0 ? "" : Expressions.number(left / right);
            }
        }
    }

    /** A function of one number per row (abs, round, running count…). */
    static final class NumberFunctionColumn extends Column
    {
        private final String m_function;
        private final Column m_argument;

        NumberFunctionColumn(String function, Column argument)
        {
            super(NUMBER, argument.m_size);
            m_function = function;
            m_argument = argument;
            m_integer = argument.m_integer || function.startsWith("running-count") || "rank".equals(function);
        }

        String value(int row)
        {
            double value = m_argument.number(row);
            switch (m_function)
            {
                case "abs":
                    return Expressions.number(Math.abs(value));
                case "round":
                    return Expressions.number(Math.rint(value));
                case "floor":
                    return Expressions.number(Math.floor(value));
                case "ceiling":
                    return Expressions.number(Math.ceil(value));
                case "sqrt":
                    return Expressions.number(Math.sqrt(value));
                case "running-total":
                {
                    double total = 0;
                    for (int r = 0; r <= row; r++)
                        total += m_argument.number(r);
                    return Expressions.number(total);
                }
                default:
                    // rank here is just the row's position, 1 for the first row, not the rank of
                    // the row's value as the platform computes it. running-count gives the same
                    // numbers.
                    return Integer.toString(row + 1);
            }
        }
    }

    /** Texts joined row by row. */
    static final class ConcatColumn extends Column
    {
        private final Column m_left;
        private final Column m_right;

        ConcatColumn(Column left, Column right)
        {
            super(TEXT, Math.max(left.m_size, right.m_size));
            m_left = left;
            m_right = right;
        }

        String value(int row)
        {
            return m_left.at(row) + m_right.at(row);
        }
    }

    /** A detail filter's test row by row ("true" where the row passes): the value against the values of the filter. */
    static final class ConditionColumn extends Column
    {
        static final Set<String> OPERATORS = new HashSet<String>(java.util.Arrays.asList("in", "between", "=", "<>", "<", ">", "<=", ">="));
        private final Column m_left;
        private final String m_operator;
        private final List<Column> m_right;
        private final boolean m_not;

        ConditionColumn(Column left, String operator, List<Column> right, boolean not)
        {
            super(TEXT, left.m_size);
            m_left = left;
            m_operator = operator;
            m_right = right;
            m_not = not;
        }

        String value(int row)
        {
            boolean passes = false;
            for (int i = 0; i < m_right.size() && !passes; i++)
            {
                int compared = Expressions.compare(m_left.at(row), m_right.get(i).at(row));
                switch (m_operator)
                {
                    case "between":
                        passes = compared >= 0 && Expressions.compare(m_left.at(row), m_right.get(i + 1).at(row)) <= 0;
                        i++;
                        break;
                    case "<":
                        passes = compared < 0;
                        break;
                    case ">":
                        passes = compared > 0;
                        break;
                    case "<=":
                        passes = compared <= 0;
                        break;
                    case ">=":
                        passes = compared >= 0;
                        break;
                    default:
                        passes = compared == 0;
                }
            }
            if ("<>".equals(m_operator))
                passes = !passes;
            return Boolean.toString(passes != m_not);
        }
    }

    /** The rows of a column that a block keeps, in the block's order. */
    static final class RowsColumn extends Column
    {
        private final Column m_column;
        private final List<Integer> m_rows;

        RowsColumn(Column column, List<Integer> rows)
        {
            super(column.m_kind, rows.size());
            m_column = column;
            m_rows = rows;
            m_integer = column.m_integer;
            m_modelItem = column.m_modelItem;
        }

        String value(int row)
        {
            return m_column.at(m_rows.get(row).intValue());
        }

        String member(int row)
        {
            return m_column.memberAt(m_rows.get(row).intValue());
        }
    }

    /** Member unique names: [a].[b].[c] a level or hierarchy, "->[caption]" one step down to a member. */
    static final class Members
    {
        static boolean isMember(String mun)
        {
            return mun != null && mun.indexOf("->") > 0;
        }

        static String caption(String mun)
        {
            return Expressions.lastPart(mun);
        }

        /** The member one level up, or null for a root member (or anything that is no member). */
        static String parent(String mun)
        {
            if (!isMember(mun))
                return null;
            String parent = mun.substring(0, mun.lastIndexOf("->"));
            return isMember(parent) ? parent : null;
        }

        static String ancestor(String mun, int distance)
        {
            String member = mun;
            for (int i = 0; i < distance && member != null; i++)
                member = parent(member);
            return member;
        }

        static List<String> children(String mun)
        {
            List<String> children = new ArrayList<String>();
            String caption = caption(mun);
            // The platform's cube supplies a member's real children. Here every member, at any
            // depth, gets exactly MEMBER_COUNT made-up children named after its caption. For
            // example, [Sales].[Region]->[Europe] gets ->[Europe 1], ->[Europe 2] and ->[Europe 3]
            // appended.
            for (int i = 1; i <= MEMBER_COUNT; i++)
                children.add(mun + "->[" + caption + " " + i + "]");
            return children;
        }

        /** The level or hierarchy the member belongs to. */
        static String hierarchy(String mun)
        {
            int arrow = mun.indexOf("->");
            return arrow > 0 ? mun.substring(0, arrow) : mun;
        }

        /** The root members of a level or hierarchy (or a member's hierarchy). */
        static List<String> members(String reference)
        {
            // Root members are made up too. For example, members of [Sales].[Region] are
            // [Sales].[Region]->[Region 1] to ->[Region 3], not the members the model holds.
            return children(hierarchy(reference));
        }

        static int level(String mun)
        {
            int level = 0;
            for (int at = mun.indexOf("->"); at >= 0; at = mun.indexOf("->", at + 2))
                level++;
            return level;
        }

        static String role(String mun, String role)
        {
            List<String> parts = Expressions.parts(hierarchy(mun));
            switch (role)
            {
                case "memberUniqueName":
                    return isMember(mun) ? mun : "";
                case "hierarchyUniqueName":
                    return isMember(mun) ? Expressions.join(parts.subList(0, Math.min(3, parts.size()))) : "";
                case "dimensionUniqueName":
                    return isMember(mun) ? Expressions.join(parts.subList(0, Math.min(2, parts.size()))) : "";
                case "levelUniqueName":
                    return isMember(mun) ? hierarchy(mun) + "->level" + level(mun) : "";
                case "levelNumber":
                    return Integer.toString(level(mun));
                case "parentUniqueName":
                {
                    String parent = parent(mun);
                    return parent == null ? "" : parent;
                }
                default:
                    return caption(mun);
            }
        }

        /** The value a roleValue('_role', value) assignment passes: its second argument, unquoted. */
        static String roleValueArgument(String expression)
        {
            String text = expression.trim();
            if (text.startsWith("roleValue(") && text.endsWith(")"))
            {
                String arguments = text.substring("roleValue(".length(), text.length() - 1);
                int comma = arguments.indexOf(',');
                String value = comma < 0 ? "" : arguments.substring(comma + 1).trim();
                if (value.length() > 1 && value.startsWith("'") && value.endsWith("'"))
                    value = value.substring(1, value.length() - 1);
                return value;
            }
            return text;
        }
    }

    /** Helpers for references ([a].[b], member unique names) and numbers in expressions. */
    static final class Expressions
    {
        static boolean isReference(String text)
        {
            if (!text.startsWith("["))
                return false;
            int end = scanReference(text, 0);
            return end == text.length();
        }

        /** The index after a reference starting at the '[' at start (parts joined by '.', '->', ':'). */
        static int scanReference(String text, int start)
        {
            int at = start;
            while (at < text.length() && text.charAt(at) == '[')
            {
                at++;
                while (at < text.length())
                {
                    if (text.charAt(at) == ']')
                    {
                        if (at + 1 < text.length() && text.charAt(at + 1) == ']')
                        {
                            at += 2;
                            continue;
                        }
                        break;
                    }
                    at++;
                }
                at++;
                int next = at;
                if (text.startsWith("->:", next))
                    next += 3;
                else if (text.startsWith("->", next))
                    next += 2;
                else if (text.startsWith(".", next) || text.startsWith(":", next))
                    next += 1;
                if (next > at && next < text.length() && text.charAt(next) == '[')
                    at = next;
                else
                    break;
            }
            return Math.min(at, text.length());
        }

        /** The names inside the brackets of a reference. */
        static List<String> parts(String reference)
        {
            List<String> parts = new ArrayList<String>();
            StringBuilder part = null;
            for (int at = 0; at < reference.length(); at++)
            {
                char c = reference.charAt(at);
                if (part == null)
                {
                    if (c == '[')
                        part = new StringBuilder();
                }
                else if (c == ']')
                {
                    if (at + 1 < reference.length() && reference.charAt(at + 1) == ']')
                    {
                        part.append(']');
                        at++;
                    }
                    else
                    {
                        parts.add(part.toString());
                        part = null;
                    }
                }
                else
                {
                    part.append(c);
                }
            }
            return parts;
        }

        static String lastPart(String reference)
        {
            List<String> parts = parts(reference);
            return parts.isEmpty() ? reference : parts.get(parts.size() - 1);
        }

        static String join(List<String> parts)
        {
            StringBuilder joined = new StringBuilder();
            for (String part : parts)
            {
                if (joined.length() > 0)
                    joined.append('.');
                joined.append('[').append(part.replace("]", "]]")).append(']');
            }
            return joined.toString();
        }

        /** The reference that ends with the ']' at end, or null. */
        static String referenceEndingAt(String text, int end)
        {
            for (int start = end; start >= 0; start--)
            {
                if (text.charAt(start) == '[' && (start == 0 || text.charAt(start - 1) != '['))
                {
                    int stop = scanReference(text, start);
                    if (stop == end + 1)
                    {
                        // the longest reference ending here
                        String best = text.substring(start, stop);
                        for (int earlier = start - 1; earlier >= 0; earlier--)
                        {
                            if (text.charAt(earlier) == '[' && scanReference(text, earlier) == end + 1)
                                best = text.substring(earlier, end + 1);
                        }
                        return best;
                    }
                }
            }
            return null;
        }

        /** Two values compared as numbers where both are numbers, else as texts. */
        static int compare(String left, String right)
        {
            if (Parser.isNumber(left) && Parser.isNumber(right))
                return Double.compare(Double.parseDouble(left), Double.parseDouble(right));
            return left.compareTo(right);
        }

        static String number(double value)
        {
            if (Double.isNaN(value) || Double.isInfinite(value))
                return "";
            if (value == Math.rint(value) && Math.abs(value) < 1e15)
                return Long.toString((long) value);
            return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        }

        /**
         * The kind of a model item: the data item's aggregate decides first (a summarized item is a number, one with
         * aggregate none is no number); else its name.
         */
        static int kindOf(String name, Element dataItem)
        {
            // The platform takes an item's type from the model; here it is guessed. A summarizing
            // aggregate gives a number, and a name containing date gives a date, even with
            // aggregate none. Otherwise aggregate none gives text, and a name containing one of
            // the words below gives a number. So Unit Price is a number and Product Line is text.
            String aggregate = dataItem == null ? null : dataItem.attributeValue("aggregate");
            if (aggregate != null && !"none".equals(aggregate) && !"automatic".equals(aggregate) && !"notApplicable".equals(aggregate))
                return NUMBER;
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.contains("date"))
                return DATE;
            if ("none".equals(aggregate))
                return TEXT;
            for (String word : new String[] { "revenue", "quantity", "amount", "price", "cost", "profit", "total", "count", "number",
                "margin", "units", "value", "year", "qty", "sum", "percent" })
            {
                if (lower.contains(word))
                    return NUMBER;
            }
            return TEXT;
        }

        static boolean isInteger(String name)
        {
            String lower = name.toLowerCase(Locale.ROOT);
            for (String word : new String[] { "quantity", "count", "number", "units", "year", "qty" })
            {
                if (lower.contains(word))
                    return true;
            }
            return false;
        }
    }

    /** Evaluates the data items of one query: references, literals, arithmetic and the member and summary functions. */
    static final class Evaluator
    {
        private final Report m_report;
        private final String m_query;
        private final Map<String, List<String[]>> m_parameters;
        private final Map<String, String> m_drills;
        private final Map<String, Column> m_items = new HashMap<String, Column>();
        private final Set<String> m_active = new HashSet<String>();

        Evaluator(Report report, String query, Map<String, List<String[]>> parameters, Map<String, String> drills)
        {
            m_report = report;
            m_query = query;
            m_parameters = parameters;
            m_drills = drills;
        }

        /** The column of a data item of the query (a drill replaces its expression; one the query lacks is generated). */
        Column item(String name) throws EvalException
        {
            Column column = m_items.get(name);
            if (column != null)
                return column;
            if (!m_active.add(name))
                throw new EvalException("The data item " + name + " refers to itself.");
            try
            {
                Element dataItem = m_report.dataItem(m_query, name);
                String expression = m_drills.get(name);
                if (expression == null && dataItem != null)
                    expression = dataItem.elementText("expression");
                String label = m_report.label(m_query, name);
                if (expression == null || expression.trim().length() == 0)
                {
                    column = generated(name, label, dataItem);
                }
                else
                {
                    try
                    {
                        column = new Parser(this, expression, name, label, dataItem).parse();
                    }
                    catch (ParseException e)
                    {
                        // The platform evaluates the full expression language. Here, syntax this
                        // parser does not read, such as an unknown function or name or a stray
                        // token, falls back silently to generated values, so such an item never
                        // faults. Only an EvalException, e.g. arithmetic on text, becomes a fault.
                        column = generated(name, label, dataItem);
                    }
                }
                m_items.put(name, column);
                return column;
            }
            finally
            {
                m_active.remove(name);
            }
        }

        static Column generated(String seed, String label, Element dataItem)
        {
            int kind = Expressions.kindOf(seed, dataItem);
            return new GeneratedColumn(seed, label, kind, kind == NUMBER && Expressions.isInteger(seed), 0, DATA_ROWS);
        }

        /** A reference: a data item of the query, a member, or a model item (generated, seeded by the holding item). */
        Column reference(String reference, String seed, Element dataItem) throws EvalException
        {
            List<String> parts = Expressions.parts(reference);
            if (Members.isMember(reference))
                return new MemberColumn(Collections.singletonList(reference), "memberCaption");
            if (parts.size() == 1 && !parts.get(0).equals(seed))
                return item(parts.get(0));
            String label = m_report.label(m_query, seed);
            if (label.equals(seed) && parts.size() > 1)
                label = parts.get(parts.size() - 1);
            int kind = Expressions.kindOf(parts.isEmpty() ? seed : seed + " " + parts.get(parts.size() - 1), dataItem);
            GeneratedColumn column = new GeneratedColumn(seed, label, kind,
                kind == NUMBER && Expressions.isInteger(seed + " " + (parts.isEmpty() ? "" : parts.get(parts.size() - 1))), 0, DATA_ROWS);
            column.m_modelItem = reference;
            return column;
        }

        String parameter(String name)
        {
            List<String> uses = parameters(name);
            return uses.isEmpty() ? "" : uses.get(0);
        }

        /** The use values of a parameter, one per value of the run. */
        List<String> parameters(String name)
        {
            List<String> uses = new ArrayList<String>();
            for (String[] value : m_parameters.getOrDefault(name, Collections.<String[]>emptyList()))
                uses.add(value[0]);
            return uses;
        }
    }

    /** Recursive descent over one expression; unsupported syntax is a ParseException, bad types an EvalException. */
    static final class Parser
    {
        /** Function names written with a hyphen (running-count, moving-total, percentage-…) start with these. */
        private static final Set<String> HYPHENATED = new HashSet<String>(java.util.Arrays.asList("running", "moving", "percentage"));
        private final Evaluator m_evaluator;
        private final List<String> m_tokens = new ArrayList<String>();
        private final String m_seed;
        private final String m_label;
        private final Element m_dataItem;
        private int m_at = 0;

        Parser(Evaluator evaluator, String expression, String seed, String label, Element dataItem) throws ParseException
        {
            m_evaluator = evaluator;
            m_seed = seed;
            m_label = label;
            m_dataItem = dataItem;
            tokenize(expression);
        }

        private void tokenize(String text) throws ParseException
        {
            int at = 0;
            while (at < text.length())
            {
                char c = text.charAt(at);
                if (Character.isWhitespace(c))
                {
                    at++;
                }
                else if (c == '[')
                {
                    int end = Expressions.scanReference(text, at);
                    m_tokens.add(text.substring(at, end));
                    at = end;
                }
                else if (c == '\'')
                {
                    StringBuilder literal = new StringBuilder("'");
                    at++;
                    while (at < text.length())
                    {
                        if (text.charAt(at) == '\'')
                        {
                            if (at + 1 < text.length() && text.charAt(at + 1) == '\'')
                            {
                                literal.append('\'');
                                at += 2;
                                continue;
                            }
                            break;
                        }
                        literal.append(text.charAt(at++));
                    }
                    at++;
                    m_tokens.add(literal.toString());
                }
                else if (c == '?')
                {
                    int end = text.indexOf('?', at + 1);
                    if (end < 0)
                        throw new ParseException("unclosed parameter");
                    m_tokens.add(text.substring(at, end + 1));
                    at = end + 1;
                }
                else if (c == '#')
                {
                    int end = text.indexOf('#', at + 1);
                    if (end < 0)
                        throw new ParseException("unclosed macro");
                    Matcher prompt = PROMPT_MACRO.matcher(text.substring(at, end));
                    m_tokens.add(prompt.find() ? "?" + prompt.group(1) + "?" : "'" + text.substring(at + 1, end) + "'");
                    at = end + 1;
                }
                else if (Character.isDigit(c) || c == '.' && at + 1 < text.length() && Character.isDigit(text.charAt(at + 1)))
                {
                    int start = at;
                    while (at < text.length() && (Character.isDigit(text.charAt(at)) || text.charAt(at) == '.'
                        || (text.charAt(at) == 'e' || text.charAt(at) == 'E') && at + 1 < text.length() && Character.isDigit(text.charAt(at + 1))))
                        at++;
                    m_tokens.add(text.substring(start, at));
                }
                else if (Character.isLetter(c) || c == '_')
                {
                    int start = at;
                    while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at)) || text.charAt(at) == '_'
                        || text.charAt(at) == '-' && at + 1 < text.length() && Character.isLetter(text.charAt(at + 1))
                        && HYPHENATED.contains(text.substring(start, at).toLowerCase(Locale.ROOT))))
                        at++;
                    m_tokens.add(text.substring(start, at));
                }
                else if (text.startsWith("||", at) || text.startsWith("<=", at) || text.startsWith(">=", at) || text.startsWith("<>", at))
                {
                    m_tokens.add(text.substring(at, at + 2));
                    at += 2;
                }
                else
                {
                    m_tokens.add(String.valueOf(c));
                    at++;
                }
            }
        }

        Column parse() throws ParseException, EvalException
        {
            Column column = expression();
            if (m_at != m_tokens.size())
                throw new ParseException("unexpected " + m_tokens.get(m_at));
            return column;
        }

        /**
         * A detail filter: [not] value [not] in (…) | in ?p? | between a and b | = <> < > <= >= value, a parameter standing for
         * all its values; null when a parameter of it has no value (the filter then does not apply).
         */
        Column condition() throws ParseException, EvalException
        {
            for (String token : m_tokens)
            {
                if (token.startsWith("?") && m_evaluator.parameters(parameterName(token)).isEmpty())
                    return null;
            }
            boolean not = accept("not");
            Column left = expression();
            if (accept("not"))
                not = !not;
            String operator = peek() == null ? "" : peek().toLowerCase(Locale.ROOT);
            if (!ConditionColumn.OPERATORS.contains(operator))
                throw new ParseException("unknown operator " + operator);
            m_at++;
            List<Column> right = new ArrayList<Column>();
            if (peek() != null && peek().startsWith("?") && !"between".equals(operator))
            {
                for (String value : m_evaluator.parameters(parameterName(peek())))
                    right.add(new ConstantColumn(value, TEXT));
                m_at++;
            }
            else if ("in".equals(operator) && accept("("))
            {
                do
                    right.add(expression());
                while (accept(","));
                expect(")");
            }
            else
            {
                right.add(expression());
                if ("between".equals(operator))
                {
                    expect("and");
                    right.add(expression());
                }
            }
            if (m_at != m_tokens.size())
                throw new ParseException("unexpected " + m_tokens.get(m_at));
            return new ConditionColumn(left, operator, right, not);
        }

        /** The name of the parameter a ?p? token stands for. */
        private static String parameterName(String token)
        {
            return token.substring(1, token.length() - 1).trim();
        }

        private String peek()
        {
            return m_at < m_tokens.size() ? m_tokens.get(m_at) : null;
        }

        private boolean accept(String token)
        {
            if (token.equalsIgnoreCase(peek() == null ? "" : peek()))
            {
                m_at++;
                return true;
            }
            return false;
        }

        private void expect(String token) throws ParseException
        {
            if (!accept(token))
                throw new ParseException("expected " + token);
        }

        private Column expression() throws ParseException, EvalException
        {
            Column left = term();
            while (true)
            {
                if (accept("+"))
                {
                    Column right = term();
                    left = left.m_kind == NUMBER && right.m_kind == NUMBER ? new ArithmeticColumn('+', left, right) : new ConcatColumn(left, right);
                }
                else if (accept("-"))
                {
                    left = arithmetic('-', left, term());
                }
                else if (accept("||"))
                {
                    left = new ConcatColumn(left, term());
                }
                else
                {
                    return left;
                }
            }
        }

        private Column term() throws ParseException, EvalException
        {
            Column left = unary();
            while (true)
            {
                if (accept("*"))
                    left = arithmetic('*', left, unary());
                else if (accept("/"))
                    left = arithmetic('/', left, unary());
                else
                    return left;
            }
        }

        private Column arithmetic(char operator, Column left, Column right) throws EvalException
        {
            if (left.m_kind != NUMBER || right.m_kind != NUMBER)
                throw new EvalException("The operator " + operator + " in the data item " + m_seed + " needs numbers.");
            return new ArithmeticColumn(operator, left, right);
        }

        private Column unary() throws ParseException, EvalException
        {
            if (accept("-"))
                return arithmetic('-', new ConstantColumn("0", NUMBER), unary());
            if (accept("+"))
                return unary();
            return primary();
        }

        private Column primary() throws ParseException, EvalException
        {
            String token = peek();
            if (token == null)
                throw new ParseException("unexpected end");
            m_at++;
            char c = token.charAt(0);
            if (c == '[')
                return m_evaluator.reference(token, m_seed, m_dataItem);
            if (c == '\'')
                return new ConstantColumn(token.substring(1), TEXT);
            if (c == '?')
            {
                String value = m_evaluator.parameter(parameterName(token));
                return new ConstantColumn(value, isNumber(value) ? NUMBER : TEXT);
            }
            if (Character.isDigit(c) || c == '.')
            {
                ConstantColumn number = new ConstantColumn(token, NUMBER);
                number.m_integer = token.indexOf('.') < 0;
                return number;
            }
            if (c == '(')
            {
                Column inner = expression();
                expect(")");
                return inner;
            }
            if (Character.isLetter(c) || c == '_')
            {
                if (accept("("))
                    return function(token.toLowerCase(Locale.ROOT));
                throw new ParseException("unknown name " + token);
            }
            throw new ParseException("unexpected " + token);
        }

        private static boolean isNumber(String value)
        {
            try
            {
                Double.parseDouble(value);
                return value.length() > 0;
            }
            catch (NumberFormatException e)
            {
                return false;
            }
        }

        /** The arguments up to ')'; "within set S" gives S as the set argument, other summary clauses are skipped. */
        private Column function(String name) throws ParseException, EvalException
        {
            List<Column> arguments = new ArrayList<Column>();
            Column withinSet = null;
            if (!accept(")"))
            {
                while (true)
                {
                    arguments.add(expression());
                    if (accept("within"))
                    {
                        if (accept("set"))
                            withinSet = expression();
                        else
                            skipClause();
                    }
                    else if ("for".equalsIgnoreCase(peek()) || "auto".equalsIgnoreCase(peek()) || "at".equalsIgnoreCase(peek()))
                    {
                        skipClause();
                    }
                    if (accept(")"))
                        break;
                    expect(",");
                }
            }
            return call(name, arguments, withinSet);
        }

        private void skipClause() throws ParseException
        {
            int depth = 0;
            while (peek() != null)
            {
                String token = peek();
                if (depth == 0 && (")".equals(token) || ",".equals(token)))
                    return;
                if ("(".equals(token))
                    depth++;
                else if (")".equals(token))
                    depth--;
                m_at++;
            }
            throw new ParseException("unclosed clause");
        }

        private Column call(String name, List<Column> arguments, Column withinSet) throws ParseException, EvalException
        {
            Column first = arguments.isEmpty() ? null : arguments.get(0);
            switch (name)
            {
                case "children":
                {
                    List<String> children = new ArrayList<String>();
                    for (String member : members(first))
                        children.addAll(Members.children(member));
                    return new MemberColumn(children, "memberCaption");
                }
                case "parent":
                case "ancestor":
                {
                    int distance = "parent".equals(name) ? 1 : integer(arguments, 1);
                    List<String> ancestors = new ArrayList<String>();
                    for (String member : members(first))
                    {
                        String ancestor = Members.ancestor(member, distance);
                        if (ancestor != null && !ancestors.contains(ancestor))
                            ancestors.add(ancestor);
                    }
                    return new MemberColumn(ancestors, "memberCaption");
                }
                case "item":
                case "subset":
                case "head":
                case "tail":
                case "topcount":
                case "bottomcount":
                    return part(name, first, arguments);
                case "set":
                case "union":
                {
                    List<String> union = new ArrayList<String>();
                    for (Column argument : arguments)
                    {
                        for (String member : members(argument))
                        {
                            if (!union.contains(member))
                                union.add(member);
                        }
                    }
                    return new MemberColumn(union, "memberCaption");
                }
                // These set functions are not applied here: each answers its first argument
                // unchanged. The platform would filter, sort, subtract or intersect the sets, or
                // resolve the current member.
                case "filter":
                case "order":
                case "except":
                case "intersect":
                case "currentmember":
                    return first;
                case "members":
                case "rootmembers":
                case "descendants":
                case "siblings":
                {
                    List<String> set = members(first);
                    if ("rootmembers".equals(name) || "members".equals(name))
                        return new MemberColumn(set, "memberCaption");
                    if ("siblings".equals(name))
                    {
                        List<String> siblings = new ArrayList<String>();
                        for (String member : set)
                        {
                            String parent = Members.parent(member);
                            siblings.addAll(parent == null ? Members.members(member) : Members.children(parent));
                        }
                        return new MemberColumn(siblings, "memberCaption");
                    }
                    if ("descendants".equals(name))
                    {
                        List<String> descendants = set;
                        for (int depth = integer(arguments, 1); depth > 0; depth--)
                        {
                            List<String> next = new ArrayList<String>();
                            for (String member : descendants)
                                next.addAll(Members.children(member));
                            descendants = next;
                        }
                        return new MemberColumn(descendants, "memberCaption");
                    }
                    return first;
                }
                case "rolevalue":
                {
                    String role = arguments.isEmpty() ? "" : first.at(0);
                    role = role.startsWith("_") ? role.substring(1) : role;
                    Column of = arguments.size() > 1 ? arguments.get(1) : null;
                    if (!isMemberColumn(of))
                        return new ConstantColumn("", TEXT);
                    return new MemberColumn(((MemberColumn) of).m_members, role);
                }
                case "caption":
                    return isMemberColumn(first) ? new MemberColumn(((MemberColumn) first).m_members, "memberCaption") : first;
                case "count":
                    if (withinSet != null)
                        return count(members(withinSet).size());
                    return count(first == null ? 0 : first.m_size);
                case "total":
                case "sum":
                case "aggregate":
                case "average":
                case "minimum":
                case "maximum":
                case "median":
                    return summary(name, first);
                case "abs":
                case "round":
                case "floor":
                case "ceiling":
                case "sqrt":
                case "running-total":
                    numbers(name, first);
                    return new NumberFunctionColumn(name, first);
                case "running-count":
                case "rank":
                    return new NumberFunctionColumn(name, first == null ? new ConstantColumn("0", NUMBER) : first);
                // upper, lower and trim return their argument unchanged here, unlike the
                // platform's functions. cast keeps the argument's kind, and coalesce ignores every
                // argument after the first.
                case "upper":
                case "lower":
                case "trim":
                    return first;
                case "cast":
                case "coalesce":
                    return first;
                default:
                    throw new ParseException("unknown function " + name);
            }
        }

        private static boolean isMemberColumn(Column column)
        {
            return column instanceof MemberColumn;
        }

        /** The members of a set argument; a level or hierarchy reference gives its root members. */
        private List<String> members(Column column) throws EvalException
        {
            if (column == null)
                return Collections.emptyList();
            if (column instanceof MemberColumn)
                return ((MemberColumn) column).m_members;
            if (column.m_modelItem != null)
                return Members.members(column.m_modelItem);
            if (column instanceof ConstantColumn && Members.isMember(column.at(0)))
                return Collections.singletonList(column.at(0));
            throw new EvalException("The data item " + m_seed + " uses a member function on values that are no members.");
        }

        private Column part(String name, Column set, List<Column> arguments) throws EvalException
        {
            int start = 0;
            int count;
            switch (name)
            {
                case "item":
                    start = integer(arguments, 1);
                    count = 1;
                    break;
                case "subset":
                    start = integer(arguments, 1);
                    count = arguments.size() > 2 ? integer(arguments, 2) : Integer.MAX_VALUE;
                    break;
                default:
                    count = arguments.size() > 1 ? integer(arguments, 1) : 1;
                    break;
            }
            if (set instanceof MemberColumn)
            {
                List<String> members = members(set);
                int from = "tail".equals(name) ? Math.max(0, members.size() - count) : Math.min(start, members.size());
                int to = (int) Math.min((long) from + count, members.size());
                return new MemberColumn(new ArrayList<String>(members.subList(from, to)), "memberCaption");
            }
            if (set == null)
                return new ConstantColumn("", TEXT);
            List<String> values = new ArrayList<String>();
            int size = set.m_size;
            int from = "tail".equals(name) ? Math.max(0, size - count) : Math.min(start, size);
            for (int row = from; row < size && values.size() < count; row++)
                values.add(set.at(row));
            ListColumn column = new ListColumn(values, set.m_kind);
            column.m_integer = set.m_integer;
            column.m_modelItem = set.m_modelItem;
            return column;
        }

        private int integer(List<Column> arguments, int index) throws EvalException
        {
            if (arguments.size() <= index)
                return 0;
            try
            {
                return (int) Double.parseDouble(arguments.get(index).at(0));
            }
            catch (NumberFormatException e)
            {
                throw new EvalException("The data item " + m_seed + " needs a number where it has " + arguments.get(index).at(0) + ".");
            }
        }

        private static Column count(int count)
        {
            ConstantColumn column = new ConstantColumn(Integer.toString(count), NUMBER);
            column.m_integer = true;
            return column;
        }

        private void numbers(String function, Column column) throws EvalException
        {
            if (column == null || column.m_kind != NUMBER)
                throw new EvalException("The function " + function + " in the data item " + m_seed + " needs numbers.");
        }

        private Column summary(String name, Column column) throws EvalException
        {
            numbers(name, column);
            double result = "minimum".equals(name) ? Double.MAX_VALUE : "maximum".equals(name) ? -Double.MAX_VALUE : 0;
            List<Double> values = new ArrayList<Double>();
            for (int row = 0; row < column.m_size; row++)
            {
                double value = column.number(row);
                values.add(value);
                if ("minimum".equals(name))
                    result = Math.min(result, value);
                else if ("maximum".equals(name))
                    result = Math.max(result, value);
                else
                    result += value;
            }
            if ("average".equals(name))
                result = values.isEmpty() ? 0 : result / values.size();
            else if ("median".equals(name))
            {
                Collections.sort(values);
                result = values.isEmpty() ? 0 : values.get(values.size() / 2);
            }
            ConstantColumn summary = new ConstantColumn(Expressions.number(result), NUMBER);
            summary.m_integer = column.m_integer && !"average".equals(name);
            return summary;
        }
    }

    // ------------------------------------------------------------------ rendering

    /** One container as rendered: its columns, labels and rows (a crosstab also has its row and column headers). */
    static final class Block
    {
        final Container m_container;
        final boolean m_paged;
        final List<String> m_items = new ArrayList<String>();
        final List<String> m_labels = new ArrayList<String>();
        final List<Column> m_columns = new ArrayList<Column>();
        final List<String> m_formats = new ArrayList<String>();
        final List<String> m_rowCaptions = new ArrayList<String>();
        final List<String> m_columnCaptions = new ArrayList<String>();
        String m_measure;

        Block(Container container, boolean paged)
        {
            m_container = container;
            m_paged = paged;
        }

        /** The rows: one per member when the container shows a set of members, else the longest column's. */
        int rowCount()
        {
            int rows = 0;
            int members = 0;
            for (Column column : m_columns)
            {
                rows = Math.max(rows, column.m_size);
                if (column instanceof MemberColumn)
                    members = Math.max(members, column.m_size);
            }
            return members > 0 ? members : rows;
        }

        boolean isCrosstab()
        {
            return "crosstab".equals(m_container.m_kind);
        }
    }

    /** Renders a conversation's report in an output format; data formats hold every row, HTML one page. */
    static final class Renderer
    {
        /** The operators of a filterCompare definition. */
        private static final Map<String, String> COMPARISONS = Map.of("lessThan", "<", "lessThanEqual", "<=", "greaterThan", ">",
            "greaterThanEqual", ">=");

        static boolean isHtml(String format)
        {
            return format.toUpperCase(Locale.ROOT).contains("HTML") || "MHT".equalsIgnoreCase(format);
        }

        static List<Block> blocks(Report report, Conversation conversation) throws ServiceFault
        {
            List<Block> blocks = new ArrayList<Block>();
            Map<String, List<String[]>> values = conversation == null ? Collections.<String, List<String[]>>emptyMap() : conversation.values();
            Map<String, String> drills = conversation == null ? Collections.<String, String>emptyMap() : conversation.m_drills;
            for (Container container : report.m_containers)
            {
                Evaluator evaluator = new Evaluator(report, container.m_query, values, drills);
                Block block = new Block(container, !"singleton".equals(container.m_kind) && !"crosstab".equals(container.m_kind));
                for (String item : container.m_items)
                {
                    try
                    {
                        block.m_columns.add(evaluator.item(item));
                    }
                    catch (EvalException e)
                    {
                        throw new ServiceFault("rsExpressionError", e.getMessage());
                    }
                    block.m_items.add(item);
                    block.m_labels.add(title(report, container, item));
                    block.m_formats.add(Formats.pattern(report, container, item, block.m_columns.get(block.m_columns.size() - 1)));
                }
                if (block.isCrosstab())
                    crosstabHeaders(report, block, evaluator);
                else
                    keepRows(report, block, evaluator);
                blocks.add(block);
            }
            return blocks;
        }

        /** A column's title: the own text of the list column title over the item (a static or renamed title), else the item's label. */
        private static String title(Report report, Container container, String item)
        {
            Node text = container.m_element.selectSingleNode(".//*[local-name()='listColumn'][*[local-name()='listColumnBody']//*[@refDataItem="
                + Formats.quote(item) + "]]/*[local-name()='listColumnTitle']//*[local-name()='textItem']//*[local-name()='staticValue']");
            return text != null ? text.getText() : report.label(container.m_query, item);
        }

        /** Keeps the rows that pass the query's detail filters, in the order of the container's sortList (before paging). */
        private static void keepRows(Report report, Block block, Evaluator evaluator) throws ServiceFault
        {
            Element query = report.query(block.m_container.m_query);
            List<Node> filters = query == null ? Collections.<Node>emptyList()
                : query.selectNodes("./*[local-name()='detailFilters']/*[local-name()='detailFilter'][not(@use='prohibited')]");
            List<Node> sorts = block.m_container.m_element.selectNodes("./*[local-name()='sortList']/*[local-name()='sortItem'][@refDataItem]");
            if (filters.isEmpty() && sorts.isEmpty())
                return;
            List<Integer> rows = new ArrayList<Integer>();
            for (int row = 0; row < block.rowCount(); row++)
                rows.add(Integer.valueOf(row));
            try
            {
                for (Node filter : filters)
                {
                    Column condition = condition(evaluator, (Element) filter);
                    if (condition != null)
                        rows.removeIf(row -> !"true".equals(condition.at(row.intValue())));
                }
                List<Column> keys = new ArrayList<Column>();
                for (Node sort : sorts)
                    keys.add(evaluator.item(((Element) sort).attributeValue("refDataItem")));
                rows.sort((first, second) -> {
                    for (int i = 0; i < keys.size(); i++)
                    {
                        int compared = Expressions.compare(keys.get(i).at(first.intValue()), keys.get(i).at(second.intValue()));
                        if (compared != 0)
                            return "descending".equals(((Element) sorts.get(i)).attributeValue("sortOrder")) ? -compared : compared;
                    }
                    return 0;
                });
            }
            catch (EvalException e)
            {
                throw new ServiceFault("rsExpressionError", e.getMessage());
            }
            for (int i = 0; i < block.m_columns.size(); i++)
                block.m_columns.set(i, new RowsColumn(block.m_columns.get(i), rows));
        }

        /**
         * A detail filter's test: its expression, or its definition (filterInValues, filterRange, filterCompare); null where it
         * does not apply (a parameter without value, a form the stand-in does not read).
         */
        private static Column condition(Evaluator evaluator, Element filter) throws EvalException
        {
            String expression = filter.elementText("filterExpression");
            if (expression != null)
            {
                try
                {
                    return new Parser(evaluator, expression, expression.trim(), expression.trim(), null).condition();
                }
                catch (ParseException e)
                {
                    // A filter expression the parser cannot read is dropped, so every row passes
                    // it. The platform's service would apply that filter.
                    return null;
                }
            }
            Element definition = (Element) filter.selectSingleNode("./*[local-name()='filterDefinition']/*[@refDataItem]");
            if (definition == null)
                return null;
            String operator = "filterInValues".equals(definition.getName()) ? "in" : "filterRange".equals(definition.getName()) ? "between"
                : COMPARISONS.get(definition.attributeValue("operator", ""));
            // A filterDefinition with an operator outside the comparisons read here is likewise
            // not applied, so no row is removed by it.
            if (operator == null)
                return null;
            List<Column> values = new ArrayList<Column>();
            for (Node value : definition.selectNodes(".//*[local-name()='filterValue' or local-name()='filterFrom' or local-name()='filterTo']"))
                values.add(new ConstantColumn(value.getText(), TEXT));
            return new ConditionColumn(evaluator.item(definition.attributeValue("refDataItem")), operator, values,
                "true".equals(definition.attributeValue("not")));
        }

        /** The captions of the crosstab's row and column edges, node by node, and its measure. */
        private static void crosstabHeaders(Report report, Block block, Evaluator evaluator) throws ServiceFault
        {
            Element crosstab = block.m_container.m_element;
            edgeCaptions(report, block, evaluator, (Element) crosstab.selectSingleNode("./*[local-name()='crosstabRows']"), block.m_rowCaptions);
            edgeCaptions(report, block, evaluator, (Element) crosstab.selectSingleNode("./*[local-name()='crosstabColumns']"), block.m_columnCaptions);
            Element measure = (Element) crosstab.selectSingleNode("./*[local-name()='defaultMeasure']");
            if (measure != null)
                block.m_measure = measure.attributeValue("refDataItem");
            else
            {
                for (int i = 0; i < block.m_items.size(); i++)
                {
                    if (block.m_columns.get(i).m_kind == NUMBER)
                        block.m_measure = block.m_items.get(i);
                }
            }
        }

        private static void edgeCaptions(Report report, Block block, Evaluator evaluator, Element edge, List<String> captions) throws ServiceFault
        {
            if (edge == null)
                return;
            for (Node node : edge.selectNodes(".//*[local-name()='crosstabNodeMember' or local-name()='crosstabSpacer']"))
            {
                Element member = (Element) node;
                if ("crosstabSpacer".equals(member.getName()))
                {
                    Element value = (Element) member.selectSingleNode(".//*[local-name()='staticValue']");
                    captions.add(value == null ? "" : value.getText());
                    continue;
                }
                String item = member.attributeValue("refDataItem");
                if (item == null)
                    continue;
                if (member.selectSingleNode(".//*[local-name()='dataItemLabel']") != null)
                {
                    captions.add(report.label(block.m_container.m_query, item));
                    continue;
                }
                try
                {
                    Column column = evaluator.item(item);
                    for (int row = 0; row < column.m_size; row++)
                        captions.add(column.at(row));
                }
                catch (EvalException e)
                {
                    throw new ServiceFault("rsExpressionError", e.getMessage());
                }
            }
        }

        /**
         * The output of the conversation in the format; page 0 means every row. HTML is the part the viewer puts into
         * its page, or a whole document for a saved output.
         */
        static String render(Report report, Conversation conversation, String format, int page, boolean document) throws ServiceFault
        {
            List<Block> blocks = blocks(report, conversation);
            String upper = format.toUpperCase(Locale.ROOT);
            if (isHtml(format))
                return html(report, conversation, blocks, page, document);
            switch (upper)
            {
                case "XML":
                    return Formats.xml(blocks);
                case "RAWXML":
                    return Formats.rawXml(blocks);
                case "LAYOUTDATAXML":
                    return Formats.layoutData(report, blocks);
                case "CSV":
                    return Formats.csv(blocks);
                case "PDF":
                    return Formats.pdf(report, conversation, blocks);
                default:
                    throw new ServiceFault("rsUnsupportedOutputFormat", "The " + "report service stand-in renders HTML, HTMLFragment, XHTML, XML, "
                        + "rawXML, layoutDataXML, CSV and PDF, not " + format + ".");
            }
        }

        private static String html(Report report, Conversation conversation, List<Block> blocks, int page, boolean document) throws ServiceFault
        {
            int pageCount = report.pageCount(conversation);
            boolean all = page == 0;
            int shown = Math.max(1, Math.min(page, pageCount));
            StringBuilder html = new StringBuilder();
            if (document)
                html.append("<html><head><title>").append(escape(report.m_name)).append("</title></head><body>");
            html.append("<div class=\"rpt\" report=\"").append(escape(report.m_name)).append("\" page=\"").append(shown).append("\">");
            html.append("<h1 class=\"title\">").append(escape(report.m_name)).append("</h1>");
            Map<String, List<String[]>> values = conversation.values();
            if (!values.isEmpty())
            {
                html.append("<p class=\"parameters\">");
                boolean firstValue = true;
                for (Map.Entry<String, List<String[]>> entry : values.entrySet())
                {
                    if (!firstValue)
                        html.append("; ");
                    firstValue = false;
                    html.append(escape(entry.getKey())).append(": ").append(escape(displays(entry.getValue())));
                }
                html.append("</p>");
            }
            for (Map.Entry<String, String> drill : conversation.m_drills.entrySet())
                html.append("<p class=\"drill\">").append(escape(drill.getKey())).append(": ").append(escape(drill.getValue())).append("</p>");
            int ctx = 0;
            for (Block block : blocks)
            {
                if (!block.m_paged && shown != 1)
                    continue;
                int first = block.m_paged && !all ? (shown - 1) * PAGE_ROWS : 0;
                int last = block.m_paged && !all ? Math.min(block.rowCount(), first + PAGE_ROWS) : block.rowCount();
                if (block.isCrosstab())
                {
                    ctx = crosstabHtml(html, block, ctx);
                    continue;
                }
                if ("singleton".equals(block.m_container.m_kind))
                {
                    html.append("<div class=\"sg\" lid=\"").append(escape(block.m_container.m_name)).append("\">");
                    for (int i = 0; i < block.m_columns.size(); i++)
                        html.append("<span class=\"sv\" ctx=\"").append(++ctx).append("\">")
                            .append(escape(Formats.display(block, i, 0))).append("</span>");
                    html.append("</div>");
                    continue;
                }
                html.append("<table class=\"ls\" lid=\"").append(escape(block.m_container.m_name)).append("\">");
                html.append("<tr>");
                for (String label : block.m_labels)
                    html.append("<td class=\"lt\">").append(escape(label)).append("</td>");
                html.append("</tr>");
                for (int row = first; row < last; row++)
                {
                    html.append("<tr>");
                    for (int i = 0; i < block.m_columns.size(); i++)
                        html.append("<td class=\"lc\" ctx=\"").append(++ctx).append("\">").append(escape(Formats.display(block, i, row))).append("</td>");
                    html.append("</tr>");
                }
                html.append("</table>");
            }
            if (!all)
                html.append("<p class=\"pageFooter\">Page ").append(shown).append(" of ").append(pageCount).append("</p>");
            html.append("</div>");
            if (document)
                html.append("</body></html>");
            return html.toString();
        }

        private static int crosstabHtml(StringBuilder html, Block block, int ctx)
        {
            List<String> columns = block.m_columnCaptions.isEmpty() ? Collections.singletonList(block.m_measure == null ? "" : block.m_measure)
                : block.m_columnCaptions;
            html.append("<table class=\"xt\" lid=\"").append(escape(block.m_container.m_name)).append("\"><tr><td class=\"xm\"></td>");
            for (String column : columns)
                html.append("<td class=\"ml\">").append(escape(column)).append("</td>");
            html.append("</tr>");
            for (String row : block.m_rowCaptions)
            {
                html.append("<tr><td class=\"ml\">").append(escape(row)).append("</td>");
                for (String column : columns)
                    html.append("<td class=\"mv\" ctx=\"").append(++ctx).append("\">").append(escape(Formats.cell(block, row, column))).append("</td>");
                html.append("</tr>");
            }
            html.append("</table>");
            return ctx;
        }

        /** The prompt page: one input per parameter, with the values of the item it filters to choose from. */
        static String promptPage(Report report, Conversation conversation) throws ServiceFault
        {
            Map<String, List<String[]>> values = conversation.values();
            List<String> missing = report.missingParameters(values);
            StringBuilder html = new StringBuilder("<div class=\"prompt\" report=\"").append(escape(report.m_name)).append("\">");
            html.append("<h1 class=\"title\">").append(escape(report.m_name)).append("</h1>");
            for (String name : report.parameterNames())
            {
                ParameterInfo info = report.parameter(name);
                html.append("<div class=\"promptControl\" parameter=\"").append(escape(name)).append("\" type=\"").append(info.m_type)
                    .append("\" required=\"").append(!info.m_optional).append("\">");
                html.append("<label for=\"p_").append(escape(name)).append("\">").append(escape(name)).append("</label>");
                List<String> choices = choices(report, info);
                List<String[]> given = values.get(name);
                if (choices.isEmpty())
                {
                    html.append("<input type=\"text\" name=\"p_").append(escape(name)).append("\" value=\"")
                        .append(escape(given == null ? "" : displays(given))).append("\"/>");
                }
                else
                {
                    html.append("<select name=\"p_").append(escape(name)).append("\"").append(info.m_multivalued ? " multiple=\"multiple\"" : "").append(">");
                    for (String choice : choices)
                        html.append("<option value=\"").append(escape(choice)).append("\">").append(escape(choice)).append("</option>");
                    html.append("</select>");
                }
                if (missing.contains(name))
                    html.append("<span class=\"missing\">required</span>");
                html.append("</div>");
            }
            html.append("</div>");
            return html.toString();
        }

        private static List<String> choices(Report report, ParameterInfo info)
        {
            List<String> choices = new ArrayList<String>();
            if (info.m_item == null)
                return choices;
            try
            {
                Evaluator evaluator = new Evaluator(report, info.m_query, Collections.<String, List<String[]>>emptyMap(), Collections.<String, String>emptyMap());
                Column column = Expressions.isReference(info.m_item) ? evaluator.reference(info.m_item, info.m_item, null) : evaluator.item(info.m_item);
                // The choices offered are at most PAGE_ROWS * 2 = 10 distinct generated values,
                // using a row's member unique name where it has one. The platform offers the
                // values the data source holds.
                for (int row = 0; row < column.m_size && choices.size() < PAGE_ROWS * 2; row++)
                {
                    String value = column.memberAt(row) != null ? column.memberAt(row) : column.at(row);
                    if (!choices.contains(value))
                        choices.add(value);
                }
            }
            catch (EvalException e)
            {
                choices.clear();
            }
            return choices;
        }

        /** An editing view of the spec: its queries with their data items and expressions. */
        static String queryPage(Report report, Conversation conversation) throws ServiceFault
        {
            StringBuilder html = new StringBuilder("<div class=\"queryEditor\" report=\"").append(escape(report.m_name)).append("\">");
            html.append("<h1 class=\"title\">").append(escape(report.m_name)).append("</h1>");
            for (Map.Entry<String, Element> query : report.m_queries.entrySet())
            {
                html.append("<table class=\"query\" name=\"").append(escape(query.getKey())).append("\">");
                html.append("<tr><td class=\"lt\">Data item</td><td class=\"lt\">Expression</td><td class=\"lt\">Type</td></tr>");
                Evaluator evaluator = new Evaluator(report, query.getKey(), conversation.values(), conversation.m_drills);
                for (Node node : query.getValue().selectNodes("./*[local-name()='selection']/*[@name]"))
                {
                    Element dataItem = (Element) node;
                    String name = dataItem.attributeValue("name");
                    String type;
                    try
                    {
                        type = evaluator.item(name).parameterType();
                    }
                    catch (EvalException e)
                    {
                        type = "error: " + e.getMessage();
                    }
                    html.append("<tr><td class=\"lc\">").append(escape(name)).append("</td><td class=\"lc\">")
                        .append(escape(dataItem.elementText("expression") == null ? "" : dataItem.elementText("expression").trim()))
                        .append("</td><td class=\"lc\">").append(escape(type)).append("</td></tr>");
                }
                html.append("</table>");
            }
            html.append("</div>");
            return html.toString();
        }

        /** getObjectContext: the object's name and path, its parameters and the data items of its queries. */
        static String objectContext(Report report, Conversation conversation) throws ServiceFault
        {
            Element context = DocumentHelper.createElement("objectContext");
            context.addAttribute("name", report.m_name);
            context.addAttribute("searchPath", conversation.m_objectPath);
            Element parameters = context.addElement("parameters");
            for (String name : report.parameterNames())
            {
                ParameterInfo info = report.parameter(name);
                Element parameter = parameters.addElement("parameter");
                parameter.addAttribute("name", name);
                parameter.addAttribute("type", info.m_type);
                if (info.m_modelItem != null)
                    parameter.addAttribute("modelFilterItem", info.m_modelItem);
            }
            Element queries = context.addElement("queries");
            for (Map.Entry<String, Element> query : report.m_queries.entrySet())
            {
                Element queryElement = queries.addElement("query");
                queryElement.addAttribute("name", query.getKey());
                Evaluator evaluator = new Evaluator(report, query.getKey(), conversation.values(), conversation.m_drills);
                for (Node node : query.getValue().selectNodes("./*[local-name()='selection']/*[@name]"))
                {
                    String name = ((Element) node).attributeValue("name");
                    Element item = queryElement.addElement("dataItem");
                    item.addAttribute("name", name);
                    item.addAttribute("label", report.label(query.getKey(), name));
                    try
                    {
                        Column column = evaluator.item(name);
                        item.addAttribute("type", column.parameterType());
                        if (column.m_modelItem != null)
                            item.addAttribute("modelItem", column.m_modelItem);
                    }
                    catch (EvalException e)
                    {
                        item.addAttribute("error", e.getMessage());
                    }
                }
            }
            return context.asXML();
        }

        /** getContext: the cells the selection names (ctx numbers of the current page) with their items and values. */
        static String context(Report report, Conversation conversation, String selection, String type, String format) throws ServiceFault
        {
            Element context = DocumentHelper.createElement("context");
            context.addAttribute("report", report.m_name);
            context.addAttribute("page", Integer.toString(conversation.m_page));
            if (type.length() > 0)
                context.addAttribute("type", type);
            if (format.length() > 0)
                context.addAttribute("format", format);
            Map<Integer, Element> cells = cells(report, conversation);
            Set<Integer> wanted = new LinkedHashSet<Integer>();
            for (String id : selection.split("[^0-9]+"))
            {
                if (id.length() > 0)
                    wanted.add(Integer.valueOf(id));
            }
            for (Map.Entry<Integer, Element> cell : cells.entrySet())
            {
                if (wanted.isEmpty() || wanted.contains(cell.getKey()))
                    context.add(cell.getValue());
            }
            return context.asXML();
        }

        /** The cells of the current HTML page by ctx number, as selection elements. */
        private static Map<Integer, Element> cells(Report report, Conversation conversation) throws ServiceFault
        {
            Map<Integer, Element> cells = new LinkedHashMap<Integer, Element>();
            int page = Math.max(1, Math.min(conversation.m_page, report.pageCount(conversation)));
            int ctx = 0;
            for (Block block : blocks(report, conversation))
            {
                if (!block.m_paged && page != 1)
                    continue;
                if (block.isCrosstab())
                {
                    List<String> columns = block.m_columnCaptions.isEmpty() ? Collections.singletonList(block.m_measure == null ? "" : block.m_measure)
                        : block.m_columnCaptions;
                    for (String row : block.m_rowCaptions)
                    {
                        for (String column : columns)
                        {
                            Element cell = DocumentHelper.createElement("selection");
                            cell.addAttribute("ctx", Integer.toString(++ctx));
                            cell.addAttribute("container", block.m_container.m_name);
                            cell.addAttribute("refQuery", block.m_container.m_query);
                            cell.addAttribute("refDataItem", block.m_measure == null ? "" : block.m_measure);
                            cell.addAttribute("row", row);
                            cell.addAttribute("column", column);
                            cell.addAttribute("value", Formats.cell(block, row, column));
                            cells.put(Integer.valueOf(ctx), cell);
                        }
                    }
                    continue;
                }
                int first = block.m_paged ? (page - 1) * PAGE_ROWS : 0;
                int last = block.m_paged ? Math.min(block.rowCount(), first + PAGE_ROWS) : Math.min(1, block.rowCount());
                if ("singleton".equals(block.m_container.m_kind))
                    last = 1;
                for (int row = first; row < last; row++)
                {
                    for (int i = 0; i < block.m_columns.size(); i++)
                    {
                        Column column = block.m_columns.get(i);
                        Element cell = DocumentHelper.createElement("selection");
                        cell.addAttribute("ctx", Integer.toString(++ctx));
                        cell.addAttribute("container", block.m_container.m_name);
                        cell.addAttribute("refQuery", block.m_container.m_query);
                        cell.addAttribute("refDataItem", block.m_items.get(i));
                        cell.addAttribute("row", Integer.toString(row + 1));
                        cell.addAttribute("value", column.at(row));
                        cell.addAttribute("display", Formats.display(block, i, row));
                        if (column.memberAt(row) != null)
                            cell.addAttribute("mun", column.memberAt(row));
                        if (column.m_modelItem != null)
                            cell.addAttribute("modelItem", column.m_modelItem);
                        cells.put(Integer.valueOf(ctx), cell);
                    }
                }
            }
            return cells;
        }

        /** lineage: for each data item (or those of the selected cells) its query, expression, model item and type. */
        static String lineage(Report report, Conversation conversation, String selection) throws ServiceFault
        {
            Element lineage = DocumentHelper.createElement("lineage");
            lineage.addAttribute("report", report.m_name);
            Element modelPath = (Element) report.m_root.selectSingleNode("./*[local-name()='modelPath']");
            if (modelPath != null)
                lineage.addAttribute("modelPath", modelPath.getTextTrim());
            Set<String> selected = new HashSet<String>();
            if (selection != null && selection.trim().length() > 0)
            {
                Map<Integer, Element> cells = cells(report, conversation);
                for (String id : selection.split("[^0-9]+"))
                {
                    Element cell = id.length() == 0 ? null : cells.get(Integer.valueOf(id));
                    if (cell != null)
                        selected.add(cell.attributeValue("refQuery") + "\n" + cell.attributeValue("refDataItem"));
                }
            }
            Map<String, List<String[]>> values = conversation == null ? Collections.<String, List<String[]>>emptyMap() : conversation.values();
            for (Map.Entry<String, Element> query : report.m_queries.entrySet())
            {
                Evaluator evaluator = new Evaluator(report, query.getKey(), values, Collections.<String, String>emptyMap());
                for (Node node : query.getValue().selectNodes("./*[local-name()='selection']/*[@name]"))
                {
                    Element dataItem = (Element) node;
                    String name = dataItem.attributeValue("name");
                    if (!selected.isEmpty() && !selected.contains(query.getKey() + "\n" + name))
                        continue;
                    Element item = lineage.addElement("dataItem");
                    item.addAttribute("name", name);
                    item.addAttribute("query", query.getKey());
                    item.addAttribute("label", report.label(query.getKey(), name));
                    String expression = dataItem.elementText("expression");
                    item.addElement("expression").setText(expression == null ? "" : expression.trim());
                    try
                    {
                        Column column = evaluator.item(name);
                        item.addAttribute("type", column.parameterType());
                        if (column.m_modelItem != null)
                            item.addElement("modelItem").setText(column.m_modelItem);
                    }
                    catch (EvalException e)
                    {
                        item.addAttribute("error", e.getMessage());
                    }
                }
            }
            return lineage.asXML();
        }

        static String displays(List<String[]> values)
        {
            StringBuilder text = new StringBuilder();
            for (String[] value : values)
            {
                if (text.length() > 0)
                    text.append(", ");
                text.append(value[1]);
            }
            return text.toString();
        }

        static String escape(String text)
        {
            if (text == null)
                return "";
            StringBuilder escaped = new StringBuilder(text.length());
            for (int i = 0; i < text.length(); i++)
            {
                char c = text.charAt(i);
                switch (c)
                {
                    case '<':
                        escaped.append("&lt;");
                        break;
                    case '>':
                        escaped.append("&gt;");
                        break;
                    case '&':
                        escaped.append("&amp;");
                        break;
                    case '"':
                        escaped.append("&quot;");
                        break;
                    default:
                        escaped.append(c);
                }
            }
            return escaped.toString();
        }
    }

    /** The data formats (XML dataset, rawXML, layoutDataXML, CSV), PDF and number formats. */
    static final class Formats
    {
        /** The number pattern of a container's item: its dataFormat in the spec, else by the column's kind. */
        static String pattern(Report report, Container container, String item, Column column)
        {
            if (column.m_kind != NUMBER)
                return null;
            Element format = null;
            for (Node node : container.m_element.selectNodes(".//*[@refDataItem=" + quote(item) + "]"))
            {
                for (Element parent = ((Element) node).getParent(); parent != null && parent != container.m_element; parent = parent.getParent())
                {
                    format = (Element) parent.selectSingleNode(".//*[local-name()='dataFormat']/*");
                    if (format != null || "listColumn".equals(parent.getName()))
                        break;
                }
                if (format != null)
                    break;
            }
            if (format == null)
            {
                Element dataItem = report.dataItem(container.m_query, item);
                format = dataItem == null ? null : (Element) dataItem.selectSingleNode(".//*[local-name()='dataFormat']/*");
            }
            int decimals = column.m_integer ? 0 : 2;
            boolean grouping = true;
            String prefix = "";
            String suffix = "";
            if (format != null)
            {
                String decimalSize = format.attributeValue("decimalSize");
                if (decimalSize != null && decimalSize.matches("[0-9]+"))
                    decimals = Integer.parseInt(decimalSize);
                grouping = !"false".equals(format.attributeValue("useGrouping"));
                if ("percentFormat".equals(format.getName()))
                    suffix = "%";
                if ("currencyFormat".equals(format.getName()))
                    prefix = "'" + (format.attributeValue("currencyCode") != null ? format.attributeValue("currencyCode") : "USD") + " '";
            }
            StringBuilder pattern = new StringBuilder(prefix).append(grouping ? "#,##0" : "0");
            if (decimals > 0)
                pattern.append('.');
            for (int i = 0; i < decimals; i++)
                pattern.append('0');
            return pattern.append(suffix).toString();
        }

        private static String quote(String value)
        {
            return value.indexOf('\'') < 0 ? "'" + value + "'" : "\"" + value + "\"";
        }

        static String format(String pattern, String value)
        {
            if (pattern == null || value.length() == 0)
                return value;
            try
            {
                return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT)).format(Double.parseDouble(value));
            }
            catch (IllegalArgumentException e)
            {
                return value;
            }
        }

        static String display(Block block, int column, int row)
        {
            return format(block.m_formats.get(column), block.m_columns.get(column).at(row));
        }

        /** A crosstab cell: the measure's value, generated from the measure and the row and column captions. */
        static String cell(Block block, String row, String column)
        {
            if (block.m_measure == null)
                return "";
            // The platform reads a crosstab cell from the data. Here the cell is a hash of the
            // measure and the row and column captions, so the same captions always give the same
            // number. An integer measure gives 10 to 999; any other measure gives 100.00 to
            // 10089.90 before formatting.
            int hash = (block.m_measure + "|" + row + "|" + column).hashCode();
            int index = block.m_items.indexOf(block.m_measure);
            Column measure = index < 0 ? null : block.m_columns.get(index);
            String value = measure != null && measure.m_integer ? Integer.toString(10 + Math.floorMod(hash, 990))
                : String.format(Locale.ROOT, "%.2f", 100 + Math.floorMod(hash, 99900) / 10.0);
            return format(index < 0 ? null : block.m_formats.get(index), value);
        }

        /** XML: a dataset of the first container that is no crosstab (metadata items, data rows), then the crosstabs. */
        static String xml(List<Block> blocks)
        {
            Element dataset = DocumentHelper.createElement(QName.get("dataset", "http://developer.norbevia.com/schemas/xmldata/1/"));
            Block table = null;
            for (Block block : blocks)
            {
                if (!block.isCrosstab() && table == null)
                    table = block;
            }
            Element metadata = dataset.addElement("metadata");
            Element data = dataset.addElement("data");
            if (table != null)
            {
                for (int i = 0; i < table.m_items.size(); i++)
                {
                    Column column = table.m_columns.get(i);
                    Element item = metadata.addElement("item");
                    item.addAttribute("name", table.m_items.get(i));
                    item.addAttribute("type", column.m_kind == NUMBER ? (column.m_integer ? "xs:int" : "xs:decimal")
                        : column.m_kind == DATE ? "xs:date" : "xs:string");
                }
                for (int row = 0; row < table.rowCount(); row++)
                {
                    Element rowElement = data.addElement("row");
                    for (Column column : table.m_columns)
                    {
                        Element value = rowElement.addElement("value");
                        if (!column.has(row))
                            value.addAttribute(SOAPEnvelope.XSI_NIL, "true");
                        else
                            value.setText(column.at(row));
                    }
                }
            }
            for (Block block : blocks)
            {
                if (!block.isCrosstab())
                    continue;
                Element crosstab = dataset.addElement("crosstab");
                crosstab.addAttribute("name", block.m_container.m_name);
                Element rows = crosstab.addElement("rows");
                for (String caption : block.m_rowCaptions)
                    rows.addElement("row").addElement("caption").setText(caption);
                Element columns = crosstab.addElement("columns");
                for (String caption : block.m_columnCaptions)
                    columns.addElement("column").addElement("caption").setText(caption);
                Element cells = crosstab.addElement("cells");
                for (String row : block.m_rowCaptions)
                {
                    Element cellRow = cells.addElement("cellRow");
                    for (String column : block.m_columnCaptions.isEmpty() ? Collections.singletonList("") : block.m_columnCaptions)
                        cellRow.addElement("cell").setText(cell(block, row, column));
                }
            }
            return dataset.asXML();
        }

        /** rawXML: OTD per container with an OTI (refItem, RawXML) per shown value, and the context data tables. */
        static String rawXml(List<Block> blocks)
        {
            Element raw = DocumentHelper.createElement("rawXML");
            ContextTables tables = new ContextTables();
            for (Block block : blocks)
            {
                Element otd = raw.addElement("OTD");
                otd.addAttribute("name", block.m_container.m_name);
                otd.addAttribute("kind", block.m_container.m_kind);
                List<Element> sources = new ArrayList<Element>();
                for (Node node : block.m_container.m_element.selectNodes(".//*[@refDataItem]"))
                {
                    if (DATA_SOURCES.contains(((Element) node).getName()))
                        sources.add((Element) node);
                }
                int rows = "singleton".equals(block.m_container.m_kind) ? Math.min(1, block.rowCount()) : block.rowCount();
                for (int row = 0; row < Math.max(rows, 1); row++)
                {
                    for (Element source : sources)
                    {
                        String item = source.attributeValue("refDataItem");
                        int index = block.m_items.indexOf(item);
                        if (index < 0)
                            continue;
                        Column column = block.m_columns.get(index);
                        if ("dataItemLabel".equals(source.getName()))
                        {
                            if (row > 0)
                                continue;
                            otd.addElement("OTI").addAttribute("refItem", item).addAttribute("RawXML", block.m_labels.get(index));
                            continue;
                        }
                        if (!column.has(row))
                            continue;
                        String value = "memberCaption".equals(source.getName()) && column.memberAt(row) != null
                            ? Members.caption(column.memberAt(row)) : column.at(row);
                        otd.addElement("OTI").addAttribute("refItem", item).addAttribute("RawXML", value);
                        tables.cell(block.m_container.m_query, item, column, row);
                    }
                }
            }
            raw.addElement("META-DATA").addElement("Block").setText(tables.metadata());
            raw.addElement("CONTEXT-DATA").addElement("Block").setText(tables.context());
            return raw.asXML();
        }

        /** layoutDataXML: the location of each list column body and singleton item, then the pages' values by ref. */
        static String layoutData(Report report, List<Block> blocks)
        {
            Element ldx = DocumentHelper.createElement("ldx");
            Element pages = DocumentHelper.createElement("pages");
            Element page = pages.addElement("page");
            int ref = 0;
            for (Block block : blocks)
            {
                boolean singleton = "singleton".equals(block.m_container.m_kind);
                String location = location(block.m_container.m_element);
                List<Integer> refs = new ArrayList<Integer>();
                for (int i = 0; i < block.m_items.size(); i++)
                {
                    Element reference = ldx.addElement("locationReference");
                    reference.addElement("loc").setText(singleton ? location : location + "/listColumns/listColumn[" + (i + 1) + "]/listColumnBody");
                    reference.addElement("di").setText(block.m_items.get(i));
                    reference.addElement("ref").setText(Integer.toString(++ref));
                    refs.add(Integer.valueOf(ref));
                }
                Element container = page.addElement(singleton ? "sngl" : "lst");
                container.addAttribute("name", block.m_container.m_name);
                int rows = singleton ? Math.min(1, block.rowCount()) : block.rowCount();
                for (int row = 0; row < rows; row++)
                {
                    Element parent = singleton ? container : container.addElement("row");
                    for (int i = 0; i < block.m_columns.size(); i++)
                    {
                        Column column = block.m_columns.get(i);
                        if (!column.has(row))
                            continue;
                        Element item = (singleton ? parent : parent.addElement("cell")).addElement("item");
                        Element txt = item.addElement("txt");
                        txt.addElement("ref").setText(refs.get(i).toString());
                        txt.addElement("val").setText(column.at(row));
                        txt.addElement("fmtVal").setText(display(block, i, row));
                        String pattern = block.m_formats.get(i);
                        if (pattern != null)
                        {
                            txt.addElement("fmtPatrn").setText(pattern);
                            txt.addElement("fmtScale").setText("0");
                            txt.addElement("exclPatrn").setText(pattern.replace("'", "\""));
                        }
                    }
                }
            }
            ldx.add(pages);
            return ldx.asXML();
        }

        private static String location(Element container)
        {
            StringBuilder path = new StringBuilder();
            for (Element element = container; element != null; element = element.getParent())
            {
                String name = element.attributeValue("name");
                path.insert(0, "/" + element.getName() + (name != null ? "[@name='" + name + "']" : ""));
            }
            return path.toString();
        }

        static String csv(List<Block> blocks)
        {
            StringBuilder csv = new StringBuilder();
            for (Block block : blocks)
            {
                if (csv.length() > 0)
                    csv.append("\r\n");
                for (int i = 0; i < block.m_labels.size(); i++)
                    csv.append(i > 0 ? "," : "").append(csvValue(block.m_labels.get(i)));
                csv.append("\r\n");
                for (int row = 0; row < block.rowCount(); row++)
                {
                    for (int i = 0; i < block.m_columns.size(); i++)
                        csv.append(i > 0 ? "," : "").append(csvValue(block.m_columns.get(i).at(row)));
                    csv.append("\r\n");
                }
            }
            return csv.toString();
        }

        private static String csvValue(String value)
        {
            if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0)
                return value;
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }

        /**
         * PDF 1.4 in the standard Helvetica font: the report's name, parameter values and drills, then each container's
         * columns and every row (a crosstab's row captions and cells), one line of text each, 50 lines a page.
         */
        static String pdf(Report report, Conversation conversation, List<Block> blocks)
        {
            List<List<String>> lines = new ArrayList<List<String>>();
            lines.add(Collections.singletonList(report.m_name));
            for (Map.Entry<String, List<String[]>> entry : conversation.values().entrySet())
                lines.add(Collections.singletonList(entry.getKey() + ": " + Renderer.displays(entry.getValue())));
            for (Map.Entry<String, String> drill : conversation.m_drills.entrySet())
                lines.add(Collections.singletonList(drill.getKey() + ": " + drill.getValue()));
            for (Block block : blocks)
            {
                lines.add(Collections.<String>emptyList());
                if (block.isCrosstab())
                {
                    List<String> columns = block.m_columnCaptions.isEmpty()
                        ? Collections.singletonList(block.m_measure == null ? "" : block.m_measure) : block.m_columnCaptions;
                    List<String> header = new ArrayList<String>();
                    header.add("");
                    header.addAll(columns);
                    lines.add(header);
                    for (String row : block.m_rowCaptions)
                    {
                        List<String> line = new ArrayList<String>();
                        line.add(row);
                        for (String column : columns)
                            line.add(cell(block, row, column));
                        lines.add(line);
                    }
                    continue;
                }
                boolean singleton = "singleton".equals(block.m_container.m_kind);
                if (!singleton)
                    lines.add(block.m_labels);
                for (int row = 0; row < (singleton ? 1 : block.rowCount()); row++)
                {
                    List<String> line = new ArrayList<String>();
                    for (int i = 0; i < block.m_columns.size(); i++)
                        line.add(display(block, i, row));
                    lines.add(line);
                }
            }

            int perPage = 50;
            int pageCount = Math.max(1, (lines.size() + perPage - 1) / perPage);
            StringBuilder kids = new StringBuilder();
            for (int i = 0; i < pageCount; i++)
                kids.append(i == 0 ? "" : " ").append(4 + 2 * i).append(" 0 R");
            StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
            List<Integer> offsets = new ArrayList<Integer>();
            pdfObject(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
            pdfObject(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pageCount + " >>");
            pdfObject(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
            for (int i = 0; i < pageCount; i++)
            {
                StringBuilder text = new StringBuilder("BT /F1 10 Tf\n");
                for (int at = i * perPage; at < Math.min(lines.size(), (i + 1) * perPage); at++)
                {
                    List<String> line = lines.get(at);
                    for (int c = 0; c < line.size(); c++)
                        text.append("1 0 0 1 ").append(50 + c * (512 / line.size())).append(' ').append(750 - (at - i * perPage) * 14)
                            .append(" Tm (").append(pdfText(line.get(c))).append(") Tj\n");
                }
                text.append("ET");
                pdfObject(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
                pdfObject(pdf, offsets, "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
            }
            int xref = pdf.length();
            pdf.append("xref\n0 ").append(offsets.size() + 1).append("\n0000000000 65535 f \n");
            for (int offset : offsets)
                pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
            pdf.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
            return pdf.toString();
        }

        /** Appends the next numbered object and records its offset (the document is ASCII: characters are bytes). */
        private static void pdfObject(StringBuilder pdf, List<Integer> offsets, String body)
        {
            offsets.add(pdf.length());
            pdf.append(offsets.size()).append(" 0 obj\n").append(body).append("\nendobj\n");
        }

        /** A PDF string's text: backslash and parentheses escaped, Latin-1 letters as octal escapes, other characters as '?'. */
        private static String pdfText(String value)
        {
            StringBuilder text = new StringBuilder();
            for (char c : value.toCharArray())
            {
                if (c == '\\' || c == '(' || c == ')')
                    text.append('\\').append(c);
                else if (c >= 32 && c < 127)
                    text.append(c);
                else if (c >= 160 && c <= 255)
                    text.append('\\').append(Integer.toOctalString(c));
                else
                    text.append(c < 32 ? ' ' : '?');
            }
            return text.toString();
        }
    }

    /**
     * The context data tables a rendered report carries: metadata entries (queries "q", items "r" with "q", usage and
     * dtype, model items "i", members "m", hierarchies "h", dimensions "d") and one context entry per cell ("u" the
     * value, with the keys of its metadata entries).
     */
    static final class ContextTables
    {
        private final Map<String, Integer> m_keys = new LinkedHashMap<String, Integer>();
        private final List<String> m_metadata = new ArrayList<String>();
        private final List<String> m_context = new ArrayList<String>();

        private int key(String kind, String value, String entry)
        {
            Integer key = m_keys.get(kind + "\n" + value);
            if (key == null)
            {
                key = Integer.valueOf(m_metadata.size() + 1);
                m_keys.put(kind + "\n" + value, key);
                m_metadata.add(entry);
            }
            return key.intValue();
        }

        void cell(String query, String item, Column column, int row)
        {
            int queryKey = key("q", query, "{\"q\":" + json(query) + "}");
            int itemKey = key("r", query + "\n" + item, "{\"r\":" + json(item) + ",\"q\":" + queryKey + ",\"usage\":"
                + json(column.m_kind == NUMBER ? "2" : "1") + ",\"dtype\":" + column.dataType() + "}");
            StringBuilder entry = new StringBuilder("{\"u\":").append(json(column.at(row))).append(",\"r\":").append(itemKey);
            if (column.m_modelItem != null)
                entry.append(",\"i\":").append(key("i", column.m_modelItem, "{\"i\":" + json(column.m_modelItem) + "}"));
            String member = column.memberAt(row);
            if (member != null && Members.isMember(member))
            {
                entry.append(",\"m\":").append(key("m", member, "{\"m\":" + json(member) + "}"));
                String hierarchy = Members.role(member, "hierarchyUniqueName");
                entry.append(",\"h\":").append(key("h", hierarchy, "{\"h\":" + json(hierarchy) + "}"));
                String dimension = Members.role(member, "dimensionUniqueName");
                entry.append(",\"d\":").append(key("d", dimension, "{\"d\":" + json(dimension) + "}"));
            }
            m_context.add(entry.append('}').toString());
        }

        String metadata()
        {
            return table(m_metadata);
        }

        String context()
        {
            return table(m_context);
        }

        private static String table(List<String> entries)
        {
            StringBuilder json = new StringBuilder("{");
            for (int i = 0; i < entries.size(); i++)
                json.append(i > 0 ? "," : "").append('"').append(i + 1).append("\":").append(entries.get(i));
            return json.append('}').toString();
        }

        static String json(String value)
        {
            StringBuilder json = new StringBuilder("\"");
            for (int i = 0; i < value.length(); i++)
            {
                char c = value.charAt(i);
                if (c == '"' || c == '\\')
                    json.append('\\').append(c);
                else if (c < 0x20)
                    json.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                else
                    json.append(c);
            }
            return json.append('"').toString();
        }
    }

    // ------------------------------------------------------------------ metadata requests

    /**
     * Answers a metadataRequest: one answer per Functions or Metadata element. Functions answers the list separator
     * and the functions this renderer evaluates; Metadata answers the object at start_at (a member with its parent, a
     * hierarchy with its levels, or a query item) and, for a depth over 1, its children.
     */
    static final class Metadata
    {
        /** The functions the evaluator computes, by the id a metadata request knows them by. */
        private static final String[][] FUNCTIONS = {
            { "arithmetic", "ces_add", "+" }, { "arithmetic", "ces_subtract", "-" }, { "arithmetic", "ces_multiply", "*" },
            { "arithmetic", "ces_divide", "/" }, { "arithmetic", "ces_abs", "abs" }, { "summary", "ces_total", "total" },
            { "summary", "ces_count", "count" }, { "summary", "ces_average", "average" }, { "summary", "ces_minimum", "minimum" },
            { "summary", "ces_maximum", "maximum" }, { "summary", "ces_running_count", "running-count" },
            { "summary", "ces_running_total", "running-total" }, { "dimensional", "ces_children", "children" },
            { "dimensional", "ces_parent", "parent" }, { "dimensional", "ces_ancestor", "ancestor" } };

        static List<String> answer(Document request)
        {
            List<String> answers = new ArrayList<String>();
            for (Element block : request.getRootElement().elements())
            {
                Set<String> properties = new HashSet<String>();
                for (Node node : block.selectNodes(".//*[local-name()='Property']/@name"))
                    properties.add(node.getText());
                if ("Functions".equals(block.getName()))
                    answers.add(functions(block, properties).asXML());
                else
                    answers.add(metadata(block, properties).asXML());
            }
            return answers;
        }

        private static Element functions(Element block, Set<String> properties)
        {
            Element answer = DocumentHelper.createElement("Functions");
            copyLocale(block, answer);
            if (properties.isEmpty() || properties.contains("/@listSeparator"))
                answer.addElement("listSeparator").addAttribute("value", ",");
            boolean wantsFunctions = properties.isEmpty();
            for (String property : properties)
                wantsFunctions |= property.contains("function") || property.contains("group");
            if (wantsFunctions)
            {
                Map<String, Element> groups = new LinkedHashMap<String, Element>();
                for (String[] function : FUNCTIONS)
                {
                    Element group = groups.get(function[0]);
                    if (group == null)
                    {
                        group = answer.addElement("group").addAttribute("name", function[0]);
                        groups.put(function[0], group);
                    }
                    group.addElement("function").addAttribute("id", function[1]).addAttribute("name", function[2]).addAttribute("qosLevel", "OK");
                }
            }
            return answer;
        }

        private static void copyLocale(Element block, Element answer)
        {
            String locale = block.attributeValue("authoringLocale");
            if (locale != null)
                answer.addAttribute("authoringLocale", locale);
        }

        private static Element metadata(Element block, Set<String> properties)
        {
            Element answer = DocumentHelper.createElement(block.getName());
            copyLocale(block, answer);
            String start = block.attributeValue("start_at");
            if (start == null)
                start = block.attributeValue("start_atPath");
            if (start == null)
                start = block.attributeValue("start_atRef");
            if (start == null || start.trim().length() == 0)
                return answer;
            start = start.trim();
            int depth = 1;
            try
            {
                depth = Integer.parseInt(block.attributeValue("Depth", "1").trim());
            }
            catch (NumberFormatException e)
            {
                depth = 1;
            }
            int count = Integer.MAX_VALUE;
            try
            {
                count = Integer.parseInt(block.attributeValue("ResultCount", Integer.toString(Integer.MAX_VALUE)).trim());
            }
            catch (NumberFormatException e)
            {
                count = Integer.MAX_VALUE;
            }
            if (Members.isMember(start))
                member(answer, start, depth, count);
            else if (depth >= 2 && (properties.contains("./level") || properties.contains("./hierarchy")) && Expressions.isReference(start))
                hierarchy(answer, start, depth);
            else
                queryItem(answer, start);
            return answer;
        }

        private static void member(Element parent, String mun, int depth, int count)
        {
            Element member = parent.addElement("member");
            member.addAttribute("memberUniqueName", mun);
            member.addAttribute("memberCaption", Members.caption(mun));
            String parentMember = Members.parent(mun);
            member.addAttribute("parentUniqueName", parentMember == null ? Members.hierarchy(mun) : parentMember);
            member.addAttribute("levelUniqueName", Members.role(mun, "levelUniqueName"));
            member.addAttribute("levelNumber", Integer.toString(Members.level(mun)));
            member.addAttribute("hierarchyUniqueName", Members.role(mun, "hierarchyUniqueName"));
            if (depth >= 2)
            {
                List<String> children = Members.children(mun);
                for (int i = 0; i < children.size() && i < count; i++)
                    member(member, children.get(i), depth - 1, count);
            }
        }

        private static void hierarchy(Element parent, String reference, int depth)
        {
            Element hierarchy = parent.addElement("hierarchy");
            hierarchy.addAttribute("name", Expressions.lastPart(reference));
            hierarchy.addAttribute("_ref", reference);
            hierarchy.addAttribute("_path", reference);
            hierarchy.addAttribute("rootMUN", Members.members(reference).get(0));
            // Every hierarchy is answered with exactly MEMBER_COUNT levels named after it instead
            // of the levels its model defines. For example, [Sales].[Region] gets Region level 1
            // to Region level 3. Its rootMUN is the first made-up root member.
            for (int level = 1; level <= MEMBER_COUNT; level++)
            {
                Element levelElement = hierarchy.addElement("level");
                String name = Expressions.lastPart(reference) + " level " + level;
                levelElement.addAttribute("name", name);
                levelElement.addAttribute("_ref", reference + ".[" + name + "]");
                if (depth >= 3)
                {
                    Element caption = levelElement.addElement("queryItem");
                    caption.addAttribute("name", name + " caption");
                    caption.addAttribute("_ref", reference + ".[" + name + "].[" + name + " caption]");
                    caption.addAttribute("datatype", "60");
                }
            }
        }

        private static void queryItem(Element parent, String reference)
        {
            String name = Expressions.lastPart(reference);
            // Usage and aggregate come from the name guess of kindOf rather than the model.
            // Revenue is answered as a fact with total, Region as an attribute with the fixed
            // datatype below, and Order Date as an attribute with neither.
            int kind = Expressions.kindOf(name, null);
            Element item = parent.addElement("queryItem");
            item.addAttribute("name", name);
            item.addAttribute("_ref", reference);
            item.addAttribute("_path", reference);
            item.addAttribute("usage", kind == NUMBER ? "fact" : "attribute");
            if (kind == NUMBER)
                item.addAttribute("regularAggregate", "total");
            if (kind == TEXT)
                item.addAttribute("datatype", "60");
        }
    }
}
