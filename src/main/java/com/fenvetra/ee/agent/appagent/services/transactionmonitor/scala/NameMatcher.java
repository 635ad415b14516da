/*
 * A filter that is always active and accepts an entry whose name, as read by TransactionReflector,
 * equals the given name ignoring case.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.util.org.apache.log4j.Logger;

/** Accepts the named entries (headers, parameters) whose name is the given one. */
final class NameMatcher implements InterceptionFilter<Object> {
    private final String name;

    NameMatcher(String name) {
        this.name = name;
    }

    public boolean matches(Logger log, Object entry) {
        // A null entry or null name never matches; for example, the name "Host" accepts an entry
        // named "host".
        return entry != null && name != null && name.equalsIgnoreCase(TransactionReflector.getNameString(log, entry));
    }

    public boolean isActive() {
        return true;
    }

    @Override
    public String toString() {
        return name;
    }
}
