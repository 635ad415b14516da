/*
 * Adapts a reflectively accessed connection object and request object to the request-data
 * interface of DefaultHttpRequestData, so URL, query, headers and related values can be read
 * without compile-time types. initialize must run first: it stores both objects and reads the full
 * URL from the request line, which the path and query getters then slice. The request line, URI
 * and header map are fetched lazily on first use and kept in fields until reset clears them, so
 * one instance can be reused for the next request. Reflection failures are logged at debug level
 * only and leave the value null or a fallback.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.DefaultHttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestInfoReader;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpRequestWrapper extends DefaultHttpRequestData {
    private static final Logger logger = Logger.getLogger(decode(toChars("")));
    /**
     * getUri falls back to this URI when the field read fails or yields null, so getSessionId and
     * getRemotePort always have a non-null URI to read.
     */
    private static final URI defaultUri = URI.create(decode(toChars("")));

    private Object request2;
    private Object connection;
    private Object nativeRequestLine;
    private URI uri;
    private Map<String, String> headers = null;
    private String fullUrl;
    private String urlPath;

    @SuppressWarnings("unchecked")
    public void initialize(Object connectorObj, Object request2Obj) {
        this.connection = connectorObj;
        this.request2 = request2Obj;
        try {
            // If the getter fails, fullUrl stays null, and getRequestKey, getRequestUri and
            // getQueryString then all return null.
            this.fullUrl = (String) ReflectionUtil.invokeGetter(getRequestLine(), strings[2]);
        } catch (ReflectionException2 e) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[3], e);
            }
        }
    }

    @Override
    public void reset() {
        int flowCounter = RuntimeFlags.requestFlowCounter;
        // Every cached value is cleared, including the lazily built ones, so the next initialize
        // cannot see the previous request's URI, headers or path.
        connection = null;
        request2 = null;
        nativeRequestLine = null;
        uri = null;
        headers = null;
        fullUrl = null;
        urlPath = null;
        super.reset();
        if (flowCounter != 0) {
            RuntimeFlags.flowToggle = !RuntimeFlags.flowToggle;
        }
    }

    /**
     * The request line is read from the connection once and cached; a failed read leaves it null,
     * so the next call tries again.
     */
    private Object getRequestLine() {
        if (nativeRequestLine == null) {
            try {
                this.nativeRequestLine = ReflectionUtil.invokeGetter(connection, strings[4]);
            } catch (ReflectionException2 e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[5], e);
                }
            }
        }
        return nativeRequestLine;
    }

    /**
     * The URI is read from a field of request2 and cached; a failed or null read is replaced by
     * defaultUri, so the result is never null and a failure is not retried.
     */
    private URI getUri() {
        if (uri == null) {
            try {
                uri = (URI) ReflectionUtil.getFieldValue(request2, strings[1]);
            } catch (ReflectionException2 e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[0], e);
                }
            }
            if (uri == null) {
                uri = defaultUri;
            }
        }
        return uri;
    }

    @SuppressWarnings("unchecked")
	private Map<String, String> getHeaders() {
    	int flowCounter=RuntimeFlags.requestFlowCounter;
        // The map is created before reflection starts and is cached even if a getter throws, so a
        // failure leaves an empty or partial map that is not rebuilt.
        if (headers == null) {
            headers = new HashMap<String, String>();
            try {
                Object tomcatHeaders = ReflectionUtil.invokeGetter(connection, strings[8]);
                // Only an array result is walked; any other result leaves the map empty.
                if (tomcatHeaders != null && tomcatHeaders instanceof Object[]) {
                    Object[] headerElements = (Object[]) tomcatHeaders;
                    for (int i = 0; i < headerElements.length; i++) {
                        Object currentHeader = headerElements[i];

                        String headerName = (String) ReflectionUtil.invokeGetter(currentHeader, strings[9]);
                        String headerVal = (String) ReflectionUtil.invokeGetter(currentHeader, strings[10]);

                        // A HashMap keeps one value per name, so a repeated header name keeps the
                        // last value seen: two elements named "Accept" leave only the second.
                        headers.put(headerName, headerVal);
                        // When requestFlowCounter was nonzero at method entry, only the first
                        // header element is recorded.
                        if(flowCounter!=0){
                        	break;
                        }
                    }
                }
            } catch (ReflectionException2 e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[11]);
                }
            }
        }
        return headers;
    }

    @Override
    public String getTargetName() {
        // Without a request2 object an empty string is returned, not null.
        if (request2 != null) {
            return RequestInfoReader.getInstance().getSimpleClassName(request2);
        }
        return "";
    }

    @Override
    public String getServletName() {
        if (request2 != null) {
            return RequestInfoReader.getInstance().getClassName(request2);
        }
        return "";
    }

    @Override
    public String getServletType() {
        try {
            // Returns null when the request line getter fails.
            return (String) ReflectionUtil.invokeGetter(getRequestLine(), strings[7]);
        } catch (ReflectionException2 e) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[6], e);
            }
        }
        return null;
    }

    /** The full URL of the request line, the key of the request. */
    public String getRequestKey() {
        return fullUrl;
    }

    @Override
    public String getRequestUri() {
        // The path is computed once from fullUrl and cached; while fullUrl is null the result
        // stays null.
        if (fullUrl != null && urlPath == null) {
            int endPoint = fullUrl.indexOf('?');
            // The URL is cut at the first '?', so "/a/b?x=1" gives "/a/b". A '?' at index 0 fails
            // the > 0 test, so the whole URL is kept.
            if (endPoint > 0) {
                urlPath = fullUrl.substring(0, endPoint);
                // When requestFlowCounter is nonzero the path keeps the query as well, so
                // "/a/b?x=1" stays whole.
                if(RuntimeFlags.requestFlowCounter!=0){
                	urlPath = fullUrl;
                }
            } else {
                urlPath = fullUrl;
            }
        }
        return urlPath;
    }

    @Override
    public String getQueryString() {
        // Not cached. Everything after the first '?' is returned: "/a/b?x=1" gives "x=1", "/a/b?"
        // gives an empty string, and a URL without '?' gives null.
        int queryStart = fullUrl == null ? -1 : fullUrl.indexOf('?');
        return queryStart < 0 ? null : fullUrl.substring(queryStart + 1);
    }

    @Override
    public String getSessionId() {
        return getUri().getHost();
    }

    @Override
    public int getRemotePort() {
        // java.net.URI.getPort returns -1 when the URI has no explicit port.
        return getUri().getPort();
    }

    @Override
    public String getHeaderValue(String headerName) {
        return getHeaders().get(headerName);
    }

    @Override
    public List<String> getHeaderNames() {
        // A new list is built on each call, so changing it leaves the cached map untouched; its
        // order follows HashMap iteration.
        return new ArrayList<String>(getHeaders().keySet());
    }
    /**
     * Reflection names and log messages used above, looked up by position and produced by decode
     * when the class is initialized.
     */
    private static final String[] strings=new String[] {
    	decode(toChars("")),
    	decode(toChars("")),
    	decode(toChars("")),
    	decode(toChars("")),
    	decode(toChars("")),
    	decode(toChars("")),
    	decode(toChars("")),
    	decode(toChars("")),
    	decode(toChars("")),
    	decode(toChars("")),
    	decode(toChars("")),
    	decode(toChars("")),
    };
    /**
     * Copies the literal into a new array; a one-character array is XORed with a fixed value
     * before decode runs.
     */
    private static char[] toChars(String s) {
        char ac[] = s.toCharArray();
        if (ac.length == 1) {
            ac[0] ^= 0x1b;
        }
        return ac;
    }    private static String decode(char ac[]) {
        // Each character is XORed in place with one of five fixed characters chosen by its index
        // modulo 5, and the result is interned so equal strings share one instance.
        for (int i1 = 0; i1 < ac.length;) {
            int j1 = i1;
            char c1 = ac[j1];
            switch (i1 % 5) {
                default:
                    c1 = (char) ((char) c1 ^ '\033');
                    break;
                case 0:
                    c1 = (char) ((char) c1 ^ '(');
                    break;
                case 1:
                    c1 = (char) ((char) c1 ^ '>');
                    break;
                case 2:
                    c1 = (char) ((char) c1 ^ 'H');
                    break;
                case 3:
                    c1 = (char) ((char) c1 ^ 'F');
                    break;
            }
            ac[j1] = c1;
            i1++;
        }
        return (new String(ac)).intern();
    }
}
