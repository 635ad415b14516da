/*
 * A single static check that treats ThreadDeath and InterruptedException, subclasses included, as
 * not worth reporting, and every other throwable as reportable.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** Tells the failures of an interceptor worth an error in the log from those of a thread being stopped. */
final class ThrowableFilter {

    private ThrowableFilter() {
    }

    static boolean isReportable(Throwable t) {
        return !(t instanceof ThreadDeath) && !(t instanceof InterruptedException);
    }
}
