/*
 * Builds messages to the controller as root attributes plus an ordered list of child elements,
 * writes them as XML with toXml and posts them over HTTP in send. The same class reads an answer
 * back, through fromXml, from a MetricBatch outcome or from an incoming servlet request. The
 * static configure sets the default controller address and TLS socket factory that every later
 * send reads, so it has to run before sending requests that have no host of their own. The outcome
 * of a send is kept in metricBatch, so execute and getMetricBatch send only while no outcome is
 * held. The answer readers such as isSuccessful and getOperations only look at attributes and
 * elements already parsed.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.agent.resolver.ResolverCredentials;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants.OPERATIONS;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanExecuteOperation;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanSetAttribute;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TopSummaryStatsItem;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.TailLogsOnNodeParameters;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.events.TransientOperation;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.rest.RESTArgumentType;
import com.fenvetra.ee.rest.RestElement;
import com.fenvetra.ee.rest.RestException;
import com.fenvetra.ee.util.FileCleaner;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;
import com.fenvetra.ee.util.spi.Scheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A request to or a response from the controller: attributes on a root element and a list of child elements,
 * written as and read from XML. A request sends itself over HTTP to host:port and its path; a response is read
 * from the outcome such a send brought back.
 */
public class BaseRequest implements FormRequest, RequestInfo, ControllerRequest2 {
    // The names of the controller's XML are hidden in the first commit (see MetricsXmlRequest.labels): left blank.
    private static final String ROOT = "";
    private static final String SUCCESS = "";
    private static final String CHANGES = "";
    private static final String ERROR = "";
    private static final String NODE_ID = "";
    private static final String TIMESTAMP = "";
    private static final String OPERATION = "";
    private static final String OPERATION_NAME = "";
    private static final String OPERATION_ID = "";
    private static final String SESSION_ID = "";
    private static final String SESSION_TYPE = "";
    private static final String PARAMETER = "";
    private static final String PIGGY_BACK = "";
    /**
     * Used for both the connect and the read timeout, so each phase of a call can wait about 30
     * seconds; a timeout is flagged in the outcome by send.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * Each file part in send opens with two dashes and this text, and the body ends with it
     * followed by two more dashes.
     */
    private static final String BOUNDARY = "----request-file-boundary";

    /** The parameter type of each operation, as its handler reads it. */
    private static final Map<String, Class<? extends ITransientOperationParameters>> PARAMETER_TYPES =
            new HashMap<String, Class<? extends ITransientOperationParameters>>();

    static {
        // Only these four operations get parameter objects, keyed by the enum constant's name;
        // getOperations drops parameter elements of any other operation.
        PARAMETER_TYPES.put(OPERATIONS.getJmxBeans.name(), MBeanQuery.class);
        PARAMETER_TYPES.put(OPERATIONS.setAttribute.name(), MBeanSetAttribute.class);
        PARAMETER_TYPES.put(OPERATIONS.executeOperation.name(), MBeanExecuteOperation.class);
        PARAMETER_TYPES.put(OPERATIONS.LOGS_TAIL_LOG.name(), TailLogsOnNodeParameters.class);
    }

    /**
     * Shared by every instance and written only by configure; volatile so a send on another thread
     * sees the latest values.
     */
    private static volatile ResolverCredentials controller;
    private static volatile boolean useSsl;
    private static volatile SSLSocketFactory sslSocketFactory;

    protected final AgentLogger logger;
    /**
     * Raw text written before the XML in toXml, posted alone when there are no attributes or
     * elements, and used as the query string instead when useQueryString is set.
     */
    protected String body = "";
    /**
     * Appended after a question mark in send unless useQueryString is set; this class only reads
     * it.
     */
    protected String queryString;
    protected String rawValue;

