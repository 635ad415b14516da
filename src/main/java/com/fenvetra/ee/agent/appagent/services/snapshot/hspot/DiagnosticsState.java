/*
 * Global volatile switches that any thread may set. active is derived from enabled and
 * hotspotsEnabled only when refresh runs, so changing either without calling refresh leaves active
 * stale.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

/**
 * Process-wide switches of the hotspot diagnostics, read on the transaction paths.
 */
public final class DiagnosticsState {

  /**
   * One minute in milliseconds.
   */
  static final long WINDOW_MILLIS = 60000L;
  static final int MAX_COUNT = 1000;

  public static volatile boolean enabled;
  public static volatile boolean enabledByDefault;
  public static volatile boolean active;
  public static volatile boolean statsEnabled;
  public static volatile boolean hotspotsEnabled;
  public static volatile boolean collectAlways;
  public static volatile boolean methodMetricsEnabled;
  static volatile boolean debugEnabled;
  static volatile int trimThreshold;

  private DiagnosticsState() {
  }

  public static boolean isActive() {
    return active;
  }

  public static boolean isSessionEnabled() {
    // After refresh has run, this equals active, because active already requires enabled.
    return enabled && active;
  }

  static boolean isDebugEnabled() {
    return debugEnabled;
  }

  // Recomputes the derived switch after a configuration change.
  public static void refresh() {
    active = enabled && hotspotsEnabled;
  }
}
