/*
 * Gives the non-stack-trace error events their name, detail and description fields and the getters
 * over them. The name also serves as the key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.AbstractErrorEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorChainSource;

/**
 * An error event that is not a throwable's stack trace (a logged message, a prefixed event...): it is reported by
 * name and description and belongs to no error chain.
 */
public abstract class ExcludedThrowableEvent extends AbstractErrorEvent {
    protected String name;
    protected String detail;
    protected String description;

    protected ExcludedThrowableEvent(Object source) {
        super(source);
    }

    /** The key that identifies events of one kind. */
    public String getKey() {
        // Two events with the same name count as the same kind.
        return name;
    }

    public boolean matches(String errorSig) {
        // Matching is an exact string compare. A null signature never matches, and an event with a
        // null name matches nothing.
        return errorSig != null && errorSig.equals(getKey());
    }

    public String getName() {
        return name;
    }

    public String getDetail() {
        return detail;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return null;
    }

    /**
     * Both message getters return the description.
     */
    public String getMessage() {
        return getDescription();
    }

    public String getDisplayMessage() {
        return getDescription();
    }

    public ErrorChainSource getErrorChain() {
        return null;
    }
}
