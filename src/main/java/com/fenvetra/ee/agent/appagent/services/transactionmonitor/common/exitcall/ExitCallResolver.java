/*
 * Names exit calls from transaction context: the resolveName overloads take the context with a
 * growing set of exit-point type, name, detail, index, async, include-self and retry arguments.
 * findContext and isRegistered work from a header value, and isValidChain checks a list of
 * caller-chain entries.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

public interface ExitCallResolver {
    String getName();

    boolean isValidChain(List<CallerChainEntry> entries);

    TransactionContext findContext(String headerValue);

    /**
     * Deprecated overload that takes no index.
     */
    @Deprecated
    String resolveName(TransactionContext transactionContext, TransactionExitPointType exitPointType, String exitPointName, boolean includeSelf);

    String resolveName(TransactionContext transactionContext, TransactionExitPointType exitPointType, String exitPointName, int index, boolean includeSelf);

    /**
     * The widest overload, and the only one that takes an exit-point detail.
     */
    String resolveName(TransactionContext transactionContext, TransactionExitPointType exitPointType, String exitPointName, String exitPointDetail, int index, boolean asyncExec, boolean includeSelf, boolean retry);

    String resolveName(TransactionContext transactionContext, TransactionExitPointType exitPointType, String exitPointName, int index, boolean asyncExec, boolean includeSelf);

    String resolveName(TransactionContext transactionContext);

    String resolveName(TransactionContext transactionContext, TransactionExitPointType exitPointType, String exitPointName, int index, boolean asyncExec, boolean includeSelf, boolean retry);

    boolean isRegistered(String headerValue);
}
