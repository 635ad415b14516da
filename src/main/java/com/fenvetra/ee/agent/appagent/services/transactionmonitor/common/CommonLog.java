/*
 * Holds one log4j logger, named after this holder class and shared by package helpers; it cannot
 * be instantiated.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.util.org.apache.log4j.Logger;

/** The logger the transaction monitor's helpers without one of their own write to. */
final class CommonLog {

    static final Logger logger = Logger.getLogger(CommonLog.class);

    private CommonLog() {
    }
}
