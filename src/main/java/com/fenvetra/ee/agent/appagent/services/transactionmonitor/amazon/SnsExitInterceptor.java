/*
 * Exit interceptor for SNS calls that records each call only through snapshots. Entry and exit
 * reporting are both off, and reportEntry does nothing. createState wraps the arguments in an
 * AmazonValueData node, and reportSnapshot copies that node's label into the exit call. Every call
 * is handed to the shared SnsExitCallHandler instance. The name, description, exit point name and
 * logger are fixed at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionThreadState;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SnsExitInterceptor extends AbstractExitCallInterceptor {
  private static final Logger logger6;
  
  private static final String name;
  
  private static final String description;
  
  private static final String displayName = decodeString(stringToChars(""));
  
  /**
   * The id is the ordinal of SNSExitInterceptor in the registry enum, so reordering that enum
   * changes this value.
   */
  private static final int interceptorId = FastInterceptorClassRegistry.Id.SNSExitInterceptor.ordinal();
  
  @Override
  protected TransactionNode createState(TransactionThreadState transactionContext, AbstractExitCallInterceptor interceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int id) {
    // Nodes here are AmazonValueData, not the type used by AbstractExitInterceptor. reportSnapshot
    // checks for this exact type.
    return new AmazonValueData(paramValues, this);
  }
  
  @Override
  protected ExitCallResult createExitCallHandler(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnValue, TransactionSnapshotContext snapshotContext, TransactionNode node) {
    // One shared handler instance serves every call, regardless of arguments, return value or
    // thrown exception.
    return SnsExitCallHandler.getInstance();
  }
  
  @Override
  protected boolean shouldReportEntry(int id) {
    // Both report flags return false, so no entry or exit reporting is requested for SNS calls.
    return false;
  }
  
  @Override
  protected boolean shouldReportExit(int id) {
    return false;
  }
  
  @Override
  protected void reportEntry(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnValue, TransactionContext context, int id) {}
  
  @Override
  protected boolean isSnapshotSupported() {
    return true;
  }
  
  @Override
  protected boolean shouldFinish(TransactionNode node) {
    // This returns true directly rather than following isSnapshotSupported, so every node is
    // finished even if isSnapshotSupported were changed.
    return true;
  }
  
  @Override
  protected void reportSnapshot(TransactionNode node, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnValue, SnapshotExitCall exitCall) {
    if (node instanceof AmazonValueData)
      exitCall.setDetailString(node.getLabel()); 
  }
  
  @Override
  protected TransactionExitPointType getExitPointType() {
    return TransactionExitPointType.CUSTOM;
  }
  
  @Override
  protected String getExitPointName() {
    return displayName;
  }
  
  protected Logger getLogger() {
    return logger6;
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
    return description;
  }
  
  static  {
    // These final fields get their values exactly once, during class initialization. getName,
    // getDescription and getLogger only read them.
    name = decodeString(stringToChars(""));
    description = decodeString(stringToChars(""));
    logger6 = Logger.getLogger(decodeString(stringToChars("")));
  }
  
  private static char[] stringToChars(String value) {
    char[] chars = value.toCharArray();
    // A one-char input is XORed with 0x52 here and then again with decodeString's index-0 key, 72.
    // Longer inputs reach decodeString unchanged.
    if (chars.length == 1)
      chars[0] = (char)(chars[0] ^ 0x52); 
    return chars;
  }
  
  // Decodes an obfuscated string constant with a five-step XOR key.
  private static String decodeString(char[] chars) {
    // The key cycles through five values by index mod 5. For example, index 7 uses the case-2 key,
    // 29.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 72;
          break;
        case 1:
          key = 24;
          break;
        case 2:
          key = 29;
          break;
        case 3:
          key = 106;
          break;
        default:
          key = 82;
          break;
      }
      chars[i] = (char)(chars[i] ^ key);
    } 
    return (new String(chars)).intern();
  }
}
