/*
 * Logs a single info message the first time notifyDisabled is called, however many callers or
 * threads reach it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/** Tells once that backends are not named while backend naming is switched off. */
final class BackendNamingSupport {

    private static final Logger logger = Logger.getLogger(BackendNamingSupport.class.getName());

    private static final AtomicBoolean notified = new AtomicBoolean();

    private BackendNamingSupport() {
    }

    static void notifyDisabled() {
        // compareAndSet lets exactly one thread flip the flag from false to true; every later call
        // finds it true and skips logging.
        if (notified.compareAndSet(false, true)) {
            logger.info("backend naming is disabled: exit calls get the fallback backend name");
        }
    }
}
