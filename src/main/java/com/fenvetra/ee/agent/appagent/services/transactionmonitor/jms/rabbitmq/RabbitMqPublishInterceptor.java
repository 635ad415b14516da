/*
 * Entry-point interceptor paired with RabbitMqConsumeInterceptor that takes its transaction
 * discovery from the publisher held by RabbitMqMonitorBootstrap, reports JMS as its entry type,
 * and leaves the call handling to BaseInterceptor; its name and id are fixed once in the static
 * initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.RabbitMqMonitorBootstrap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.BaseInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class RabbitMqPublishInterceptor extends BaseInterceptor {
   private static final int interceptorId;
   private static final String name;

   public int getInterceptorId() {
      return interceptorId;
   }

   @Override
   protected TransactionDiscovery getTransactionDiscovery() {
      // The publisher discovery is looked up on every call rather than cached.
      return RabbitMqMonitorBootstrap.getPublisher();
   }

   public String getName() {
      return name;
   }

   public String getDescription() {
      return name;
   }

   @Override
   public TransactionEntryPointType getEntryPointType() {
      return TransactionEntryPointType.JMS;
   }

   static {
      // XOR-decodes the name with a rotating five-value key
      char[] chars = "".toCharArray();
      int length = chars.length;

      for(int i = 0; length > i; ++i) {
         char current = chars[i];
         int key;
         // The key cycles through 54, 35, 77, 102 and 110. For example, position 8 gives 8 % 5 =
         // 3, so key 102 applies.
         switch(i % 5) {
         case 0:
            key = 54;
            break;
         case 1:
            key = 35;
            break;
         case 2:
            key = 77;
            break;
         case 3:
            key = 102;
            break;
         default:
            key = 110;
         }

         chars[i] = (char)(current ^ key);
      }

      name = (new String(chars)).intern();
      // The id is the ordinal of the RabbitMqConsumerInterceptor registry entry, and
      // getInterceptorId returns that value.
      interceptorId = FastInterceptorClassRegistry.Id.RabbitMqConsumerInterceptor.ordinal();
   }
}
