/*
 * Holds the two values an incoming correlation carries, both fixed at construction, and turns them
 * into a one-entry list of CallerChainEntry.
 */
package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The correlation an agent of another language sent with a request: the backend the calling tier called, and the
 * sequence of the exit call that made the request.
 */
public class CorrelationInfo {

    private final long incomingBackendId;
    private final String exitCallSequence;

    public CorrelationInfo(long incomingBackendId, String exitCallSequence) {
        this.incomingBackendId = incomingBackendId;
        this.exitCallSequence = exitCallSequence;
    }

    public long getIncomingBackendId() {
        return incomingBackendId;
    }

    public String getExitCallSequence() {
        return exitCallSequence;
    }

    /**
     * The caller chain: one hop, the incoming backend, reached by the exit call of the sequence; the hop is known by
     * the incoming backend's id (the calling agent does not send the exit's type).
     */
    public List<CallerChainEntry> getCallerChain() {
        // A new list on each call, so callers may add to it.
        List<CallerChainEntry> chain = new ArrayList<CallerChainEntry>();
        // The id's decimal string fills both the first and last arguments, so an id of 42 gives
        // "42" in both; the sequence goes in the third, and the other two arguments are null.
        String backend = String.valueOf(incomingBackendId);
        chain.add(new CallerChainEntry(backend, null, exitCallSequence, null, backend));
        return chain;
    }
}