    /**
     * When null, send falls back to the configured controller host and port, unless the path
     * already holds a full address.
     */
    private String host;
    private int port;
    private String url;
    /**
     * Moves the body from the POST payload into the query string; with no files, send then writes
     * no output, so the connection keeps HttpURLConnection's default GET.
     */
    private boolean useQueryString;
    private boolean prettyPrint;
    /**
     * Set by setNameValueKeys and read only by getElementMap.
     */
    private String nameKey = "";
    private String valueKey = "";
    /**
     * Insertion order is kept, so toXml writes root attributes in the order they were set; setting
     * a name twice keeps its first position and the last value.
     */
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    /**
     * Names may repeat and order matters: getOperations pairs each parameter element with the
     * operation element before it.
     */
    private final List<RestElement> elements = new ArrayList<RestElement>();
    /**
     * A non-empty list makes send post a multipart form instead of the XML.
     */
    private final List<File> files = new ArrayList<File>();
    /**
     * Set by the MetricBatch constructor or by each send, and returned by getMetricBatch without
     * sending again.
     */
    private MetricBatch metricBatch;
    /**
     * Stays null unless the answer held a PIGGY_BACK element.
     */
    private ResponsePiggyBackObject piggyBackObject;

    public BaseRequest(AgentLogger logger) {
        this.logger = logger;
    }

    /**
     * A null host here lets send use the configured controller.
     */
    public BaseRequest(String host, int port, String url, AgentLogger logger) {
        this(logger);
        this.host = host;
        this.port = port;
        this.url = url;
    }

    /**
     * Parses the servlet body at once, so a body that is not XML fails construction with a
     * RestException.
     */
    public BaseRequest(HttpServletRequest request, AgentLogger logger) throws RestException {
        this(logger);
        parseRequest(request);
    }

    /**
     * Reads the controller's answer from the outcome of a send; a failed send or a body that is no XML is refused.
     * An answer that carries data along for other parts of the agent has a piggy-back object.
     */
    public BaseRequest(MetricBatch response, AgentLogger logger) throws ControllerException {
        this(logger);
        this.metricBatch = response;
        // Checked before parsing, so a failed send throws with its summary even when it brought
        // back a body.
        if (response.hasFailed()) {
            throw new ControllerException(response.getSummary());
        }
        // A missing or empty body is allowed and leaves attributes and elements empty, so
        // isSuccessful then answers true.
        byte[] content = response.getContent();
        if (content != null && content.length > 0) {
            try {
                // Decoded as UTF-8 and parsed; any failure is rethrown as ControllerException
                // carrying the send's summary.
                fromXml(XmlUtil.parse(new String(content, "UTF-8")));
            } catch (Exception e) {
                throw new ControllerException(response.getSummary(), e);
            }
        }
        // One or more PIGGY_BACK elements give the answer a single piggy-back object; with none,
        // getPiggyBackObject returns null.
        for (RestElement e : elements) {
            if (e.getName().equals(PIGGY_BACK)) {
                piggyBackObject = new ResponsePiggyBackObject();
            }
        }
    }

