/*
 * Transaction debug event whose details are the transaction, the entry point and the boxed
 * background flag, plus a boxed id in the second constructor. toString prints them in that order.
 */
package com.fenvetra.ee.agent.debug.events;

public class AgentDebugTransactionEvent extends AgentDebugEvent {

    public AgentDebugTransactionEvent(String name, Object transaction, Object entryPoint, boolean background) {
        super(name, transaction, entryPoint, background);
    }

    public AgentDebugTransactionEvent(String name, Object transaction, Object entryPoint, boolean background, long id) {
        super(name, transaction, entryPoint, background, id);
    }
}
