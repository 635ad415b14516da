/*
 * Entry-point interceptor whose transaction discovery is the consumer discovery held by
 * RabbitMqMonitorBootstrap; BaseInterceptor drives the handling, while this class supplies the
 * discovery, the JMS entry type, a name that also serves as the description, and a registry id,
 * all fixed once in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.RabbitMqMonitorBootstrap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.BaseInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class RabbitMqConsumeInterceptor extends BaseInterceptor {
   private static final String name;
   private static final int interceptorId;

   @Override
   protected TransactionDiscovery getTransactionDiscovery() {
      // The discovery is fetched from the bootstrap on every call rather than cached, so it
      // reflects whatever consumer the bootstrap currently holds.
      return RabbitMqMonitorBootstrap.getConsumer();
   }

   public int getInterceptorId() {
      return interceptorId;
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
         // The key cycles through 45, 103, 69, 45 and 24. Positions where i % 5 is 0 or 3
         // therefore share key 45.
         switch(i % 5) {
         case 0:
            key = 45;
            break;
         case 1:
            key = 103;
            break;
         case 2:
            key = 69;
            break;
         case 3:
            key = 45;
            break;
         default:
            key = 24;
         }

         chars[i] = (char)(current ^ key);
      }

      name = (new String(chars)).intern();
      // The id is the ordinal of the SpringAmqpConsumerInterceptor registry entry, and
      // getInterceptorId returns that value.
      interceptorId = FastInterceptorClassRegistry.Id.SpringAmqpConsumerInterceptor.ordinal();
   }
}
