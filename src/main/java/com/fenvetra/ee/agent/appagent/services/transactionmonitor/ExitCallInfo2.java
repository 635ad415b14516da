/*
 * Adds an interceptor config key to the base exit call info, whose type comes from the
 * interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitPointInterceptor;

import java.util.Map;

/**
 * What an exit call is known by, with the id of the interceptor that caught it: the key under which the
 * configuration of the interceptor's bindings is looked up.
 */
public class ExitCallInfo2 extends ExitCallInfo {

    private final int configKey;

    public ExitCallInfo2(ExitPointInterceptor interceptor, Map<String, String> identifyingProperties,
                         Map<String, String> optionalProperties, int configKey) {
        // Only the interceptor's exit point type is kept, not the interceptor, so the interceptor
        // must be non-null here or this throws NullPointerException.
        super(interceptor.getExitPointType(), identifyingProperties, optionalProperties);
        this.configKey = configKey;
    }

    public int getConfigKey() {
        return configKey;
    }
}
