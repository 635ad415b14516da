/*
 * Adapter that routes the detector's three hooks to differently named abstract methods: resolveKey
 * calls createExitCall, buildProperties calls collectExitCallParams, and buildDisplayName calls
 * resolveDisplayName, each passing arguments and result through unchanged. Subclasses implement
 * only those three methods and can use createKey to make a key from a display name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionKey2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;

import java.util.Map;

/** An exit call detector whose subclasses build the call's key, properties and name under their own names. */
public abstract class AbstractExitCallHandler extends AbstractExitCallDetector {

    protected AbstractExitCallHandler(MethodExecutionEnvironment environment) {
        super(environment);
    }

    public abstract TransactionKey2 createExitCall();

    protected abstract Map<String, String> collectExitCallParams(TransactionNode node) throws Exception;

    protected abstract String resolveDisplayName(Map<String, String> identifyingProperties,
                                                 Map<String, String> excludedProperties);

    /**
     * Delegates straight to the inherited buildKey, so subclasses get a key built exactly as the
     * detector builds one.
     */
    protected TransactionKey2 createKey(String displayName) {
        return buildKey(displayName);
    }

    @Override
    public TransactionKey2 resolveKey() {
        return createExitCall();
    }

    @Override
    protected Map<String, String> buildProperties(TransactionNode node) throws Exception {
        // Any exception thrown while collecting parameters propagates unchanged to the caller.
        return collectExitCallParams(node);
    }

    @Override
    protected String buildDisplayName(Map<String, String> identifyingProperties,
                                      Map<String, String> excludedProperties) {
        return resolveDisplayName(identifyingProperties, excludedProperties);
    }
}
