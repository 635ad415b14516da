/*
 * Base for reusable entry point data. It holds a detached flag that starts false and that reset
 * puts back to false; the other TransactionContext3 methods are left to subclasses.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.Resettable;

/**
 * Entry point data that is cleared and reused for the next request.
 */
public abstract class ResettableObject implements TransactionContext3, Resettable {

    private boolean detached;

    public boolean isDetached() {
        return detached;
    }

    public void setDetached(boolean detached) {
        this.detached = detached;
    }

    public void reset() {
        detached = false;
    }
}
