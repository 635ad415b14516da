package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.KernelServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.MemoryStatsProvider;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricHandle;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.matchrule.MetricNode;
import com.fenvetra.matchrule.MetricSource;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Collects JVM-level metrics: thread count, class loading counts and process CPU time.
 * Memory and GC metrics are delegated to {@link JvmMemoryGcMetrics}.
 */
public class JvmMetricsCollector implements JmxServiceApi, MetricSource, JmxCollector {

    /**
     * Logger object handler.
     */
    public static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));

    /**
     * Collection of messages for use by this class.
     */
    private static final String[] messages = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))
    };

    /**
     * Handler for class metrics.
     */
    private ClassLoadingMXBean classLoadingBean = null;

    /**
     * Handler for thread metrics.
     */
    private ThreadMXBean threadBean = null;

    /**
     * Operating system bean used for the processor count and CPU time.
     */
    private OperatingSystemMXBean osBean = null;

    /**
     * Process CPU time accessor, looked up reflectively on the operating system bean.
     */
    private java.lang.reflect.Method processCpuTimeMethod = null;

    /**
     * Listener notified of each CPU time reading.
     */
    private final GcListener cpuListener;

    /**
     * Number of available processors.
     */
    private int processorCount = 0;

    /**
     * Metric holder for total process thread count.
     */
    private final MetricHandle threadCountMetric;

    /**
     * Metric holder for total class counts.
     */
    private final MetricHandle totalLoadedClassesMetric;

    /**
     * Metric holder for currently-loaded class count.
     */
    private final MetricHandle loadedClassesMetric;

    /**
     * Metric holder for process CPU time in milliseconds.
     */
    private final MetricHandle cpuTimeMetric;

    /**
     * Agent context for metric operations.
     */
    private final AgentContext agentContext;

    /**
     * Strategy for CPU time calculations.
     */
    private CpuTimeStrategy cpuStrategy;

    /**
     * Factory for creating and registering metrics.
     */
    private final MetricFactory metricFactory;

    /**
     * JMX bean for system runtime values.
     */
    private RuntimeMXBean runtimeBean;

    /**
     * Indicates if CPU time metrics could not be calculated.
     */
    private boolean cpuUnavailable;

    /**
     * Indicates if the agent failed to collect application thread counts. Set to true on failure to reduce log clutter.
     */
    private boolean threadCountFailed;

    /**
     * Indicates if the agent failed to collect application class metrics. Set to true on failure to reduce log clutter.
     */
    private boolean classCountFailed;

    /**
     * The kernel reference.
     */
    private final ServiceContext2 kernel;

    /**
     * Memory and GC metrics.
     */
    private final JvmMemoryGcMetrics configuration;

    /**
     * Gets the current number of loaded classes.
     *
     * @return The number of currently loaded classes.
     */
    public int getLoadedClassCount() {
        return classLoadingBean != null ? classLoadingBean.getLoadedClassCount() : (int) 0;
    }

    /**
     * Creates the metrics and initializes the JMX beans.
     *
     * @param agentCtx         Target agent context.
     * @param args             Service arguments, passed to the memory and GC metrics.
     * @param cpuEventListener Listener notified of CPU time readings.
     * @param clAgentContext   Service context of the kernel.
     * @param jmxInitDelay     Flag passed to the memory and GC metrics.
     */
    public JvmMetricsCollector(AgentContext agentCtx, Map<String, String> args, GcListener cpuEventListener,
                               KernelServiceContext clAgentContext, boolean jmxInitDelay) {
        boolean sBoot = AgentFlags.controlFlag != 0;

        agentContext = agentCtx;
        cpuListener = cpuEventListener;
        kernel = clAgentContext;

        // Create the metric handle tree.
        MetricNode root = new MetricNode(messages[11]);

        MetricNode baseTree = root.createChild();

        // Initialize the MetricFactory
        metricFactory = new MetricFactory();

        // Initialize the configuration for memory and GC metrics.
        configuration = new JvmMemoryGcMetrics(cpuEventListener == null ? agentCtx : agentCtx, root, args, cpuEventListener, clAgentContext,
                jmxInitDelay, metricFactory);

        baseTree.addSegment(messages[13]);

        // Initialize thread count metrics
        threadCountMetric = metricFactory.createMetric(baseTree, messages[9], agentCtx);

        // Add the sub-tree for class loading statistics
        MetricNode classTree = root.createChild();
        classTree.addSegment(messages[8]);
        totalLoadedClassesMetric = metricFactory.createMetric(classTree, messages[10], agentCtx);
        loadedClassesMetric = metricFactory.createMetric(classTree, messages[14], agentCtx);

        // Initialize CPU time metric
        cpuTimeMetric = metricFactory.createTopLevelMetric(messages[12], agentCtx);

        initMetrics();
        if (sBoot) AgentFlags.toggleState = !AgentFlags.toggleState;
    }

    /**
     * Create the appropriate CPU time strategy based on JVM environment.
     *
     * @return The appropriate CpuTimeStrategy implementation
     */
    private CpuTimeStrategy createStrategy() {
        if (JavaAgent.isAlternateVm() && JavaAgent.hasScaledCpuTime()) {
            return new BasicCpuTimeStrategy();
        } else {
            return new LocalPojoEntryPoint(agentContext, metricFactory, processorCount);
        }
    }

    /**
     * Update the configuration.
     *
     * @param args New arguments (as a map) for the service.
     */
    public void propertiesChanged(Map<String, String> args) {
        configuration.updateConfig(args);
    }

    /**
     * Looks up the JMX beans, the CPU time strategy and the process CPU time accessor.
     */
    private void initMetrics() {
        // Initialize the class loading bean
        classLoadingBean = ManagementFactory.getClassLoadingMXBean();

        // Initialize the runtime bean
        runtimeBean = ManagementFactory.getRuntimeMXBean();

        // Initialize the thread bean
        threadBean = ManagementFactory.getThreadMXBean();

        // Initialize the OS bean
        osBean = ManagementFactory.getOperatingSystemMXBean();

        processorCount = osBean.getAvailableProcessors();
        logger.info(messages[3] + processorCount);

        // Initialize the appropriate strategy for CPU time calculations
        cpuStrategy = createStrategy();

        // The CPU metric is marked unavailable if the accessor cannot be found.
        try {

            processCpuTimeMethod = osBean.getClass().getMethod(messages[5], com.fenvetra.ee.agent.util.reflect.ReflectConstants.NO_PARAMETER_TYPES);
            processCpuTimeMethod.setAccessible(true);

        } catch (NoSuchMethodException e) {

            logger.info(messages[6] + System.getProperty(messages[4]));
            cpuUnavailable = true;

        }

        logger.debug(messages[7]);
    }

    /**
     * Collect thread, class loading, CPU time and memory metrics once the config channel is initialized.
     */
    public void collect() {
        if (!kernel.getKernel()
                .getConfigManager().getIConfigChannel().isInitialized()) {
            return;
        }
        collectThreadCount();
        collectClassCounts();
        collectCpuTime();

        configuration.collect();
        if (logger.isTraceEnabled()) logger.trace(messages[1]);
    }

    /**
     * Reads the process CPU time through reflection and reports it in milliseconds.
     * Stops trying after the first failure.
     */
    private void collectCpuTime() {

        if (cpuUnavailable) return;

        try {

            long cpuNanoSecs = (Long) processCpuTimeMethod.invoke(osBean);

            // Some runtimes report the value in units of 100 nanoseconds.
            if (JavaAgent.hasScaledCpuTime()) {

                cpuNanoSecs *= 100;

            }

            int cpuTimeMillis = (int) (cpuNanoSecs / 1_000_000);
            cpuTimeMetric.report(cpuTimeMillis);

            // Add the CPU time to the strategy for processing
            cpuStrategy.record(runtimeBean.getUptime(), cpuNanoSecs);

            cpuListener.cpuTimeUpdated(cpuTimeMillis);

        } catch (Throwable t) {

            logger.warn(messages[2], t);
            cpuUnavailable = true;

        }

    }

    /**
     * Collect the total and loaded class counts.
     */
    private void collectClassCounts() {

        if (classCountFailed) return;

        try {

            totalLoadedClassesMetric.report(classLoadingBean.getTotalLoadedClassCount());
            loadedClassesMetric.report(classLoadingBean.getLoadedClassCount());

        } catch (Throwable e) {

            logger.error(messages[0], e);
            classCountFailed = true;

        }
    }

    /**
     * Collect the total thread count for the process.
     */
    private void collectThreadCount() {

        if (threadCountFailed) return;

        try {
            threadCountMetric.report(threadBean.getThreadCount());
        } catch (Throwable t) {
            logger.error(messages[15], t);
            threadCountFailed = true;
        }
    }

    /**
     * Nothing to release.
     */
    public void shutdown() {
    }

    /**
     * Returns the memory and GC metrics.
     *
     * @return the memory statistics provider.
     */
    public MemoryStatsProvider getConfiguration() {
        return configuration;
    }

    /**
     * First step of decoding a stored string.
     *
     * @param encodedText encoded text.
     * @return the text as a char array.
     */
    private static char[] decodeChars(String encodedText) {
        char[] encodedChars = encodedText.toCharArray();

        if (encodedChars.length == 1) {

            encodedChars[0] = (char) (encodedChars[0] ^ '\023');

        }

        return encodedChars;
    }

    /**
     * XOR-decodes the characters with a five-value key.
     *
     * @param encodedChars encoded characters, decoded in place.
     * @return the decoded, interned string.
     */
    private static String decodeString(char[] encodedChars) {
        int cx = encodedChars.length;

        for (int i = 0; cx > i; i++) {

            char xorVal;
            switch (i % 5) {

                case 0:

                    xorVal = (char) 6;
                    break;

                case 1:

                    xorVal = (char) 56;
                    break;

                case 2:

                    xorVal = (char) 67;
                    break;

                case 3:

                    xorVal = (char) 11;
                    break;

                default:

                    xorVal = (char) 19;

            }

            encodedChars[i] = (char) (encodedChars[i] ^ xorVal);

        }

        return new String(encodedChars).intern();
    }
}
