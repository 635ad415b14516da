/*
 * Requests snapshots in the default format for a limited time after being switched on, then turns
 * itself off. The window runs from lastChangeTime, set at construction and again by setEnabled,
 * and lasts SnapshotConfig2.gracePeriod. The first resolveSnapshot call made after the window has
 * passed clears the flag, and every later call answers SKIP until the policy is enabled again. A
 * service property can also flip the flag.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.DiagnosticsState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TimedSnapshotPolicy implements SnapshotConfig, ServicePropertyListener {
   Logger logger = Logger.getLogger(unscramble("".toCharArray()));
   private boolean enabled;
   /**
    * Start of the grace window; property changes do not move it.
    */
   private long lastChangeTime = AgentIdentity.now();


   public TimedSnapshotPolicy(boolean enabled) {
      // DiagnosticsState.enabledByDefault forces the policy on whatever the argument says.
      this.enabled = DiagnosticsState.enabledByDefault || enabled;
      this.logger.info(unscramble("".toCharArray()) + this.enabled);
   }

   public SnapshotPolicy getSnapshotPolicy() {
      return SnapshotPolicy.APPLICATION_STARTUP;
   }

   public void applyBtConfigurations(BTConfigurations btConfigurations) {
   }

   /**
    * Uses AgentIdentity.now() rather than the now argument, and never looks at context. With a
    * grace period of 300 and lastChangeTime 1000, a call at 1200 gives 200 < 300 and returns a
    * snapshot decision, while a call at 1400 gives 400, disables the policy and returns SKIP.
    */
   public SnapshotDecision resolveSnapshot(TransactionContext2 context, long now) {
      if(this.enabled) {
         if(AgentIdentity.now() - this.lastChangeTime < SnapshotConfig2.gracePeriod) {
            return new SnapshotDecision(true, SnapshotFormatter.defaultFormat());
         }

         this.enabled = false;
      }

      return SnapshotDecision.SKIP;
   }

   public void servicePropertyChanged(String svcName, String key, String value) {
      // Only the matching key changes the flag, and every change is logged. The grace window is
      // not restarted, so if it has already run out, the next resolveSnapshot turns the policy off
      // again.
      if(key.equals(unscramble("".toCharArray()))) {
         this.enabled = StringUtils.parseBoolean(value, this.enabled);
      }

      this.logger.info(unscramble("".toCharArray()) + key + unscramble("".toCharArray()) + value + "");
   }

   /**
    * Restarts the grace window on every call, even when disabling.
    */
   public void setEnabled(boolean enable) {
      this.enabled = enable;
      this.lastChangeTime = AgentIdentity.now();
   }

   // Undoes the position-keyed XOR applied to the stored string constants.
   private static String unscramble(char[] chars) {
      int input = chars.length;

      for(int output = 0; input > output; ++output) {
         char c = chars[output];
         switch(output % 5) {
         case 0:
            chars[output] = (char)(c ^ 25);
            break;
         case 1:
            chars[output] = (char)(c ^ 70);
            break;
         case 2:
            chars[output] = (char)(c ^ 108);
            break;
         case 3:
            chars[output] = (char)(c ^ 47);
            break;
         default:
            chars[output] = (char)(c ^ 99);
         }
      }

      return (new String(chars)).intern();
   }
}
