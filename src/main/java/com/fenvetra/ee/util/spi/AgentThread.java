/*
 * Creates named daemon threads for the agent's tasks; the flag is set in the constructor because
 * Thread rejects setDaemon once started.
 */
package com.fenvetra.ee.util.spi;

/** A thread the agent runs its own work on: a daemon, so it never keeps the application's JVM alive. */
public class AgentThread extends Thread {

    public AgentThread(Runnable task, String name) {
        super(task, name);
        setDaemon(true);
    }
}
