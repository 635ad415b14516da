/*
 * One shared instance holds four volatile fields. Until initialize runs they are 0 and false, so
 * both limit getters give -1, no limit. initialize sets 5 and 100 and turns both on; disable turns
 * both off but keeps the stored limits.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

/**
 * How many times an agent error may recur before it is logged as a warning and before the interceptor that raises
 * it is broken off, and whether either suppression is on. A limit of -1 means no limit.
 */
final class SuppressionSettings {

    static final int DEFAULT_WARN_LIMIT = 5;
    static final int DEFAULT_BREAK_LIMIT = 100;

    private static final SuppressionSettings instance = new SuppressionSettings();

    private volatile int warnLimit;
    private volatile int breakLimit;
    private volatile boolean warnEnabled;
    private volatile boolean breakEnabled;

    static SuppressionSettings getInstance() {
        return instance;
    }

    void initialize() {
        warnLimit = DEFAULT_WARN_LIMIT;
        breakLimit = DEFAULT_BREAK_LIMIT;
        warnEnabled = true;
        breakEnabled = true;
    }

    // The limits the agent's configuration sets; the names it gives them are not known to this code, so the
    // defaults of initialize() stay.
    void configure(com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager manager) {
    }

    // Turns both suppressions off, once breaking interceptors off is no longer allowed.
    void disable() {
        warnEnabled = false;
        breakEnabled = false;
    }

    int getWarnLimit() {
        // A disabled warning gives -1 whatever is stored: after disable, getWarnLimit is -1 even
        // though warnLimit is still 5.
        return warnEnabled ? warnLimit : -1;
    }

    int getBreakLimit() {
        return breakEnabled ? breakLimit : -1;
    }

    boolean isWarnEnabled() {
        return warnEnabled;
    }

    boolean isBreakEnabled() {
        return breakEnabled;
    }

    /**
     * Reads the same flag as isWarnEnabled, so the two always agree, as do
     * isRuleSuppressionEnabled and isBreakEnabled.
     */
    boolean isLogSuppressionEnabled() {
        return warnEnabled;
    }

    boolean isRuleSuppressionEnabled() {
        return breakEnabled;
    }
}
