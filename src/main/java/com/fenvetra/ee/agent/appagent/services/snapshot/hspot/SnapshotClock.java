/*
 * Gives the hotspot timing code one static time source, taking each reading from the agent clock.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.util.Clock;

/**
 * The clock of the hotspot and exit call timings, in milliseconds of the agent clock.
 */
public final class SnapshotClock {

  private SnapshotClock() {
  }

  // The agent clock is always running: nothing to set up when the hotspot service starts.
  static void start() {
  }

  public static long now() {
    return Clock.now();
  }
}
