/*
 * record writes the report at INFO to a log4j logger named after this class, so that logger's
 * level decides whether reports appear.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Where a diagnostics task records what it collected: the agent's log.
 */
public class TransactionContinuationInterceptor {

    private static final Logger LOG = Logger.getLogger(TransactionContinuationInterceptor.class.getName());

    void record(String report) {
        LOG.info(report);
    }
}
