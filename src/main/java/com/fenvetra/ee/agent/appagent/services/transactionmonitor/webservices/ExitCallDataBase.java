/*
 * Gives subclasses hooks that all return null and derives the public names from them, each by
 * taking the first non-empty hook in a fixed order. A subclass overrides only the hooks its kind
 * of call can read.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.util.string.StringUtils;

/**
 * Call info read from the intercepted method. Each kind of call reads only some of the parts below;
 * the parts it does not read stay null.
 */
public abstract class ExitCallDataBase implements ExitCallContext {
    protected final MethodExecutionEnvironment environment;

    protected ExitCallDataBase(MethodExecutionEnvironment environment) {
        this.environment = environment;
    }

    public String getServiceName() {
        // The URI wins over the node name. Example: getUri returning null and getNodeName
        // returning svc yields svc, and both null yields null.
        return first(getServiceUri(), getNodeName());
    }

    public String getOperationName() {
        return getOperation();
    }

    public String getTransportUrl() {
        return first(getEndpointUrl(), getResolvedValue());
    }

    public String getSecondaryValue() {
        // The order sets precedence: service type first, then action, then error message, then
        // extra info.
        return first(getServiceType(), getAction(), getErrorMessage(), getExtraInfo());
    }

    public String getServiceUri() {
        return getUri();
    }

    public String getUri() {
        return null;
    }

    public String getOperation() {
        return null;
    }

    public String getAction() {
        return null;
    }

    public String getServiceType() {
        return null;
    }

    public String getExtraInfo() {
        return null;
    }

    public String getEndpointUrl() {
        return null;
    }

    public String getResolvedValue() {
        return null;
    }

    public String getErrorMessage() {
        return null;
    }

    public String getNodeName() {
        return null;
    }

    /**
     * Walks the values in order and returns the first one that StringUtils.isEmpty does not treat
     * as empty. It returns null when every value is empty.
     */
    private static String first(String... values) {
        for (String value : values) {
            if (!StringUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }
}
