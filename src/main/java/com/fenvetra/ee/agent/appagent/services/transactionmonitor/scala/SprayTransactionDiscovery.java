/*
 * Adds no behavior of its own: it passes the agent context to the servlet discovery and inherits
 * everything else.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionDiscovery;

/** Discovers the business transactions of the requests of the Scala HTTP server as those of servlets are. */
class SprayTransactionDiscovery extends ServletTransactionDiscovery {

    SprayTransactionDiscovery(AgentContext agentContext) {
        super(agentContext);
    }
}
