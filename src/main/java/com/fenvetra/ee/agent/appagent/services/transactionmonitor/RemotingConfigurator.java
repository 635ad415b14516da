/*
 * Applies exit call configuration to remoting calls. Each backend discovery rule has its
 * identities resolved against ControllerConstants.REMOTING and ExitCallRules.rawProperties. The
 * collected list is then handed, together with the enabled flag, to the BinaryRemotingExitPoint
 * singleton. getName returns NAME, which is built in the static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.BinaryRemotingExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ExitCallConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.ControllerConstants;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *
 * 该类型继承了 AbstractTransactionService 类，并实现了其中的 configure 和 getName 方法。
 * 将配置中的规则加上远程调用属性后，注册到二进制远程退出点中。
 *
 */
public class RemotingConfigurator extends AbstractTransactionService {
   private static final String NAME;

   static {
      char[] chars = "".toCharArray();
      int length = chars.length;

      // XORs each character with a key picked by its index modulo 5, then interns the result as
      // NAME.
      for(int index = 0; index < length; ++index) {
         int key;
         switch(index % 5) {
         case 0:
            key = 111;
            break;
         case 1:
            key = 107;
            break;
         case 2:
            key = 56;
            break;
         case 3:
            key = 105;
            break;
         default:
            key = 2;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      NAME = (new String(chars)).intern();
   }

   @Override
   protected String getName() {
      return NAME;
   }

   @Override
   public void configure(ExitCallConfiguration configuration, boolean enabled) {
      // When AgentFlags.loopGuard is set, the loop below resolves and keeps only the first rule
      // and then breaks.
      int loopGuard = AgentFlags.loopGuard ? 1 : 0;
      List rules = new ArrayList(configuration.getRules().size());
      Iterator iterator = configuration.getRules().iterator();

      while(iterator.hasNext()) {
         BackendDiscoveryRule rule = (BackendDiscoveryRule)iterator.next();
         rule.resolveIdentities(ControllerConstants.REMOTING, ExitCallRules.rawProperties);
         rules.add(rule);
         if (loopGuard != 0) {
            break;
         }
      }

      BinaryRemotingExitPoint.getInstance().configure(rules, enabled);
      if (AgentFlags.countLoops) {
         // loopGuard is 0 or 1 at this point, so the increment gives 1 or 2, and the flag is
         // always left true afterwards.
         ++loopGuard;
         AgentFlags.loopGuard = loopGuard != 0;
      }

   }
}
