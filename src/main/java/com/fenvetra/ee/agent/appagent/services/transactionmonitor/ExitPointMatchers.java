/*
 * Supplies a shared pass-through exit point matcher.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/** The exit point matchers that need no configuration. */
public final class ExitPointMatchers {

    /**
     * One stateless instance is enough, so every caller gets the same object. It matches any type
     * and name, is always enabled, and returns the original name unchanged, null included.
     */
    private static final ExitPointMatcher DEFAULT = new ExitPointMatcher() {
        public String resolveName(TransactionExitPointType exitPointType, String originalName) {
            return originalName;
        }

        public boolean matches(TransactionExitPointType exitPointType, String originalName) {
            return true;
        }

        public boolean isEnabled() {
            return true;
        }
    };

    private ExitPointMatchers() {
    }

    /** Takes every exit point and keeps the name it was called by. */
    public static ExitPointMatcher defaultFilter() {
        return DEFAULT;
    }
}
