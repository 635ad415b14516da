/*
 * Adapts ExitCallResolver calls onto static ExitCallCorrelator helpers that build, parse and check
 * correlation headers for a transaction's exit calls. The short resolveName forms read the
 * exit-point type, name and locality from the context's current exit node and pass them on to the
 * longer forms. The remaining overloads hand their arguments straight to a matching correlator
 * method. A null context yields the empty correlation header. Several boolean checks are thin
 * aliases of one another.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

public class ExitCallNaming implements ExitCallResolver
{
    public String resolveName(final TransactionContext context) {
        // For a non-null context, includeSelf is derived as true exactly when the current exit
        // node is not local; getCurrentExitNode must then be non-null.
        if (context != null) {
            return resolveName(context, context.getCurrentExitNode().getExitPointType(), context.getCurrentExitNode().getExitPointName(), !context.getCurrentExitNode().isLocal());
        }
        return getDefaultName();
    }

    public String resolveName(final TransactionContext context, final boolean asyncExec) {
        if (context == null) {
            return getDefaultName();
        }
        // Goes to the five-argument overload, which takes its index from the context's exit-call
        // sequence.
        return resolveName(context, context.getCurrentExitNode().getExitPointType(), context.getCurrentExitNode().getExitPointName(), asyncExec, !context.getCurrentExitNode().isLocal());
    }

    public String resolveName(TransactionContext context, TransactionExitPointType exitPointType, String exitPointName,
            boolean asyncExec, boolean includeSelf)
    {
        // The index comes from context.getExitCallSequence(), so context must not be null here,
        // unlike the one- and two-argument forms that guard against it.
        return ExitCallCorrelator.exitPointHeaderExtended(context, exitPointType, exitPointName, context.getExitCallSequence(), false, asyncExec, includeSelf);
    }

    @Deprecated
    public String resolveName(TransactionContext context, TransactionExitPointType exitPointType, String exitPointName, boolean includeSelf)
    {
        return ExitCallCorrelator.exitPointHeader(context, exitPointType, exitPointName, includeSelf);
    }

    public String resolveName(TransactionContext context, TransactionExitPointType exitPointType, String exitPointName, int index, boolean includeSelf)
    {
        // Unlike the overload above, the caller supplies the index, so headers for positions other
        // than the current exit-call sequence can be built.
        return ExitCallCorrelator.exitPointHeaderAt(context, exitPointType, exitPointName, index, includeSelf);
    }

    public String resolveName(TransactionContext context, TransactionExitPointType exitPointType, String exitPointName, int index, boolean asyncExec, boolean includeSelf)
    {
        return ExitCallCorrelator.exitPointHeaderFlagged(context, exitPointType, exitPointName, index, asyncExec, includeSelf);
    }

    public String resolveName(TransactionContext context, TransactionExitPointType exitPointType, String exitPointName, int index, boolean asyncExec, boolean includeSelf, boolean retry)
    {
        return ExitCallCorrelator.exitPointHeaderExtended(context, exitPointType, exitPointName, index, asyncExec, includeSelf, retry);
    }

    public String resolveName(TransactionContext context, TransactionExitPointType exitPointType, String exitPointName, String exitPointDetail, int index, boolean asyncExec, boolean includeSelf)
    {
        // exitPointDetail is passed on unchanged beside the name; these two overloads differ only
        // in the trailing retry flag.
        return ExitCallCorrelator.exitPointHeaderNamed(context, exitPointType, exitPointName, exitPointDetail, index, asyncExec, includeSelf);
    }

    public String resolveName(TransactionContext context, TransactionExitPointType exitPointType, String exitPointName, String exitPointDetail, int index, boolean asyncExec, boolean includeSelf, boolean retry)
    {
        return ExitCallCorrelator.exitPointHeaderNamedExtended(context, exitPointType, exitPointName, exitPointDetail, index, asyncExec, includeSelf, retry);
    }

    public String getDefaultName()
    {
        // getName returns this same value, so the resolver's name equals the empty correlation
        // header.
        return ExitCallCorrelator.emptyCorrelationHeader();
    }

    public boolean validateEntries(List<CallerChainEntry> entries)
    {
        // Returns true when the chain is over the limit, which means "valid" reads as the negation
        // of this result.
        return ExitCallCorrelator.isOverLimit(entries);
    }

    public  TransactionContext findContext(String headerVal)
    {
        // Turns an incoming header value back into a TransactionContext using the correlator's own
        // parsing.
        return ExitCallCorrelator.transactionFromHeader(headerVal);
    }

    public boolean isExcluded(String headerVal)
    {
        // isRegistered returns this same result unchanged.
        return ExitCallCorrelator.processIncomingHeader(headerVal);
    }

    public String getName()
    {
        return getDefaultName();
    }

    public boolean isValidChain(List<CallerChainEntry> entries)
    {
        // For example, a chain that ExitCallCorrelator.isOverLimit reports as over the limit gives
        // false here, and any other chain gives true.
        return !validateEntries(entries);
    }

    public boolean isRegistered(String headerVal)
    {
        return isExcluded(headerVal);
    }
}
