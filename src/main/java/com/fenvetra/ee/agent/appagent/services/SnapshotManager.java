/*
 * Tracks snapshot collection per business transaction id in three concurrent maps: SLA violation
 * monitors built from controller policies, active threshold trackers, and completed snapshots.
 * applyBtConfigurations fills the monitor map. resolveSnapshot reads the active tracker for an id
 * and either grants a snapshot or moves the tracker to the completed map. A daemon Timer started
 * in the constructor runs a CallMapFactory task built on this manager. The static accessors give
 * package code the live maps, logger and call stack filter.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.snapshot.CompletedSnapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SlaViolationMonitor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotDecision;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotFormatter;
import com.fenvetra.ee.agent.appagent.services.snapshot.ThresholdTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SnapshotCollectionPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.Timer;

public class SnapshotManager implements SnapshotConfig {
   private static final Logger logger;
   public static final int LIMIT = 2;
   private CallStackFilter callStackProvider;
   private Timer timer;
   private ConcurrentKeyedMap<Long, SlaViolationMonitor> slaMonitors;
   private ConcurrentKeyedMap<Long, ThresholdTracker> activeSnapshots;
   private ConcurrentKeyedMap<Long, CompletedSnapshot> completedSnapshots;
   private static final String[] strings;

   public SnapshotManager(CallStackFilter callStackProvider) {
      int counter = AgentFlags.snapshotCounter;
      // A daemon timer, so it does not keep the JVM alive. The task first runs 60000 ms after
      // construction and then every 60000 ms; each manager starts its own timer thread.
      this.timer = new Timer(strings[5], true);
      this.slaMonitors = new ConcurrentKeyedMap();
      this.activeSnapshots = new ConcurrentKeyedMap();
      this.completedSnapshots = new ConcurrentKeyedMap();
      this.callStackProvider = callStackProvider;
      timer.schedule(new CallMapFactory(this, null), 60000L, 60000L);
      // A non-zero AgentFlags.snapshotCounter flips the shared AgentFlags.toggle once per
      // construction.
      if(counter != 0) {
         AgentFlags.toggle = !AgentFlags.toggle;
      }

   }

   public SnapshotPolicy getSnapshotPolicy() {
      return SnapshotPolicy.SLA_FAILURE;
   }

   /**
    * Only policies with SLA-violation collection switched on produce a monitor. This method
    * removes nothing, so ids that are absent from the new configurations keep any monitor already
    * stored.
    */
   public void applyBtConfigurations(BTConfigurations configurations) {
      int counter = AgentFlags.snapshotCounter;
      Iterator iterator = configurations.getConfigurations().keySet().iterator();

      while(iterator.hasNext()) {
         Long btId = (Long)iterator.next();
         SnapshotCollectionPolicy policy = ((BTConfiguration)configurations.getConfigurations().get(btId)).getPolicy();
         if(policy.isCollectSnapshotOnSLAViolationEnabled()) {
            // The monitor is enabled only when the policy does not trigger on a warning-threshold
            // violation.
            boolean enabled = !policy.isOnWarningThresholdViolation();
            // Argument order: the snapshot count, the duration in minutes, the slow volume
            // percentage, then the error volume percentage.
            SlaViolationMonitor monitor = new SlaViolationMonitor(policy.getNumberOfSnapshotsToCollectOnSLAViolation(), policy.getOnSLAViolationSnapshotCollectionDurationInMinutes(), policy.getAutomaticSlowVolumePercentageThreshold(), policy.getAutomaticErrorVolumePercentageThreshold());
            monitor.setEnabled(enabled);
            slaMonitors.put(btId, monitor);
         }

         // A non-zero AgentFlags.snapshotCounter stops the loop after the first id.
         if(counter != 0) {
            break;
         }
      }

   }

   /**
    * With no tracker for btId, the result is SnapshotDecision.NONE. A tracker within its limits is
    * reset and gives a positive decision carrying a formatted description and the tracker itself.
    * A tracker outside its limits is moved to completedSnapshots and NONE is returned.
    */
   public SnapshotDecision resolveSnapshot(TransactionContext2 transaction, long btId) {
      int counter = AgentFlags.snapshotCounter;
      boolean debugEnabled = logger.isDebugEnabled();
      if(debugEnabled) {
         logger.debug(strings[4] + btId + "");
      }

      ThresholdTracker tracker = (ThresholdTracker)activeSnapshots.get(Long.valueOf(btId));
      if(tracker != null) {
         if(tracker.isWithinLimits()) {
            if(debugEnabled) {
               logger.debug(strings[2] + btId + strings[1] + tracker);
            }

            // reset runs before format, so the description reflects the tracker's state after the
            // reset.
            tracker.reset();
            String description = SnapshotFormatter.format(tracker.isEnabled(), tracker.getLimit(), tracker.getCallCount(), tracker.getStartTime(), tracker.getSlots());
            return new SnapshotDecision(true, description, tracker);
         }

         if(debugEnabled) {
            logger.debug(strings[0] + btId + strings[1] + tracker);
            logger.debug(strings[3]);
         }

         // The snapshot pairs the tracker with the call stack filter's threshold at this moment.
         // put comes before remove, so a concurrent reader may briefly see the id in both maps,
         // but never in neither.
         completedSnapshots.put(Long.valueOf(btId), new CompletedSnapshot(tracker, callStackProvider.getThreshold()));
         activeSnapshots.remove(Long.valueOf(btId));
      }

      SnapshotDecision decision = SnapshotDecision.NONE;
      // When AgentFlags.toggle is set, the shared snapshot counter goes up by one, for example
      // from 0 to 1.
      if(AgentFlags.toggle) {
         ++counter;
         AgentFlags.snapshotCounter = counter;
      }

      return decision;
   }

   static Logger getLogger() {
      return logger;
   }

   /**
    * The accessors return the manager's own map objects, so changes made through them affect this
    * manager directly.
    */
   static ConcurrentKeyedMap getSlaMonitors(SnapshotManager manager) {
      return manager.slaMonitors;
   }

   static ConcurrentKeyedMap getCompletedSnapshots(SnapshotManager manager) {
      return manager.completedSnapshots;
   }

   static ConcurrentKeyedMap getActiveSnapshots(SnapshotManager manager) {
      return manager.activeSnapshots;
   }

   static CallStackFilter getCallStackProvider(SnapshotManager manager) {
      return manager.callStackProvider;
   }

   /**
    * An input of exactly one character gets an extra XOR with 52 before decode runs over it.
    */
   private static char[] toChars(String source) {
      char[] chars = source.toCharArray();
      if(chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 52);
      }

      return chars;
   }

   // XOR-decodes an entry of the obfuscated string table
   private static String decode(char[] chars) {
      int length = chars.length;

      for(int i = 0; length > i; i++) {
         char c = chars[i];
         int key;
         switch(i % 5) {
         case 0:
            key = 86;
            break;
         case 1:
            key = 97;
            break;
         case 2:
            key = 11;
            break;
         case 3:
            key = 13;
            break;
         default:
            key = 52;
         }

         chars[i] = (char)(c ^ key);
      }

      return (new String(chars)).intern();
   }

   static {
      // Runs once at class load, before the constructor reads strings[5] for the timer thread
      // name.
      strings = new String[]{
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};
      logger = Logger.getLogger(decode(toChars("")));
   }
}
