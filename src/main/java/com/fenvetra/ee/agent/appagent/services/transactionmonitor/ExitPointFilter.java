/*
 * A single predicate over an exit point type and a sub type string; what counts as a match is left
 * to implementations.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Tells whether the exit point of the type and the sub type (or name) is one that a custom typed handler serves.
 */
public interface ExitPointFilter {

    boolean matches(TransactionExitPointType type, String subType);
}
