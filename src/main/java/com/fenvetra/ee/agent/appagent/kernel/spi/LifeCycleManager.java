/*
 * A switch built on java.util.Observer: listeners added here receive the Boolean on each disable
 * or enable.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import java.util.Observer;

/**
 * Switches the agent's services off and on while the agent runs; a listener hears a Boolean, true when they are
 * back on.
 */
public interface LifeCycleManager {

    void addListener(Observer listener);

    void disable();

    void enable();
}
