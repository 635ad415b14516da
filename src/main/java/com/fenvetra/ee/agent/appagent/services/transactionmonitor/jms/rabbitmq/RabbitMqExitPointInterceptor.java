/*
 * Records an outgoing JMS exit call for an intercepted method. When the feature named by
 * propertyKey is enabled, createState resets the shared RabbitMqState and returns a
 * RabbitMQExitCallNode built from the target and arguments. createExitCallHandler always hands
 * back the singleton RabbitMQExitCallIdentifier. shouldFinish and isSnapshotSupported both return
 * true, and reportSnapshot fills in the exit call's detail string from the first two arguments.
 * The entry and exit report hooks are switched off, so reportEntry does nothing.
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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class RabbitMqExitPointInterceptor extends AbstractExitCallInterceptor {
   private static final String name;
   private static final Logger logger;
   private static final int interceptorId;
   private static final String propertyKey;

   @Override
   protected ExitCallResult createExitCallHandler(Object target, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, TransactionSnapshotContext snapshotContext, TransactionNode node) {
      // The same identifier instance serves every call. RabbitMqTransactionService.configure
      // installs its rules, so all exit calls share one configuration.
      return RabbitMQExitCallIdentifier.getInstance();
   }

   @Override
   protected void reportEntry(Object target, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, TransactionContext context, int id) {
   }

   @Override
   protected void reportSnapshot(TransactionNode node, Object target, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, SnapshotExitCall exitCall) {
      StringBuilder builder = new StringBuilder();
      // Each of the first two arguments is appended only when non-null. A null first argument
      // leaves just the second, and two nulls give an empty detail string. This requires at least
      // two arguments.
      if(params[0] != null) {
         builder.append(params[0]).append("");
      }

      if(params[1] != null) {
         builder.append(params[1]);
      }

      // The detail string is written whether or not anything was appended.
      exitCall.setDetailString(builder.toString());
   }

   @Override
   protected TransactionNode createState(TransactionThreadState context, AbstractExitCallInterceptor interceptor, Object target, String className, String methodName, Object[] params, int id) {
      // When the feature is disabled, no node is created and the call goes untracked.
      if(AgentContext.getInstance().getAgentConfig().isFeatureDisabled(propertyKey)) {
         return null;
      } else {
         // reset is a static call that clears the shared state before the new node is created.
         // This differs from the per-instance state that the correlation interceptor binds into.
         RabbitMqState.reset();
         return new RabbitMQExitCallNode(interceptor, target, params);
      }
   }

   @Override
   protected boolean shouldReportEntry(int id) {
      // Entry and exit reporting are off because the node and the snapshot detail carry the call's
      // data.
      return false;
   }

   @Override
   protected boolean shouldReportExit(int id) {
      return false;
   }

   @Override
   protected boolean isSnapshotSupported() {
      return true;
   }

   @Override
   protected boolean shouldFinish(TransactionNode node) {
      // Returning true lets each node created by createState be finished at method end.
      return true;
   }

   @Override
   protected TransactionExitPointType getExitPointType() {
      return TransactionExitPointType.JMS;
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
         // The key cycles through 23, 101, 35, 17 and 35. Positions with i % 5 equal to 2 or 4
         // share key 35.
         switch(i % 5) {
         case 0:
            key = 23;
            break;
         case 1:
            key = 101;
            break;
         case 2:
            key = 35;
            break;
         case 3:
            key = 17;
            break;
         default:
            key = 35;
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
            key = 23;
            break;
         case 1:
            key = 101;
            break;
         case 2:
            key = 35;
            break;
         case 3:
            key = 17;
            break;
         default:
            key = 35;
         }

         chars[i] = (char)(current ^ key);
      }

      name = (new String(chars)).intern();
      // The logger takes the decoded name, so name must be assigned first.
      logger = Logger.getLogger(name);
      // The id is the ordinal of the RabbitMqExitPointInterceptor registry entry.
      interceptorId = FastInterceptorClassRegistry.Id.RabbitMqExitPointInterceptor.ordinal();
   }
}
