package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

/**
 * Opens a new period for the hotspot captures: the count that the nesting limit is checked against starts again.
 */
class PollingTask implements Runnable {
  private final HotspotSnapshotService service;

  PollingTask(HotspotSnapshotService service) {
    this.service = service;
  }

  public void run() {
    HotspotSnapshotService.counterOf(this.service).reset();
  }
}
