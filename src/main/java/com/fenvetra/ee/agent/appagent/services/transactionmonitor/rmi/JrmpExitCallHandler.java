/*
 * Describes a JRMP exit call for the exit call detector: the exit point type is RMI, and the text
 * of the call node's remote reference serves alike as cache key, URL identifying property, display
 * name and URL runtime value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BaseExitCallDetector;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.HashMap;
import java.util.Map;

/** Resolves the backend of a JRMP exit call from the remote reference it goes through. */
class JrmpExitCallHandler extends BaseExitCallDetector {

    JrmpExitCallHandler() {
        super(ExitCallRules.getRmiRule());
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.RMI;
    }

    @Override
    public String getOldFashionedCacheKey(TransactionNode node, Object instance) {
        return url(node);
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object instance, String className, String methodName,
            Object[] params, Throwable thrown, Object returnValue, TransactionNode node) {
        // The one identifying property is the URL, keyed by the enum constant's name "URL".
        Map<String, String> props = new HashMap<String, String>();
        props.put(RMIExitCallConstants.URL.name(), url(node));
        return props;
    }

    @Override
    protected String generateDisplayName(Object instance, String className, String methodName, Object[] params,
            Throwable thrown, Object returnValue, TransactionNode node, Map<String, String> allProps,
            Map<String, String> identifyingProps) {
        return url(node);
    }

    @Override
    public String getRuntimeValue(ExitPointProperty property, TransactionNode node, Object instance) {
        // Only the URL property has a runtime value; any other property name gives null.
        return RMIExitCallConstants.URL.name().equals(property.getName()) ? url(node) : null;
    }

    /**
     * A node that is not a JrmpExitState gives null; a JrmpExitState whose reference is null gives
     * the text "null", since String.valueOf never returns null.
     */
    private static String url(TransactionNode node) {
        return node instanceof JrmpExitState ? String.valueOf(((JrmpExitState) node).getRemoteRef()) : null;
    }
}
