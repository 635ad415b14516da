/*
 * Hands out pending snapshot contexts in batches sized by a limit, then takes each one back as
 * accepted or rejected.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.util.ArrayList;

/**
 * Snapshots waiting for their call graph: taken out in batches, then each one reported or dropped.
 */
public interface SnapshotQueue {

   ArrayList<SnapshotContext> drain(int limit);

   void complete(SnapshotContext context, boolean accepted);
}
