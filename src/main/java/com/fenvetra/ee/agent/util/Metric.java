/*
 * Contract for an agent metric that can be reset and switched on or off.
 */
package com.fenvetra.ee.agent.util;

/** A metric the agent keeps: it can be switched off and reset. */
public interface Metric {

    void reset();

    void setEnabled(boolean enabled);

    boolean isEnabled();
}
