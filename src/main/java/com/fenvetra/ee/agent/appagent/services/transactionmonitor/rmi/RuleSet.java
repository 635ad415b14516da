/*
 * A name plus a mutable list of interceptor bindings, reached through static accessors; the owner
 * and parent given to the constructor are not kept.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

import java.util.ArrayList;
import java.util.List;

/** A named group of interceptor bindings that the RMI rules install in one instrumentation session. */
final class RuleSet {

    private final String name;
    private final List<InterceptorBinding> bindings = new ArrayList<InterceptorBinding>();

    RuleSet(Object owner, String name, Object parent) {
        this.name = name;
    }

    /**
     * Returns the live list, so callers add bindings to it directly.
     */
    static List<InterceptorBinding> getBindings(RuleSet ruleSet) {
        return ruleSet.bindings;
    }

    static String getName(RuleSet ruleSet) {
        return ruleSet.name;
    }
}