    /**
     * Sets how every request reaches the controller: the host and port a request without its own goes to, and TLS
     * when asked, trusting the given key store if there is one. Requests are sent by the thread that sends them, so
     * the scheduler is not needed.
     */
    public static void configure(ResolverCredentials credentials, AgentLogger logger, boolean ssl, KeyStore keyStore,
            Scheduler scheduler) {
        controller = credentials;
        useSsl = ssl;
        // Cleared first so a missing or unusable key store leaves the JVM default trust in force,
        // not a factory from an earlier call.
        sslSocketFactory = null;
        if (ssl && keyStore != null) {
            try {
                // Trusts exactly the certificates in the given key store; send installs the
                // factory only on HTTPS connections.
                TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(keyStore);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, trust.getTrustManagers(), null);
                sslSocketFactory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                // Logged, not thrown, so useSsl stays on and HTTPS falls back to default trust.
                logger.error("The key store cannot be used to reach the controller", e);
            }
        }
    }

    /** Reads the body of an incoming request as XML. */
    protected void parseRequest(HttpServletRequest request) throws RestException {
        // Any parse or I/O failure is wrapped in a RestException.
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(request.getInputStream());
            fromXml(doc);
        } catch (Exception e) {
            throw new RestException(e);
        }
    }

    /**
     * Subclasses can override this to supply the path; send treats null as an empty path.
     */
    protected String getEndpointPath() {
        return url;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setUseQueryString(boolean useQueryString) {
        this.useQueryString = useQueryString;
    }

    public void setPrettyPrint(boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
    }

    /** Names the attributes that hold an element's key and value for {@link #getElementMap}. */
    public void setNameValueKeys(String nameKey, String valueKey) {
        this.nameKey = nameKey;
        this.valueKey = valueKey;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * A copy, so changing the returned map does not change the request.
     */
    public Map<String, Object> getAttributes() {
        return new LinkedHashMap<String, Object>(attributes);
    }

    public void addElement(String name, Map<String, String> elementAttributes) {
        addElement(name, elementAttributes, null);
    }

    /**
     * Text may be null; toXml then writes an empty element.
     */
    public void addElement(String name, Map<String, String> elementAttributes, String text) {
        elements.add(new RestElement(name, elementAttributes, text));
    }

    /** Puts each item on the request as an element: a plain value as its text, a DTO as its attributes. */
    protected void addItems(String name, Collection<?> items) {
        // A null collection adds nothing; null items are skipped because isPlain is false for null
        // and the second check filters them out.
        if (items != null) {
            for (Object item : items) {
                if (DtoAttributes.isPlain(item)) {
                    addElement(name, Collections.<String, String>emptyMap(), item.toString());
                } else if (item != null) {
                    addElement(name, DtoAttributes.of(item));
                }
            }
        }
    }

    /** Called by the SAX handler for each element it reads. */
    void onElement(String name, String text, Map<String, String> elementAttributes) {
        addElement(name, elementAttributes, text);
    }

    /** Adds a file to upload; a request with files sends them as a multipart form instead of its XML. */
    public void addFile(File file) {
        files.add(file);
    }

    /**
     * The live list, so changes made by callers show up in toXml and getOperations.
     */
    public List<RestElement> getElements() {
        return elements;
    }

    /** Key to value of every element of the given name, by the keys set with {@link #setNameValueKeys}. */
    public Map<String, String> getElementMap(String elementName, RESTArgumentType type) {
        // Keys come from the nameKey attribute and values from valueKey, falling back to the
        // element text when that attribute is absent. Example: keys (name, value) and an element
        // with name=a and text 1 give a→1. An element with no nameKey attribute is stored under
        // null, and a repeated key keeps its first position but the last value.
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (RestElement e : elements) {
            if (e.getName().equals(elementName)) {
                Map<String, String> m = e.getAttributes();
                map.put(m.get(nameKey), m.containsKey(valueKey) ? m.get(valueKey) : e.getText());
            }
        }
        return map;
    }

    public String toXml() throws Exception {
        // A fresh DOM on each call, so repeated calls give the same text until attributes or
        // elements change.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement(ROOT);
        doc.appendChild(root);
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            root.setAttribute(a.getKey(), a.getValue());
        }
        for (RestElement e : elements) {
            Element child = doc.createElement(e.getName());
            for (Map.Entry<String, String> a : e.getAttributes().entrySet()) {
                child.setAttribute(a.getKey(), a.getValue());
            }
            // Null text leaves the element empty, and fromXml reads an empty element back as null,
            // so the round trip keeps it.
            if (e.getText() != null) {
                child.setTextContent(e.getText());
            }
            root.appendChild(child);
        }
        Transformer t = TransformerFactory.newInstance().newTransformer();
        // With no declaration the XML can follow body directly in one string.
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.setOutputProperty(OutputKeys.INDENT, prettyPrint ? "yes" : "no");
        StringWriter out = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(out));
        return body + out.toString();
    }

    /**
     * Adds to what is already held without clearing it, so parsing twice duplicates elements.
     */
    public void fromXml(Document doc) {
        Element root = doc.getDocumentElement();
        NamedNodeMap rootAttributes = root.getAttributes();
        for (int i = 0; i < rootAttributes.getLength(); i++) {
            Node a = rootAttributes.item(i);
            attributes.put(a.getNodeName(), a.getNodeValue());
        }
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            // Skips text, comments and whitespace between elements; only direct children of the
            // root become elements.
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            // Element attributes go into a HashMap, so their order is not kept, unlike the root
            // attributes.
            Map<String, String> m = new HashMap<String, String>();
            NamedNodeMap na = n.getAttributes();
            for (int j = 0; j < na.getLength(); j++) {
                m.put(na.item(j).getNodeName(), na.item(j).getNodeValue());
            }
            // getTextContent joins the text of all descendants, so nested elements are flattened
            // into one string; an empty result becomes null.
            String text = n.getTextContent();
            elements.add(new RestElement(n.getNodeName(), m, text.length() == 0 ? null : text));
        }
    }

    /** The outcome of this request: the response it was read from, or else what sending it brought back. */
    protected MetricBatch getMetricBatch() {
        // Sends only when no outcome is held; after that, later calls return the same MetricBatch.
        return metricBatch != null ? metricBatch : send();
    }

    protected MetricBatch getRequestMetadata() {
        return getMetricBatch();
    }

    public MetricBatch execute() {
        return getMetricBatch();
    }

    /**
     * Sends this request and keeps the outcome. The query string, or the body when it is used as one, goes in the
     * address; files added are posted as a multipart form, or else the body and the XML of the attributes and
     * elements are posted. A failure is recorded in the outcome, not thrown.
     */
    public MetricBatch send() {
        MetricBatch result = new MetricBatch();
        String path = getEndpointPath() == null ? "" : getEndpointPath();
        // With useQueryString the body becomes the query and queryString is ignored.
        String query = useQueryString ? body : queryString;
        String target = host;
        int targetPort = port;
        ResolverCredentials defaults = controller;
        if (target == null && defaults != null && !path.contains("://")) {
            target = defaults.getControllerHost();
            targetPort = defaults.getControllerPort();
        }
        // With no host at all the path is the whole URL, which is how a path holding :// goes out
        // as is; a non-empty query is appended after a question mark without further encoding.
        result.setUrl((target == null ? "" : (useSsl ? "https://" : "http://") + target + ":" + targetPort) + path
                + (query == null || query.length() == 0 ? "" : "?" + query));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(result.getUrl()).openConnection();
            // The custom factory applies only to HTTPS; a plain http URL ignores it.
            if (connection instanceof HttpsURLConnection && sslSocketFactory != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
            }
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Files come first: they are sent as a multipart form even when useQueryString is set,
            // and the XML of attributes and elements is not sent.
            if (!files.isEmpty()) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                for (File file : files) {
                    // Each part is headed by the boundary, a disposition with the file's name and
                    // a binary content type, and ends with CRLF before the next boundary.
                    out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"\"; filename=\""
                            + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                    // Each file is read whole into memory; an unreadable file aborts the send and
                    // is reported as an error in the outcome.
                    InputStream in = new FileInputStream(file);
                    try {
                        out.write(FileCleaner.readFully(in));
                    } finally {
                        in.close();
                    }
                    out.write("\r\n".getBytes("UTF-8"));
                }
                // The closing boundary, with its trailing dashes, ends the form.
                out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
                out.close();
            } else if (!useQueryString) {
                // With no attributes or elements only the raw body is posted; otherwise toXml,
                // which already starts with body, is posted.
                byte[] content = (attributes.isEmpty() && elements.isEmpty() ? body : toXml()).getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(content);
                out.close();
            }
            // Reading the status also carries out a request that wrote no body, such as one sent
            // by query string.
            int status = connection.getResponseCode();
            result.setStatusCode(status);
            // Statuses below 400 are read from the input stream, others from the error stream,
            // which can be null when the server sent no body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                result.setContent(FileCleaner.readFully(in));
                in.close();
            }
            // A 4xx or 5xx status is recorded as an error with the HTTP reason phrase, and the
            // body read above is kept.
            if (status >= 400) {
                result.setError(connection.getResponseMessage(), null, false);
            }
        } catch (SocketTimeoutException e) {
            // Timeouts are flagged separately so callers can tell them from other failures; both
            // keep the exception.
            result.setTimedOut(true);
            result.setError(e.getMessage(), e, false);
        } catch (Exception e) {
            // String.valueOf guards against exceptions whose message is null.
            result.setError(String.valueOf(e.getMessage()), e, false);
        } finally {
            if (connection != null) {
                // Runs on every path, success or failure.
                connection.disconnect();
            }
        }
        // Replaces any earlier outcome, so a direct second call sends again and overwrites it.
        metricBatch = result;
        return result;
    }

    public void setNodeId(String nodeId) {
        setAttribute(NODE_ID, nodeId);
    }

    public boolean isSuccessful() {
        // Succeeds unless there is an ERROR attribute or the SUCCESS attribute is exactly false; a
        // missing SUCCESS counts as success.
        return getAttribute(ERROR) == null && !"false".equals(getAttribute(SUCCESS));
    }

    public boolean hasChanges() {
        // parseBoolean gives false for a missing attribute and true only for true in any letter
        // case.
        return Boolean.parseBoolean(getAttribute(CHANGES));
    }

    public String getErrorMessage() {
        return getAttribute(ERROR);
    }

    public String getValueString() {
        // The text of the root attributes map, like {a=1, b=2}; elements are left out.
        return attributes.toString();
    }

    public ResponsePiggyBackObject getPiggyBackObject() {
        return piggyBackObject;
    }

    public void setTimestamp(String timestamp) {
        setAttribute(TIMESTAMP, timestamp);
    }

    public void setEvents(List<TransientEventData> events) {
        // Each DTO becomes one element holding its plain fields that are not null; a null list
        // throws NullPointerException.
        for (TransientEventData event : events) {
            addElement("", DtoAttributes.of(event));
        }
    }

    public void setStatsItems(List<TopSummaryStatsItem> items) {
        for (TopSummaryStatsItem item : items) {
            addElement("", DtoAttributes.of(item));
        }
    }

    public void setRequestSegments(List<RequestSegmentData> segments) {
        for (RequestSegmentData segment : segments) {
            addElement("", DtoAttributes.of(segment));
        }
    }

    public void setProcessSnapshots(List<ProcessSnapshotData> snapshots) {
        for (ProcessSnapshotData snapshot : snapshots) {
            addElement("", DtoAttributes.of(snapshot));
        }
    }

    public boolean hasValueChanges() {
        return hasChanges();
    }

    /** The error of a failed answer, else what the answer holds. */
    public String getDescription() {
        return isSuccessful() ? getValueString() : getErrorMessage();
    }

    /**
     * The operations the controller asks for, one per operation element of the answer; the parameter elements that
     * follow an operation element are its parameters, read into the parameter type of its operation.
     */
    public List<TransientOperation> getOperations() {
        List<TransientOperation> operations = new ArrayList<TransientOperation>();
        // operation is the last operation element seen; parameters collects its parameter objects
        // until the next operation element or the end. Example, with both operations in
        // PARAMETER_TYPES: operation A, parameter p1, operation B, parameter p2 gives A with [p1]
        // and B with [p2].
        TransientOperation operation = null;
        List<ITransientOperationParameters> parameters = new ArrayList<ITransientOperationParameters>();
        for (RestElement e : elements) {
            Map<String, String> m = e.getAttributes();
            if (e.getName().equals(OPERATION)) {
                // Hands the previous operation its parameters before a new one starts; on the
                // first operation element this does nothing, since operation is still null.
                setParameters(operation, parameters);
                operation = new TransientOperation();
                operation.setOperation(m.get(OPERATION_NAME));
                operation.setOpId(m.get(OPERATION_ID));
                operation.setSessionId(m.get(SESSION_ID));
                operation.setSessionType(m.get(SESSION_TYPE));
                operations.add(operation);
            } else if (e.getName().equals(PARAMETER) && operation != null
                    && PARAMETER_TYPES.containsKey(operation.getOperation())) {
                // Parameter elements before the first operation, or under an operation missing
                // from PARAMETER_TYPES, are dropped.
                parameters.add(DtoAttributes.fill(PARAMETER_TYPES.get(operation.getOperation()), m));
            }
        }
        // The last operation gets its parameters here, since no later operation element hands them
        // over; an operation with none gets an empty array.
        setParameters(operation, parameters);
        return operations;
    }

    /**
     * Copies into an array, then clears the shared list so it can collect for the next operation.
     */
    private static void setParameters(TransientOperation operation, List<ITransientOperationParameters> parameters) {
        if (operation != null) {
            operation.setNvpList(parameters.toArray(new ITransientOperationParameters[parameters.size()]));
            parameters.clear();
        }
    }
}
