/*
 * Wires RabbitMQ instrumentation into the agent and applies backend-discovery rules. start creates
 * an InstrumentationSession and calls bindInterceptors. bindInterceptors registers the exit-point
 * and correlation interceptor instances and their method bindings in that one session, then
 * commits. configure resolves each rule's identities against the RabbitMQ backend type and passes
 * the list, with the enabled flag, to the shared RabbitMQExitCallIdentifier. Class names, method
 * names and parameter types come from the decoded strings array.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteriaFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ExitCallConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsTransactionConfigurable;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.ControllerConstants;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RabbitMqTransactionService extends AbstractTransactionService implements JmsTransactionConfigurable {
   private static Logger logger;
   private static final String[] strings;
   private InstrumentationSession session;

   @Override
   public void start(InstrumentationContext context, SnapshotService2 snapshotService) {
      // The session must exist before bindInterceptors runs, which uses it from the first line.
      this.session = new InstrumentationSession(logger, context, false);
      this.bindInterceptors();
   }

   @Override
   public void configure(ExitCallConfiguration configuration, boolean enabled) {
      int counter = RuntimeFlags.stateQe;
      // The list is presized to the number of configured rules.
      List rules = new ArrayList(configuration.getRules().size());
      Iterator iterator = configuration.getRules().iterator();

      while(iterator.hasNext()) {
         BackendDiscoveryRule rule = (BackendDiscoveryRule)iterator.next();
         // Each rule is resolved in place against the RabbitMQ backend type before it is
         // collected.
         rule.resolveIdentities(ControllerConstants.RABBITMQ_BACKEND_TYPE, ExitCallRules.normalizedKeys);
         rules.add(rule);
         if(counter != 0) {
            break;
         }
      }

      // The collected rules go to the singleton that RabbitMqExitPointInterceptor returns as its
      // exit-call handler.
      RabbitMQExitCallIdentifier.getInstance().configure(rules, enabled);
      if(RuntimeFlags.stateA) {
         ++counter;
         RuntimeFlags.stateQe = counter;
      }

   }

   private void bindInterceptors() {
      try {
         // Bindings are added between initialize and commit. If an earlier step throws, commit is
         // never reached.
         this.session.initialize();
         // Each interceptor instance is registered with the boot registry before the binding that
         // names its class is added.
         FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new RabbitMqExitPointInterceptor());
         // The publish matcher requires a six-parameter signature built from strings indexes 1, 1,
         // 5, 5, 3 and 4. Changing the target method means changing both this list and the decoded
         // entries.
         ClassMatcher publishMatcher = MatchCriteriaFactory.createMatcher(new MethodSignature(strings[2], strings[10], new String[]{strings[1], strings[1], strings[5], strings[5], strings[3], strings[4]}));
         MethodMatcher2 publishMethod = new MethodMatcher2(strings[9], publishMatcher);
         InterceptorBinding publishBinding = new InterceptorBinding(publishMethod, RabbitMqExitPointInterceptor.class);
         // Each binding is enabled before it is added to the session.
         publishBinding.enable();
         this.session.addBinding(publishBinding);
         FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new RabbitMqClientCorrelationInterceptor());
         // The correlation matcher uses a one-parameter signature, which lines up with
         // RabbitMqClientCorrelationInterceptor reading params[0].
         ClassMatcher correlationMatcher = MatchCriteriaFactory.createMatcher(new MethodSignature(strings[8], strings[10], new String[]{strings[7]}));
         MethodMatcher2 correlationMethod = new MethodMatcher2(strings[11], correlationMatcher);
         InterceptorBinding correlationBinding = new InterceptorBinding(correlationMethod, RabbitMqClientCorrelationInterceptor.class);
         correlationBinding.enable();
         this.session.addBinding(correlationBinding);
         this.session.commit();
      } catch (BciEngineException e) {
         // A BciEngineException from any step is reported and not rethrown, so start returns
         // normally with only the bindings added before the failure.
         e.reportError(logger, this.getClass().getSimpleName() + strings[6]);
      }

   }

   @Override
   protected String getName() {
      // strings[0] serves as the service name.
      return strings[0];
   }

   static {
      // The array holds twelve entries, indexed 0 to 11. bindInterceptors and getName refer to
      // them by fixed index, so their order matters.
      String[] values = new String[]{decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};
      strings = values;
      logger = Logger.getLogger(decode(toChars("")));
   }

   private static char[] toChars(String value) {
      char[] chars = value.toCharArray();
      // A single character is XORed with 64 here and then with 'l' (108) at position 0 in decode,
      // a net XOR of 64 ^ 108 = 44.
      if(chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 64);
      }

      return chars;
   }

   // XOR-decodes the characters with a rotating five-value key
   private static String decode(char[] chars) {
      int length = chars.length;

      for(int i = 0; length > i; ++i) {
         char current = chars[i];
         char key;
         // The char keys 'l', '8', 'Q', 'h' and '@' are 108, 56, 81, 104 and 64. For example,
         // position 3 uses 'h' = 104.
         switch(i % 5) {
         case 0:
            key = 'l';
            break;
         case 1:
            key = '8';
            break;
         case 2:
            key = 'Q';
            break;
         case 3:
            key = 'h';
            break;
         default:
            key = '@';
         }

         chars[i] = (char)(current ^ key);
      }

      return (new String(chars)).intern();
   }
}
