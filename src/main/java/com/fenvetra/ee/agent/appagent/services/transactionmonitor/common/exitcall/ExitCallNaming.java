package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

public class ExitCallNaming implements ExitCallResolver
{
    public String resolveName(final TransactionContext2 context) {
        if (context != null) {
            return resolveName(context, context.getExitPoint().getExitPointType(), context.getExitPoint().getExitPointName(), context.getExitPoint().isIncludeSelf());
        }
        return getDefaultName();
    }

    public String resolveName(final TransactionContext2 context, final boolean asyncExec) {
        if (context == null) {
            return getDefaultName();
        }
        return resolveName(context, context.getExitPoint().getExitPointType(), context.getExitPoint().getExitPointName(), asyncExec, context.getExitPoint().isIncludeSelf());
    }

    public String resolveName(TransactionContext2 context, TransactionExitPointType exitPointType, String exitPointName,
            boolean asyncExec, boolean includeSelf)
    {
        return ExitCallCorrelator.exitPointHeaderExtended(context, exitPointType, exitPointName, context.getExitCallIndex(), false, asyncExec, includeSelf);
    }

    @Deprecated
    public String resolveName(TransactionContext2 context, TransactionExitPointType exitPointType, String exitPointName, boolean includeSelf)
    {
        return ExitCallCorrelator.exitPointHeader(context, exitPointType, exitPointName, includeSelf);
    }

    public String resolveName(TransactionContext2 context, TransactionExitPointType exitPointType, String exitPointName, int index, boolean includeSelf)
    {
        return ExitCallCorrelator.exitPointHeaderAt(context, exitPointType, exitPointName, index, includeSelf);
    }

    public String resolveName(TransactionContext2 context, TransactionExitPointType exitPointType, String exitPointName, int index, boolean asyncExec, boolean includeSelf)
    {
        return ExitCallCorrelator.exitPointHeaderFlagged(context, exitPointType, exitPointName, index, asyncExec, includeSelf);
    }

    public String resolveName(TransactionContext2 context, TransactionExitPointType exitPointType, String exitPointName, int index, boolean asyncExec, boolean includeSelf, boolean retry)
    {
        return ExitCallCorrelator.exitPointHeaderExtended(context, exitPointType, exitPointName, index, asyncExec, includeSelf, retry);
    }

    public String resolveName(TransactionContext2 context, TransactionExitPointType exitPointType, String exitPointName, String exitPointDetail, int index, boolean asyncExec, boolean includeSelf)
    {
        return ExitCallCorrelator.exitPointHeaderNamed(context, exitPointType, exitPointName, exitPointDetail, index, asyncExec, includeSelf);
    }

    public String resolveName(TransactionContext2 context, TransactionExitPointType exitPointType, String exitPointName, String exitPointDetail, int index, boolean asyncExec, boolean includeSelf, boolean retry)
    {
        return ExitCallCorrelator.exitPointHeaderNamedExtended(context, exitPointType, exitPointName, exitPointDetail, index, asyncExec, includeSelf, retry);
    }

    public String getDefaultName()
    {
        return ExitCallCorrelator.emptyCorrelationHeader();
    }

    public boolean validateEntries(List<CallerChainEntry> entries)
    {
        return ExitCallCorrelator.isOverLimit(entries);
    }

    public  TransactionContext2 findContext(String headerVal)
    {
        return ExitCallCorrelator.transactionFromHeader(headerVal);
    }

    public boolean isExcluded(String headerVal)
    {
        return ExitCallCorrelator.processIncomingHeader(headerVal);
    }
}
