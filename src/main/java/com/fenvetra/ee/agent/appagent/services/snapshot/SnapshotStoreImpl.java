package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.util.ArrayList;

/**
 * Keeps the pending snapshots in arrival order. A drain hands over every pending snapshot: the caller decides how
 * many of them it reports. A snapshot not accepted is discarded.
 */
public class SnapshotStoreImpl implements SnapshotStore {

   private final ArrayList<SnapshotContext> pending = new ArrayList<SnapshotContext>();

   public synchronized void add(SnapshotContext context) {
      pending.add(context);
   }

   public synchronized ArrayList<SnapshotContext> drain(int limit) {
      ArrayList<SnapshotContext> drained = new ArrayList<SnapshotContext>(pending);
      pending.clear();
      return drained;
   }

   public void complete(SnapshotContext context, boolean accepted) {
      if (accepted) {
         context.complete();
      } else {
         context.discard();
      }
   }

   public synchronized void clear() {
      pending.clear();
   }
}
