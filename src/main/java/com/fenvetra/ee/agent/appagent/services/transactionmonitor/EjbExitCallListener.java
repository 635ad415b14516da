/*
 * Registers EJB methods with the transaction monitor as they are instrumented. Each transformed
 * method is described via CacheHandler and recorded in the call registry under the dotted class
 * name, with CallType.EJB and the PREFIX string placed in front of the description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassTransformListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodTransformInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformContext;
import com.fenvetra.ee.controller.api.constants.CallType;

/*
   该类实现了 ClassTransformListener 接口。当 EJB 类的方法被插桩时，
   将类名与方法描述以 CallType.EJB 注册到事务监控配置中；
   类级别的回调为空操作。
 */
public class EjbExitCallListener implements ClassTransformListener {
   private static final String PREFIX;

   public void onClassTransform(ClassInfo classInfo, TransformContext context) {
   }

   public void onMethodTransform(ClassInfo classInfo, MethodTransformInfo transformInfo, MethodInfo methodInfo, TransformContext context) {
      String methodDescription = CacheHandler.getMethodDescription(classInfo, methodInfo);
      // Class names arrive in slash-separated internal form, so slashes become dots before
      // registering.
      TransactionMonitorService4.getInstance().getCallRegistry().register(classInfo.getClassName().replace('/', '.'), CallType.EJB, PREFIX + methodDescription);
   }

   static {
      char[] chars = "".toCharArray();
      int length = chars.length;

      // Each character is XORed with a key chosen by its index modulo 5, and the result is
      // interned into PREFIX.
      for(int index = 0; index < length; ++index) {
         int key;
         switch(index % 5) {
         case 0:
            key = 100;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 77;
            break;
         case 3:
            key = 68;
            break;
         default:
            key = 99;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      PREFIX = (new String(chars)).intern();
   }
}
