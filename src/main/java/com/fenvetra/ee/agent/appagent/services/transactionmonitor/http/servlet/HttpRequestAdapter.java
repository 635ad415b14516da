/*
 * Adapts a request object of unknown type to HttpRequestData by calling its methods reflectively,
 * with method names taken from the decoded strings table. initialize must run before any accessor,
 * because most of them dereference target2 or accessor2. The request URI and the query string both
 * come from the same ExpressionChain. The session id and the remote port both parse one header at
 * its first colon. Several accessors return null or do nothing, and reset clears this class's
 * fields before the inherited ones.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestParam;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.reflect.ClassNameUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HttpRequestAdapter
extends HttpRequestData {
    private static final Logger LOG = Logger.getLogger(HttpRequestAdapter.decrypt(HttpRequestAdapter.toChars("")));
    private Object target2;
    private ExpressionChain accessor2;
    private static final String[] strings = new String[]{HttpRequestAdapter.decrypt(HttpRequestAdapter.toChars("")), HttpRequestAdapter.decrypt(HttpRequestAdapter.toChars("")), HttpRequestAdapter.decrypt(HttpRequestAdapter.toChars("")), HttpRequestAdapter.decrypt(HttpRequestAdapter.toChars("")), HttpRequestAdapter.decrypt(HttpRequestAdapter.toChars("")), HttpRequestAdapter.decrypt(HttpRequestAdapter.toChars("")), HttpRequestAdapter.decrypt(HttpRequestAdapter.toChars("")), HttpRequestAdapter.decrypt(HttpRequestAdapter.toChars("")), HttpRequestAdapter.decrypt(HttpRequestAdapter.toChars("")), HttpRequestAdapter.decrypt(HttpRequestAdapter.toChars("")), HttpRequestAdapter.decrypt(HttpRequestAdapter.toChars("")), HttpRequestAdapter.decrypt(HttpRequestAdapter.toChars("")), HttpRequestAdapter.decrypt(HttpRequestAdapter.toChars("")), HttpRequestAdapter.decrypt(HttpRequestAdapter.toChars("")), HttpRequestAdapter.decrypt(HttpRequestAdapter.toChars("")), HttpRequestAdapter.decrypt(HttpRequestAdapter.toChars("")), HttpRequestAdapter.decrypt(HttpRequestAdapter.toChars("")), HttpRequestAdapter.decrypt(HttpRequestAdapter.toChars(""))};

    /**
     * The first argument becomes target2, the object every accessor reads. The second becomes the
     * inherited target, whose class is recorded as targetType, so it must not be null.
     */
    public void initialize(Object target, Object target2, String operationName, ExpressionChain accessor) {
        this.target2 = target;
        this.target = target2;
        this.targetType = this.target.getClass();
        this.operationName = operationName;
        this.accessor2 = accessor;
    }

    @Override
    public void reset() {
        this.target2 = null;
        this.accessor2 = null;
        super.reset();
    }

    @Override
    public String getTargetName() {
        // getPageName returns this same simple class name of the request object.
        return ClassNameUtil.getSimpleName(this.target2.getClass());
    }

    @Override
    public String getServletName() {
        return this.target2.getClass().getName();
    }

    @Override
    public Object getRequest() {
        return this.target2;
    }

    @Override
    public String getPageName() {
        return this.getTargetName();
    }

    /**
     * A failure yields null and is logged at error level with its exception unless it is marked
     * suppressed.
     */
    private Object getReflectValue(Object target, String method) {
        try {
            return ReflectionUtil.invoke(target, method);
        }
        catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                LOG.error(strings[13], e);
            }
            return null;
        }
    }

    private Object getTargetValue(String method) {
        return this.getReflectValue(this.target2, method);
    }

    @Override
    public String getServletType() {
        return (String)this.getTargetValue(strings[15]);
    }

    @Override
    public String getRequestUri() {
        // getQueryString returns the same value, because resolve only delegates to evaluate.
        return this.accessor2.evaluate(this.target2);
    }

    @Override
    public String getQueryString() {
        return this.accessor2.resolve(this.target2);
    }

    @Override
    public String getRemoteAddress() {
        return (String)this.getTargetValue(strings[1]);
    }

    @Override
    public String getLocalAddress() {
        return null;
    }

    @Override
    public String getSessionId() {
        String sessionId = this.getHeaderValue(strings[2]);
        if (sessionId != null) {
            // 58 is ':'. Example: "abc:8080" gives "abc". ":8080" or a value without a colon gives
            // null.
            int x = sessionId.indexOf(58);
            if (x > 0) {
                return sessionId.substring(0, x);
            }
        }
        return null;
    }

    @Override
    public int getRemotePort() {
        String sessionId = this.getHeaderValue(strings[2]);
        if (sessionId != null) {
            int x = sessionId.indexOf(58);
            if (x > 0) {
                // Example: "abc:8080" gives StringUtils.toInt("8080"), which is 8080; without a
                // colon after the first character the result is 0.
                return StringUtils.toInt(sessionId.substring(x + 1));
            }
        }
        return 0;
    }

    @Override
    public int getStatusCode() {
        // A missing header falls back to 0 through toIntOrDefault.
        return StringUtils.toIntOrDefault(this.getHeaderValue(strings[3]), 0);
    }

    @Override
    public String[] getParameterValues(String name) {
        try {
            // The parameter name is spliced into a single chain element between strings[5] and a
            // literal.
            List values = (List)ReflectionUtil.invokeChain(this.target2, new String[]{strings[5] + name + ""});
            if (values == null || values.size() == 0) {
                // An empty or null list returns the shared empty array, while a reflective failure
                // returns null, so callers can tell the two apart.
                return StringUtils.EMPTY_STRING_ARRAY;
            }
            return (String[])values.toArray(new String[values.size()]);
        }
        catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                LOG.error(strings[4], e);
            }
            return null;
        }
    }

    @Override
    public String getHttpMethod() {
        return null;
    }

    @Override
    public String getReferer() {
        return null;
    }

    @Override
    public String getScheme() {
        return (String)this.getTargetValue(strings[0]);
    }

    @Override
    public String getServerName() {
        return (String)this.getTargetValue(strings[12]);
    }

    @Override
    public String getCharacterEncoding() {
        return null;
    }

    @Override
    public List<HttpRequestParam> getCookies() {
        int n = AgentFlags.stateBe;
        List discoveredCookies = (List)this.getTargetValue(strings[7]);
        if (discoveredCookies != null) {
            ArrayList<HttpRequestParam> entries = new ArrayList<HttpRequestParam>();
            for (Object discoveredCooky : discoveredCookies) {
                // Each cookie is read for three values in turn. A failed read leaves that field
                // null instead of dropping the cookie.
                String value = (String)this.getReflectValue(discoveredCooky, strings[10]);
                String domain = (String)this.getReflectValue(discoveredCooky, strings[9]);
                String path = (String)this.getReflectValue(discoveredCooky, strings[8]);
                entries.add(new HttpRequestParam(value, domain, path));
                if (n == 0) continue;
                break;
            }
            return entries;
        }
        // The result is null when the cookie list itself could not be read.
        return null;
    }

    @Override
    public String getCookieValue(String cookieName) {
        return (String)this.getTargetValue(strings[6]);
    }

    @Override
    public String getHeaderValue(String name) {
        return HttpRequestAdapter.getStringValue(this.target2, name);
    }

    /**
     * Being static, this lets a header be read from any object without an adapter instance, with
     * the same null-on-failure logging.
     */
    protected static String getStringValue(Object target, String name) {
        try {
            return (String)ReflectionUtil.invokeChain(target, new String[]{strings[16] + name + ""});
        }
        catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                LOG.error(strings[17], e);
            }
            return null;
        }
    }

    @Override
    public List<String> getHeaderNames() {
        return (List)this.getTargetValue(strings[11]);
    }

    public String getSessionAttribute(String key) {
        return null;
    }

    @Override
    public String getAttribute(String key) {
        return null;
    }

    @Override
    public String getParameter(String name) {
        return null;
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return null;
    }

    @Override
    public Set<String> getParameterNames() {
        List parameterNames = (List)this.getTargetValue(strings[14]);
        if (parameterNames != null) {
            HashSet<String> names = new HashSet<String>();
            // Copying into a HashSet drops duplicate names and loses their order.
            names.addAll(parameterNames);
            return names;
        }
        return null;
    }

    @Override
    public void setAttribute(String name, Object value) {
    }

    private static char[] toChars(String s) {
        char[] cArray = s.toCharArray();
        // Single-character input is pre-masked here; the mask differs from the one used in
        // ExpressionChain.
        if (cArray.length == 1) {
            int n = 0;
            cArray[n] = (char)(cArray[n] ^ 0x16);
        }
        return cArray;
    }

    // reverses the XOR mask applied to the string constants
    private static String decrypt(char[] cArray) {
        int n = cArray.length;
        char[] cArray2 = cArray;
        int n2 = 0;
        while (n > n2) {
            cArray = cArray2;
            int n3 = n2;
            cArray[n3] = (char)(cArray[n3] ^ (n2 % 5 != 0 ? (n2 % 5 != 1 ? (n2 % 5 != 2 ? (n2 % 5 != 3 ? 22 : 115) : 24) : 13) : 109));
            ++n2;
        }
        return new String(cArray2).intern();
    }

}
