/*
 * Renames the three hooks of AbstractExitCallDetector: resolveKey calls buildExitCall,
 * buildProperties calls collectProperties and buildDisplayName calls resolveExitPointName, each
 * passing arguments and result through unchanged. It holds no state of its own, so a subclass
 * implements only the renamed methods.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionKey2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;

import java.util.Map;

/** An exit call detector whose subclasses build the call's key, properties and name under their own names. */
public abstract class ExitCallDetector extends AbstractExitCallDetector {

    protected ExitCallDetector() {
    }

    /**
     * The environment goes to the base class; the no-argument constructor leaves it at the base
     * class's default.
     */
    protected ExitCallDetector(MethodExecutionEnvironment environment) {
        super(environment);
    }

    public abstract TransactionKey2 buildExitCall();

    /**
     * Exceptions thrown here leave buildProperties unchanged, reaching whatever called it.
     */
    protected abstract Map<String, String> collectProperties(TransactionNode node) throws Exception;

    protected abstract String resolveExitPointName(Map<String, String> identifyingProperties,
                                                   Map<String, String> excludedProperties);

    @Override
    public TransactionKey2 resolveKey() {
        return buildExitCall();
    }

    @Override
    protected Map<String, String> buildProperties(TransactionNode node) throws Exception {
        return collectProperties(node);
    }

    @Override
    protected String buildDisplayName(Map<String, String> identifyingProperties,
                                      Map<String, String> excludedProperties) {
        return resolveExitPointName(identifyingProperties, excludedProperties);
    }
}
