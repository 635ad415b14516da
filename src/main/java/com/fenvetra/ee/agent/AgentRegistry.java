/*
 * Keeps process-wide agent facts in one shared instance: the session resolved for the controller,
 * and whether the JVM can open SSL connections.
 */
package com.fenvetra.ee.agent;

import com.fenvetra.ee.agent.resolver.ResolverSession;

import javax.net.ssl.SSLContext;

/**
 * Process-wide facts the configuration manager records and reads: the session resolved for the controller and
 * whether this JVM can open SSL connections.
 */
public class AgentRegistry {

    private static final AgentRegistry instance = new AgentRegistry();

    /**
     * Volatile, so a session set on one thread is seen by reads on any other thread.
     */
    private volatile ResolverSession session;

    public static AgentRegistry getInstance() {
        return instance;
    }

    public void setSession(ResolverSession session) {
        this.session = session;
    }

    /**
     * @return true if the JVM provides a default SSL context
     */
    public boolean isSslAllowed() {
        // Asked afresh on each call; nothing is cached.
        try {
            return SSLContext.getDefault() != null;
        } catch (Exception e) {
            // Any failure to get the default context, such as NoSuchAlgorithmException, counts as
            // no SSL.
            return false;
        }
    }
}
