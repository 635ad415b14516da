/*
 * Holds one shared ExitPointType that reports interceptor id -1. defaultType always returns that
 * same instance, so callers can compare against it by identity.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointType;

/** The entry type of transactions the agent's API starts, which no interceptor of the engine stands behind. */
final class ExitPointTypes {

    private static final ExitPointType DEFAULT = new ExitPointType() {
        public int getInterceptorId() {
            return -1;
        }
    };

    private ExitPointTypes() {
    }

    static ExitPointType defaultType() {
        return DEFAULT;
    }
}
