package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the controller answered about unresolved exit calls: the calls it resolved, and for each the backend or
 * other application it goes to. The resolvers key the calls by the exit call info type they read.
 */
public class ExitCallResolution {
    private final Map<Object, Object> callMappings = new HashMap<Object, Object>();
    private final List<Object> exitCalls = new ArrayList<Object>();

    public Map<Object, Object> getCallMappings() {
        return callMappings;
    }

    public List<Object> getExitCalls() {
        return exitCalls;
    }

    @Override
    public String toString() {
        return callMappings.toString();
    }
}
