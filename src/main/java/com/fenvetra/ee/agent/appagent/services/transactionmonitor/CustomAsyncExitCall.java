/*
 * Wraps the correlation header read back for an async custom exit call; the header both switches
 * the call on and becomes its transaction key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionKey2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;

/**
 * The exit call of the custom async exit interceptor: the backend is known by the correlation header written for
 * the invoked object.
 */
public class CustomAsyncExitCall implements ExitCall {
    private final String correlationHeader;

    public CustomAsyncExitCall(String correlationHeader) {
        this.correlationHeader = correlationHeader;
    }

    public boolean isEnabled() {
        // A null header, as when nothing was written for the object, disables the call.
        return correlationHeader != null;
    }

    public TransactionKey2 resolveKey() {
        return new TransactionKey2(correlationHeader);
    }
}
