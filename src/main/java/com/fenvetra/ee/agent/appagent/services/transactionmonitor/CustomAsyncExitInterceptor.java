/*
 * Records the start of custom asynchronous work as an exit call of the current transaction.
 * onMethodBeginTracked first checks the instrumented instance. When a transaction context exists
 * and has no current node, it advances the context's sequence, builds a CUSTOM_ASYNC correlation
 * string and registers it against the instance with TransactionMonitorService4.
 * addSnapshotExitCall then either records a SnapshotExitCall in the active snapshot, within the
 * maxExitCalls limit, or appends an already finished TransactionNode to the context. The end
 * callback does nothing, so all bookkeeping happens at method entry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * 该类继承了 AbstractInterceptor 抽象类，
 * 并重写了其中的方法。以下是该类的主要功能：
 * 1、定义了 NAME、DESCRIPTION 和 INTERCEPTOR_ID 等常量。
 * 2、在 onMethodBeginTracked 方法中为当前事务创建 CUSTOM_ASYNC 类型的退出调用，
 * 并在需要时将其记录到快照中。
 * 3、在 onMethodEndTracked 方法中实现了空操作。
 * 4、getInterceptorId 方法返回了 INTERCEPTOR_ID。
 * 5、getName 方法返回了 NAME。
 * 6、getDescription 方法返回了 DESCRIPTION。
 * 7、getPriority 方法返回了拦截器的优先级。
 * 8、shouldPassParamsToOnMethodBegin 方法返回了是否需要将方法参数传递到 onMethodBeginTracked 方法中。
 * 9、还定义了一个 LOGGER 常量，用于记录日志信息。
 *
 */
public class CustomAsyncExitInterceptor extends AbstractInterceptor {
   private static final Logger LOGGER;
   private static final String[] STRINGS;
   public static final String NAME;
   public static final String DESCRIPTION;
   private static final int INTERCEPTOR_ID;

   static {
      // Filled by index: slots 4 to 7 build debug messages, 0 and 1 wrap the exit call limit
      // warning, 3 names the exit point, and 2 labels both snapshot calls and custom nodes.
      String[] strings = new String[8];
      DESCRIPTION = decode(toChars(""));
      NAME = decode(toChars(""));
      strings[0] = decode(toChars(""));
      strings[1] = decode(toChars(""));
      strings[2] = decode(toChars(""));
      strings[3] = decode(toChars(""));
      strings[4] = decode(toChars(""));
      strings[5] = decode(toChars(""));
      strings[6] = decode(toChars(""));
      strings[7] = decode(toChars(""));
      STRINGS = strings;
      LOGGER = Logger.getLogger(decode(toChars("")));
      // Taken from the ordinal of the ForkingThreadInstanceTrackerInterceptor entry in
      // FastInterceptorClassRegistry.Id.
      INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.ForkingThreadInstanceTrackerInterceptor.ordinal();
   }

   public int getInterceptorId() {
      return INTERCEPTOR_ID;
   }

   public String getName() {
      return NAME;
   }

   public String getDescription() {
      return DESCRIPTION;
   }

   public int getPriority() {
      return 5000;
   }

   public boolean shouldPassParamsToOnMethodBegin() {
      // Returns true so that params reaches onMethodBeginTracked, which forwards it to the name
      // resolver.
      return true;
   }

