/*
 * Turns the configurator's output into service calls. Each method name is registered with the
 * boot-side hotspot directory, and the index that call returns is passed to the service along with
 * the names.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.boot.hotspot.HotspotDirectory;

import java.util.Set;

/**
 * Hands the hotspot methods and excluded transactions gathered by the configurator to the hotspot service: each
 * method under the index the instrumentation knows it by.
 */
class SnapshotCollector {
  private final HotspotSnapshotService service;

  SnapshotCollector(HotspotSnapshotService service) {
    this.service = service;
  }

  boolean isEnabled() {
    return this.service.isEnabled();
  }

  void recordMethods(String className, String[] methodNames, boolean exit) {
    for (String methodName : methodNames) {
      int index = HotspotDirectory.registerGenericClassHotspotMethod(className, methodName, exit);
      this.service.isRegistered(index, className, methodName);
    }
  }

  void record(String className, String[] methodNames) {
    for (String methodName : methodNames) {
      // Each method is registered on its own, with the exit flag the directory reports for it.
      recordMethods(className, new String[] {methodName}, HotspotDirectory.isHotspotMethodExit(className, methodName, false));
    }
  }

  void record(Set<Long> txnIds) {
    this.service.setExcludedTxns(txnIds);
  }
}
