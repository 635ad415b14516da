/*
 * Starts and stops the agent kernel for this JVM, and answers questions about the running JVM.
 * initialize records the install folder and agent type, publishes the instance and tells
 * AgentKernel it is initializing. It then builds and starts DefaultAgentKernel, registers a
 * shutdown hook and reports the started configuration channel. shutdown stops services, then
 * configuration watchers, then cleans configuration. The static checks read system properties, and
 * the four IKernel getters all return the same kernel.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.InterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.NodeIdentityResolver;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.Map;

/**
 * The agent in this JVM: creates the kernel on the install folder, starts it and stops it when the JVM ends.
 */
public class JavaAgent {

    public static final String configDirName = DefaultAgentKernel.configDirName;

    /** The folder under the install folder the agent logs into. */
    public static final String LOGS_DIR_NAME = "logs";

    /**
     * Set by initialize before the kernel starts, so getInstance and getRunningInstance return it
     * even if start throws. It is null until initialize runs.
     */
    private static volatile JavaAgent runningInstance;

    private String homeDirectory;
    private AgentType agentType;
    private DefaultAgentKernel kernel;

    /**
     * Creates the kernel on the install folder and starts it: the kernel reads the agent's configuration and starts
     * the services it names.
     */
    public void initialize(String installDir, Instrumentation instrumentation, AgentInitContext context, AgentType type)
            throws StartException {
        this.homeDirectory = installDir;
        this.agentType = type;
        runningInstance = this;
        // Embedded configuration is assumed whenever the install folder has no configuration
        // folder of that name.
        boolean embeddedConfig = !new File(installDir, configDirName).isDirectory();
        // Whether instrumentation is missing is passed as a flag, and the install folder is passed
        // for both folder arguments.
        AgentKernel.getInstance().initializing(this, instrumentation == null, embeddedConfig, type, installDir, installDir);

        kernel = new DefaultAgentKernel(installDir, installDir, null, null, new NodeIdentityResolver(),
                                        context.getAgentArgs());
        kernel.setInstrumentation(instrumentation);
        // For example, an install folder /opt/agent gives /opt/agent/logs on Unix.
        kernel.setLogsDir(installDir + File.separator + LOGS_DIR_NAME);
        // Registered before start, so the hook is in place even if start fails. It reaches this
        // agent through a KernelHolder.
        Runtime.getRuntime().addShutdownHook(new ShutdownThread(new KernelHolder(this)));
        kernel.start();
        // Only reached when start returns normally, so AgentKernel hears of a started channel only
        // after a successful start.
        AgentKernel.getInstance().started(kernel.getConfigManager().getIConfigChannel());
        Logger.getLogger(JavaAgent.class.getName()).info("Agent kernel started, services: "
                                                          + kernel.getLifeCycleManager().getServices().keySet());
    }

    /**
     * Stops the agent's services, then the configuration manager's watchers and the agent's schedulers.
     */
    public void shutdown() {
        // Must follow initialize, because kernel is used without a null check. Services stop
        // before the configuration manager shuts down and before the configuration cleanup.
        AgentKernel.getInstance().shuttingDown();
        if (kernel.getLifeCycleManager() != null) {
            kernel.getLifeCycleManager().stopServices();
        }
        if (kernel.getConfigManager() != null) {
            kernel.getConfigManager().shutdown();
        }
        AgentConfiguration.cleanup();
    }

    public static JavaAgent getInstance() {
        return runningInstance;
    }

    public static JavaAgent getRunningInstance() {
        return runningInstance;
    }

    /**
     * @return true when the agent runs in its own JVM (the proxy) rather than loaded into an application
     */
    public static boolean isStandaloneMode() {
        return AgentKernel.getInstance().isStandaloneMode();
    }

    /**
     * @return the interceptor classes the services registered, by class name
     */
    public static Map<String, Class<?>> getInterceptorClassMap() {
        return InterceptorClassRegistry.getInterceptorClasses();
    }

    /**
     * @return true when the JVM is not of the HotSpot line
     */
    public static boolean isAlternateVm() {
        String vmName = System.getProperty("java.vm.name");
        // A missing property gives false, and so does a name such as "OpenJDK 64-Bit Server VM".
        return vmName != null && !vmName.contains("HotSpot") && !vmName.contains("OpenJDK");
    }

    /**
     * @return true when the JVM reports the process CPU time in units of 100 nanoseconds (the alternate JVMs on
     * Windows)
     */
    public static boolean hasScaledCpuTime() {
        // A backslash separator means a Windows file system.
        return isAlternateVm() && java.io.File.separatorChar == '\\';
    }

    public static boolean isBeforeRuntime7() {
        // Plain string comparison: "1.6" gives true, while "11" gives false because '1' sorts
        // after '.'.
        return System.getProperty("java.specification.version").compareTo("1.7") < 0;
    }

    /**
     * @return true when this agent hosts agents of other kinds (the proxy) instead of being the application's agent
     */
    public boolean isProvider() {
        // Any type other than APP_AGENT counts as a provider.
        return agentType != AgentType.APP_AGENT;
    }

    public void updateNodeName(String nodeName) {
        // The name goes to both the kernel and AgentKernel, so they stay in step.
        kernel.setNodeDirName(nodeName);
        AgentKernel.getInstance().setNodeName(nodeName);
    }

    public String getHomeDirectory() {
        return homeDirectory;
    }

    /**
     * getKernel, getConfiguration, getServiceManager and getServices all return this same kernel.
     */
    public IKernel getKernel() {
        return kernel;
    }

    public IKernel getConfiguration() {
        return kernel;
    }

    public IKernel getServiceManager() {
        return kernel;
    }

    public IKernel getServices() {
        return kernel;
    }
}
