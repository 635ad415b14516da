/*
 * Maps resolveKey to doExecute and buildProperties to buildIdentifyingProperties, passing results
 * and exceptions through; the display name is left to AbstractExitCallDetector. isNodeProperty is
 * declared for subclasses but not called in this class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionKey2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;

import java.util.Map;

/** An exit call detector of an intercepted call whose subclasses resolve the key and properties under their names. */
public abstract class ExitCallInterceptor extends AbstractExitCallDetector {

    protected ExitCallInterceptor() {
    }

    /**
     * Hands the call's execution environment to the base class.
     */
    protected ExitCallInterceptor(MethodExecutionEnvironment environment) {
        super(environment);
    }

    /** Whether the call's backend is resolved per node. */
    public abstract boolean isNodeProperty();

    public abstract TransactionKey2 doExecute();

    /**
     * Exceptions are not caught here; they leave buildProperties unchanged.
     */
    protected abstract Map<String, String> buildIdentifyingProperties(TransactionNode node) throws Exception;

    @Override
    public TransactionKey2 resolveKey() {
        return doExecute();
    }

    @Override
    protected Map<String, String> buildProperties(TransactionNode node) throws Exception {
        return buildIdentifyingProperties(node);
    }
}
