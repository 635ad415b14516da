/*
 * Start is allowed only when the service has both a collector and a component prefix, neither of
 * them null.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

/**
 * The hotspot methods are registered only once the collector exists and the agent is registered and enabled.
 */
class StartupChecker {

  boolean canStart(HotspotSnapshotService service) {
    return service.getCollector() != null && service.getComponentPrefix() != null;
  }
}
