package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the periodic clean-up of the collection monitoring while collection is on.
 */
public class ObjectMemoryMonitor {

  private static final Logger logger = Logger.getLogger(ObjectMemoryMonitor.class);

  public static volatile boolean trackingEnabled;
  public static volatile int limit = 1000;
  // minutes between two clean-ups
  public static volatile int windowLimit = 60;
  static volatile boolean running;

  private final Map<String, String> settings = new ConcurrentHashMap<String, String>();
  private ScheduledTask cleanupHandle;

  static Logger getLogger(ObjectMemoryMonitor monitor) {
    return logger;
  }

  public void apply(String name, String value) {
    if (name != null && value != null) {
      this.settings.put(name, value);
    }
  }

  public synchronized void start() {
    running = true;
    if (this.cleanupHandle == null) {
      long period = Math.max(1, windowLimit) * 60L;
      this.cleanupHandle = AgentConfiguration.getScheduler().scheduleWithFixedDelay(
          new MemoryCleanupTask(this, this), period, period, AgentTimeUnit.SECONDS);
    }
  }

  public synchronized void stop() {
    running = false;
    if (this.cleanupHandle != null) {
      this.cleanupHandle.cancel(false);
      this.cleanupHandle = null;
    }
  }
}
