/*
 * Sets up JMS monitoring. It builds the exit-call rules for JmsExitCall, registers interceptor
 * bindings for message send and receive methods, exit points and error handlers, and tracks a
 * configurable set of values. init passes the configuration to an inner JmsListenerConfigurator
 * and subscribes this object to changes of propertyName. start must store the context first,
 * because every registration helper reads this.context. Later property changes replace a static
 * volatile set that other code reads through getActiveValues.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilterChain;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.AmazonMonitorRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ExitCallConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorReportingInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.ExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class JmsMonitoringConfigurator extends AbstractTransactionService implements JmsTransactionConfigurable, ServicePropertyListener {
   private static final Logger logger;
   /**
    * Only changes to a property with this name update activeValues.
    */
   public static final String propertyName;
   public static final String transactionName;
   public static final String methodName;
   public static final String stringType;
   public static final String objectType;
   public static final String secondaryClassName;
   public static final String primaryClassName;
   /**
    * List value for the INLIST match shared by all exit-point filters.
    */
   public static final String exitPointClasses;
   /**
    * List value for the INLIST match shared by the three error-handler filters.
    */
   public static final String errorHandlerClasses;
   public static final String sendArgument;
   public static final String commonArgument;
   public static final String producerArgument;
   public static final String receiveArgument;
   public static final String correlationArgument;
   /**
    * Null until start runs; every register method dereferences it.
    */
   private InstrumentationContext context;
   /**
    * Within this class only its init is called, from init.
    */
   private JmsListenerConfigurator listenerConfigurator = new JmsListenerConfigurator();
   private AmazonMonitorRegistrar amazonConfig;
   /**
    * Volatile, so a set swapped in by servicePropertyChanged becomes visible to getActiveValues
    * callers without locking. The set is replaced as a whole and is never changed in place.
    */
   private static volatile Set<String> activeValues;
   /**
    * Decoded table: 0, 1, 2 and 4 are exit-point class filter targets, 3 is the exit-point method
    * matcher target, 5 is the property owner passed to the config manager, 6 to 8 are error filter
    * targets, and 9 to 14 are message filter and matcher targets.
    */
   private static final String[] strings;

   static {
      String[] decoded = new String[15];
      receiveArgument = decode(prepare(""));
      primaryClassName = decode(prepare(""));
      commonArgument = decode(prepare(""));
      stringType = decode(prepare(""));
      methodName = decode(prepare(""));
      exitPointClasses = decode(prepare(""));
      errorHandlerClasses = decode(prepare(""));
      propertyName = decode(prepare(""));
      producerArgument = decode(prepare(""));
      transactionName = decode(prepare(""));
      sendArgument = decode(prepare(""));
      secondaryClassName = decode(prepare(""));
      correlationArgument = decode(prepare(""));
      objectType = decode(prepare(""));
      decoded[0] = decode(prepare(""));
      decoded[1] = decode(prepare(""));
      decoded[2] = decode(prepare(""));
      decoded[3] = decode(prepare(""));
      decoded[4] = decode(prepare(""));
      decoded[5] = decode(prepare(""));
      decoded[6] = decode(prepare(""));
      decoded[7] = decode(prepare(""));
      decoded[8] = decode(prepare(""));
      decoded[9] = decode(prepare(""));
      decoded[10] = decode(prepare(""));
      decoded[11] = decode(prepare(""));
      decoded[12] = decode(prepare(""));
      decoded[13] = decode(prepare(""));
      decoded[14] = decode(prepare(""));
      strings = decoded;
      logger = Logger.getLogger(decode(prepare("")));
      // Starting with the immutable empty set means getActiveValues returns a non-null set before
      // any property change arrives.
      activeValues = Collections.EMPTY_SET;
   }

   /**
    * Resolves the rules against ExitPointType.JMS with ExitCallRules.jmsProperties, collects them
    * into a new list, and passes that list to JmsExitCall.configure2. The listener configurator
    * handles JMS_QUEUE the same way with a different rule property set.
    */
   @Override
   public void configure(ExitCallConfiguration config, boolean enabled) {
      int flag = AgentFlags.controlFlag;
      ArrayList<BackendDiscoveryRule> rules = new ArrayList(config.getRules().size());

      for (BackendDiscoveryRule rule : config.getRules()) {
         rule.resolveIdentities(ExitPointType.JMS, ExitCallRules.jmsProperties);
         rules.add(rule);
         if(flag != 0) {
            break;
         }
      }

      JmsExitCall.configure2(rules, enabled);
   }

   /**
    * The inner configurator is initialised first. The listener is registered for propertyName
    * under the owner in strings[5].
    */
   @Override
   public void init(ConfigData configData, IConfigManager manager) {
      this.listenerConfigurator.init(configData, manager);
      manager.registerConfigPropertyChangeListener(strings[5], propertyName, this);
   }

   /**
    * The context has to be assigned before the four registration calls, which read it.
    */
   @Override
   public void start(InstrumentationContext context, SnapshotService2 snapshotService) {
      this.context = context;
      this.registerMessageInterceptors();
      this.registerHttpInterceptors();
      this.registerFastInterceptors();
      this.registerErrorInterceptors();
   }

   private void registerFastInterceptors() {
      // A ready-made interceptor instance is registered, not a class bound by name.
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JmsEntryMarkerInterceptor());
   }

   /**
    * Adds three bindings to ErrorReportingInterceptor, one for each target in strings[6] to
    * strings[8], and all three use the same INLIST match on errorHandlerClasses.
    */
   private void registerErrorInterceptors() {
      ClassFilterChain cfc1 = new ClassFilterChain(strings[6], new StringMatch(StringMatchType.INLIST, errorHandlerClasses));
      InterceptorBinding ib1 = new InterceptorBinding(cfc1, ErrorReportingInterceptor.class);
      this.context.getInterceptorRegistry().addBinding(ib1);
      ClassFilterChain cfc2 = new ClassFilterChain(strings[7], new StringMatch(StringMatchType.INLIST, errorHandlerClasses));
      InterceptorBinding ib2 = new InterceptorBinding(cfc2, ErrorReportingInterceptor.class);
      this.context.getInterceptorRegistry().addBinding(ib2);
      ClassFilterChain cfc3 = new ClassFilterChain(strings[8], new StringMatch(StringMatchType.INLIST, errorHandlerClasses));
      InterceptorBinding ib3 = new InterceptorBinding(cfc3, ErrorReportingInterceptor.class);
      this.context.getInterceptorRegistry().addBinding(ib3);
   }

   /**
    * Binds JmsExitPointInterceptor by name, then adds four class-filter bindings (targets 0, 1, 2
    * and 4) and one method-matcher binding (target 3). All five share the INLIST match on
    * exitPointClasses.
    */
   private void registerHttpInterceptors() {
      InterceptorClassRegistryBoot.bindClass(JmsExitPointInterceptor.class.getName(), JmsExitPointInterceptor.class);
      ClassFilterChain classFilter = new ClassFilterChain(strings[0], new StringMatch(StringMatchType.INLIST, exitPointClasses));
      InterceptorBinding binding = new InterceptorBinding(classFilter, JmsExitPointInterceptor.class);
      this.context.getInterceptorRegistry().addBinding(binding);
      classFilter = new ClassFilterChain(strings[1], new StringMatch(StringMatchType.INLIST, exitPointClasses));
      binding = new InterceptorBinding(classFilter, JmsExitPointInterceptor.class);
      this.context.getInterceptorRegistry().addBinding(binding);
      classFilter = new ClassFilterChain(strings[2], new StringMatch(StringMatchType.INLIST, exitPointClasses));
      binding = new InterceptorBinding(classFilter, JmsExitPointInterceptor.class);
      this.context.getInterceptorRegistry().addBinding(binding);
      classFilter = new ClassFilterChain(strings[4], new StringMatch(StringMatchType.INLIST, exitPointClasses));
      binding = new InterceptorBinding(classFilter, JmsExitPointInterceptor.class);
      this.context.getInterceptorRegistry().addBinding(binding);
      MethodMatcher2 methodMatch = new MethodMatcher2(strings[3], new StringMatch(StringMatchType.INLIST, exitPointClasses));
      binding = new InterceptorBinding(methodMatch, JmsExitPointInterceptor.class);
      this.context.getInterceptorRegistry().addBinding(binding);
   }

   @Override
   public void stop() {
      // Every call fails, so callers must not try to stop this service.
      throw new UnsupportedOperationException();
   }

   /**
    * Adds nineteen bindings. Consumer and receiver signatures, which carry no send, receive or
    * producer argument, go to JmsSendInterceptor; send, single, producer and receive signatures go
    * to JmsReceiveInterceptor. Each builder call makes a new list. That matters because
    * withFieldName changes the signatures it is given, and a shared list would pass the extra
    * parameter on to other bindings.
    */
   private void registerMessageInterceptors() {
      InterceptorClassRegistryBoot.bindClass(JmsSendInterceptor.class.getName(), JmsSendInterceptor.class);
      InterceptorClassRegistryBoot.bindClass(JmsReceiveInterceptor.class.getName(), JmsReceiveInterceptor.class);
      ClassFilterChain cfc1 = new ClassFilterChain(strings[14], this.buildConsumerMatchers());
      InterceptorBinding binding = new InterceptorBinding(cfc1, JmsSendInterceptor.class);
      this.context.getInterceptorRegistry().addBinding(binding);
      cfc1 = new ClassFilterChain(strings[10], this.buildConsumerMatchers());
      binding = new InterceptorBinding(cfc1, JmsSendInterceptor.class);
      this.context.getInterceptorRegistry().addBinding(binding);
      MethodMatcher2 mm = new MethodMatcher2(strings[11], this.buildConsumerMatchers());
      binding = new InterceptorBinding(mm, JmsSendInterceptor.class);
      this.context.getInterceptorRegistry().addBinding(binding);
      // withFieldName appends correlationArgument to a fresh consumer list, so this binding
      // targets those signatures with the extra final parameter.
      cfc1 = new ClassFilterChain(strings[14], this.withFieldName(this.buildConsumerMatchers()));
      binding = new InterceptorBinding(cfc1, JmsSendInterceptor.class);
      this.context.getInterceptorRegistry().addBinding(binding);
      cfc1 = new ClassFilterChain(strings[14], this.withFieldName(this.buildSendMatchers()));
      binding = new InterceptorBinding(cfc1, JmsReceiveInterceptor.class);
      this.context.getInterceptorRegistry().addBinding(binding);
      cfc1 = new ClassFilterChain(strings[13], this.buildSingleMatcher());
      binding = new InterceptorBinding(cfc1, JmsReceiveInterceptor.class);
      this.context.getInterceptorRegistry().addBinding(binding);
      cfc1 = new ClassFilterChain(strings[14], this.buildSendMatchers());
      binding = new InterceptorBinding(cfc1, JmsReceiveInterceptor.class);
      this.context.getInterceptorRegistry().addBinding(binding);
      cfc1 = new ClassFilterChain(strings[10], this.buildSendMatchers());
      binding = new InterceptorBinding(cfc1, JmsReceiveInterceptor.class);
      this.context.getInterceptorRegistry().addBinding(binding);
      mm = new MethodMatcher2(strings[11], this.buildSendMatchers());
      binding = new InterceptorBinding(mm, JmsReceiveInterceptor.class);
      this.context.getInterceptorRegistry().addBinding(binding);
      cfc1 = new ClassFilterChain(strings[14], this.buildReceiverMatchers());
      binding = new InterceptorBinding(cfc1, JmsSendInterceptor.class);
      this.context.getInterceptorRegistry().addBinding(binding);
      cfc1 = new ClassFilterChain(strings[10], this.buildReceiverMatchers());
      binding = new InterceptorBinding(cfc1, JmsSendInterceptor.class);
      this.context.getInterceptorRegistry().addBinding(binding);
      mm = new MethodMatcher2(strings[11], this.buildReceiverMatchers());
      binding = new InterceptorBinding(mm, JmsSendInterceptor.class);
      this.context.getInterceptorRegistry().addBinding(binding);
      cfc1 = new ClassFilterChain(strings[14], this.buildProducerMatchers());
      binding = new InterceptorBinding(cfc1, JmsReceiveInterceptor.class);
      this.context.getInterceptorRegistry().addBinding(binding);
      cfc1 = new ClassFilterChain(strings[10], this.buildProducerMatchers());
      binding = new InterceptorBinding(cfc1, JmsReceiveInterceptor.class);
      this.context.getInterceptorRegistry().addBinding(binding);
      mm = new MethodMatcher2(strings[11], this.buildProducerMatchers());
      binding = new InterceptorBinding(mm, JmsReceiveInterceptor.class);
      this.context.getInterceptorRegistry().addBinding(binding);
      // Target strings[9] receives only the receiver and producer signature sets.
      cfc1 = new ClassFilterChain(strings[9], this.buildReceiverMatchers());
      binding = new InterceptorBinding(cfc1, JmsSendInterceptor.class);
      this.context.getInterceptorRegistry().addBinding(binding);
      cfc1 = new ClassFilterChain(strings[9], this.buildProducerMatchers());
      binding = new InterceptorBinding(cfc1, JmsReceiveInterceptor.class);
      this.context.getInterceptorRegistry().addBinding(binding);
      // Target strings[12] receives the consumer and receive signature sets.
      cfc1 = new ClassFilterChain(strings[12], this.buildConsumerMatchers());
      binding = new InterceptorBinding(cfc1, JmsSendInterceptor.class);
      this.context.getInterceptorRegistry().addBinding(binding);
      cfc1 = new ClassFilterChain(strings[12], this.buildReceiveMatchers());
      binding = new InterceptorBinding(cfc1, JmsReceiveInterceptor.class);
      this.context.getInterceptorRegistry().addBinding(binding);
   }

   /**
    * Changes the signatures in place by appending correlationArgument, then returns the same list
    * object. For example, the consumer pair becomes (commonArgument, correlationArgument) and
    * (commonArgument, stringType, stringType, objectType, correlationArgument).
    */
   private List<MethodSignature> withFieldName(List<MethodSignature> matchers) {
      int flag = AgentFlags.controlFlag;
      int index = 0;

      while(index < matchers.size()) {
         MethodSignature ms = matchers.get(index);
         ms.addParameterType(correlationArgument);
         index++;
         if(flag != 0) {
            break;
         }
      }

      return matchers;
   }

   /**
    * Two signatures on primaryClassName and methodName: a five-parameter form (sendArgument,
    * commonArgument, stringType, stringType, objectType) and a two-parameter form (sendArgument,
    * commonArgument).
    */
   private List<MethodSignature> buildSendMatchers() {
      ArrayList<MethodSignature> methodSignatures = new ArrayList(2);
      MethodSignature send_method_signature1 = new MethodSignature(primaryClassName, methodName);
      send_method_signature1.addParameterType(sendArgument);
      send_method_signature1.addParameterType(commonArgument);
      send_method_signature1.addParameterType(stringType);
      send_method_signature1.addParameterType(stringType);
      send_method_signature1.addParameterType(objectType);
      methodSignatures.add(send_method_signature1);
      MethodSignature send_method_signature2 = new MethodSignature(primaryClassName, methodName);
      send_method_signature2.addParameterType(sendArgument);
      send_method_signature2.addParameterType(commonArgument);
      methodSignatures.add(send_method_signature2);
      return methodSignatures;
   }

   /**
    * Same shape as the send matchers, with receiveArgument as the leading parameter.
    */
   private List<MethodSignature> buildReceiveMatchers() {
      ArrayList<MethodSignature> methodSignatures = new ArrayList(2);
      MethodSignature receive_method_signature1 = new MethodSignature(primaryClassName, methodName);
      receive_method_signature1.addParameterType(receiveArgument);
      receive_method_signature1.addParameterType(commonArgument);
      receive_method_signature1.addParameterType(stringType);
      receive_method_signature1.addParameterType(stringType);
      receive_method_signature1.addParameterType(objectType);
      methodSignatures.add(receive_method_signature1);
      MethodSignature receive_method_signature2 = new MethodSignature(primaryClassName, methodName);
      receive_method_signature2.addParameterType(receiveArgument);
      receive_method_signature2.addParameterType(commonArgument);
      methodSignatures.add(receive_method_signature2);
      return methodSignatures;
   }

   /**
    * Same shape again, on secondaryClassName, with producerArgument as the leading parameter.
    */
   private List<MethodSignature> buildProducerMatchers() {
      ArrayList<MethodSignature> methodSignatures = new ArrayList(2);
      MethodSignature producer_method_signature1 = new MethodSignature(secondaryClassName, methodName);
      producer_method_signature1.addParameterType(producerArgument);
      producer_method_signature1.addParameterType(commonArgument);
      producer_method_signature1.addParameterType(stringType);
      producer_method_signature1.addParameterType(stringType);
      producer_method_signature1.addParameterType(objectType);
      methodSignatures.add(producer_method_signature1);
      MethodSignature producer_method_signature2 = new MethodSignature(secondaryClassName, methodName);
      producer_method_signature2.addParameterType(producerArgument);
      producer_method_signature2.addParameterType(commonArgument);
      methodSignatures.add(producer_method_signature2);
      return methodSignatures;
   }

   /**
    * Only the two-parameter send form, (sendArgument, commonArgument), which is used for target
    * strings[13].
    */
   private List<MethodSignature> buildSingleMatcher() {
      ArrayList<MethodSignature> methodSignatures = new ArrayList(1);
      MethodSignature method_signature = new MethodSignature(primaryClassName, methodName);
      method_signature.addParameterType(sendArgument);
      method_signature.addParameterType(commonArgument);
      methodSignatures.add(method_signature);
      return methodSignatures;
   }

   /**
    * These are the send forms without the leading sendArgument: commonArgument alone, or
    * commonArgument followed by stringType, stringType, objectType.
    */
   private List<MethodSignature> buildConsumerMatchers() {
      ArrayList<MethodSignature> methodSignatures = new ArrayList(2);
      MethodSignature consumer_method_signature1 = new MethodSignature(primaryClassName, methodName);
      consumer_method_signature1.addParameterType(commonArgument);
      methodSignatures.add(consumer_method_signature1);
      MethodSignature consumer_method_signature2 = new MethodSignature(primaryClassName, methodName);
      consumer_method_signature2.addParameterType(commonArgument);
      consumer_method_signature2.addParameterType(stringType);
      consumer_method_signature2.addParameterType(stringType);
      consumer_method_signature2.addParameterType(objectType);
      methodSignatures.add(consumer_method_signature2);
      return methodSignatures;
   }

   /**
    * The consumer shapes again, declared on secondaryClassName instead of primaryClassName.
    */
   private List<MethodSignature> buildReceiverMatchers() {
      ArrayList<MethodSignature> methodSignatures = new ArrayList(2);
      MethodSignature receiver_method_signature1 = new MethodSignature(secondaryClassName, methodName);
      receiver_method_signature1.addParameterType(commonArgument);
      methodSignatures.add(receiver_method_signature1);
      MethodSignature receiver_method_signature2 = new MethodSignature(secondaryClassName, methodName);
      receiver_method_signature2.addParameterType(commonArgument);
      receiver_method_signature2.addParameterType(stringType);
      receiver_method_signature2.addParameterType(stringType);
      receiver_method_signature2.addParameterType(objectType);
      methodSignatures.add(receiver_method_signature2);
      return methodSignatures;
   }

   /**
    * The parameter propertyName hides the static field, so the field is qualified with the class
    * name. Other property names and the owner argument are ignored.
    */
   public void servicePropertyChanged(String propertyOwner, String propertyName, String newValue) {
      if(propertyName.equals(JmsMonitoringConfigurator.propertyName)) {
         activeValues = StringUtils.toStringSet(newValue);
      }

   }

   /**
    * Returns the shared set itself, which is replaced on each matching property change.
    */
   public static Set<String> getActiveValues() {
      return activeValues;
   }

   @Override
   protected String getName() {
      // The static transactionName constant serves as this service's name.
      return transactionName;
   }

   // Masks the first character of one-character constants before decoding.
   private static char[] prepare(String value) {
      // 0x70 is 112, the same as decode's fifth key. For a one-character input c the net result is
      // c ^ 0x70 ^ 38, which equals c ^ 0x56.
      char[] chars = value.toCharArray();
      if(chars.length == 1) {
         chars[0] ^= 0x70;
      }
      return chars;
   }

   // Reverses the position-dependent XOR applied to the string constants.
   private static String decode(char[] chars) {
      // The key repeats every five positions: 38, 49, 8, 34, 112. For example, index 6 gives 6 % 5
      // = 1, so the key is 49. The result is interned, as in the listener configurator.
      for(int index = 0; index < chars.length; index++) {
         int key;
         switch(index % 5) {
         case 0:
            key = 38;
            break;
         case 1:
            key = 49;
            break;
         case 2:
            key = 8;
            break;
         case 3:
            key = 34;
            break;
         default:
            key = 112;
            break;
         }
         chars[index] = (char)(chars[index] ^ key);
      }
      return (new String(chars)).intern();
   }
}
