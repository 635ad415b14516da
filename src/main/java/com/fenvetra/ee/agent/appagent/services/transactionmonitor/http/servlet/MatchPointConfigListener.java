package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

/**
 * Marks the servlet monitor as the taker of the servlet match point configuration, which the servlet entry point
 * hands it.
 */
public interface MatchPointConfigListener {
}
