/*
 * Identifies a chain of errors by a fixed string key, comparing by key alone.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorChainSource;

/**
 * The chain of the errors the agent counts under a fixed key.
 */
class KeyedErrorHandler implements ErrorChainSource {

    private final String key;

    KeyedErrorHandler(String key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        // Handlers with equal keys are the same chain: two built from "HTTP" compare equal. The
        // key must not be null, since equals and hashCode call it.
        return o instanceof KeyedErrorHandler && key.equals(((KeyedErrorHandler) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
