/*
 * An entry point handler that matches nothing, whatever context, rule, name or exactness it is
 * asked about.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

/** The handler of an entry type whose calls are named by the entry point itself: no match point rule applies to them. */
public class DefaultEntryPointHandler implements EntryPointHandler
{
    public boolean matches(TransactionContext3 context, IMatchPointRule rule, String name, boolean exact)
    {
        // Always false, so no match point rule ever selects these calls.
        return false;
    }
}
