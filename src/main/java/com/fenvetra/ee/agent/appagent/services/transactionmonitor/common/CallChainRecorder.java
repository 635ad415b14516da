/*
 * Remembers, per calling component id, the last caller chain and exit point type recorded for it,
 * in two concurrent maps read back by the same id. Recording is capped at 1000 distinct
 * components: once that many are held, new ids are dropped while known ids keep being overwritten.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The last caller chain that reached this tier from each calling component, and the exit point it came over. */
public class CallChainRecorder {

    private static final int MAX_COMPONENTS = 1000;

    private final Map<String, List<CallerChainEntry>> chains = new ConcurrentHashMap<String, List<CallerChainEntry>>();
    private final Map<String, TransactionExitPointType> exitPointTypes = new ConcurrentHashMap<String, TransactionExitPointType>();

    public void recordJmsCall(String componentId, List<CallerChainEntry> callerChain, TransactionExitPointType exitPointType) {
        recordCallChain(componentId, callerChain, exitPointType, null);
    }

    public void recordCallChain(String componentId, List<CallerChainEntry> callerChain,
                                TransactionExitPointType exitPointType, String exitPointName) {
        // Null ids are ignored, and an id already present passes the cap check, so its entry is
        // refreshed even when the map is full.
        if (componentId == null || (chains.size() >= MAX_COMPONENTS && !chains.containsKey(componentId))) {
            return;
        }
        // The caller's list is stored as is, and ConcurrentHashMap rejects a null chain with
        // NullPointerException.
        chains.put(componentId, callerChain);
        // A null type keeps the type of an earlier call, so getExitPointType may describe a
        // previous chain.
        if (exitPointType != null) {
            exitPointTypes.put(componentId, exitPointType);
        }
    }

    public List<CallerChainEntry> getCallChain(String componentId) {
        return chains.get(componentId);
    }

    public TransactionExitPointType getExitPointType(String componentId) {
        return exitPointTypes.get(componentId);
    }
}
