package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public interface ExitPointProperty {

    String getName();

    String getSeparator();
}
