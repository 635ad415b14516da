package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public interface ErrorSubsystem {

    default void onTransactionMonitorHotDisable() {
    }

    default void onTransactionMonitorHotEnable() {
    }
}
