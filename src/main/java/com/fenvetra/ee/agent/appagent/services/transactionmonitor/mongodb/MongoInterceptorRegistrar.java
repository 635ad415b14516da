/*
 * Builds one shared instrumentation definition that binds five class and method pairs to
 * interceptor classes, and lets each registrar instance install it through an InterceptorEngine.
 * The class and method names come from a string array that the static initializer decodes at class
 * load. It fills that array and the logger before the definition is built, because building the
 * definition reads them. After construction, bindInterceptor registers a live options-builder
 * interceptor, and activate installs the engine.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationDefinition;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorEngine;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

public class MongoInterceptorRegistrar implements InterceptorRegistrar
{
   /**
    * Holds nine decoded entries that buildDefinition reads by index. Entry 0 is the class for
    * three bindings, so the start, succeeded and failed interceptors all target methods of one
    * class.
    */
   private static final String[] encodedStrings;

   private static final Logger LOG;
   private final InterceptorEngine delegate;
   /**
    * Built once per class load, so every registrar's engine gets this same definition.
    */
   private static final InstrumentationDefinition definition;


   public MongoInterceptorRegistrar(InstrumentationContext instrumentationContext){
      delegate = new InterceptorEngine(LOG, instrumentationContext, definition);
   }

   public void bindInterceptor() {
      // Only the options-builder interceptor gets a live instance registered here. The other four
      // are supplied by class through the definition.
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MongoDBOptionsBuilderInterceptor());
   }

   public void activate() {
      delegate.install();
   }

   private static InstrumentationDefinition buildDefinition() {
      Set interceptionPointDefs = new HashSet<>();

      interceptionPointDefs.add(newInterceptorPair(encodedStrings[5], encodedStrings[7], MongoDBOptionsBuilderInterceptor.class));
      interceptionPointDefs.add(newInterceptorPair(encodedStrings[0], encodedStrings[2], MongoDBCommandStartInterceptor.class));
      interceptionPointDefs.add(newInterceptorPair(encodedStrings[0], encodedStrings[1], MongoDBCommandSucceededInterceptor.class));
      interceptionPointDefs.add(newInterceptorPair(encodedStrings[0], encodedStrings[4], MongoDBCommandFailedListener.class));
      interceptionPointDefs.add(newInterceptorPair(encodedStrings[6], encodedStrings[8], MongoDBLastDitchCleanupInterceptor.class));

      return new InstrumentationDefinition(encodedStrings[3], interceptionPointDefs);

   }

   private static InterceptorBinding newInterceptorPair(String className, String methodName, Class<? extends AMethodInterceptor> interceptor2IBind){
      // EQUALS means the method name must match exactly.
      StringMatch methodNameMatch = new StringMatch(StringMatchType.EQUALS, methodName);
      final ClassMatcher2 matcher = new MethodMatcher2(className, methodNameMatch);
      return new InterceptorBinding(matcher, (Class) interceptor2IBind);
   }

   static
   {
      // Each entry is decoded eagerly, one after another, while the class is initialized.
      String[] encoded = new String[] { decodeString(toXoredChars("")),
                                        decodeString(toXoredChars("")), decodeString(toXoredChars("")),
                                        decodeString(toXoredChars("")), decodeString(toXoredChars("")),
                                        decodeString(toXoredChars("")), decodeString(toXoredChars("")),
                                        decodeString(toXoredChars("")), decodeString(toXoredChars("")) };
      encodedStrings = encoded;

      LOG = Logger.getLogger(decodeString(toXoredChars("")));

      // This must stay after the array and logger assignments. Otherwise buildDefinition would
      // index a still-null array and the class would fail to initialize.
      definition = buildDefinition();
   }

   // First stage of the string decoding: single-character strings get an extra xor
   private static char[] toXoredChars(String xored) {
      char[] chars = xored.toCharArray();
      // Only one-character input gets this extra step, so its single character is xored here and
      // again at position 0 in decodeString.
      if (chars.length == 1) {
         chars[0] = (char) (chars[0] ^ '}');
      }
      return chars;
   }

   // Second stage: xor each character with a repeating five-character key
   private static String decodeString(char[] xor) {
      int length = xor.length;
      // The key position repeats every five characters; for example, index 7 uses case 2. The
      // array is changed in place, which is harmless because toXoredChars returns a fresh array.
      for (int i = 0; i < length; i++) {

         switch (i % 5) {

            case 0:
               xor[i] = (char) (xor[i] ^ '\f');
               break;

            case 1:
               xor[i] = (char) (xor[i] ^ '~');
               break;

            case 2:
               xor[i] = (char) (xor[i] ^ '.');
               break;

            case 3:
               xor[i] = (char) (xor[i] ^ '\027');
               break;

            default:
               xor[i] = (char) (xor[i] ^ '}');
         }
      }

      // intern makes equal decoded values share one pooled String instance.
      return new String(xor).intern();
   }
}
