/*
 * Contract of a name resolver: call run, then isResolved tells whether getResult holds names.
 */
package com.fenvetra.ee.agent.resolver;

/**
 * Resolves the application, tier and node names an agent reports under.
 */
public interface AppTierNodeResolver {

    void run();

    boolean isResolved();

    /**
     * @return the names resolved by the last run, or null when they are not resolved
     */
    NodeNameSink getResult();
}
