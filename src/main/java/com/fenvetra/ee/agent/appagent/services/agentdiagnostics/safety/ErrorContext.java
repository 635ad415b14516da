package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

/**
 * The instrumentation id an agent error is counted under. No instrumented call hands its id to the thread that
 * logs the error, so every error the error handler sees counts under id 0, for which no break limit is set
 * (see {@link ErrorBudgetService#isLimitSet(int)}): such errors are only held back from the log.
 */
final class ErrorContext {

    static final int UNINSTRUMENTED_ID = 0;

    private ErrorContext() {
    }

    static int getCount() {
        return UNINSTRUMENTED_ID;
    }
}
