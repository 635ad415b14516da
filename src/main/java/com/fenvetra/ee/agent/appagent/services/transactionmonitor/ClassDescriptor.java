package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

public interface ClassDescriptor {

    boolean isExcluded();

    Class<?> getTarget();
}
