/*
 * Routes snapshots through the cache's accept and take calls, and settles each one once its call
 * graph has been judged.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.util.ArrayList;

/**
 * The hotspot snapshots waiting for their call graph, kept in the buckets of a {@link SnapshotCache}: a bounded
 * number per business transaction; a drain takes up to the limit across the buckets and leaves the cache to its next
 * batch. A snapshot the cache has no room for is discarded.
 */
public class SnapshotStoreImpl extends SnapshotCache implements SnapshotStore {

   public void add(SnapshotContext context) {
      // A context the cache refuses is discarded at once rather than left pending.
      if (!accepts(context)) {
         context.discard();
      }
   }

   public ArrayList<SnapshotContext> drain(int limit) {
      return takeSnapshots(limit);
   }

   public void complete(SnapshotContext context, boolean accepted) {
      // Stats are recorded for both outcomes, before the context is completed or discarded.
      recordStats(context, accepted);
      if (accepted) {
         context.complete();
      } else {
         context.discard();
      }
   }

   public synchronized void clear() {
      // Asks for maxKeys times depth snapshots, e.g. 8 keys of depth 5 give 50, so one take can
      // reach every bucket.
      takeSnapshots(layout.maxKeys * layout.depth);
   }
}
