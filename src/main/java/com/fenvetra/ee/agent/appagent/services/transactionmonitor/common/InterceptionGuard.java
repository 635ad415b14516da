/*
 * Static helpers that let instrumented code start, correlate and finish POJO business
 * transactions. getEntryPoint looks up or creates a POJO transaction under a registry limit, and
 * createFromConfig turns an incoming correlation header into a TransactionContext2, calling
 * parseExitPoints and updateSequenceCounter on the way. buildExitCallCorrelation and endExitCall
 * bracket one outgoing call. The first may leave a SnapshotExitCall in a per-thread slot,
 * setDetailString can amend it, and the second completes and removes it. attachToThread passes
 * that slot to ThreadAttacher for another thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.matchrule.SequenceUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AsyncTransactionConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFormatter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ThreadAttacher;
import com.fenvetra.ee.agent.util.ThreadLocalHolder;
import com.fenvetra.ee.agent.util.ThreadLocalStore;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.javaspecific.ArrayListFactory;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class InterceptionGuard {
   private static final Logger logger;
   /**
    * Notification key that recordLimitWarning uses both for the notifier's isRaised check and for
    * raise.
    */
   public static final String cacheKey;
   /**
    * Per-thread slot for the SnapshotExitCall built by buildExitCallCorrelation; because it is a
    * single slot, a second set on the same thread replaces the first, and endExitCall,
    * resetSnapshotCall and getSnapshotCall all work on whatever is there.
    */
   private static final ThreadLocalStore<SnapshotExitCall> snapshotCallHolder;
   /**
    * Constant texts for header names and log messages, filled once by the static initializer and
    * read by fixed index throughout the class.
    */
   private static final String[] stringTable;

   /**
    * Private constructor: the class is used only through its static members.
    */
   private InterceptionGuard() {
   }

   /**
    * Clears this thread's snapshot slot; a ReflectionException2 is logged as a warning only when
    * it reports itself not recoverable, otherwise it is swallowed.
    */
   public static void resetSnapshotCall() {
      try {
         snapshotCallHolder.reset();
      } catch (ReflectionException2 e) {
         if(!e.isRecoverable()) {
            logger.warn(stringTable[8], e);
         }
      }

   }

   /**
    * Returns the POJO business transaction registered under transactionName, creating a default
    * one when none exists. Creation is refused with null when active count plus transaction count
    * has reached exitCallLimit, e.g. 150 + 50 >= 200, or when the name is excluded as a POJO entry
    * point. An already registered transaction is returned even at the limit, since the limit is
    * checked only on the create path.
    */
   public static BusinessTransaction2 getEntryPoint(String transactionName) {
      AgentContext context = TransactionMonitorService4.getAgentContext();
      BusinessTransaction2 transaction = context.getBusinessTransactionRegistry().find(transactionName, TransactionEntryPointType.POJO, null);
      if(transaction == null) {
         if(context.getBusinessTransactionRegistry().getActiveCount() + context.getBusinessTransactionRegistry().getTransactionCount() >= TransactionMonitorService4.getAgentContext().exitCallLimit.getValue()) {
            logger.warn(stringTable[7] + transactionName + "");
            logger.warn(stringTable[3] + TransactionMonitorService4.getAgentContext().exitCallLimit.getValue() + stringTable[6]);
            // After logging here, recordLimitWarning may also raise a notifier entry for the same
            // name.
            recordLimitWarning(transactionName);
            return null;
         }

         if(context.isExcludedEntry(transactionName, TransactionEntryPointType.POJO)) {
            if(logger.isDebugEnabled()) {
               logger.debug(stringTable[15] + transactionName + stringTable[16] + TransactionEntryPointType.POJO + "");
            }

            return null;
         }

         transaction = context.getBusinessTransactionRegistry().createDefaultTransaction(transactionName, TransactionEntryPointType.POJO, BusinessTransactionType.POJO, context.getOverflowTransactions(), TransactionMonitorService4.getComponentId());
      }

      return transaction;
   }

   /**
    * Builds a TransactionContext2 for a call that arrived carrying the given correlation header.
    * Returns null when the disable header parses as true, when ExitCallCorrelator reports the
    * parsed chain over its limit, when the component-id list is empty, or when the agent context
    * returns no context.
    */
   public static TransactionContext2 createFromConfig(String correlationHeader, boolean fromJms) {
      if(logger.isDebugEnabled()) {
         logger.debug(InterceptionGuard.stringTable[24] + correlationHeader + InterceptionGuard.stringTable[29] + fromJms);
      }

      CorrelationHeaders headers = new CorrelationHeaders(correlationHeader);
      String disabled = headers.getHeader(InterceptionGuard.stringTable[25]);
      // Boolean.parseBoolean treats a missing header (null) as false, so an absent flag leaves
      // correlation on.
      if(Boolean.parseBoolean(disabled)) {
         return null;
      } else {
         String firstValue = headers.getHeader(InterceptionGuard.stringTable[22]);
         String secondValue = headers.getHeader(InterceptionGuard.stringTable[28]);
         String thirdValue = headers.getHeader(InterceptionGuard.stringTable[30]);
         String fourthValue = headers.getHeader(InterceptionGuard.stringTable[31]);
         String fifthValue = headers.getHeader(InterceptionGuard.stringTable[27]);
         String snapshotSelected = headers.getHeader(InterceptionGuard.stringTable[18]);
         // Each header value is split into a list; the six lists are handed to
         // createTransactionContext by position, so their order here must match its parameters.
         List firstList = splitList(firstValue);
         List secondList = splitList(secondValue);
         List thirdList = splitList(thirdValue);
         List fourthList = splitList(fourthValue);
         List fifthList = splitList(fifthValue);
         String sixthValue = headers.getHeader(InterceptionGuard.stringTable[17]);
         List sixthList = splitList(sixthValue);
         List exitPoints = parseExitPoints(headers);
         if(ExitCallCorrelator.isOverLimit(exitPoints)) {
            if(logger.isDebugEnabled()) {
               logger.debug(InterceptionGuard.stringTable[34] + CollectionUtils.describe(exitPoints));
            }

            return null;
         } else {
            // This is the same header parseExitPoints reads as target ids; its last entry is used
            // as the caller of the JMS hop added below.
            List componentIds = splitList(headers.getHeader(InterceptionGuard.stringTable[14]));
            if(componentIds.size() == 0) {
               return null;
            } else {
               // For JMS deliveries whose last recorded exit type is JMS, a hop from the last
               // listed component to this component is appended, so the chain includes the message
               // leg that delivered this call.
               if(fromJms) {
                  List exitTypes = splitList(headers.getHeader(InterceptionGuard.stringTable[11]));
                  if(exitTypes.size() > 0 && ((String)exitTypes.get(exitTypes.size() - 1)).equals(EnumUtil.toName(TransactionExitPointType.JMS, TransactionExitPointType.JMS))) {
                     exitPoints.add(new CallerChainEntry((String)componentIds.get(componentIds.size() - 1), TransactionMonitorService4.getComponentIdString(), TransactionExitPointType.JMS));
                  }
               }

               // Runs before the context is created, so the agent context's sequence already comes
               // from the last incoming exit call id.
               updateSequenceCounter(exitPoints);
               TransactionContext2 context = TransactionMonitorService4.getAgentContext().createTransactionContext(firstList, secondList, thirdList, fourthList, fifthList, sixthList, BusinessTransactionType.POJO, TransactionEntryPointType.POJO, exitPoints);
               if(context == null) {
                  return null;
               } else {
                  // Only the exact lowercase text "true" selects a snapshot here, while the forced
                  // flag below goes through parseBoolean, which ignores case, so "TRUE" forces but
                  // does not select.
                  if(snapshotSelected != null && Boolean.TRUE.toString().equals(snapshotSelected)) {
                     context.setSnapshotSelected(true);
                  }

                  String snapshotId = headers.getHeader(InterceptionGuard.stringTable[19]);
                  boolean snapshotForced = Boolean.parseBoolean(headers.getHeader(InterceptionGuard.stringTable[33]));
                  if(snapshotForced) {
                     context.setSnapshotForced(true);
                  }

                  // Group name and snapshot id are set even when their headers are missing,
                  // whereas the request id is set only when present.
                  context.setGroupName(headers.getHeader(InterceptionGuard.stringTable[21]));
                  context.setSnapshotId(snapshotId);
                  context.setCorrelationHeader(correlationHeader);
                  String requestId = headers.getHeader(InterceptionGuard.stringTable[35]);
                  if(requestId != null) {
                     context.setRequestId(requestId);
                  }

                  if(logger.isDebugEnabled()) {
                     logger.debug(InterceptionGuard.stringTable[26] + firstValue + "" + sixthValue + "");
                     logger.debug(InterceptionGuard.stringTable[20] + ExitCallFormatter.format(exitPoints));
                     logger.debug(InterceptionGuard.stringTable[23] + snapshotId + "");
                     logger.debug(InterceptionGuard.stringTable[32] + context.getTransactionInfo() + ']');
                  }

                  return context;
               }
            }
         }
      }
   }

   /**
    * Copies the async context's state into a new TransactionContext for the given transaction:
    * components become exit calls, entry point becomes transaction name, identifier becomes unique
    * id and timer becomes sequence, and the source context itself is kept. The result is always
    * marked enabled.
    */
   public static TransactionContext2 newTransactionFromContext(com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2 asyncContext, BusinessTransaction2 transaction) {
      TransactionContext context = new TransactionContext(transaction);
      context.setTransactionEnabled(true);
      context.setAsync(asyncContext.isAsync());
      context.setExitCalls(asyncContext.getComponents());
      context.setTransactionName(asyncContext.getEntryPoint());
      context.setUniqueId(asyncContext.getIdentifier());
      context.setContext(asyncContext);
      context.setSequence(asyncContext.getTimer());
      return context;
   }

   /**
    * Rebuilds the caller chain from four parallel header lists, pairing items by index. The
    * shortest list sets the count, so with 3 component ids, 3 target ids, 2 exit types and 3
    * details only 2 entries are built. Type names are mapped to TransactionExitPointType through
    * EnumUtil.fromName.
    */
   public static List<CallerChainEntry> parseExitPoints(CorrelationHeaders headers) {
      int controlFlag = AgentFlags.controlFlag;
      List entries = new ArrayListFactory();
      List componentIds = splitList(headers.getHeader(stringTable[13]));
      List exitTypes = splitList(headers.getHeader(stringTable[11]));
      List details = splitList(headers.getHeader(stringTable[12]));
      List targetIds = splitList(headers.getHeader(stringTable[14]));
      int count = Math.min(Math.min(componentIds.size(), targetIds.size()), Math.min(exitTypes.size(), details.size()));
      int index = 0;

      while(index < count) {
         String componentId = (String)componentIds.get(index);
         String targetId = (String)targetIds.get(index);
         TransactionExitPointType exitType = (TransactionExitPointType)EnumUtil.fromName(TransactionExitPointType.class, (String)exitTypes.get(index));
         String detail = (String)details.get(index);
         CallerChainEntry entry = new CallerChainEntry(componentId, targetId, exitType, detail);
         entries.add(entry);
         ++index;
         // When AgentFlags.controlFlag is nonzero the loop stops after the first entry.
         if(controlFlag != 0) {
            break;
         }
      }

      return entries;
   }

   /**
    * Looks at the last entry of the chain and, when its exit call id contains the marker text from
    * the table, parses the sequence SequenceUtils extracts as a long and stores it on the agent
    * context. Null or empty lists change nothing; a non-numeric sequence makes Long.parseLong
    * throw NumberFormatException.
    */
   public static void updateSequenceCounter(List<CallerChainEntry> entries) {
      if(entries == null || entries.isEmpty()) {
         return;
      }

      CallerChainEntry last = entries.get(entries.size() - 1);
      if(last.getExitCallId().contains(stringTable[9])) {
         String sequence = SequenceUtils.extractSequence(last.getExitCallId());
         TransactionMonitorService4.getAgentContext().setSequence(Long.valueOf(Long.parseLong(sequence)));
      }

   }

   private static List<String> splitList(String value) {
      return com.fenvetra.ee.util.string.StringUtils.splitList(value);
   }

   /**
    * Produces the correlation header for an outgoing call from the context's current sequence
    * number. When snapshots are enabled and the context has none yet, a SnapshotExitCall is built,
    * aggregated into the snapshot manager and left in this thread's slot for setDetailString and
    * endExitCall.
    */
   public static String buildExitCallCorrelation(TransactionContext2 context, String detail, TransactionExitPointType exitType) {
      int sequenceNumber = context.getSequenceNumber();
      if(context.isSnapshotEnabled() && !context.hasSnapshot()) {
         SnapshotExitCall call = new SnapshotExitCall();
         // With prefix "a" and sequence number 4 the counter becomes "a4"; with no prefix, or when
         // AgentFlags.controlFlag is nonzero, it is just "4".
         String prefix = context.getSequencePrefix();
         if(prefix != null) {
            call.setSnapshotSequenceCounter(prefix + "" + sequenceNumber);
            if(AgentFlags.controlFlag != 0) {
               call.setSnapshotSequenceCounter(String.valueOf(sequenceNumber));
            }
         } else {
            call.setSnapshotSequenceCounter(String.valueOf(sequenceNumber));
         }

         call.setToComponentId(TransactionMonitorService4.getAgentContext().getComponentInfo().getComponentIDString());
         call.setType(exitType);
         if(detail != null) {
            call.setDetailString(detail);
         }

         // Aggregation and header building each hold the context's monitor, so threads sharing one
         // context run these steps one at a time.
         synchronized(context) {
            TransactionMonitorService4.getAgentContext().getSnapshotManager().aggregateExitCall(context, call);
         }

         snapshotCallHolder.set(call);
      }

      String componentId = TransactionMonitorService4.getAgentContext().getComponentInfo().getComponentIDString();
      String header;
      synchronized(context) {
         // The cast requires the context to be a TransactionContext; any other TransactionContext2
         // implementation fails here with ClassCastException.
         header = ExitCallCorrelator.exitPointHeaderAt((TransactionContext)context, exitType, componentId, sequenceNumber, false);
         if(logger.isDebugEnabled()) {
            logger.debug(stringTable[10] + header + "");
         }
      }

      return header;
   }

   /**
    * Closes the exit call opened by buildExitCallCorrelation: the pending snapshot call, if any,
    * gets the elapsed time and, when its detail is blank, a description of the current thread, and
    * is then removed from the slot. The call is recorded with the exit-call monitor only when the
    * context's transaction is non-null and valid.
    */
   public static void endExitCall(TransactionContext2 context, int timeTaken, TransactionExitPointType exitType, boolean exitFlag) {
      if(context.isSnapshotEnabled()) {
         SnapshotExitCall call = (SnapshotExitCall)snapshotCallHolder.get();
         if(call != null) {
            if(StringUtils.isBlank(call.getDetailString())) {
               call.setDetailString(ThreadUtils.threadInfo(Thread.currentThread()));
            }

            call.setTimeTakenInMillis(timeTaken);
            snapshotCallHolder.remove();
         }
      }

      BusinessTransaction2 transaction = context.getTransactionInfo();
      if(transaction != null && transaction.isValid()) {
         TransactionMonitorService4.getAgentContext().getExitCallMonitor().recordExitCall(transaction, timeTaken, TransactionMonitorService4.getComponentId(), exitType, context.getStartTime(), false, true, exitFlag);
      }
   }

   /**
    * Sets the detail on this thread's pending snapshot call; returns false when detail is null or
    * no call is pending, true once the detail is stored.
    */
   public static boolean setDetailString(String detail) {
      if(detail == null) {
         return false;
      } else {
         SnapshotExitCall call = (SnapshotExitCall)snapshotCallHolder.get();
         if(call == null) {
            return false;
         } else {
            call.setDetailString(detail);
            return true;
         }
      }
   }

   /**
    * Builds a message from the current exitCallLimit and a one-entry map holding transactionName,
    * raises it under cacheKey and repeats the two warnings getEntryPoint writes. All of this
    * depends on the notifier's isRaised result for cacheKey.
    */
   public static void recordLimitWarning(String transactionName) {
      AgentContext context = TransactionMonitorService4.getAgentContext();
      if(context.getNotifier().isRaised(cacheKey)) {
         String message = stringTable[5] + TransactionMonitorService4.getAgentContext().exitCallLimit.getValue() + stringTable[4] + stringTable[1] + stringTable[0];
         Map details = new HashMap(1);
         details.put(stringTable[2], transactionName);
         context.getNotifier().raise(cacheKey, message, details);
         logger.warn(stringTable[7] + transactionName + "");
         logger.warn(stringTable[3] + TransactionMonitorService4.getAgentContext().exitCallLimit.getValue() + stringTable[6]);
      }

   }

   /**
    * Returns this thread's snapshot call as set by buildExitCallCorrelation and not yet removed by
    * endExitCall.
    */
   public static SnapshotExitCall getSnapshotCall() {
      return (SnapshotExitCall)snapshotCallHolder.get();
   }

   /**
    * Passes the snapshot slot and this class's logger to ThreadAttacher.attach for the given
    * thread; the holder array has one element.
    */
   public static void attachToThread(Thread thread) {
      Logger threadLogger = logger;
      ThreadLocalHolder[] holders = new ThreadLocalHolder[]{snapshotCallHolder};
      ThreadAttacher.attach(thread, threadLogger, holders);
   }

   /**
    * Marks the context configured when an async config manager exists and reports config for it,
    * unconfigured otherwise, and returns the same flag.
    */
   public static boolean updateSnapshotStatus(TransactionContext2 context) {
      boolean configured = false;
      AsyncTransactionConfigManager configManager = TransactionMonitorService4.getAsyncConfigManager();
      if(configManager != null && context != null) {
         configured = configManager.hasConfig(context);
      }

      context.setConfigured(configured);
      return configured;
   }

   /**
    * Loads async configs by the id of the context's transaction and stores them on asyncContext.
    * The manager and transaction are used without null checks, so both must exist.
    */
   public static void setTransactionInfo(TransactionContext2 context, com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2 asyncContext) {
      AsyncTransactionConfigManager configManager = TransactionMonitorService4.getAsyncConfigManager();
      BusinessTransaction2 transaction = context.getTransactionInfo();
      asyncContext.setAsyncConfigs(configManager.getConfigs(transaction.getId()));
   }

   static {
      // the constant strings are kept XOR-masked and decoded here
      String[] strings = new String[36];
      // Fields are assigned in this order, with logger and snapshotCallHolder last, so nothing in
      // this block may use them.
      cacheKey = decodeString(toObfuscatedChars(""));
      strings[0] = decodeString(toObfuscatedChars(""));
      strings[1] = decodeString(toObfuscatedChars(""));
      strings[2] = decodeString(toObfuscatedChars(""));
      strings[3] = decodeString(toObfuscatedChars(""));
      strings[4] = decodeString(toObfuscatedChars(""));
      strings[5] = decodeString(toObfuscatedChars(""));
      strings[6] = decodeString(toObfuscatedChars(""));
      strings[7] = decodeString(toObfuscatedChars(""));
      strings[8] = decodeString(toObfuscatedChars(""));
      strings[9] = decodeString(toObfuscatedChars(""));
      strings[10] = decodeString(toObfuscatedChars(""));
      strings[11] = decodeString(toObfuscatedChars(""));
      strings[12] = decodeString(toObfuscatedChars(""));
      strings[13] = decodeString(toObfuscatedChars(""));
      strings[14] = decodeString(toObfuscatedChars(""));
      strings[15] = decodeString(toObfuscatedChars(""));
      strings[16] = decodeString(toObfuscatedChars(""));
      strings[17] = decodeString(toObfuscatedChars(""));
      strings[18] = decodeString(toObfuscatedChars(""));
      strings[19] = decodeString(toObfuscatedChars(""));
      strings[20] = decodeString(toObfuscatedChars(""));
      strings[21] = decodeString(toObfuscatedChars(""));
      strings[22] = decodeString(toObfuscatedChars(""));
      strings[23] = decodeString(toObfuscatedChars(""));
      strings[24] = decodeString(toObfuscatedChars(""));
      strings[25] = decodeString(toObfuscatedChars(""));
      strings[26] = decodeString(toObfuscatedChars(""));
      strings[27] = decodeString(toObfuscatedChars(""));
      strings[28] = decodeString(toObfuscatedChars(""));
      strings[29] = decodeString(toObfuscatedChars(""));
      strings[30] = decodeString(toObfuscatedChars(""));
      strings[31] = decodeString(toObfuscatedChars(""));
      strings[32] = decodeString(toObfuscatedChars(""));
      strings[33] = decodeString(toObfuscatedChars(""));
      strings[34] = decodeString(toObfuscatedChars(""));
      strings[35] = decodeString(toObfuscatedChars(""));
      stringTable = strings;
      logger = Logger.getLogger(decodeString(toObfuscatedChars("")));
      snapshotCallHolder = new ThreadLocalStore();
   }

   /**
    * Flips a one-character input with 107 before decodeString runs; decodeString then applies 104
    * at position 0, so a lone character ends up XORed with both. Inputs of any other length pass
    * through unchanged.
    */
   private static char[] toObfuscatedChars(String value) {
      char[] chars = value.toCharArray();
      if(chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 107);
      }

      return chars;
   }

   /**
    * XORs each char in place with a key picked by position mod 5, cycling 104, 90, 87, 126, 107;
    * index 7 gives 7 % 5 = 2 and uses 87. The result is interned, so equal texts share one
    * instance.
    */
   private static String decodeString(char[] chars) {
      for(int index = 0; index < chars.length; ++index) {
         int key;
         switch(index % 5) {
         case 0:
            key = 104;
            break;
         case 1:
            key = 90;
            break;
         case 2:
            key = 87;
            break;
         case 3:
            key = 126;
            break;
         default:
            key = 107;
            break;
         }
         chars[index] = (char)(chars[index] ^ key);
      }

      return (new String(chars)).intern();
   }
}
