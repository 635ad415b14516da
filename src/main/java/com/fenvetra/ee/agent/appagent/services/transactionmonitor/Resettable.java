/*
 * The contract for objects whose state reset clears so they can be reused.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** An object that is cleared and reused for the next request. */
public interface Resettable {

    void reset();
}
