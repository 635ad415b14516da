/*
 * Extends the service context with several aliases for the kernel and for the scheduler, plus
 * instrumentation, the runtime folder and the common services; three defaults route back to
 * getKernel.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.spi.Scheduler;

import java.lang.instrument.Instrumentation;
import java.util.function.Supplier;

/**
 * The service context as the services read it; the kernel is reached under several names.
 */
public interface ServiceContext2 extends ServiceContext {

    /**
     * getAgentContext, getConfiguration and getAgentServices all return the kernel type and are
     * further names for it.
     */
    IKernel getAgentContext();

    IKernel getConfiguration();

    IKernel getAgentServices();

    Instrumentation getInstrumentation();

    /**
     * @return the scheduler the service's work runs on (the services read it under both names)
     */
    Scheduler getRuntime();

    /**
     * Second name for the scheduler that getRuntime returns.
     */
    Scheduler getServiceDescriptor();

    /**
     * @return the folder the agent writes its runtime files to
     */
    String getRuntimeDirectory();

    /**
     * @return what gives the common services (event publishing) the kernel offers its services
     */
    Supplier<CommonServices> getCommonServicesProvider();

    /**
     * Returns getKernel, so this alias agrees with the kernel unless an implementation overrides
     * it; AgentContext redeclares it without a body.
     */
    default IKernel getEnvironment() {
        return getKernel();
    }

    /**
     * @return the kernel of the node (the JVM) the agent runs in
     */
    default IKernel getNodeContext() {
        return getKernel();
    }

    /**
     * @return the configuration of the node the agent runs in
     */
    default IConfigManager getNodeConfig() {
        // Goes through getKernel, so it returns the same manager as
        // getKernel().getConfigManager().
        return getKernel().getConfigManager();
    }
}
