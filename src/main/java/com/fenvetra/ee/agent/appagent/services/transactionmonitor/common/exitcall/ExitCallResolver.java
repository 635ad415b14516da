package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

public interface ExitCallResolver {
    String getName();

    boolean isValidChain(List<CallerChainEntry> list);

    TransactionContext findContext(String str);

    @Deprecated
    String resolveName(TransactionContext transactionContext, TransactionExitPointType transactionExitPointType, String str, boolean z);

    String resolveName(TransactionContext transactionContext, TransactionExitPointType transactionExitPointType, String str, int i, boolean z);

    String resolveName(TransactionContext transactionContext, TransactionExitPointType transactionExitPointType, String str, String str2, int i, boolean z, boolean z2, boolean z3);

    String resolveName(TransactionContext transactionContext, TransactionExitPointType transactionExitPointType, String str, int i, boolean z, boolean z2);

    String resolveName(TransactionContext transactionContext);

    String resolveName(TransactionContext transactionContext, TransactionExitPointType transactionExitPointType, String str, int i, boolean z, boolean z2, boolean z3);

    boolean isRegistered(String str);
}
