/*
 * Exit call detector for queue sends that keys, names and fills every property from the exit call
 * node's label. One shared instance is created with the generic exit call rule and is reconfigured
 * through update() as backend discovery rules arrive. The protected constructor lets a subclass
 * such as SnsExitCallHandler hold its own instance with the same behaviour.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BaseExitCallDetector;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;
import java.util.Map;

/**
 * Names the backend of a queue message sent: the exit call node's label (the queue the message goes to) identifies
 * it and names it, under the backend discovery rules the queue monitor is configured with.
 */
public class SqsBackendRegistry extends BaseExitCallDetector {

    private static final SqsBackendRegistry instance = new SqsBackendRegistry();

    public static SqsBackendRegistry getInstance() {
        return instance;
    }

    protected SqsBackendRegistry() {
        super(ExitCallRules.getGenericRule());
    }

    /**
     * Passes the rules and the initial flag straight to the base detector's configure().
     */
    public void update(List<BackendDiscoveryRule> rules, boolean initial) {
        configure(rules, initial);
    }

    @Override
    public String getOldFashionedCacheKey(TransactionNode node, Object target) {
        // A null node gives a null key; otherwise, two calls with the same label yield the same
        // key.
        return node == null ? null : node.getLabel();
    }

    @Override
    protected String generateDisplayName(Object target, String className, String methodName, Object[] args,
                                         Throwable thrown, Object returnValue, TransactionNode node,
                                         Map<String, String> identifyingProperties, Map<String, String> otherProperties) {
        return node == null ? null : node.getLabel();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object target, String className, String methodName,
                                                                Object[] args, Throwable thrown, Object returnValue,
                                                                TransactionNode node) throws Exception {
        // Unlike the key and display name methods, this one reads the node without a null check,
        // so it needs a non-null node.
        return collectProperties(createValueArray(), node.getSnapshot(), node, target);
    }

    @Override
    public String getRuntimeValue(ExitPointProperty property, TransactionNode node, Object target) {
        // Every property gets the label, whichever property is asked for.
        return node.getLabel();
    }
}
