/*
 * Static helper that returns the key's name only once the key is resolved and null otherwise; a
 * null key throws.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** The name of the backend an exit call was resolved to, when the call's key carries one. */
final class ExitCallNameResolver {

    private ExitCallNameResolver() {
    }

    static String resolve(TransactionKey2 key) {
        return key.isResolved() ? key.getName() : null;
    }
}
