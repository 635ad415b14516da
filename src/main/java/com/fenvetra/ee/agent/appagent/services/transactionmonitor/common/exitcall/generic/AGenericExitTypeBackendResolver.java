/*
 * Detector bound to one generic exit-point delegate. Its rule comes from ExitCallRules for the
 * delegate's type string, its exit point type is always CUSTOM, and its subtype is that same
 * string. Cache keys and display names are delegated to the exit call when it is an
 * AGenericTypeCurrentExitCall; otherwise null is returned. Display names make a round trip:
 * generateDisplayName calls the exit call, which calls back into generateUserFriendlyNameWrapper,
 * which builds the name from the exit point definition's identity values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic;

import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BaseExitCallDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallRules;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Map;

public abstract class AGenericExitTypeBackendResolver extends BaseExitCallDetector implements DoNotObfuscate {
    private final AGenericExitPointDelegate exitPointDelegate;

    public AGenericExitTypeBackendResolver(AGenericExitPointDelegate exitPointDelegate) {
        // The delegate calls this constructor while its own field initializer runs, so
        // getGenericExitPointType is invoked on a partially constructed delegate.
        super(ExitCallRules.getRule(exitPointDelegate.getGenericExitPointType()));
        this.exitPointDelegate = exitPointDelegate;
    }

    @Override
    public String getOldFashionedCacheKey(TransactionNode exitCall, Object target) {
        // instanceof is false for null, so a null node or any other node type yields a null key.
        if(exitCall != null &&
           exitCall instanceof AGenericTypeCurrentExitCall) {
            return ((AGenericTypeCurrentExitCall)exitCall).getOldFashionedCacheKey(target);
        }
        return null;
    }

    @Override
    protected String generateDisplayName(Object      target,
                                         String      targetClass,
                                         String      methodName,
                                         Object[]    args,
                                         Throwable   throwable,
                                         Object      returnValue,
                                         TransactionNode exitCall,
                                         Map<String, String>    identifyingProperties,
                                         Map<String, String>    otherProperties) {
        if(exitCall != null &&
           exitCall instanceof AGenericTypeCurrentExitCall) {
            // Passes this resolver as the detector; the exit call casts it back in order to call
            // generateUserFriendlyNameWrapper.
            return ((AGenericTypeCurrentExitCall)exitCall).generateDisplayName(this,
                                                                              target,
                                                                              targetClass,
                                                                              methodName,
                                                                              args,
                                                                              throwable,
                                                                              returnValue,
                                                                              identifyingProperties,
                                                                              otherProperties);
        }
        return null;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected String getExitPointSubtype() {
        return exitPointDelegate.getGenericExitPointType();
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object target,
                                                String targetClass,
                                                String methodName,
                                                Object[] args,
                                                Throwable throwable,
                                                Object returnValue,
                                                TransactionNode transactionNode) throws Exception {
        // Properties are collected from a fresh value array and the node's snapshot.
        // transactionNode must be non-null, and any exception raised during collection propagates
        // to the caller.
        return collectProperties(createValueArray(),
                                 transactionNode.getSnapshot(),
                                 transactionNode,
                                 target);
    }

    /**
     * Public entry point for AGenericTypeCurrentExitCall. optionPrefix is null unless the exit
     * call overrides getOptionPrefix, and exitCall must be non-null because its snapshot is read.
     */
    public String generateUserFriendlyNameWrapper(Map<String,String> identifyingProperties, String[] optionPrefix, TransactionNode exitCall) {
        return buildDisplayName(getExitPointDefinition().getIdentityValues(),
                                optionPrefix,
                                identifyingProperties,
                                exitCall.getSnapshot());
    }
}
