/*
 * Orders snapshot contexts by time taken, longest first.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.util.Comparator;

/**
 * Puts the slowest snapshots first, so that those are reported when there are more than the limit.
 */
class SnapshotContextComparator implements Comparator<SnapshotContext> {

   SnapshotContextComparator(Object unused) {
   }

   public int compare(SnapshotContext a, SnapshotContext b) {
      long ta = a.getTimeTakenInMillis();
      long tb = b.getTimeTakenInMillis();
      // Compares rather than subtracts; with a at 100 ms and b at 250 ms it returns 1, so b sorts
      // first.
      return ta < tb ? 1 : (ta == tb ? 0 : -1);
   }
}
