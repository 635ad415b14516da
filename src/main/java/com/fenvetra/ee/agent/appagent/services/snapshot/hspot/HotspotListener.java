/*
 * Callbacks the instrumentation calls by method index, on a normal exit or with an error code.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

/**
 * Receives what the hotspot instrumentation reports about a registered method, by the method's index.
 */
public interface HotspotListener {

  void onHotspotExit(int index);

  void onHotspotError(int index, short code);
}
