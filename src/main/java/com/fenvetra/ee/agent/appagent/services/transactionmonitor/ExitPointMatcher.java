/*
 * Contract for deciding whether a named exit point of a given type matches, for resolving the name
 * reported for it, and for reporting whether matching is enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public interface ExitPointMatcher {

    public String resolveName(TransactionExitPointType exitPointType, String originalName);

    public boolean matches(TransactionExitPointType exitPointType, String originalName);

    boolean isEnabled();
}
