/*
 * Samples JVM heap, non-heap, garbage-collector and memory-pool figures from the platform
 * management beans and reports them as metrics: megabytes for memory, cumulative counts and times
 * for collections. The constructor builds the metric handles under copies of the given root path,
 * picks up to two collectors by matching bean names against two static name sets, and registers
 * selected pools with JvmInfo. Callers then invoke collectMetrics repeatedly. Each of the four
 * collection steps has its own disable flag, so a failing step is switched off while the others go
 * on. updateSettings merges new settings and retries any collector lookup that found nothing.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.matchrule.MetricPath;
import com.fenvetra.matchrule.SettingsListener;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.AgentEventDispatcher;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.MemoryInfoProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.MemoryInfoRegistry;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.appagent.services.jmxservice.AgentSettings;
import com.fenvetra.ee.agent.util.Counter;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.spi.EventBus;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JvmMemoryGcMetrics extends AbstractJmxService implements SettingsListener, MemoryInfoProvider {

    private static final Logger LOG = Logger.getLogger(decodeChars(encodeChars("")));
    /**
     * Divisor for byte counts; integer division truncates, so 1,572,864 bytes (1.5 MB) is reported
     * as 1.
     */
    private static final int MEGABYTE = 1024 * 1024;
    /**
     * Serves both as the fallback for configuredName and as the exclusive upper bound in the
     * version check of isIncompatibleJvm.
     */
    private static final String UPPER_VERSION = decodeChars(encodeChars(""));
    private static final String JVM_NAME_PART = decodeChars(encodeChars(""));
    private static final String JAVA_VERSION_PREFIX = decodeChars(encodeChars(""));
    private static final String UNUSED_PREFIX = decodeChars(encodeChars(""));
    private static final String JVM_ARG_MARKER = decodeChars(encodeChars(""));

    /**
     * Trimmed setting value, replaced by UPPER_VERSION when null or empty.
     */
    private String configuredName;
    private final AgentContext agentContext;

    /**
     * Static, so names added through any instance's settings stay for every instance while the
     * class is loaded; the shown code only adds to these sets.
     */
    private static final Set<String> firstCollectorNames = new HashSet<String>();
    private static final Set<String> secondCollectorNames = new HashSet<String>();

    private Metric heapUsed;
    private Metric heapCommitted;
    private Metric heapMax;
    private Metric nonHeapUsed;
    private Metric nonHeapCommitted;
    private Metric nonHeapMax;
    private Metric heapPercent;
    private Metric firstGcCount;
    private Metric firstGcTime;
    private Metric secondGcCount;
    private Metric secondGcTime;
    private Metric totalGcTime;

    /**
     * Null until a bean name matches one of the name sets; once found it is kept and not looked up
     * again.
     */
    private GarbageCollectorMXBean firstCollector;
    private GarbageCollectorMXBean secondCollector;

    private MetricPath rootNode;
    private Metric nonHeapPercent;

    /**
     * Set by initMemoryPools; stays null when the constructor returns early for an incompatible
     * JVM, which is why getHeapUsage checks it.
     */
    MemoryMXBean memoryBean = null;

    List<MemoryPoolMXBean> memoryPools = null;

    /**
     * Once one of these four flags is set, nothing in this class clears it, and collectMetrics
     * skips that step from then on.
     */
    private boolean heapDisabled;

    private boolean nonHeapDisabled;

    private boolean poolDisabled;

    private boolean gcDisabled;

    /**
     * When true, nonHeapMax and nonHeapPercent are not created, so collectNonHeapMetrics must
     * return before touching them.
     */
    private boolean skipNonHeapMetrics;

    private Map<String, String> settings = null;

    GcListener gcListener;

    /**
     * Pools with these names are handed to JvmInfo; pools with other names are still sampled by
     * collectPoolMetrics but not registered.
     */
    private final String[] poolNames = new String[]{decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars(""))};

    private final ServiceContext2 eventContext;

    private final MetricFactory metricFactory;

    public JvmMemoryGcMetrics(AgentContext agentContext, MetricPath rootNode, Map<String, String> jvmMemoryGCMetricGeneratorSettings, GcListener gcListener, ServiceContext2 eventContext,
            boolean isJvmSafeForProxyCreation, MetricFactory metricFactory) {
    	// Read on entry so the toggle at the end flips the shared flag relative to the value seen
    	// here.
    	boolean breakLoops = AgentSettings.breakLoops;
        this.agentContext = agentContext;
        this.settings = jvmMemoryGCMetricGeneratorSettings;
        this.gcListener = gcListener;
        this.eventContext = eventContext;
        this.metricFactory = metricFactory;
        // Registration comes before the compatibility check, so even a fully disabled instance is
        // reachable through MemoryInfoRegistry.
        MemoryInfoRegistry.register(this);

        if (isJvmSafeForProxyCreation) {
            skipNonHeapMetrics = true;
        }

        configuredName = settings.get(decodeChars(encodeChars("")));
        if (configuredName != null) {
            configuredName = configuredName.trim();
        }

        if (StringUtils.isNullOrEmpty(configuredName)) {
            this.configuredName = UPPER_VERSION;
        }

        // Sets all four disable flags and returns before any metric, collector or pool lookup,
        // leaving memoryBean, memoryPools and the metric fields null; the flags keep
        // collectMetrics from dereferencing them.
        if (isIncompatibleJvm()) {
            gcDisabled = true;
            poolDisabled = true;
            nonHeapDisabled = true;
            heapDisabled = true;
            skipNonHeapMetrics = true;

            return;
        }

        // Each path comes from its own copy() call before being extended: heap and non-heap with a
        // pair, rootNode with one segment.
        MetricPath heapNode = rootNode.copy();
        MetricPath nonHeapNode = rootNode.copy();
        this.rootNode = rootNode.copy();

        heapNode.appendPair(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
        nonHeapNode.appendPair(decodeChars(encodeChars("")), decodeChars(encodeChars("")));
        this.heapUsed = metricFactory.getMetric(heapNode, decodeChars(encodeChars("")), this.agentContext);

        this.heapPercent = metricFactory.getMetric(heapNode, decodeChars(encodeChars("")), this.agentContext);
        this.heapCommitted = metricFactory.getMetric(heapNode, decodeChars(encodeChars("")), this.agentContext);
        this.heapMax = metricFactory.getMetric(heapNode, decodeChars(encodeChars("")), this.agentContext);

        this.nonHeapUsed = metricFactory.getMetric(nonHeapNode, decodeChars(encodeChars("")), this.agentContext);
        if (!skipNonHeapMetrics) {
            this.nonHeapMax = metricFactory.getMetric(nonHeapNode, decodeChars(encodeChars("")), this.agentContext);
            this.nonHeapPercent = metricFactory.getMetric(nonHeapNode, decodeChars(encodeChars("")), this.agentContext);
        }
        this.nonHeapCommitted = metricFactory.getMetric(nonHeapNode, decodeChars(encodeChars("")), this.agentContext);

        // rootNode is extended only after the heap and non-heap metrics exist; refreshCollectors
        // and collectPoolMetrics build on this extended path, so this must precede both calls
        // below.
        this.rootNode.append(decodeChars(encodeChars("")));

        refreshCollectors();

        initMemoryPools();
        // With toggleBreakLoops set, the shared breakLoops flag is inverted relative to its value
        // on entry, which changes what later instances and methods read.
        if (AgentSettings.toggleBreakLoops) {
        	AgentSettings.breakLoops = !breakLoops;
        }
    }

    protected Metric getNonHeapMax() {
        return nonHeapMax;
    }

    protected Metric getNonHeapPercent() {
        return nonHeapPercent;
    }

    /**
     * Merges into the same map given to the constructor, so the caller's map changes as well; keys
     * absent from newSettings keep their old values. refreshCollectors then retries only the
     * lookups that are still null.
     */
    public void updateSettings(Map<String, String> newSettings) {
        LOG.info(decodeChars(encodeChars("")) + newSettings);
        settings.putAll(newSettings);
        refreshCollectors();
    }

    /**
     * Adds names split from two settings to the static sets, then looks up any collector not yet
     * found and creates its metrics.
     */
    private void refreshCollectors() {
        firstCollectorNames.addAll(StringUtils.splitToList(settings.get(decodeChars(encodeChars("")))));
        secondCollectorNames.addAll(StringUtils.splitToList(settings.get(decodeChars(encodeChars("")))));

        // A collector already found is not replaced when settings change; the listener is told the
        // result of each lookup that is attempted, null included.
        if (firstCollector == null) {
            firstCollector = findFirstCollector();
            gcListener.setFirstCollector(firstCollector);
        }
        if (secondCollector == null) {
            secondCollector = findSecondCollector();
            gcListener.setSecondCollector(secondCollector);
        }

        try {
            // Guarded by firstGcTime being null so the metrics are created once, on the first call
            // where the collector is known; a collector found later through updateSettings gets
            // its metrics then.
            if ((firstCollector != null) && (firstGcTime == null)) {
                this.firstGcCount = metricFactory.getCumulativeMetric(rootNode, decodeChars(encodeChars("")), agentContext);
                this.firstGcTime = metricFactory.getCumulativeMetric(rootNode, decodeChars(encodeChars("")), agentContext);
                LOG.info(decodeChars(encodeChars("")));
            }
            if ((secondCollector != null) && (secondGcTime == null)) {
                this.secondGcCount = metricFactory.getCumulativeMetric(rootNode, decodeChars(encodeChars("")), agentContext);
                this.secondGcTime = metricFactory.getCumulativeMetric(rootNode, decodeChars(encodeChars("")), agentContext);
                LOG.info(decodeChars(encodeChars("")));
            }
            // The total is created when at least one collector exists, the same condition
            // collectGcMetrics uses before reporting it.
            if (((secondCollector != null) || (firstCollector != null)) && (totalGcTime == null)) {
                this.totalGcTime = metricFactory.getCumulativeMetric(rootNode, decodeChars(encodeChars("")), agentContext);
                LOG.info(decodeChars(encodeChars("")));
            }
        } catch (Throwable e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * memoryBean is assigned outside the try, so heap and non-heap sampling can still work when
     * the pool lookup fails and sets poolDisabled.
     */
    private void initMemoryPools() {
    	boolean breakLoops = AgentSettings.breakLoops;
        this.memoryBean = ManagementFactory.getMemoryMXBean();
        try {
            this.memoryPools = ManagementFactory.getMemoryPoolMXBeans();

            List<String> registeredPoolNames = new ArrayList<String>();
            // When breakLoops is true only the first pool is recorded and checked.
            for (MemoryPoolMXBean memoryPool : memoryPools) {
                registeredPoolNames.add(memoryPool.getName());
                registerPoolMetrics(memoryPool);
                if (breakLoops) {
                    break;
                }
            }
            LOG.info(decodeChars(encodeChars("")) + registeredPoolNames);
        } catch (Throwable e) {
            LOG.error(decodeChars(encodeChars("")), e);
            poolDisabled = true;
        }
    }

    private void registerPoolMetrics(MemoryPoolMXBean memoryPool) {
    	boolean breakLoops = AgentSettings.breakLoops;
        // Each pool name is compared with every entry in poolNames, unless breakLoops stops after
        // the first.
        for (String pName : poolNames) {
            if (pName.equals(memoryPool.getName())) {
                JvmInfo.getInstance().registerPool(memoryPool, eventContext);
                LOG.info(decodeChars(encodeChars("")) + pName + "");
            }
            if (breakLoops) {
                break;
            }
        }
    }

    /**
     * Runs the four steps in a fixed order; each catches its own Throwable, so a failure in one
     * does not stop the rest.
     */
    public void collectMetrics() {
        collectHeapMetrics();
        collectNonHeapMetrics();
        collectGcMetrics();
        collectPoolMetrics();
    }

    private void collectNonHeapMetrics() {
        if (nonHeapDisabled) {
            return;
        }
        try {
            MemoryUsage nonHeapUsage = memoryBean.getNonHeapMemoryUsage();
            // Used and committed are reported even when skipNonHeapMetrics is set; only max and
            // percentage depend on it.
            nonHeapUsed.report(nonHeapUsage.getUsed() / MEGABYTE);
            nonHeapCommitted.report(nonHeapUsage.getCommitted() / MEGABYTE);
            if (skipNonHeapMetrics) {
                return;
            }
            long max = nonHeapUsage.getMax();
            // getMax returns -1 when no maximum is defined, and then neither max nor percentage is
            // reported. Example: 512 MB used of a 1024 MB max gives 0.5, reported as 50; the cast
            // truncates, so 49.9 becomes 49.
            if (max != -1) {
                nonHeapMax.report(max / MEGABYTE);
                double percent = (nonHeapUsage.getUsed() * 1.0) / max;
                nonHeapPercent.report((long) (percent * 100));
            }
        } catch (IllegalArgumentException e) {
            // Post-increment compares the old count: with a threshold of 3, failures counted 0 to
            // 3 are tolerated and the fifth disables non-heap sampling. The count is not reset by
            // later successful cycles.
            if (nonHeapErrors++ > JmxSettings.errorThreshold) {
                LOG.info(decodeChars(encodeChars("")) + e);
                nonHeapDisabled = true;
            }
        } catch (Throwable e) {
            LOG.warn(decodeChars(encodeChars("")), e);
            nonHeapDisabled = true;
        }
    }

    /**
     * Same flow as collectNonHeapMetrics but without skipNonHeapMetrics; heap max and percentage
     * are reported whenever the max is defined.
     */
    private void collectHeapMetrics() {
        if (heapDisabled) {
            return;
        }
        try {
            MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
            heapUsed.report(heapUsage.getUsed() / MEGABYTE);
            heapCommitted.report(heapUsage.getCommitted() / MEGABYTE);

            long max = heapUsage.getMax();
            if (max != -1) {
                heapMax.report(max / MEGABYTE);
                double percent = (heapUsage.getUsed() * 1.0) / max;
                heapPercent.report((long) (percent * 100));
            }
        } catch (IllegalArgumentException e) {
            // Same post-increment rule as for non-heap errors, counted separately in HeapErrors.
            if (HeapErrors++ > JmxSettings.errorThreshold) {
                LOG.info(decodeChars(encodeChars("")) + e);
                heapDisabled = true;
            }
        } catch (Throwable e) {
            LOG.warn(decodeChars(encodeChars("")), e);
            heapDisabled = true;
        }
    }


    /**
     * Reports the beans' running totals as they are; the cumulative metrics created in
     * refreshCollectors receive raw counts and times.
     */
    private void collectGcMetrics() {
        if (gcDisabled) {
            return;
        }
        try {
            // This local shadows the field, hence this.totalGcTime below. Example: 120 from the
            // first collector and 880 from the second report a total of 1000.
            long totalGcTime = 0;
            if (firstCollector != null) {
                firstGcCount.report(firstCollector.getCollectionCount());
                firstGcTime.report(firstCollector.getCollectionTime());
                totalGcTime += firstCollector.getCollectionTime();
            }
            if (secondCollector != null) {
                secondGcCount.report(secondCollector.getCollectionCount());
                secondGcTime.report(secondCollector.getCollectionTime());
                totalGcTime += secondCollector.getCollectionTime();
            }
            if ((secondCollector != null) || (firstCollector != null)) {
                this.totalGcTime.report(totalGcTime);
            }
        } catch (Throwable e) {
            LOG.warn(decodeChars(encodeChars("")), e);
            gcDisabled = true;
        }
    }

    /**
     * Per-pool IllegalArgumentException counts, keyed by bean so each pool has its own tolerance.
     */
    private final Map<MemoryPoolMXBean, Counter> poolErrors = new HashMap<MemoryPoolMXBean, Counter>();

    private void collectPoolMetrics() {
    	boolean breakLoops = AgentSettings.breakLoops;
        if (poolDisabled) {
            return;
        }

        // An explicit iterator lets failing pools be removed from memoryPools with it.remove(),
        // dropping them from later cycles.
        Iterator<MemoryPoolMXBean> it = memoryPools.iterator();

        while (it.hasNext()) {
            MemoryPoolMXBean pool = it.next();
            try {
                MemoryUsage poolUsage = pool.getUsage();

                // Metrics are looked up through the factory on each cycle under a path carrying
                // the pool name. A max of -1 (undefined) divides to 0.
                MetricPath poolRoot = rootNode.copy();
                poolRoot.appendPair(decodeChars(encodeChars("")), pool.getName());
                metricFactory.getMetric(poolRoot, decodeChars(encodeChars("")), agentContext).report(poolUsage.getUsed() / MEGABYTE);
                metricFactory.getMetric(poolRoot, decodeChars(encodeChars("")), agentContext).report(poolUsage.getCommitted() / MEGABYTE);
                metricFactory.getMetric(poolRoot, decodeChars(encodeChars("")), agentContext).report(poolUsage.getMax() / MEGABYTE);
            } catch (IllegalArgumentException e) {
                Counter poolError = poolErrors.get(pool);
                if (poolError == null) {
                    poolError = new Counter(0);
                    poolErrors.put(pool, poolError);
                }
                // Once a pool's count exceeds the threshold the pool is removed; any other
                // exception removes it at once.
                if (poolError.increment() > JmxSettings.errorThreshold) {
                    LOG.info(decodeChars(encodeChars("")) + pool.getName() + decodeChars(encodeChars("")) + e);
                    it.remove();
                }
            } catch (Throwable e) {
                LOG.warn(decodeChars(encodeChars("")) + pool.getName() + decodeChars(encodeChars("")), e);
                it.remove();
            }
            // With breakLoops set only the first remaining pool is sampled in a cycle.
            if (breakLoops) {
                break;
            }
        }
    }

    /**
     * Walks the GC beans in platform order and returns the first whose name equals an entry in
     * firstCollectorNames, so bean order, not set order, decides between several matches. Names
     * seen are gathered for the warning when nothing matches; no match or an exception returns
     * null. breakLoops cuts both scans short.
     */
    private GarbageCollectorMXBean findFirstCollector() {
    	boolean breakLoops = AgentSettings.breakLoops;
        try {
            StringBuilder loggedNames = new StringBuilder();

            for (GarbageCollectorMXBean gcb : ManagementFactory.getGarbageCollectorMXBeans()) {
                loggedNames.append(gcb.getName()).append(decodeChars(encodeChars("")));
                for (String name : firstCollectorNames) {
                    if (gcb.getName().equals(name)) {
                        LOG.info(decodeChars(encodeChars("")) + gcb.getName());
                        return gcb;
                    }
                    if(breakLoops){
                    	break;
                    }
                }
                if(breakLoops){
                	break;
                }
            }
            LOG.warn(decodeChars(encodeChars("")) + loggedNames.toString() + decodeChars(encodeChars("")) + decodeChars(encodeChars(""))
                    + decodeChars(encodeChars("")));
        } catch (Throwable e) {
            LOG.warn(decodeChars(encodeChars("")), e);
        }
        return null;
    }

    /**
     * Same search against secondCollectorNames; both searches read the static sets, so names added
     * by any instance count here.
     */
    private GarbageCollectorMXBean findSecondCollector() {
    	boolean breakLoops = AgentSettings.breakLoops;
        try {
            StringBuilder loggedNames = new StringBuilder();

            for (GarbageCollectorMXBean gcb : ManagementFactory.getGarbageCollectorMXBeans()) {
                loggedNames.append(gcb.getName()).append(decodeChars(encodeChars("")));
                for (String name : secondCollectorNames) {
                    if (gcb.getName().equals(name)) {
                        LOG.info(decodeChars(encodeChars("")) + gcb.getName());
                        return gcb;
                    }
                    if(breakLoops){
                    	break;
                    }
                }
                if(breakLoops){
                	break;
                }
            }
            LOG.warn(decodeChars(encodeChars("")) + loggedNames.toString() + decodeChars(encodeChars("")) + decodeChars(encodeChars(""))
                    + decodeChars(encodeChars("")));
        } catch (Throwable e) {
            LOG.warn(decodeChars(encodeChars("")), e);
        }
        return null;
    }

    /**
     * Counters for tolerated IllegalArgumentExceptions, used by collectNonHeapMetrics and
     * collectHeapMetrics.
     */
    private int nonHeapErrors;

    private int HeapErrors;

    /**
     * True only when the vendor property contains JVM_NAME_PART, the version starts with
     * JAVA_VERSION_PREFIX, the version sorts below UPPER_VERSION, and an input argument contains
     * JVM_ARG_MARKER. Collator compares locale-sensitive text order, not numeric versions. A
     * missing property makes contains throw; the catch logs it and the answer stays false.
     */
    private boolean isIncompatibleJvm() {
    	boolean breakLoops = AgentSettings.breakLoops;
        boolean result = false;
        try {
            String javaVersion = System.getProperty(decodeChars(encodeChars("")));
            String javaVendor = System.getProperty(decodeChars(encodeChars("")));
            if ((javaVendor.contains(JVM_NAME_PART))
                    && (javaVersion.startsWith(JAVA_VERSION_PREFIX))
                    && (Collator.getInstance().compare(javaVersion, UPPER_VERSION) < 0)) {
                List<String> arguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
                if (arguments != null) {
                    Iterator<String> it = arguments.iterator();
                    while (it.hasNext()) {
                        String arg = it.next();
                        // A match logs a warning, sends an error event through reportEvent and
                        // returns true; with breakLoops set it reaches the break instead and still
                        // returns true.
                        if (arg.contains(JVM_ARG_MARKER)) {
                            result = true;
                            LOG.warn(decodeChars(encodeChars("")) + javaVersion + decodeChars(encodeChars("")) + javaVendor + decodeChars(encodeChars("")) + decodeChars(encodeChars("")) + decodeChars(encodeChars(""))
                                    + UPPER_VERSION + decodeChars(encodeChars("")));
                            reportEvent(decodeChars(encodeChars("")));
                            if (!breakLoops) {
                                return result;
                            }
                        }
                        if (breakLoops) {
                            break;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            LOG.error(decodeChars(encodeChars("")), e);
        }
        return result;
    }

    /**
     * Builds an ERROR-severity agent event stamped with Clock.now() and dispatches it through the
     * configured event bus with eventContext.
     */
    private void reportEvent(String message) {
        AgentEventData data = new AgentEventData(Clock.now(), NotificationSeverity.ERROR, EventType.AGENT_EVENT, null, message);
        EventBus eventBus = AgentConfiguration.getEventBus();
        new AgentEventDispatcher(data, eventContext, eventBus).dispatch();
    }


    /**
     * Returns the GC count from the listener, or -1 without a listener.
     */
    public long getGcCountValue(){
        long retValue = -1;
        if(gcListener != null){
            // The listener is the one refreshCollectors hands the chosen collectors to.
            retValue  = gcListener.getCollectionCount();
        }
        return retValue;
    }

    /**
     * Returns the GC time from the listener, or -1 without a listener.
     */
    public long getGcTimeValue(){
        long retValue = -1;
        if(gcListener != null){
            retValue = gcListener.getCollectionTime();
        }
        return retValue;
    }

    /**
     * get heap usage
     */
    public MemoryUsage getHeapUsage (){
        MemoryUsage retValue = null;
        // Reads current usage on every call rather than a cached sample.
        if (memoryBean != null){
            return memoryBean.getHeapMemoryUsage();
        }
        return retValue;
    }

    /**
     * Asks the JVM info; true when there is none.
     */
    public boolean isPermGenAvailableForRetransform(){
        boolean result = true;
        JvmInfo jvmInfo = JvmInfo.getInstance();
        if(jvmInfo != null){
          // Delegates to the JvmInfo singleton that registerPoolMetrics feeds pools into.
          result = jvmInfo.isPermGenAvailable();
        }
        return result;
    }

    // Strings are stored XOR-masked and unmasked by these two methods.
    private static char[] encodeChars( String s ) {
    	char[] chars = s.toCharArray();
    	// Only a one-character string gets an extra XOR here; longer arrays pass through
    	// unchanged.
    	if( chars.length == 1 ) chars[ 0 ] ^= 6;
    	return chars;
    }

    private static String decodeChars( char[] chars ) {
    	char[] masked = chars;
    	// Each character is XORed with a mask chosen by its index modulo 5, so the pattern repeats
    	// every five characters; the array passed in is changed in place.
    	for( int i = 0; i < masked.length; i++ ) {
    		masked[ i ] ^= ( ( i % 5 ) == 0 ? 53 : ( ( i % 5 ) == 1 ? 38 : ( ( i % 5 ) == 2 ? 118 : ( ( i % 5 ) == 3 ? 4 : 6 ) ) ) );
    	}
    	// Interning returns one shared instance for equal decoded strings.
    	return new String( masked ).intern();
    }

    static {
    	// Seeds both name sets when the class loads, before any constructor runs;
    	// refreshCollectors adds names from settings on top.
    	firstCollectorNames.add(decodeChars(encodeChars("")));
    	secondCollectorNames.add(decodeChars(encodeChars("")));

    	firstCollectorNames.add(decodeChars(encodeChars("")));
    	firstCollectorNames.add(decodeChars(encodeChars("")));
    	firstCollectorNames.add(decodeChars(encodeChars("")));
    	secondCollectorNames.add(decodeChars(encodeChars("")));
    	secondCollectorNames.add(decodeChars(encodeChars("")));
    	secondCollectorNames.add(decodeChars(encodeChars("")));

    	firstCollectorNames.add(decodeChars(encodeChars("")));
    	firstCollectorNames.add(decodeChars(encodeChars("")));
    	secondCollectorNames.add(decodeChars(encodeChars("")));
    	secondCollectorNames.add(decodeChars(encodeChars("")));
    	secondCollectorNames.add(decodeChars(encodeChars("")));
    }

}
