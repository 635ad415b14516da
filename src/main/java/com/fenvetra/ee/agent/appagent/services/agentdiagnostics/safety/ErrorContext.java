/*
 * Keeps one thread-local id per thread: enter sets it, exit removes it, and getCount reads it,
 * giving 0 when it is unset.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

/**
 * The instrumentation id an agent error is counted under: the id of the interceptor the current thread is running
 * in, set by the engine around its call. Outside an interceptor the id is 0, for which no break limit is set (see
 * {@link ErrorBudgetService#isLimitSet(int)}): such errors are only held back from the log.
 */
final class ErrorContext {

    static final int UNINSTRUMENTED_ID = 0;

    private static final ThreadLocal<Integer> currentId = new ThreadLocal<Integer>();

    private ErrorContext() {
    }

    static int getCount() {
        Integer id = currentId.get();
        return id == null ? UNINSTRUMENTED_ID : id.intValue();
    }

    /** The current thread runs the interceptor bound under the id. */
    static void enter(int interceptorId) {
        currentId.set(Integer.valueOf(interceptorId));
    }

    /** The current thread left the interceptor. */
    static void exit() {
        // Removing rather than restoring means a nested enter loses the outer id: enter(12),
        // enter(7), exit leaves getCount at 0, not 12. Removal also leaves no value behind on a
        // pooled thread.
        currentId.remove();
    }
}
