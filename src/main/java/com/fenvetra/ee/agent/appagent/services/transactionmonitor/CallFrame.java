package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** A frame of a transaction's call stack, named by the rule that matched the call. */
public class CallFrame {

    private final String ruleName;

    public CallFrame(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getRuleName() {
        return ruleName;
    }
}
