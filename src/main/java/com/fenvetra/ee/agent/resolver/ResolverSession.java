/*
 * Pairs a session's name with its session id.
 */
package com.fenvetra.ee.agent.resolver;

/** The session the agent resolved for its node. */
public interface ResolverSession {

    String getName();

    String getSessionId();
}
