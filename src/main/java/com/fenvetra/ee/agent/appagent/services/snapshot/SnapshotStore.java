/*
 * Adds hotspot snapshots to the queue the call graph processor drains, and can empty that queue.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * The queue of hotspot snapshots that the call graph processor works through.
 */
public interface SnapshotStore extends SnapshotQueue {

   void add(SnapshotContext context);

   void clear();
}
