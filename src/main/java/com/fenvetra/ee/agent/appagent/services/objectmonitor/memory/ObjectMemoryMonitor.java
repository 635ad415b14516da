/*
 * Owns at most one sampling run and one clean-up task at a time, both guarded by this object's
 * lock. start creates whichever is missing, stop ends both, and onShutdown forgets a run that
 * ended by itself so the next start makes a new one. The settings live in static fields shared by
 * every instance. apply only updates them, so a new limit, tracking switch or window takes effect
 * the next time a run or clean-up task is created.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.MemoryMonitorCallback;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The collection sampling run while collection is on: it starts the sampling of the captured collections (sample
 * buffer, reporter, checker and tracker) with the settings below, hands its buffer to the allocation hooks, and runs
 * the periodic clean-up of the collection monitoring.
 */
public class ObjectMemoryMonitor implements MemoryMonitorCallback {

  private static final Logger logger = Logger.getLogger(ObjectMemoryMonitor.class);

  public static volatile boolean trackingEnabled;
  public static volatile int limit = 1000;
  // minutes between two clean-ups
  public static volatile int windowLimit = 60;
  /**
   * True from start until stop, even while no sampling run exists after onShutdown.
   */
  static volatile boolean running;

  // The names of the service properties that set the three settings above, as the object monitor service reads them
  private static volatile String trackingProperty;
  private static volatile String limitProperty;
  private static volatile String windowProperty;

  private MemoryMonitor sampling;
  private ScheduledTask cleanupHandle;

  static Logger getLogger(ObjectMemoryMonitor monitor) {
    return logger;
  }

  public static void setPropertyNames(String tracking, String limit, String window) {
    trackingProperty = tracking;
    limitProperty = limit;
    windowProperty = window;
  }

  // A changed service property: the next sampling run takes it
  public void apply(String name, String value) {
    // Null names or values are ignored. A name that matches none of the three property names
    // changes nothing, and this includes every name before setPropertyNames is called.
    if (name == null || value == null) {
      return;
    }
    if (name.equals(trackingProperty)) {
      trackingEnabled = StringUtils.parseBoolean(value, false);
    } else if (name.equals(limitProperty)) {
      limit = StringUtils.parseInt(value, limit);
    } else if (name.equals(windowProperty)) {
      windowLimit = StringUtils.parseInt(value, windowLimit);
    }
  }

  public synchronized void start() {
    running = true;
    if (this.sampling == null) {
      this.sampling = new MemoryMonitor(this);
      // The run starts with the collection sampler's sample limit and this class's limit and
      // tracking switch. Only after that is its buffer given to the allocation hooks.
      this.sampling.start(com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MemoryMonitor.sampleLimit,
          limit, trackingEnabled);
      com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MemoryMonitor.setListener(this.sampling.getCache());
    }
    if (this.cleanupHandle == null) {
      // Whole minutes converted to seconds, with at least one minute: a windowLimit of 60 gives
      // 3600 seconds, and 0 or below gives 60. The first clean-up comes one period after start.
      long period = Math.max(1, windowLimit) * 60L;
      this.cleanupHandle = AgentConfiguration.getScheduler().scheduleWithFixedDelay(
          new MemoryCleanupTask(this, this), period, period, AgentTimeUnit.SECONDS);
    }
  }

  // The sampling run shut down on its own: the next start begins a new one
  public synchronized void onShutdown() {
    this.sampling = null;
  }

  public synchronized void stop() {
    running = false;
    if (this.sampling != null) {
      // A stopped run is dropped, so a later start always builds a fresh one.
      this.sampling.stop();
      this.sampling = null;
    }
    if (this.cleanupHandle != null) {
      this.cleanupHandle.cancel(false);
      this.cleanupHandle = null;
    }
  }
}
