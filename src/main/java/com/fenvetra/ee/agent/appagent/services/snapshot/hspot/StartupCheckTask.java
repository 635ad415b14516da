/*
 * Retry task that waits until StartupChecker allows hotspot capture, then flushes the service's
 * collector. On a refusal it reschedules itself every 60 seconds, up to 10 retries, which makes at
 * most 11 attempts per instance.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.spi.AgentTimeUnit;

class StartupCheckTask implements com.fenvetra.ee.util.javaspecific.Runnable { final HotspotSnapshotService owner;
  int retryCount;

  StartupCheckTask(HotspotSnapshotService owner) { this.owner = owner;
    this.retryCount = 0;
  }

  public void run() {
    if (new StartupChecker().canStart(this.owner)) {
      HotspotSnapshotService.collectorOf(this.owner).flush(false, true);
      if (!AgentFlags.stateLc) {
        return;
      }
    }
    // The count lives on this instance, which is the one rescheduled, so retries add up across
    // runs.
    if (this.retryCount < 10) {
      this.retryCount += 1;
      AgentConfiguration.getScheduler().schedule(this, 60L, AgentTimeUnit.SECONDS);
    }
  }
}
