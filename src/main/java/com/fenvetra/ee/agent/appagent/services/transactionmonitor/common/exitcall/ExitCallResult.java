package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;

public interface ExitCallResult {
    boolean isEnabled();

    void handleExitCall(Object obj, String str, String str2, Object[] objArr, Throwable th, Object obj2, TransactionSnapshotContext transactionSnapshotContext, TransactionNode transactionNode);
}
