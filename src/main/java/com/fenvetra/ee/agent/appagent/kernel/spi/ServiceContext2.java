package com.fenvetra.ee.agent.appagent.kernel.spi;

import java.lang.instrument.Instrumentation;

/**
 * The service context as the services read it; the kernel is reached under several names.
 */
public interface ServiceContext2 extends ServiceContext {

    IKernel getAgentContext();

    IKernel getConfiguration();

    IKernel getAgentServices();

    Instrumentation getInstrumentation();
}
