/*
 * All the state is static: the registered budget service, a volatile active flag and a concurrent
 * set of broken-off ids. setFlag forces active on; reset, clear and refresh derive it from the set
 * and, for refresh, from the service as well.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide error state: whether agent errors are being reported, and the instrumentation ids whose interceptors
 * were broken off.
 */
final class ErrorFlags {

    private static volatile ErrorBudgetService service;
    private static volatile boolean active;
    /**
     * A concurrent key set, so ids can be added from several threads at once; an id flagged twice
     * is stored once.
     */
    private static final Set<Integer> flaggedIds = ConcurrentHashMap.<Integer>newKeySet();

    private ErrorFlags() {
    }

    static void register(ErrorBudgetService budgetService) {
        service = budgetService;
    }

    static ErrorBudgetService getService() {
        return service;
    }

    static void setActive(boolean value) {
        active = value;
    }

    static void setFlag(int bciEngineId) {
        flaggedIds.add(Integer.valueOf(bciEngineId));
        active = true;
    }

    // A new error budget period: errors are counted afresh, the broken-off interceptors stay flagged.
    static void reset() {
        active = !flaggedIds.isEmpty();
    }

    static void clear() {
        flaggedIds.clear();
        active = false;
    }

    // Re-reads whether errors are still being reported by the registered service.
    static void refresh() {
        ErrorBudgetService current = service;
        // Example: with no flagged ids, a service with 3 entries gives true, and no registered
        // service gives false.
        active = !flaggedIds.isEmpty() || (current != null && current.getEntryCount().get() > 0);
    }
}
