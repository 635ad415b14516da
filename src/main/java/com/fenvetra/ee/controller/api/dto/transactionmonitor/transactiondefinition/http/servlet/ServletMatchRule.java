/*
 * Match rule for servlet requests. It is built from StringMatch conditions on class, servlet name,
 * URI, host and port, an untyped HTTP method, and arrays of parameter, header and cookie
 * conditions. Further settings cover XPath expressions, a method-based split, an XML-to-Java
 * binding and free-form rule properties. As in EJBMatchRule, only the enabled and excluded flags
 * from IMatchPointRule have setters; every other field is read-only and null on a new instance.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodTransactionSplitConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.XPathExpressionConfig;

public class ServletMatchRule implements IMatchPointRule {
    private XPathExpressionConfig[] xpathExpressionConfig;
    private StringMatch className;
    private MethodTransactionSplitConfig methodSplitConfig;
    private XmlJavaBindingConfig xmlJavaBindingConfig;
    private StringMatch servletName;
    private StringMatch uri;
    /**
     * Held as a plain Object, so its expected type is not fixed here.
     */
    private Object httpMethod;
    private StringMatch host;
    /**
     * The port is a StringMatch, not a number, so it is compared as text. EQUALS "8080" matches
     * "8080" but not "08080".
     */
    private StringMatch port;
    private HTTPParameterMatchData[] parameters;
    /**
     * Headers reuse HTTPParameterMatchData, the same type as parameters, while cookies use
     * CookieMatchData, which has an identical shape.
     */
    private HTTPParameterMatchData[] headers;
    private CookieMatchData[] cookies;
    private NameValuePair[] ruleProperties;
    private boolean enabled;
    private boolean excluded;

    public XPathExpressionConfig[] getXpathExpressionConfig() {
        return xpathExpressionConfig;
    }

    public StringMatch getClassName() {
        return className;
    }

    public MethodTransactionSplitConfig getMethodSplitConfig() {
        return methodSplitConfig;
    }

    public XmlJavaBindingConfig getXmlJavaBindingConfig() {
        return xmlJavaBindingConfig;
    }

    public StringMatch getServletName() {
        return servletName;
    }

    public StringMatch getUri() {
        return uri;
    }

    public Object getHttpMethod() {
        return httpMethod;
    }

    public StringMatch getHost() {
        return host;
    }

    public StringMatch getPort() {
        return port;
    }

    public HTTPParameterMatchData[] getParameters() {
        return parameters;
    }

    public HTTPParameterMatchData[] getHeaders() {
        return headers;
    }

    public CookieMatchData[] getCookies() {
        return cookies;
    }

    public NameValuePair[] getRuleProperties() {
        return ruleProperties;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }

}
