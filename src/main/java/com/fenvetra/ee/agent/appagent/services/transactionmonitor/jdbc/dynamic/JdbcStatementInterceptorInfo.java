/*
 * Describes the statement interceptor to the engine and creates trace records labelled with its
 * name. A static initializer derives the name once and uses it as the logger name, as getName and
 * getDescription, and as the label for createTraceRecorder. It stores the ordinal of
 * JdbcStatementIdInterceptor as the id. The manager registers an instance of this class in
 * connectionTarget and uses createTraceRecorder after each newly bound class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.SqlTraceRecorder;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JdbcStatementInterceptorInfo extends InterceptorDescriptor {
   
   private static final String jdbcStatementInterceptor;
   private static final Logger logger;
   private static final int interceptorId;
   
   static{
      // the interceptor name is stored xor-masked
      char[] chars = "".toCharArray();
      // Each char is XORed with a key picked by index mod 5; positions 1 and 2 share the key 55.
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 28;
               break;
            case 1:
               key = 55;
               break;
            case 2:
               key = 55;
               break;
            case 3:
               key = 9;
               break;
            default:
               key = 127;
               break;
         }
         chars[index] = (char) (chars[index] ^ key);
      }
      jdbcStatementInterceptor = new String(chars).intern();

      logger = Logger.getLogger(jdbcStatementInterceptor);

      
      // The id is an enum ordinal and changes if the Id constants are reordered.
      interceptorId = FastInterceptorClassRegistry.Id.JdbcStatementIdInterceptor.ordinal();
   }


   /** An event about the instrumentation this interceptor led to. */
   static SqlTraceRecorder createTraceRecorder(){
      // Each call returns a new recorder; the manager adds a class-name property and calls
      // publish, catching any exception.
      return new SqlTraceRecorder(jdbcStatementInterceptor);
   }

   @Override
   public int getInterceptorId(){
      return interceptorId;
   }

   @Override
   public String getName(){
      return jdbcStatementInterceptor;
   }

   @Override
   public String getDescription(){
      return jdbcStatementInterceptor;
   }}
