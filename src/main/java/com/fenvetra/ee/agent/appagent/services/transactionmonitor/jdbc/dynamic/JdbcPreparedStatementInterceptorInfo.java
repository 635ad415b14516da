/*
 * Describes the prepared-statement interceptor to the engine. A static initializer derives its
 * name once and uses it both as the logger name and as the value of getName and getDescription. It
 * also stores the ordinal of JdbcPreparedStatementIdInterceptor as the id. The manager registers
 * an instance of this class and names it in statementTarget.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JdbcPreparedStatementInterceptorInfo extends
		InterceptorDescriptor {

   private static final String jdbcPreparedStatementInterceptor;
   private static final Logger logger;
   private static final int interceptorId;

   static{
      // the interceptor name is stored xor-masked
      char[] chars = "".toCharArray();
      // Each char is XORed with a key picked by index mod 5.
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 53;
               break;
            case 1:
               key = 62;
               break;
            case 2:
               key = 100;
               break;
            case 3:
               key = 124;
               break;
            default:
               key = 116;
               break;
         }
         chars[index] = (char) (chars[index] ^ key);
      }
      jdbcPreparedStatementInterceptor = new String(chars).intern();

      logger = Logger.getLogger(jdbcPreparedStatementInterceptor);

      // The id is an enum ordinal, so reordering the Id constants changes the value this
      // descriptor reports.
      interceptorId = FastInterceptorClassRegistry.Id.JdbcPreparedStatementIdInterceptor.ordinal();
   }


   @Override
   public int getInterceptorId(){
      return interceptorId;
   }

   @Override
   public String getName(){
      return jdbcPreparedStatementInterceptor;
   }

   @Override
   public String getDescription(){
      return jdbcPreparedStatementInterceptor;
   }}
