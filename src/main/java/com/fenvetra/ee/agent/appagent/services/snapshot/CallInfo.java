/*
 * A call's display record: the type and the first source are fixed, while markShared swaps the
 * shown name for a key and sets the shared flag.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.constants.CallType;

/**
 * What a tracked call is shown as in a call graph: its call type and a name, first the source that registered it.
 * Once a second source registers the same call it is shared, and named by its key instead.
 */
public class CallInfo {

    private final CallType callType;
    private final String source;
    /**
     * Volatile, so a name or flag that markShared sets on one thread is seen by readers on other
     * threads; the source never changes.
     */
    private volatile String name;
    private volatile boolean shared;

    public CallInfo(CallType callType, String source) {
        this.callType = callType;
        this.source = source;
        this.name = source;
    }

    public CallType getCallType() {
        return callType;
    }

    public String getSource() {
        return source;
    }

    public String getName() {
        return name;
    }

    public boolean isShared() {
        return shared;
    }

    /**
     * May be called again, and the last key wins; getSource still returns the first registrant.
     */
    public void markShared(String key) {
        name = key;
        shared = true;
    }
}
