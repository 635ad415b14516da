package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * Takes the match points of a changed servlet match point configuration; the servlet entry point hands them on.
 */
public interface MatchPointConfigListener {

    void applyMatchPoints(TransactionMatchPointConfig config);
}
