/*
 * Both overloads look up the current thread's transaction through the agent context and add the
 * rule to it, together with the class name and the status flag. When there is no current
 * transaction, the rule is dropped without a trace.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

/**
 * Hands a servlet rule that can only be decided later (on the response status, or on the request's payload) to
 * the transaction of the current thread, which matches it again once the request has that data.
 */
final class DeferredMatchHandler {

    private DeferredMatchHandler() {
    }

    static void register(AgentContext agentContext, ServletMatchRule rule, String className,
            boolean statusCheckRequired) {
        TransactionContext context = agentContext.getCurrentTransaction();
        if (context != null) {
            // With no request data of its own, the rule is tied to the request handler the
            // transaction already holds.
            context.addServletRule(rule, className, statusCheckRequired, context.getRequestHandler());
        }
    }

    static void register(AgentContext agentContext, ServletMatchRule rule, String className,
            boolean statusCheckRequired, HttpRequestData requestData) {
        TransactionContext context = agentContext.getCurrentTransaction();
        if (context != null) {
            // Here the caller's request data is attached in place of the transaction's own
            // handler.
            context.addServletRule(rule, className, statusCheckRequired, requestData);
        }
    }
}
