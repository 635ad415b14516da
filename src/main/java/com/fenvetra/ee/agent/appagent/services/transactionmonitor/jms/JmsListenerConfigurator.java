/*
 * Registers JMS consumer and producer method signatures with the interceptor registry, and hands
 * backend discovery rules, resolved as JMS queue exit points, to JmsQueueExitCall. The static
 * initializer passes every constant through prepare and then decode, so the signature types, the
 * matcher targets and the logger name are ready before any method runs. start registers consumer
 * bindings, then producer bindings, then logs. Each group adds two bindings, one for the target in
 * strings[4] and one for strings[5], and each binding gets its own freshly built signature list.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ExitCallConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.ExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class JmsListenerConfigurator extends AbstractTransactionService implements JmsTransactionConfigurable {
   /**
    * First parameter type of every consumer and producer signature built below.
    */
   private static final String firstArgumentType;
   private static final String producerSecondArgumentType;
   private static final String consumerSecondArgumentType;
   /**
    * Not final because it is assigned in the static block after the other constants.
    */
   private static Logger logger;
   public static final String consumerType;
   public static final String producerType;
   /**
    * Decoded table: index 0 is the second MethodSignature argument in every signature, 1 is the
    * start log message, 2 is the third producer parameter type, 3 is the service name, and 4 and 5
    * are the two matcher targets.
    */
   private static final String[] strings;

   static {
      // Six slots, one for each strings index used by the methods below.
      String[] decoded = new String[6];
      consumerSecondArgumentType = decode(prepare(""));
      consumerType = decode(prepare(""));
      producerSecondArgumentType = decode(prepare(""));
      firstArgumentType = decode(prepare(""));
      producerType = decode(prepare(""));
      decoded[0] = decode(prepare(""));
      decoded[1] = decode(prepare(""));
      decoded[2] = decode(prepare(""));
      decoded[3] = decode(prepare(""));
      decoded[4] = decode(prepare(""));
      decoded[5] = decode(prepare(""));
      strings = decoded;
      logger = Logger.getLogger(decode(prepare("")));
   }

   /**
    * Consumer bindings are registered before producer bindings, and the message is logged only
    * after both groups have been added.
    */
   @Override
   public void start(InstrumentationContext context, SnapshotService2 snapshotService) {
      this.registerConsumerInterceptors(context);
      this.registerProducerInterceptors(context);
      logger.info(strings[1]);
   }

   /**
    * Resolves the configured rules against ExitPointType.JMS_QUEUE with
    * ExitCallRules.jmsAllProperties, copies them into a new list sized to the rule count, and
    * passes that list with enabled to JmsQueueExitCall.configure3. resolveIdentities changes the
    * rule objects taken from config; they are not copies.
    */
   @Override
   public void configure(ExitCallConfiguration config, boolean enabled) {
      int flag = AgentFlags.controlFlag;
      ArrayList<BackendDiscoveryRule> rules = new ArrayList(config.getRules().size());

      for (BackendDiscoveryRule rule : config.getRules()) {
         rule.resolveIdentities(ExitPointType.JMS_QUEUE, ExitCallRules.jmsAllProperties);
         rules.add(rule);
         if(flag != 0) {
            break;
         }
      }

      JmsQueueExitCall.configure3(rules, enabled);
   }

   /**
    * The interceptor class is bound by its name before either binding refers to it.
    * consumerMatchers is called once per binding, so the two matchers never share a list.
    */
   private void registerConsumerInterceptors(InstrumentationContext context) {
      InterceptorClassRegistryBoot.bindClass(JmsConsumerInterceptor.class.getName(), JmsConsumerInterceptor.class);
      MethodMatcher2 methodMatcher = new MethodMatcher2(strings[4], this.consumerMatchers());
      InterceptorBinding binding = new InterceptorBinding(methodMatcher, JmsConsumerInterceptor.class);
      context.getInterceptorRegistry().addBinding(binding);
      methodMatcher = new MethodMatcher2(strings[5], this.consumerMatchers());
      binding = new InterceptorBinding(methodMatcher, JmsConsumerInterceptor.class);
      context.getInterceptorRegistry().addBinding(binding);
   }

   /**
    * Builds a new list of two signatures on consumerType: one taking firstArgumentType alone, and
    * one taking firstArgumentType followed by consumerSecondArgumentType.
    */
   private List<MethodSignature> consumerMatchers() {
      ArrayList<MethodSignature> methodSignatures = new ArrayList(2);
      methodSignatures.add(new MethodSignature(consumerType, strings[0], new String[]{
              firstArgumentType
      }));
      methodSignatures.add(new MethodSignature(consumerType, strings[0], new String[]{
              firstArgumentType, consumerSecondArgumentType
      }));
      return methodSignatures;
   }

   /**
    * Follows the same pattern as the consumer registration, with JmsInvocationExitPoint as the
    * interceptor on both targets.
    */
   private void registerProducerInterceptors(InstrumentationContext context) {
      InterceptorClassRegistryBoot.bindClass(JmsInvocationExitPoint.class.getName(), JmsInvocationExitPoint.class);
      MethodMatcher2 methodMatcher = new MethodMatcher2(strings[4], this.producerMatchers());
      InterceptorBinding binding = new InterceptorBinding(methodMatcher, JmsInvocationExitPoint.class);
      context.getInterceptorRegistry().addBinding(binding);
      methodMatcher = new MethodMatcher2(strings[5], this.producerMatchers());
      binding = new InterceptorBinding(methodMatcher, JmsInvocationExitPoint.class);
      context.getInterceptorRegistry().addBinding(binding);
   }

   /**
    * Builds three signatures on producerType whose parameter lists grow by one type each: one, two
    * and then three types, ending with strings[2].
    */
   private List<MethodSignature> producerMatchers() {
      ArrayList<MethodSignature> methodSignatures = new ArrayList(2);
      methodSignatures.add(new MethodSignature(producerType, strings[0], new String[]{
              firstArgumentType
      }));
      methodSignatures.add(new MethodSignature(producerType, strings[0], new String[]{
              firstArgumentType, producerSecondArgumentType
      }));
      methodSignatures.add(new MethodSignature(producerType, strings[0], new String[]{
              firstArgumentType, producerSecondArgumentType, strings[2]
      }));
      return methodSignatures;
   }

   /**
    * The name comes from the decoded table, not from a public constant.
    */
   @Override
   protected String getName() {
      return strings[3];
   }

   // Masks the first character of one-character constants before decoding.
   private static char[] prepare(String value) {
      // toCharArray returns a new array, which decode then overwrites in place. For a
      // one-character input c the net result is c ^ 0x24 ^ 125, which equals c ^ 0x59.
      char[] chars = value.toCharArray();
      if(chars.length == 1) {
         chars[0] ^= 0x24;
      }
      return chars;
   }

   // Reverses the position-dependent XOR applied to the string constants.
   private static String decode(char[] chars) {
      // The key repeats every five positions: 125, 71, 121, 27, 36. For example, index 7 gives 7 %
      // 5 = 2, so the key is 121. Interning makes equal decoded constants share a single instance.
      for(int index = 0; index < chars.length; index++) {
         int key;
         switch(index % 5) {
         case 0:
            key = 125;
            break;
         case 1:
            key = 71;
            break;
         case 2:
            key = 121;
            break;
         case 3:
            key = 27;
            break;
         default:
            key = 36;
            break;
         }
         chars[index] = (char)(chars[index] ^ key);
      }
      return (new String(chars)).intern();
   }
}
