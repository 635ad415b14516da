/*
 * Base class for queue exit interceptors. On method entry it builds a correlation header from the
 * current transaction context, asks the subclass for a payload taken from the call arguments, and
 * passes both to the subclass's sendMessage. Subclasses supply extractPayload, sendMessage and
 * getLogger. This class fixes the node type, the exit-call handler, the CUSTOM exit point, and
 * entry-only reporting. Snapshot support drives both shouldFinish and reportSnapshot, which copies
 * the node's label into the exit call's detail string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionThreadState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class AbstractExitInterceptor extends AbstractExitCallInterceptor {
  /**
   * Log texts and the exit point name are built once at class load. Indexes 0 to 3 are used by
   * reportEntry and index 4 by getExitPointName.
   */
  private static final String[] messages = new String[] { decodeString("".toCharArray()), decodeString("".toCharArray()), decodeString("".toCharArray()), decodeString("".toCharArray()), decodeString("".toCharArray()) };
  
  @Override
  protected TransactionNode createState(TransactionThreadState transactionContext, AbstractExitCallInterceptor interceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int id) {
    // Each intercepted call gets an AmazonLastCharData node built from the raw arguments.
    // reportSnapshot later reads that node's label.
    return new AmazonLastCharData(paramValues, this);
  }
  
  @Override
  protected ExitCallResult createExitCallHandler(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnValue, TransactionSnapshotContext snapshotContext, TransactionNode node) {
    // The handler for every call is the SqsBackendRegistry singleton, whatever the arguments or
    // outcome. It is the same instance that SqsMonitorService.configure fills with discovery
    // rules.
    return SqsBackendRegistry.getInstance();
  }
  
  @Override
  protected boolean shouldReportEntry(int id) {
    // Only the entry side is reported, so the header is built and sent before the intercepted call
    // proceeds. shouldReportExit turns exit reporting off.
    return true;
  }
  
  @Override
  protected boolean shouldReportExit(int id) {
    return false;
  }
  
  @Override
  protected void reportEntry(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnValue, TransactionContext context, int id) {
    String header = null;
    if (context != null) {
      // With a context, the header carries that context's transaction and request ids. If
      // RuntimeFlags.guard is nonzero, the empty correlation header replaces it, the same result
      // as having no context.
      header = ExitCallCorrelator.buildCorrelationHeader(context, getExitPointType(), context.getTransactionId(), context.getRequestId(), false, true);
      if (RuntimeFlags.guard != 0)
        header = ExitCallCorrelator.emptyCorrelationHeader(); 
    } else {
      header = ExitCallCorrelator.emptyCorrelationHeader();
    } 
    Logger logger = getLogger();
    // The string concatenation only happens when debug logging is enabled.
    if (logger.isDebugEnabled())
      logger.debug(messages[3] + header + ""); 
    // Any Throwable from payload extraction or sending is logged at error level with messages[0]
    // and not rethrown from this method.
    try {
      // Null or empty arguments return early with a debug message. This ensures extractPayload
      // always receives an array with at least one element.
      if (paramValues == null) {
        logger.debug(messages[2]);
        return;
      } 
      if (paramValues.length == 0) {
        logger.debug(messages[1]);
        return;
      } 
      Object payload = extractPayload(paramValues);
      sendMessage(payload, header);
    } catch (Throwable throwable) {
      logger.error(messages[0], throwable);
    } 
  }
  
  @Override
  protected boolean isSnapshotSupported() {
    return true;
  }
  
  @Override
  protected boolean shouldFinish(TransactionNode node) {
    // Finishing follows isSnapshotSupported, which returns true here. So every node is finished
    // unless a subclass overrides isSnapshotSupported.
    return isSnapshotSupported();
  }
  
  protected abstract void sendMessage(Object payload, String header) throws ClassNotFoundException, ReflectionException2;
  
  protected abstract Object extractPayload(Object[] paramValues);
  
  protected abstract Logger getLogger();
  
  @Override
  protected void reportSnapshot(TransactionNode node, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnValue, SnapshotExitCall exitCall) {
    // Only nodes of the type made by createState get a detail string. For any other node type,
    // exitCall is left unchanged.
    if (node instanceof AmazonLastCharData)
      exitCall.setDetailString(node.getLabel()); 
  }
  
  @Override
  protected TransactionExitPointType getExitPointType() {
    return TransactionExitPointType.CUSTOM;
  }
  
  @Override
  protected String getExitPointName() {
    return messages[4];
  }
  
  // Decodes an obfuscated string constant with a five-step XOR key.
  private static String decodeString(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 89;
          break;
        case 1:
          key = 88;
          break;
        case 2:
          key = 10;
          break;
        case 3:
          key = 23;
          break;
        default:
          key = 30;
          break;
      }
      chars[i] = (char)(chars[i] ^ key);
    } 
    return (new String(chars)).intern();
  }
}