   public Object onMethodBeginTracked(Object instance, String className, String methodName, Object[] params, int trackingId) {
      if (instance == null) {
         return null;
      } else if (!instance.getClass().getName().equals(className)) {
         return null;
      } else {
         TransactionContext2 context = TransactionMonitorService4.getInstance().getCurrentContext();
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(STRINGS[5] + className + "" + methodName + STRINGS[7] + context + STRINGS[4] + className);
         }

         // Only a context with no node in progress is handled; otherwise nothing is registered
         // and, with debug enabled, the current node is logged.
         if (context != null && context.getCurrentNode() == null) {
            // Incremented before the correlation string is built, so each async exit of the same
            // transaction carries a distinct sequence value.
            context.getSequence().increment();
            String correlation = ExitCallCorrelator.buildCorrelationString(context, TransactionExitPointType.CUSTOM_ASYNC, TransactionMonitorService4.getInstance().getComponentInfo().getComponentIDString(), context.getSequence(), true, false);
            // Uses the parent info when present and falls back to the business transaction.
            ExitCallInfo3 exitCallInfo = new ExitCallInfo3(correlation, context.getParentInfo() == null ? context.getBusinessTransaction() : context.getParentInfo(), null);
            // A non-null result is an entry already registered for the same instance; its exit
            // call and name are copied, and unless AgentFlags.fallThrough is set the method stops
            // there.
            ExitCallInfo3 existing = TransactionMonitorService4.getInstance().registerAsyncExitCall(instance, exitCallInfo);
            if (existing != null) {
               exitCallInfo.setExitCall(existing.getExitCall());
               exitCallInfo.setName(existing.getName());
               if (!AgentFlags.fallThrough) {
                  return null;
               }
            }

            SnapshotExitCall exitCall = null;
            if (context.isSnapshotting() || !TransactionMonitorService4.getInstance().getExitPointConfig().isDisabled(TransactionExitPointType.CUSTOM_ASYNC)) {
               // The name comes from the options of the first binding of the interceptor
               // configured under trackingId. The sequence string is the prefix followed directly
               // by the sequence, so prefix "A" and sequence 3 give "A3", or just "3" when there
               // is no prefix.
               exitCall = this.addSnapshotExitCall(context, TransactionMonitorConfigurator.resolveNameWithComponent(instance, className, methodName, params, (InterceptorOptions)TransactionMonitorService4.getInstance().getInstrumentationContext().getBciEngineConfig().getInterceptor(trackingId).getBindings()[0].getOptions(), true), context.getSequencePrefix() != null ? context.getSequencePrefix() + "" + context.getSequence() : String.valueOf(context.getSequence()));
            }

            // Overwrites any exit call copied from an existing entry, and stores null when no
            // snapshot call was created.
            exitCallInfo.setExitCall(exitCall);
         } else if (LOGGER.isDebugEnabled() && context != null && context.getCurrentNode() != null) {
            LOGGER.info(STRINGS[6] + context.getCurrentNode());
         }

         return null;
      }
   }

   private SnapshotExitCall addSnapshotExitCall(TransactionContext2 context, String name, String sequence) {
      if (context.isSnapshotting()) {
         // With maxExitCalls at 50, a context holding 49 exit calls still records one, while at 50
         // control falls through to the warning below.
         if (context.getExitCallCount() < SnapshotService4.maxExitCalls) {
            SnapshotExitCall exitCall = this.createSnapshotExitCall(name, sequence);
            context.getSnapshot().incrementExitCallCount();
            if (!TransactionMonitorService4.getInstance().getExitPointConfig().isSuppressedInSnapshot(TransactionExitPointType.CUSTOM_ASYNC)) {
               context.getSnapshot().recordExitCall(exitCall);
            }

            // Aggregated even when suppressed in the snapshot, so suppression only keeps the call
            // out of the recorded list.
            context.getSnapshot().getExitCallAggregator().aggregate(exitCall);
            return exitCall;
         }

         // 超出上限时只记录一次警告
         if (context.isExitCallLimitLogged()) {
            return null;
         }

         LOGGER.warn(STRINGS[0] + SnapshotService4.maxExitCalls + STRINGS[1]);
         context.setExitCallLimitLogged(true);
         if (!AgentFlags.fallThrough) {
            return null;
         }
      }

      // Reached when the context is not snapshotting, or is over the limit with fallThrough set;
      // the node is added only while the exit point is enabled.
      if (!TransactionMonitorService4.getInstance().getExitPointConfig().isDisabled(TransactionExitPointType.CUSTOM_ASYNC)) {
         context.getTransactions().add(this.createCustomExitPoint(sequence));
      }

      return null;
   }

   private SnapshotExitCall createSnapshotExitCall(String name, String sequence) {
      SnapshotExitCall exitCall = new SnapshotExitCall();
      exitCall.setBase(System.currentTimeMillis());
      exitCall.setExitPointName(STRINGS[3]);
      exitCall.setDetailString(STRINGS[2]);
      exitCall.setToComponentId(TransactionMonitorService4.getComponentIdString());
      exitCall.setSnapshotSequenceCounter(sequence);
      exitCall.setCustomActivity(true);
      return exitCall;
   }

   private TransactionNode createCustomExitPoint(String sequence) {
      // Built with no interceptor and marked finished at once, because onMethodEndTracked never
      // closes it.
      TransactionNode node = new TransactionNode((AbstractExitCallInterceptor)null);
      node.setLabel(STRINGS[2]);
      node.setName(TransactionMonitorService4.getComponentIdString());
      node.setNote(sequence);
      node.setFinished(true);
      return node;
   }

   public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, int trackingId) {
   }

   private static char[] toChars(String value) {
      char[] chars = value.toCharArray();
      if (chars.length == 1) {
         // A one-character input is XORed with 0x64 here and then again in decode; longer inputs
         // reach decode unchanged.
         chars[0] ^= 0x64;
      }
      return chars;
   }

   // 用固定的循环密钥对字符做异或解码
   private static String decode(char[] chars) {
      for(int index = 0; index < chars.length; ++index) {
         int key;
         // The key depends on the index modulo 5, so index 7 uses the same key as index 2.
         switch(index % 5) {
         case 0:
            key = 47;
            break;
         case 1:
            key = 18;
            break;
         case 2:
            key = 108;
            break;
         case 3:
            key = 85;
            break;
         default:
            key = 100;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      return (new String(chars)).intern();
   }
}
