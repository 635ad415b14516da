/*
 * Presents a web-service call as HTTP request data by reading its parts reflectively and caching
 * them per request. init keeps the request as target and the first argument as target3, and
 * eagerly reads one value that both getRequestUri and getQueryString return. The remaining getters
 * fill their fields lazily from target3: the servlet type from the first readable entry of
 * methodNames, the session id and remote port from one split of a path value, and headers from a
 * parameter map built by WebServiceParamReader. init does not clear the lazily cached fields, so
 * reset must run before an instance is reused for another call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.DefaultHttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestInfoReader;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WebServiceRequestInfo extends DefaultHttpRequestData {

    private static final Logger log = Logger.getLogger(decode(prepare("")));
    private static final int NO_PORT = -1;
    /**
     * The call argument that every lazy getter reads from; target holds the request itself.
     */
    private Object target3;
    private Map<String, String> attributes;
    private String name;
    private String value;
    private static final String[] methodNames = new String[]{decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare(""))};
    private String token;
    private Integer numericPart;
    /**
     * Fallback token used when the path yields no parts, when reflection fails, or when
     * metricsMode is set.
     */
    private static final String defaultValue = decode(prepare(""));

    public void init(Object[] args, Object request) {
        target = request;
        // args must hold at least one element.
        target3 = args[0];
        try {
            // On failure value keeps its previous content (null after reset), and the failure is
            // logged only at debug level.
            value = (String) ReflectionUtil.getValue(target3, strings[4]);
        } catch (ReflectionException2 e) {
            if (log.isDebugEnabled()) {
                log.debug(strings[3], e);
            }
        }
    }

    @Override
    public void reset() {
        // Captured before clearing; when toggleEnabled is set, each reset flips the global
        // metricsMode, which parseToken reads, so consecutive resets alternate its behaviour for
        // every instance.
        boolean soaprMgMetrics = AgentFlags.metricsMode;
        target3 = null;
        attributes = null;
        token = null;
        numericPart = null;
        value = null;
        name = null;
        super.reset();
        if (AgentFlags.toggleEnabled) {
            AgentFlags.metricsMode = !soaprMgMetrics;
        }
    }

    private Map<String, String> getAttributes() {
        // Built once; after a failure the empty map is cached too, so no later call retries
        // extraction.
        if (attributes == null) {
            try {
                attributes = WebServiceParamReader.extractParameterMap(target3, log);
            } catch (ReflectionException2 e) {
                if (!e.isExpected()) {
                    log.error(strings[2], e);
                }
            }
            if (attributes == null) {
                // The empty map makes getHeaderValue return null for every name and getHeaderNames
                // return an empty list.
                attributes = Collections.EMPTY_MAP;
            }
        }
        return attributes;
    }

    @Override
    public String getTargetName() {
        if (target != null) {
            return RequestInfoReader.getInstance().getSimpleClassName(target);
        }
        return "";
    }

    @Override
    public String getServletName() {
        if (target != null) {
            return RequestInfoReader.getInstance().getClassName(target);
        }
        return "";
    }

    @Override
    public String getServletType() {
        if (name == null) {
            try {
                // getFirstValue receives several names and returns the first that yields a value;
                // if it returns null, name stays null and the lookup repeats on the next call.
                name = (String) ReflectionUtil.getFirstValue(target3, methodNames);
            } catch (ReflectionException2 e) {
                if (!e.isExpected()) {
                    log.error(strings[1], e);
                }
                // On failure the fixed fallback name is cached, so the error is not logged again.
                name = strings[0];
            }
        }
        return name;
    }

    @Override
    public String getRequestUri() {
        return value;
    }

    @Override
    public String getQueryString() {
        return value;
    }

    /**
     * Example with parts "a" and "42": with metricsMode off, token becomes "a" and numericPart 42
     * through the early return; with it on, token becomes defaultValue and numericPart -1. With a
     * single part numericPart is -1 either way, and parseInt is given -1 as its fallback for a
     * non-numeric second part.
     */
    private void parseToken() {
        boolean soaprMgMetrics = AgentFlags.metricsMode;
        if (token == null) {

            try {
                // The path must be non-null, since split is called on it and only
                // ReflectionException2 is caught.
                String path = (String) ReflectionUtil.getValue(target3, strings[5]);

                if (log.isDebugEnabled()) {
                    log.debug(strings[6] + path);
                }

                String[] pathParts = path.split("");

                if (pathParts.length > 0) {
                    token = pathParts[0];

                    if (soaprMgMetrics) {
                        token = defaultValue;
                    }
                } else {
                    token = defaultValue;
                }

                if (pathParts.length >= 2) {
                    numericPart = StringUtils.parseInt(pathParts[1], -1);
                    if (!soaprMgMetrics) {
                        return;
                    }
                }
                numericPart = -1;
            } catch (ReflectionException2 ex) {
                token = defaultValue;
                numericPart = -1;
                if (log.isDebugEnabled()) {
                    log.debug(strings[7], ex);
                }
            }
        }
    }

    @Override
    public String getSessionId() {
        // A non-null token marks the parse as done, so each request is parsed at most once through
        // this getter.
        if (token == null) {
            parseToken();
        }
        return token;
    }

    @Override
    public int getRemotePort() {
        if (numericPart == null) {
            parseToken();
        }
        // Unboxes the cached value, so it must have been set by the parse above.
        return numericPart;
    }

    @Override
    public String getHeaderValue(String name) {
        return (String) getAttributes().get(name);
    }

    @Override
    public List<String> getHeaderNames() {
        // A copy, so callers may change the list without touching the cached map.
        return new ArrayList<>(getAttributes().keySet());
    }

    // Applies the single-character adjustment before decoding.
    private static char[] prepare(String s) {
        // A one-character input is XORed with 0x58 before decode, giving a net key of 0x58 ^ 45 =
        // 0x75; inputs of any other length pass through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x58;
        }
        return chars;
    }

    // Decodes an XOR-obfuscated string constant.
    private static String decode(char[] chars) {
        // Keys cycle by index mod 5 through 45, 110, 32, 30, 88; the same routine both encodes and
        // decodes.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Indexes: 0 is the fallback servlet type, 1 to 3 are log messages, 4 is the field read by
     * init, 5 is the path field, and 6 and 7 are debug messages for parseToken.
     */
    private static final String[] strings = new String[]{decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare(""))};
}
