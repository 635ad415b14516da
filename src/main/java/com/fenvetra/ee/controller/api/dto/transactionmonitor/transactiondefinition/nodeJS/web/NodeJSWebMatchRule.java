/*
 * Web request match rule made of matches on method, URI, parameters, headers, host, port and
 * cookies, plus free name-value rule properties. Only enabled and excluded can be changed here;
 * every other field has just a getter. The array getters return the stored arrays, so changing an
 * element changes the rule itself.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.nodeJS.web;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.CookieMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.HTTPParameterMatchData;

public class NodeJSWebMatchRule implements IMatchPointRule {
    /**
     * Typed as Object, so any value can be held; a reader has to check its runtime type before
     * using it.
     */
    private Object httpMethod;
    private StringMatch uri;
    private HTTPParameterMatchData[] parameters;
    /**
     * Headers use the same match type as parameters, so both are tested as name and value pairs.
     */
    private HTTPParameterMatchData[] headers;
    private StringMatch host;
    /**
     * The port is matched as a string, not as a number.
     */
    private StringMatch port;
    private CookieMatchData[] cookies;
    private NameValuePair[] ruleProperties;
    private boolean enabled;
    /**
     * Both flags are false until their setters run.
     */
    private boolean excluded;

    public Object getHttpMethod() {
        return httpMethod;
    }

    public StringMatch getUri() {
        return uri;
    }

    public HTTPParameterMatchData[] getParameters() {
        return parameters;
    }

    public HTTPParameterMatchData[] getHeaders() {
        return headers;
    }

    public StringMatch getHost() {
        return host;
    }

    public StringMatch getPort() {
        return port;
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
