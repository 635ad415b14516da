/*
 * A process-wide on/off switch held in one shared instance; it starts enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Whether the servlet monitor's POJO instrumentation of servlets is on, as its configuration property says.
 */
public class PojoInstrumentationState {

    private static final PojoInstrumentationState INSTANCE = new PojoInstrumentationState();

    /**
     * Volatile, so a value set with setEnabled on one thread is seen by isEnabled on other
     * threads. The value is true until it is first set.
     */
    private volatile boolean enabled = true;

    public static PojoInstrumentationState getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
