/*
 * Takes pending snapshot contexts off a SnapshotQueue, builds a call graph for each one through
 * HotspotSnapshotService, and offers the enriched context to SnapshotService5, which either
 * accepts it or refuses it. The queue's complete is called with true when the tracker accepts a
 * context. It is called with false when the tracker refuses one or when the per-run cap is already
 * used up. Every graph that is built, accepted or not, also has its resolved calls registered with
 * HotspotRegistry. After the pass, the number of drained contexts that were not accepted is
 * reported back to the tracker as its call stack depth.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.HotspotCallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.HotspotRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.javaspecific.Runnable;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

public class CallGraphProcessor implements Runnable {
   private static final Logger logger = Logger.getLogger(unscramble(scramble("")));
   /**
    * Orders the drained contexts when more than the cap arrive, so it decides which contexts get
    * graphs first; it is built with a null argument.
    */
   private static final Comparator<SnapshotContext> comparator = new SnapshotContextComparator(null);
   /**
    * Decides whether each built snapshot is kept, and receives the leftover count at the end of
    * every run.
    */
   private final SnapshotService5 tracker;
   private final HotspotSnapshotService callGraphSource;
   private final SnapshotQueue snapshotQueue;


   public CallGraphProcessor(SnapshotService5 snapshotTracker, HotspotSnapshotService graphSource, SnapshotQueue queue) {
      this.tracker = snapshotTracker;
      this.callGraphSource = graphSource;
      this.snapshotQueue = queue;
   }

   public void run() {
      int flowFlag = RuntimeFlags.controlFlag ? 1 : 0;

      try {
         // The per-run cap is minDuration divided by ten, truncated to int: a minDuration of 57
         // gives 5. Below 10 the cap is 0, so every drained context is completed with false.
         int limit = (int)(SnapshotService4.minDuration / 10L);
         ArrayList snapshots = this.snapshotQueue.drain(limit);
         int initialDepth = snapshots.size();
         // drain can return more entries than the cap; only in that case is the list sorted, so
         // that the comparator's first entries are the ones that get graphs.
         if(initialDepth > limit) {
            CollectionUtils.sort(snapshots, comparator);
         }

         int count = 0;
         Iterator iterator = snapshots.iterator();

         while(iterator.hasNext()) {
            SnapshotContext context = (SnapshotContext)iterator.next();
            // count holds only accepted snapshots, so a refused context does not use up a slot.
            // With a cap of 5 and 8 contexts where the second is refused, graphs are built for the
            // first six, and contexts seven and eight complete with false.
            boolean accepted = count < limit;
            if(accepted) {
               CallGraph graph = this.callGraphSource.buildCallGraph(context.getHotspotTracker(), context.getExitCallData().getExitCalls());
               if(logger.isDebugEnabled()) {
                  logger.debug(context.getName() + unscramble(scramble("")));
                  int sampleCount = context.getSampleCount();
                  HotspotCallGraph hotspotCallGraph = graph != null ? graph.getHotspotCallGraph() : null;
                  if(hotspotCallGraph != null) {
                     // The debug line shows the span between the hotspot graph's first start time
                     // and its first end time.
                     int startTime = hotspotCallGraph.getStartTimes()[0];
                     int endTime = hotspotCallGraph.getEndTimes()[0];
                     BusinessTransaction2 bt = context.getBusinessTransaction();
                     logger.debug(unscramble(scramble("")) + (bt != null?bt.getName():unscramble(scramble(""))) + unscramble(scramble("")) + Integer.toString(sampleCount) + unscramble(scramble("")) + Integer.toString(endTime - startTime));
                  }
               }

               // With a null graph the tracker and the registry are both skipped, and no complete
               // call is made for this context.
               if(graph != null) {
                  context.setCallGraph(graph);
                  // Only contexts that offerSnapshot accepts raise count toward the cap.
                  if(this.tracker.offerSnapshot(context)) {
                     this.snapshotQueue.complete(context, true);
                     ++count;
                     if(flowFlag != 0) {
                        this.snapshotQueue.complete(context, false);
                     }
                  } else {
                     this.snapshotQueue.complete(context, false);
                  }

                  // Hotspots are registered for every built graph, whether the tracker accepted
                  // the snapshot or refused it.
                  this.processHotspots(graph);
               }

               if(flowFlag != 0) {
                  this.snapshotQueue.complete(context, false);
               }
            } else {
               this.snapshotQueue.complete(context, false);
            }

            if(flowFlag != 0) {
               break;
            }
         }

         // Drained minus accepted: 8 drained with 5 accepted reports 3. Refused, null-graph and
         // over-cap contexts all count as remaining.
         int remaining = initialDepth - count;
         this.tracker.setCallStackDepth(remaining);
         if(logger.isDebugEnabled()) {
            logger.debug(unscramble(scramble("")) + remaining + unscramble(scramble("")));
         }
      } catch (Throwable e) {
         logger.error(unscramble(scramble("")), e);
      }

   }

   /**
    * Registers each ResolvedCall stored as a value in the hotspot graph's transformation id map
    * with HotspotRegistry. The map keys are not used, and a graph with no hotspot part or no such
    * map registers nothing.
    */
   void processHotspots(CallGraph graph) {
      int flowFlag = RuntimeFlags.controlFlag ? 1 : 0;
      HotspotCallGraph hotspotCallGraph = graph.getHotspotCallGraph();
      if(hotspotCallGraph != null) {
         Map transformationIdDetails = (Map)hotspotCallGraph.getTransformationIdDetails();
         if(transformationIdDetails != null) {
            Iterator iterator = transformationIdDetails.values().iterator();

            while(iterator.hasNext()) {
               ResolvedCall rc = (ResolvedCall)iterator.next();
               HotspotRegistry.register(rc);
               if(flowFlag != 0) {
                  break;
               }
            }
         }
      }

   }

   /**
    * Returns the characters of s unchanged, except that a single-character string has that
    * character XORed with 99.
    */
   private static char[] scramble(String s) {
      char[] chars = s.toCharArray();
      if(chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 99);
      }

      return chars;
   }

   // Undoes the position-keyed XOR applied to the stored string constants.
   private static String unscramble(char[] chars) {
      int input = chars.length;

      // The key cycles every five positions: index 7 uses the key for 7 % 5 = 2, which is 76.
      for(int output = 0; input > output; ++output) {
         char c = chars[output];
         switch(output % 5) {
         case 0:
            chars[output] = (char)(c ^ 49);
            break;
         case 1:
            chars[output] = (char)(c ^ 91);
            break;
         case 2:
            chars[output] = (char)(c ^ 76);
            break;
         case 3:
            chars[output] = (char)(c ^ 42);
            break;
         default:
            chars[output] = (char)(c ^ 99);
         }
      }

      // The array is rewritten in place, and the interned result makes equal strings share one
      // instance.
      return (new String(chars)).intern();
   }
}
