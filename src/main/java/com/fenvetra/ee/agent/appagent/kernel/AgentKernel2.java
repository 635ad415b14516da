/*
 * Acts as the context object handed to services. It finds other services by type, returns the
 * kernel under several accessor names, and supplies the JVM instrumentation and the
 * configuration's scheduler. The config service and the event publisher are attached by package
 * code after construction, so their getters return null until then. One object implements several
 * interfaces with the same methods, which is why many getters return the same value.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernelServices;
import com.fenvetra.ee.agent.appagent.kernel.spi.KernelServiceContext;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.spi.Scheduler;

import java.lang.instrument.Instrumentation;
import java.util.function.Supplier;

/**
 * The context the kernel gives each service it starts: the kernel, the started services and the JVM's
 * instrumentation.
 */
public class AgentKernel2 implements AgentContext, KernelServiceContext, IKernelServices {
    private final ObjectArrayConverter services;
    private final Instrumentation instrumentation;
    private final DefaultAgentKernel kernel;
    /**
     * Fully qualified because the imported spi AgentContext has the same simple name; this is the
     * package's own AgentContext type.
     */
    private com.fenvetra.ee.agent.appagent.kernel.AgentContext configService;
    /**
     * This is the imported spi AgentKernel type, not the kernel-state class of this package.
     * AgentEventDispatcher reads it to find the publisher for its events.
     */
    private AgentKernel eventPublisher;
    private final KernelCommonServices commonServices = new KernelCommonServices(this);

    public AgentKernel2(ObjectArrayConverter services, Instrumentation instrumentation, DefaultAgentKernel kernel) {
        this.services = services;
        this.instrumentation = instrumentation;
        this.kernel = kernel;
    }

    void setConfigService(com.fenvetra.ee.agent.appagent.kernel.AgentContext configService) {
        this.configService = configService;
    }

    void setEventPublisher(AgentKernel eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    public AgentKernel getEventPublisher() {
        return eventPublisher;
    }

    /**
     * @return the scheduler the kernel's own tasks run on
     */
    Scheduler getExecutor() {
        // Asked of the configuration on every call rather than stored, so callers get whichever
        // scheduler the configuration holds at that moment.
        return AgentConfiguration.getScheduler();
    }

    public Scheduler getScheduler() {
        return getExecutor();
    }

    public com.fenvetra.ee.agent.appagent.kernel.AgentContext getKernelContext() {
        return configService;
    }

    public IKernel getEnvironment() {
        return kernel;
    }

    public AgentService getService(Class<?> type) {
        return services.find(type);
    }

    public IKernel getKernel() {
        return kernel;
    }

    public IKernel getAgentContext() {
        return kernel;
    }

    public IKernel getConfiguration() {
        return kernel;
    }

    public IKernel getAgentServices() {
        return kernel;
    }

    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    public Scheduler getRuntime() {
        return getExecutor();
    }

    public Scheduler getServiceDescriptor() {
        return getExecutor();
    }

    public String getRuntimeDirectory() {
        // Fully qualified to reach the kernel-state singleton, since the simple name AgentKernel
        // in this file refers to the imported spi type.
        return com.fenvetra.ee.agent.appagent.kernel.AgentKernel.getInstance().getRuntimeDirectory();
    }

    public Supplier<CommonServices> getCommonServicesProvider() {
        return commonServices;
    }
}
