/*
 * Connects the web socket exit point to the monitor's configuration and instrumentation: configure
 * passes the discovery rules to the WebSocketExitCall singleton, start registers the pointcuts
 * through ExternalCallInstrumentation, and getName reports the WEBSOCKET type name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ExitCallConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.ArrayList;
import java.util.List;

/** The web socket exit point service: hands the backend rules to {@link WebSocketExitCall} and installs its interceptors. */
public class WebSocketExitPoint extends AbstractTransactionService {

    @Override
    public void configure(ExitCallConfiguration configuration, boolean firstTime) {
        // The list is presized to the rule count, so copying never grows it.
        List<BackendDiscoveryRule> rules = new ArrayList<BackendDiscoveryRule>(configuration.getRules().size());
        for (BackendDiscoveryRule rule : configuration.getRules()) {
            // Each rule has applyIdentityOptions called on it before it is copied, so
            // WebSocketExitCall only ever receives rules after that call.
            rule.applyIdentityOptions();
            rules.add(rule);
        }
        // firstTime is passed through unchanged.
        WebSocketExitCall.getInstance().configure(rules, firstTime);
    }

    @Override
    public void start(InstrumentationContext context, SnapshotService2 snapshotService) {
        new ExternalCallInstrumentation(context).registerPointcuts();
    }

    @Override
    protected String getName() {
        return TransactionExitPointType.WEBSOCKET.name();
    }
}
