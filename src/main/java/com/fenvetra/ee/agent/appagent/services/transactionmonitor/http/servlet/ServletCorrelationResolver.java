/*
 * Takes the logger from the caller instead of holding one, so an implementation reports into the
 * caller's log.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.util.org.apache.log4j.Logger;

/** Reads from a servlet request the key under which its HTTP errors are correlated. */
public interface ServletCorrelationResolver {

    String resolveCorrelationKey(Logger logger, Object request);
}
