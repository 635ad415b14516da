/*
 * Keeps one shared detector, reconfigured through applyRules, that turns the target held by an
 * HttpExitCallState into backend identity. Identifying properties are collected per call, and
 * getRuntimeValue answers each HTTP property from the target. The display name is built from those
 * properties in HOST, PORT, URI, QUERY_STRING order, or falls back to the target's URL string when
 * there is nothing to build from.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BaseExitCallDetector;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPExitCallConstants;

import java.util.List;
import java.util.Map;

/**
 * The exit call handler of the HTTP interceptors: names the backend of an HTTP call from its host, port, URI and query
 * string, by the backend rules the HTTP exit service hands it.
 */
public class HttpBackendRegistry extends BaseExitCallDetector {

    private static final HttpBackendRegistry instance = new HttpBackendRegistry();

    /**
     * Property names in the order buildDisplayName receives them.
     */
    private static final String[] keys = {HTTPExitCallConstants.HOST.name(), HTTPExitCallConstants.PORT.name(),
            HTTPExitCallConstants.URI.name(), HTTPExitCallConstants.QUERY_STRING.name()};

    public static HttpBackendRegistry getInstance() {
        return instance;
    }

    protected HttpBackendRegistry() {
        // The base detector starts from the HTTP rule of ExitCallRules.
        super(ExitCallRules.getHttpRule());
    }

    public void applyRules(List<BackendDiscoveryRule> rules, boolean agentActivated) {
        configure(rules, agentActivated);
    }

    @Override
    public String getOldFashionedCacheKey(TransactionNode node, Object target) {
        return ((HttpExitCallState) node).getExitInfo().toDetailString();
    }

    @Override
    protected String generateDisplayName(Object target, String className, String methodName, Object[] args,
                                         Throwable thrown, Object returnValue, TransactionNode node,
                                         Map<String, String> identifyingProperties, Map<String, String> otherProperties) {
        // Without a snapshot or identifying properties the display name is the same URL string
        // used as the cache key.
        if (node.getSnapshot() == null || identifyingProperties == null || identifyingProperties.isEmpty()) {
            return getOldFashionedCacheKey(node, target);
        }
        return buildDisplayName(keys, null, identifyingProperties, node.getSnapshot());
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object target, String className, String methodName,
                                                                Object[] args, Throwable thrown, Object returnValue,
                                                                TransactionNode node) {
        return collectProperties(createValueArray(), node.getSnapshot(), node, target);
    }

    @Override
    public String getRuntimeValue(ExitPointProperty property, TransactionNode node, Object target) {
        ExitCallInfo2 info = ((HttpExitCallState) node).getExitInfo();
        String name = property.getName();
        if (HTTPExitCallConstants.HOST.name().equals(name)) {
            return info.getSecondValue();
        }
        if (HTTPExitCallConstants.PORT.name().equals(name)) {
            // A missing port (zero or negative) reads as null rather than "-1".
            return info.getPort() > 0 ? String.valueOf(info.getPort()) : null;
        }
        if (HTTPExitCallConstants.URI.name().equals(name)) {
            return info.getThirdValue();
        }
        if (HTTPExitCallConstants.QUERY_STRING.name().equals(name)) {
            return info.getFourthValue();
        }
        // Any other property name has no runtime value.
        return null;
    }
}
