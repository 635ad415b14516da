/*
 * The same per-thread flag as its parent, with isMarked as another name for isActive.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

/** A flag of the current thread that tells whether the outgoing message was already marked. */
class ExitStateTracker extends EntryStateTracker {

    ExitStateTracker(Boolean initial) {
        super(initial);
    }

    boolean isMarked() {
        return isActive();
    }
}
