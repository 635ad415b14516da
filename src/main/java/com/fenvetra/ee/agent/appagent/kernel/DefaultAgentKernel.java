/*
 * Boots the agent kernel through a fixed sequence in start(): configuration init, config manager
 * creation, scrubber installation, mode logging, service class loader creation, optional debugger
 * loading, then the AgentKernel3 life-cycle manager, which starts the services, is told the
 * bootstrap state and all-started, and is followed by transaction-interceptor registration.
 * Configuration and life-cycle failures are wrapped in StartException, while debugger failures are
 * only logged. The remaining methods expose directories, the instrumentation, the managers and a
 * lazily created inline communicator. The static logger, flags and message texts are fixed in the
 * static initializer before any instance exists.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.appdynamics.apm.appagent.api.debug.IAgentCommunicator;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentConfig;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigManagerFactory;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ILifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleException;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.configuration.ConfigurationException;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.AgentDebugLogger;
import com.fenvetra.ee.agent.debug.api.AgentCommunicator;
import com.fenvetra.ee.agent.debug.api.AgentDebugger;
import com.fenvetra.ee.agent.resolver.ResolverCallback;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.ScrubberRegistry;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.util.scrub.CompositeScrubber;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.ServiceClassLoader;
import com.fenvetra.ee.util.SystemProperties;
import com.fenvetra.ee.util.TimeFormatter;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.reflect.ClassNameUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.Set;

public class DefaultAgentKernel implements IAgentKernel
{
    /**
     * configDir is installDir, the platform separator and configDirName joined, for example
     * "/opt/agent" then "/" then configDirName on Unix. logsDir is not set here and stays null
     * until setLogsDir, yet start passes it to ConfigManagerFactory.create.
     */
    public DefaultAgentKernel(String installDir, String agentRuntimeDir, String nodeDirName, String agentId, ResolverCallback classResolver, String agentProperties)
    {
        this.installDir = installDir;

        this.agentRuntimeDir = agentRuntimeDir;
        this.nodeDirName = nodeDirName;
        this.agentId = agentId;

        this.configDir = (installDir + File.separator + configDirName);
        this.classResolver = classResolver;
        this.agentProperties = agentProperties;
    }

    public void start()
            throws StartException
    {
        // Logs the agent version and the formatted start time.
        LOG.info(MESSAGES[14] + AgentBootstrap.getAgent().getVersion() + MESSAGES[8] + TimeFormatter.format(AgentIdentity.now()) + MESSAGES[11]);

        // Must run before AgentConfiguration.getCurrent() is read for the config manager.
        AgentConfiguration.init(agentLogger);
        try
        {
            this.configManager = ConfigManagerFactory.create(this.installDir, this.agentRuntimeDir, this.logsDir, this.agentId, AgentConfiguration.getCurrent(), this.classResolver, this.agentProperties);
        }
        catch (ConfigurationException e)
        {
            throw new StartException(MESSAGES[10], e);
        }

        // The scrubbers come from the AgentConfig singleton and are read only after the config
        // manager has been created.
        Set scrubbers = AgentConfig.getInstance().getScrubbers();
        CompositeScrubber scrubber = new CompositeScrubber(scrubbers, agentLogger);
        // Installs one composite over all configured scrubbers.
        ScrubberRegistry.install(agentLogger, scrubber);

        logAgentMode();

        // Must precede the AgentKernel3 construction, which receives agentContext.
        createAgentContext();

        initDebugger();

        // The life-cycle manager gets this kernel, the class-loader context, the config directory
        // and the bootstrap info.
        this.lifeCycleManager = new AgentKernel3(this, this.agentContext, this.configDir, this.configManager.getServiceBootstapInfo());

        if (LOG.isDebugEnabled()) {
            LOG.debug(MESSAGES[9]);
        }
        this.lifeCycleManager.startServices(this.configManager.getServiceBootstapInfo().getServiceNames());
        // The class resolver is optional, and a null one is skipped.
        if (this.classResolver != null) {
            this.classResolver.start();
        }
        try
        {
            if (LOG.isDebugEnabled()) {
                LOG.debug(MESSAGES[13] + this.configManager.getServiceBootstapInfo().getState() + "");
            }
            // The bootstrap state is announced before the config manager is initialized with the
            // life-cycle manager, and the all-started notice and interceptor registration follow
            // only when those steps did not throw.
            this.lifeCycleManager.notifyStateChanged(this.configManager.getServiceBootstapInfo().getState());
            this.configManager.initialize(this.lifeCycleManager);
            this.lifeCycleManager.notifyAllServicesStarted();
            new BciRegistrar().registerTransactionInterceptor();
        }
        catch (LifeCycleException e)
        {
            throw new StartException(MESSAGES[12], e);
        }
        if (LOG.isDebugEnabled())
            LOG.debug(MESSAGES[7]);
    }

    /**
     * Catching Throwable keeps any failure in loading or initializing a debugger from stopping
     * start; it is logged as an error instead.
     */
    private void initDebugger()
    {
        try {
            String debuggerProperty = MESSAGES[4];
            // The debugger class name comes from the system property whose key is MESSAGES[4];
            // when it is absent no debugger is loaded.
            String debuggerClassName = SystemProperties.getProperty(debuggerProperty);
            if (debuggerClassName != null) {
                AgentDebugEventSender.initLogger(new AgentDebugLogger());
                // A class that is not an AgentDebugger fails the cast, which is caught below, and
                // debugger stays null.
                AgentDebugger agentDebugger = (AgentDebugger)ReflectionUtil.newInstance(ReflectionUtil.loadClass(debuggerClassName, true, getClass()));

                this.debugger = agentDebugger;
                this.debugger.init(this);
                LOG.info(MESSAGES[3]);
                if (AgentFlags.state == 0) {
                    return;
                }

            }
            LOG.info(MESSAGES[1]);
        } catch (Throwable e) {
            LOG.error(MESSAGES[2], e);
        }
    }

    public void setInlineAgentCommunicator(IAgentCommunicator communicator)
    {
        this.inlineCommunicator = communicator;
    }

    /**
     * Writes the same mode text to both the log and standard output, choosing MESSAGES[6] when
     * debugEnabled is set.
     */
    private void logAgentMode()
    {
        if (debugEnabled) {
            LOG.info(MESSAGES[6]);
            System.out.println(MESSAGES[6]);
            if (AgentFlags.state == 0) {
                return;
            }

        }
        LOG.info(MESSAGES[5]);
        System.out.println(MESSAGES[5]);
    }

    /**
     * getInstrumentation returns null until this is called.
     */
    public void setInstrumentation(Instrumentation instrumentation)
    {
        this.instrumentation = instrumentation;
    }

    public Instrumentation getInstrumentation()
    {
        return this.instrumentation;
    }

    public ILifeCycleManager getLifeCycleManager()
    {
        return this.lifeCycleManager;
    }

    public IConfigManager getConfigManager() {
        return this.configManager;
    }

    public String getInstallDir()
    {
        return this.installDir;
    }

    public String getLogsDir() {
        return this.logsDir;
    }

    public void setLogsDir(String logsDir) {
        this.logsDir = logsDir;
    }

    public String getAgentRuntimeDir()
    {
        return this.agentRuntimeDir;
    }

    public String getNodeDirName() {
        return this.nodeDirName;
    }

    public void setNodeDirName(String nodeDirName) {
        this.nodeDirName = nodeDirName;
    }

    /**
     * The communicator is created on first use through ClassNameUtil, with the class loader of
     * DefaultAgentKernel, unless one was injected beforehand.
     */
    public IAgentCommunicator getInlineAgentCommunicator()
    {
        if (this.inlineCommunicator == null)
        {
            LOG.info(MESSAGES[0]);
            this.inlineCommunicator = ((IAgentCommunicator)ClassNameUtil.createInstance(ClassNameUtil.classLoaderOf((Object) DefaultAgentKernel.class), AgentCommunicator.class));
        }

        return this.inlineCommunicator;
    }

    public String getAgentId()
    {
        return this.agentId;
    }

    public void setAgentArgs(String agentArgs)
    {
    }

    /**
     * The new service class loader takes this kernel's own class loader as its base.
     */
    private void createAgentContext()
    {
        this.agentContext = new ServiceClassLoader(ClassNameUtil.classLoaderOf(this), agentLogger);
    }

    // Strings are stored XOR-masked and decoded once at class load
    private static char[] toXorChars(String s)
    {
        // Only a one-character input gets an extra XOR with 0x38 before xorDecode; longer and
        // empty inputs pass through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x38;
        }
        return chars;
    }

    private static String xorDecode(char[] chars)
    {
        // Uses the same five-key rotation by index mod 5 as ControllerEventReporter, with
        // different key values.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 45;
                    break;
                default:
                    key = 56;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Used by the constructor to build configDir.
     */
    public static final String configDirName;
    /**
     * Set once at class load by comparing this class's name, as ClassNameUtil reports it, with a
     * decoded constant.
     */
    public static final boolean debugEnabled;
    private static final Logger LOG;
    /**
     * Wraps LOG, so the two write to the same logger.
     */
    private static final AgentLogger agentLogger;
    private Instrumentation instrumentation;
    private String installDir;
    private String logsDir;
    private String agentId;
    private String configDir;
    private String agentRuntimeDir;
    private String nodeDirName;
    private String agentProperties;
    private IConfigManager configManager;
    private AgentKernel3 lifeCycleManager;
    private ServiceClassLoader agentContext;
    /**
     * Stays null unless initDebugger loads and casts a debugger class.
     */
    private AgentDebugger debugger = null;
    private IAgentCommunicator inlineCommunicator = null;

    /**
     * May be null; start checks before calling it.
     */
    private final ResolverCallback classResolver;
    private static final String[] MESSAGES;

    static {
        // Fifteen slots match indices 0 to 14 used across start and its helpers.
        String[] decoded = new String[15];
        configDirName = xorDecode(toXorChars(""));
        decoded[0] = xorDecode(toXorChars(""));
        decoded[1] = xorDecode(toXorChars(""));
        decoded[2] = xorDecode(toXorChars(""));
        decoded[3] = xorDecode(toXorChars(""));
        decoded[4] = xorDecode(toXorChars(""));
        decoded[5] = xorDecode(toXorChars(""));
        decoded[6] = xorDecode(toXorChars(""));
        decoded[7] = xorDecode(toXorChars(""));
        decoded[8] = xorDecode(toXorChars(""));
        decoded[9] = xorDecode(toXorChars(""));
        decoded[10] = xorDecode(toXorChars(""));
        decoded[11] = xorDecode(toXorChars(""));
        decoded[12] = xorDecode(toXorChars(""));
        decoded[13] = xorDecode(toXorChars(""));
        decoded[14] = xorDecode(toXorChars(""));
        MESSAGES = decoded;

        // LOG must exist before agentLogger, which wraps it.
        LOG = Logger.getLogger(xorDecode(toXorChars("")));
        agentLogger = new LoggerAdapter(LOG);

        debugEnabled = ClassNameUtil.getClassName(DefaultAgentKernel.class).equals(xorDecode(toXorChars("")));
    }
}
