/*
 * Coordinates hotspot capture for the agent: it registers instrumented methods in a CallRegistry,
 * keeps two sets of excluded transactions, builds call graphs from HotspotCallTracker data and
 * schedules background tasks on the event bus. The order of use is the constructor, then
 * initialize, which creates the CallGraphProcessor, binds the shared interceptor and creates the
 * InfoPointConfigurator, and then start. start and stop both use that configurator, so they fail
 * before initialize. As an observer of SnapshotService4 it copies the hotspot switches into
 * DiagnosticsState and turns the exclusion poller on or off at each settings change. Helper
 * classes in the package reach its collector, registry and counter through static accessors.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.HotspotInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.CallGraphProcessor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService5;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotStore;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotStoreImpl;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.HotspotCallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.AtomicCounter;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.EventBus;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class HotspotSnapshotService implements HotspotListener, Observer { private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));

  /**
   * MAX_DEPTH is not read anywhere in this class. INITIAL_DELAY matches the 20000 ms first delay
   * used when start schedules the snapshot task.
   */
  static final int MAX_DEPTH = 80;
  static final int INITIAL_DELAY = 20000;
  /**
   * One interceptor instance is shared by every service and is bound into both boot registries by
   * bindInterceptors.
   */
  private static final IHotspotInterceptor interceptor = new BoundHotspotInterceptor();

  /**
   * Filled by addExcludedTxn when a tracker sees too many calls, and cleared by pause. It is
   * separate from excludedTxnSet.
   */
  private final Set<Long> excludedTxnIds = CollectionUtils.newSet(new Long[0]);

  private boolean savedEnabled = false;
  /**
   * Filled by setExcludedTxns and checked by isTxnExcluded; reads and writes go through its
   * read/write lock.
   */
  private final LockedLongSet excludedTxnSet = new LockedLongSet();
  private final CallRegistry callRegistry = new CallRegistry(this);
  private InfoPointConfigurator collector;
  private final HotspotConfig hotspotConfig = new HotspotConfig(this);
  EventBus scheduler;
  TxnExclusionRefresher pollingTask;
  ScheduledTask pollingHandle;
  /**
   * Shared nesting counter used by isWithinLimit.
   */
  private final AtomicCounter counter = new BoundedCounter(0);
  private final InstrumentationContext agentConfig;
  private final ServiceContext2 kernelContext;
  /**
   * Volatile so that runStartupTask's once-only check sees the flag across threads.
   */
  private volatile boolean initialized;
  private final SnapshotStore snapshotStore;
  private CallGraphProcessor snapshotTask;
  /**
   * Non-null only while the snapshot task is scheduled; start checks it to avoid scheduling twice.
   */
  private volatile ScheduledTask refreshHandle;
  boolean hasStarted;
  // Encoded message fragments, decoded on class load.
  private static final String[] STRINGS = {
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), xorDecode(toXorChars("")),
    xorDecode(toXorChars(""))
  };

  public HotspotSnapshotService(InstrumentationContext agentConfig, ServiceContext2 kernelContext)
  {
    this.agentConfig = agentConfig;
    this.kernelContext = kernelContext;

    this.scheduler = AgentConfiguration.getEventBus();
    this.snapshotStore = new SnapshotStoreImpl();
    // The poller is set up from the current SQL capture setting before the observer is registered,
    // so later changes arrive through update.
    updatePoller();
    SnapshotService4.addChangeObserver(this);
  }

  public void onData(ConfigData data)
  {
  }

  public String getSnapshotFilePath()
  {
    IConfigurationChannel config = TransactionMonitorService4.getInstance().getConfigurationChannel();
    if ((config != null) && (config.isInitializedAndAgentEnabled())) {
      // Null when the configuration channel is missing or the agent is disabled, so callers must
      // handle no path.
      return this.kernelContext.getRuntimeDirectory() + File.separator + STRINGS[11];
    }
    return null;
  }

  public String getNodeSnapshotPath()
  {
    String prefix = getComponentPrefix();
    IConfigurationChannel config = TransactionMonitorService4.getInstance().getConfigurationChannel();

    // A non-null prefix means getComponentPrefix saw a usable channel, so config is not null here.
    return prefix == null ? null : 
      prefix + 
      config.getComponentNodeName() + 
      STRINGS[13];
  }

  public String getComponentPrefix() {
    IConfigurationChannel config = TransactionMonitorService4.getInstance().getConfigurationChannel();
    if ((config != null) && (config.isInitializedAndAgentEnabled())) {
      return STRINGS[0] + 
        config.getComponentName() + 
        "";
    }

    return null;
  }

  public void startIfEnabled() {
    // The startup check runs at once unless start is deferred and hotspots are disabled; in that
    // case start runs it later.
    if ((DiagnosticsState.enabled) || (!this.agentConfig.isDeferredStart()))
      runStartupTask();
  }

  public void initialize(SnapshotService5 callGraphObserver) {
    this.snapshotTask = new CallGraphProcessor(callGraphObserver, this, this.snapshotStore);
    bindInterceptors();
    this.collector = new InfoPointConfigurator(this.agentConfig, this, this.scheduler);
  }

  public void start() {
    SnapshotClock.start();
    this.collector.start();
    if ((this.refreshHandle == null) && (!AgentKernel.getInstance().isShuttingDown())) {
      // First run after 20 seconds, then every 10 seconds. Nothing is scheduled during kernel
      // shutdown.
      this.refreshHandle = this.scheduler.scheduleWithFixedDelay(this.snapshotTask, 20000L, 10000L, AgentTimeUnit.MILLISECONDS);
    }

    runStartupTask();
    logger.info(STRINGS[14]);
  }

  private void runStartupTask() {
    // The flag is set after the task's first run, so later calls do nothing even if that run
    // rescheduled itself for a retry.
    if (!this.initialized) {
      new StartupCheckTask(this).run();
      this.initialized = true;
    }
  }
  public void stop() {
    this.collector.setStopping(true);
    this.collector.stop();
    // During kernel shutdown the handle, the scheduled task and the store are left as they are;
    // only the collector is stopped.
    if ((this.refreshHandle != null) && (!AgentKernel.getInstance().isShuttingDown())) {
      this.refreshHandle.cancel(false);
      this.refreshHandle = null;
      this.scheduler.remove(this.snapshotTask);
      this.snapshotStore.clear();
    }
    logger.info(STRINGS[12]);
  }

  public boolean isEnabled() {
    return DiagnosticsState.enabled;
  }

  public Set<Long> getExcludedTxns() {
    return this.excludedTxnSet.copyIds();
  }

  public void setExcludedTxns(Set<Long> nonProxyableTxnIds) {
    this.excludedTxnSet.addAll(nonProxyableTxnIds);
  }

  public boolean isTxnExcluded(long id) {
    return (isEnabled()) && (this.excludedTxnSet.contains(id));
  }

  public void registerMethod(String className, String methodName, int txnBTId) {
    // Only zero or negative ids are registered; a positive id is logged and dropped.
    if (txnBTId > 0) {
      logger.warn(STRINGS[5] + className + "" + methodName + STRINGS[3] + txnBTId);

      return;
    }
    // Slash-separated class names are turned into dotted form so lookups by class name agree.
    className = className.replace('/', '.');

    boolean registered = this.callRegistry.register(txnBTId, className, methodName);
    if (logger.isDebugEnabled())
    {
      if (registered) {
        logger.debug(STRINGS[6] + className + "" + methodName + STRINGS[4] + txnBTId + STRINGS[7]);
        if (!AgentFlags.stateLc) {
          return;
        }
      }
      logger.debug(STRINGS[2] + className + "" + methodName + STRINGS[1]);
    }
  }

  public void onMethodEnd(String className, String methodName, int callNodeId)
  {
  }

  public CallGraph buildCallGraph(HotspotCallTracker tracker, SnapshotExitCall[] calls) {
    // A null graph from the tracker, such as an unresolved index, becomes a null result here.
    HotspotCallGraph cg = tracker.buildCallGraph(this.callRegistry, calls);
    if (cg == null) {
      return null;
    }

    CallGraph result = new CallGraph();
    result.setHotspotCallGraph(cg);
    return result;
  }

  public InfoPointConfigurator getCollector() {
    return this.collector;
  }
  public int getRegisteredCount() {
    return this.callRegistry.size();
  }
  public void onHotspotExit(int index)
  {
    // Known methods are passed to the collector; an unknown index is only logged.
    CacheCollection col = this.callRegistry.lookup(index);
    if (col != null) {
      this.collector.addMethodNames(col.className, col.methodName);
      if (!AgentFlags.stateLc) {
        return;
      }
    }
    logger.warn(STRINGS[15] + index);
  }

  public void onHotspotError(int index, short code)
  {
    CacheCollection col = this.callRegistry.lookup(index);
    if (col != null) {
      logger.warn(STRINGS[10] + col.className + "" + col.methodName + STRINGS[9] + code);
      if (!AgentFlags.stateLc) {
        return;
      }
    }
    logger.error(STRINGS[8] + index);
  }

  public boolean isTxnAllowed(long txnId)
  {
    // With hotspots disabled every transaction is allowed.
    if (!isEnabled()) {
      return true;
    }
    return this.excludedTxnIds.contains(Long.valueOf(txnId));
  }
  public void addExcludedTxn(long btId, String txnName) {
    // Set.add returns false for an id already present, so each BT id is logged only once.
    if (this.excludedTxnIds.add(Long.valueOf(btId)))
      logger.warn(STRINGS[17] + btId + STRINGS[16] + txnName + "");
  }

  public void pause()
  {
    // resume restores the value saved by the most recent pause.
    this.savedEnabled = DiagnosticsState.enabled;
    DiagnosticsState.enabled = false;
    this.excludedTxnIds.clear();
    this.collector.clear();
  }

  public void resume() {
    DiagnosticsState.enabled = this.savedEnabled;
  }

  public CacheCollection lookupMethod(String className, String methodName) {
    return this.callRegistry.lookup(className, methodName);
  }
  public CacheCollection lookupIndex(int index) {
    return this.callRegistry.lookup(index);
  }
  public boolean isRegistered(int index, String className, String methodName) {
    // Registers the method despite the name, and returns the registry's answer.
    return this.callRegistry.register(index, className, methodName);
  }

  // Counts the request and gives it back when the nesting limit is exceeded.
  boolean isWithinLimit() {
    boolean isCC = AgentFlags.stateLc;
    boolean within = false;
    int maxCnt = SnapshotService4.getMaxNesting();
    // With a limit of 2, the third concurrent request raises the count to 3, is turned down and
    // decrements back to 2. A limit of zero or less means no limit, and the count is not given
    // back.
    int currCnt = this.counter.increment();
    if (maxCnt > 0) {
      if (currCnt <= maxCnt) {
        within = true;
        if (!isCC) {
          return within;
        }
      }
      this.counter.decrement();
      if (!isCC) {
        return within;
      }
    }
    within = true;
    return within;
  }

  public synchronized void markDisabled()
  {
    this.hasStarted = true;
  }

  private void updatePoller()
  {
    boolean enable = SnapshotService4.isSqlCaptureEnabled();
    synchronized (this) {
      // At most one refresher exists: it is created only when none is running and cancelled only
      // when both the task and its handle are set. It runs every 120 seconds.
      if ((enable) && (this.pollingTask == null)) {
        this.pollingTask = new TxnExclusionRefresher(this);
        this.pollingHandle = this.scheduler.scheduleAtFixedRate(this.pollingTask, 120L, 120L, AgentTimeUnit.SECONDS);
      }
      else if ((!enable) && (this.pollingTask != null) && (this.pollingHandle != null)) {
        this.pollingHandle.cancel(false);
        this.pollingHandle = null;
        this.pollingTask = null;
      }
    }
  }

  boolean isHotspotEnabled() {
    return SnapshotService4.isSqlCaptureEnabled();
  }
  public void update(Observable arg0, Object arg1) {
    // Called by SnapshotService4 on each settings change; the switches are applied before the
    // poller is updated.
    applySwitches();
    updatePoller();
  }

  // The hotspot switches follow the snapshot service's settings each time they change
  private void applySwitches() {
    DiagnosticsState.enabled = SnapshotService4.hotspotSupport;
    DiagnosticsState.hotspotsEnabled = SnapshotService4.isHotspotActive();
    // Called after both switches are set so DiagnosticsState works from the new pair.
    DiagnosticsState.refresh();
  }

  public static void bindInterceptors() {
    HotspotInterceptorDelegatorBoot.bindInterceptor(interceptor);
    FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(
      (AFastMethodInterceptor)interceptor);
  }
  public HotspotConfig getHotspotConfig() {
    return this.hotspotConfig;
  }
  public SnapshotStore getSnapshotStore() {
    return this.snapshotStore;
  }

  // Accessors for the helper classes of this package.
  static InfoPointConfigurator collectorOf(HotspotSnapshotService service) {
    return service.collector;
  }

  static CallRegistry callRegistryOf(HotspotSnapshotService service) {
    return service.callRegistry;
  }

  static AtomicCounter counterOf(HotspotSnapshotService service) {
    return service.counter;
  }

  static Logger log() {
    return logger;
  }

  private static String xorDecode(char[] chars)
  {
    int n = chars.length;
    for (int i = 0; i < n; i++) {
      switch (i % 5) { case 0:
        chars[i] = ((char)(chars[i] ^ 0x2D)); break;
      case 1:
        chars[i] = ((char)(chars[i] ^ 0x36)); break;
      case 2:
        chars[i] = ((char)(chars[i] ^ 0x48)); break;
      case 3:
        chars[i] = ((char)(chars[i] ^ 0x73)); break;
      default:
        chars[i] = ((char)(chars[i] ^ 0x1B));
      }
    }
    return new String(chars).intern();
  }
  private static char[] toXorChars(String s) { char[] cc = s.toCharArray();
    if (cc.length == 1) {
      cc[0] = ((char)(cc[0] ^ 0x1B));
    }
    return cc; }
}
