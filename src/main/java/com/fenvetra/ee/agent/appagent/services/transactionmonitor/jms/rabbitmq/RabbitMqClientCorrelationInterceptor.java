/*
 * Associates a correlation header with the first argument of an intercepted client call. Only the
 * entry path does work, because shouldReportEntry returns true. reportEntry builds the header, or
 * an empty one when there is no transaction context, and binds it to params[0] in the per-instance
 * RabbitMqState. onMethodEndTracked releases that binding and then defers to the superclass. The
 * class creates no exit-call handler, no transaction node and no snapshot detail. The static
 * initializer decodes the feature key and name and fetches the registry id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionThreadState;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class RabbitMqClientCorrelationInterceptor extends AbstractExitCallInterceptor {
   /**
    * The ordinal of this class's entry in the fast interceptor registry, returned by
    * getInterceptorId.
    */
   private static int interceptorId;
   private static final String name;
   private static final Logger logger;
   /**
    * Holds the argument-to-header bindings between reportEntry and onMethodEndTracked. Each
    * interceptor instance has its own.
    */
   private final RabbitMqState state = new RabbitMqState();
   private static final String propertyKey;

   @Override
   protected ExitCallResult createExitCallHandler(Object target, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, TransactionSnapshotContext snapshotContext, TransactionNode node) {
      // No exit-call handler is supplied, because this interceptor only provides the header and
      // records no exit call of its own.
      return null;
   }

   @Override
   protected void reportEntry(Object target, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, TransactionContext context, int id) {
      // When the feature named by propertyKey is disabled in the agent config, no header is bound
      // for this call.
      if(!AgentContext.getInstance().getAgentConfig().isFeatureDisabled(propertyKey)) {
         // With a live context, the header carries the transaction id and the JMS exit-point type.
         // With a null context, the empty header from ExitCallCorrelator is still bound, so the
         // argument gets a value whenever the feature is on.
         String header = context != null?ExitCallCorrelator.buildCorrelationHeader(context, getExitPointType(), context.getTransactionId(), null, false, true):ExitCallCorrelator.emptyCorrelationHeader();
         // This requires at least one argument; an empty params array would throw
         // ArrayIndexOutOfBoundsException here.
         this.state.bind(params[0], header);
      }

   }

   @Override
   protected void reportSnapshot(TransactionNode node, Object target, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, SnapshotExitCall exitCall) {
   }

   @Override
   protected TransactionNode createState(TransactionThreadState context, AbstractExitCallInterceptor interceptor, Object target, String className, String methodName, Object[] params, int id) {
      // Returning null means no transaction node is created or tracked for these calls.
      return null;
   }

   @Override
   public void onMethodEndTracked(Object invocationState, Object target, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, int id) {
      // Release runs before the superclass handling and without any condition, so it also covers
      // calls that threw or ran with the feature disabled.
      this.state.release(params[0]);
      super.onMethodEndTracked(invocationState, target, className, methodName, params, thrown, returnValue, id);
   }

   @Override
   protected TransactionExitPointType getExitPointType() {
      return TransactionExitPointType.JMS;
   }

   @Override
   protected boolean isSnapshotSupported() {
      return false;
   }

   @Override
   protected boolean shouldFinish(TransactionNode node) {
      return false;
   }

   @Override
   protected boolean shouldReportEntry(int id) {
      // Entry reporting is always on, so reportEntry runs for every call. Exit reporting and
      // finishing are off because createState opens no node.
      return true;
   }

   @Override
   protected boolean shouldReportExit(int id) {
      return false;
   }

   @Override
   public int getInterceptorId() {
      return interceptorId;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public String getDescription() {
      return name;
   }

   static {
      // XOR-decodes the constants with a rotating five-value key
      char[] chars = "".toCharArray();
      int length = chars.length;

      for(int i = 0; length > i; ++i) {
         char current = chars[i];
         int key;
         // The key cycles through 24, 16, 92, 112 and 53 for i % 5 = 0 to 4. For example, i = 6
         // gives 6 % 5 = 1, so key 16 applies.
         switch(i % 5) {
         case 0:
            key = 24;
            break;
         case 1:
            key = 16;
            break;
         case 2:
            key = 92;
            break;
         case 3:
            key = 112;
            break;
         default:
            key = 53;
         }

         chars[i] = (char)(current ^ key);
      }

      propertyKey = (new String(chars)).intern();
      chars = "".toCharArray();
      length = chars.length;

      // The second loop repeats the same key sequence to produce name.
      for(int i = 0; length > i; ++i) {
         char current = chars[i];
         int key;
         switch(i % 5) {
         case 0:
            key = 24;
            break;
         case 1:
            key = 16;
            break;
         case 2:
            key = 92;
            break;
         case 3:
            key = 112;
            break;
         default:
            key = 53;
         }

         chars[i] = (char)(current ^ key);
      }

      name = (new String(chars)).intern();
      // The id is the ordinal of the RabbitMqClientCorrelationInterceptor registry entry.
      interceptorId = FastInterceptorClassRegistry.Id.RabbitMqClientCorrelationInterceptor.ordinal();
      // The logger takes the decoded name, so name must be assigned first.
      logger = Logger.getLogger(name);
   }
}
