/*
 * Supplies the method-name suffixes of discovered POJO entry points, and these are always empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Collection;
import java.util.Collections;

/** The names a discovered POJO entry point adds after its target's name. */
public final class MethodNames {

    /**
     * Private, because only the static method is used.
     */
    private MethodNames() {
    }

    /** None: the target's name alone names a discovered entry point. */
    public static Collection<String> targetMethodName() {
        // Collections.emptyList is immutable, so callers cannot add to it.
        return Collections.emptyList();
    }
}
