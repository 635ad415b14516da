/*
 * Single-method contract that decides, one rule at a time, whether a context's entry point call
 * matches, with the name and the exact flag passed through.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

/** Tells whether the entry point call of a context matches a match point rule of its entry point type. */
public interface EntryPointHandler {

    boolean matches(TransactionContext3 context, IMatchPointRule rule, String name, boolean exact);
}
