package com.fenvetra.ee.agent.appagent.kernel.boot;

/**
 * What the agent's start knows that the services ask about.
 */
public interface BootContext {

    /**
     * @return true while the agent starts from premain, before the application's main method runs
     */
    boolean isInPreMain();
}
