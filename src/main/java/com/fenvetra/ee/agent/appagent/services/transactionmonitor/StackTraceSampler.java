/*
 * Turns a stack trace into its distinct call site keys, in the order they first appear.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CallSiteKey;

import java.lang.instrument.Instrumentation;
import java.util.Collection;
import java.util.LinkedHashSet;

/** The distinct call sites of a stack trace, innermost first. */
public final class StackTraceSampler {

    private StackTraceSampler() {
    }

    public static Collection<CallSiteKey> findCallSites(Instrumentation instrumentation, StackTraceElement[] traces) {
        // LinkedHashSet drops repeated sites, as CallSiteKey equality defines them, and keeps
        // trace order; for example, frames A, B, A give A, B.
        Collection<CallSiteKey> callSites = new LinkedHashSet<CallSiteKey>();
        // A null trace array gives an empty collection.
        if (traces != null) {
            for (StackTraceElement trace : traces) {
                callSites.add(new CallSiteKey(trace));
            }
        }
        return callSites;
    }
}
