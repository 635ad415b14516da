/*
 * Forwards a transaction-tracking API to three collaborators: a TransactionManager for transaction
 * lifecycle and snapshot data, a TransactionMap for object-to-transaction links, and an
 * ExitCallHandler for outgoing calls. Both constructors create one TransactionStore and hand it to
 * the manager, so the store that getThreadContext returns and clearTransactions empties is the one
 * the manager uses. Methods whose manager call sits in a try block first return null or false when
 * isAgentDisabled() is true, and they log any Throwable and return null or false instead of
 * rethrowing. Argument checks run before those try blocks, so an IllegalArgumentException they
 * throw reaches the caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChange;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionAgentApi;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorServices;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.MonitorServices;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorEventFactory;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.ObjectListener;
import com.fenvetra.ee.util.IdGenerator;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class TransactionAgent extends AgentDisabledCheck
  implements TransactionAgentApi
{
  private static final Logger logger;
  /**
   * Owns transaction lifecycle; built in the constructors with threadContext as its store.
   */
  private final TransactionManager engine;
  /**
   * Both beginExternalCall overloads and endExternalCall forward to this one handler.
   */
  private final ExitCallHandler externalCallTracker = new ExitCallHandler();

  /**
   * Not final, but assigned only in the constructors; the same instance is given to engine, so
   * clearing it here affects state the manager shares.
   */
  private TransactionStore threadContext;
  private final TransactionMap objectMapper;
  /**
   * Passed to objectMapper at construction; it is a TransactionEventListener held through its
   * ObjectListener type.
   */
  private final ObjectListener trackedObjects = new TransactionEventListener();

  // Encoded message table, decoded once at class initialization
  private static final String[] messages = {
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars(""))
  };

  /**
   * Configuration reaches the manager as configData.getProperties().
   */
  public TransactionAgent(IConfigManager manager, Scheduler scheduler, ConfigData configData, MonitorServices monitorServices)
  {
    boolean dummy = AgentFlags.guardFlag;
    // Created before engine because the manager's constructor takes it as an argument.
    this.threadContext = new TransactionStore();

    this.engine = new TransactionManager(manager, scheduler, configData.getProperties(), this.threadContext, monitorServices);
    this.objectMapper = new TransactionMap(this.trackedObjects, monitorServices);
    if (AgentFlags.guardToggle) {
      AgentFlags.guardFlag = !dummy;
    }
  }

  /**
   * Supplies the manager with explicit minTime and maxBackends values instead of a property set.
   */
  public TransactionAgent(IConfigManager manager, Scheduler scheduler, int minTime, int maxBackends, MonitorServices monitorServices)
  {
    boolean dummy = AgentFlags.guardFlag;
    this.threadContext = new TransactionStore();

    this.engine = new TransactionManager(manager, scheduler, minTime, maxBackends, this.threadContext, monitorServices);
    this.objectMapper = new TransactionMap(this.trackedObjects, monitorServices);
    if (dummy) AgentFlags.guardToggle = !AgentFlags.guardToggle;
  }

  /**
   * Returns the same TransactionStore instance the manager was built with, seen through its
   * TransactionRegistry type.
   */
  public TransactionRegistry getThreadContext() {
    return this.threadContext;
  }

  /**
   * Configuration, data and instrumentation change notifications are accepted and ignored.
   */
  public void onDataChanged(ConfigChange change) {  } 
  public void onConfigUpdated(ConfigData configData, IConfigManager manager) {  } 
  public void onInstrumentationChanged(InstrumentationContext context) { }

  public void clearAll()
  {
    clearTransactions();
  }

  public int getTransactionCount() {
    return this.engine.getActiveTransactionCount();
  }

  /**
   * Reports the manager's stale-transaction count.
   */
  public int getPendingCount() {
    return this.engine.getStaleTransactionCount();
  }

  public TransactionContext2 associate(Object obj, TransactionContext2 transaction) {
    return this.objectMapper.put2(obj, transaction);
  }

  public TransactionContext2 setTransactionFor(Object obj, TransactionContext2 transaction) {
    // Uses putIfAbsent2 where associate uses put2; the return value is whatever objectMapper hands
    // back.
    return this.objectMapper.putIfAbsent2(obj, transaction);
  }

  public boolean isTrackingObject(Object obj) {
    return this.objectMapper.containsKey2(obj);
  }

  /**
   * Reads through remove2, not a separate lookup method.
   */
  public TransactionContext2 getTransactionFor(Object obj) {
    return this.objectMapper.remove2(obj);
  }

  public void annotate(Object obj, String annotation)
  {
    throw new UnsupportedOperationException();
  }

  public String describeObject(Object obj)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Resets the manager first, then empties the shared store; clearAll routes here too.
   */
  public void clearTransactions() {
    this.engine.reset();
    this.threadContext.clearAll();
  }

  public void onShutdown()
  {
  }

  /**
   * Stored as a manager property via setProperty, with no disabled check or exception handling.
   */
  public void setHeader(String headerKey, String headerValue)
  {
    this.engine.setProperty(headerKey, headerValue);
  }

  /**
   * Does nothing unless both the context and its correlation are non-null; unlike the try-guarded
   * methods it neither checks isAgentDisabled nor catches exceptions from untrackTransaction.
   */
  public void recordTransaction(TransactionContext context)
  {
    if ((null != context) && (null != context.getCorrelation()))
      this.engine.untrackTransaction(context);
  }

  /**
   * Overload taking a data-center mapping; the header-value overload below feeds the same handler,
   * and endExternalCall reports the outcome to it.
   */
  public String beginExternalCall(Map<String, String> dcMappingInfo, String exitPointText, boolean instrumented)
  {
    return this.externalCallTracker.beginExitCall(dcMappingInfo, exitPointText, instrumented);
  }

  public String beginExternalCall(String headerValue, String exitPointText, boolean instrumented)
  {
    return this.externalCallTracker.beginExitCall(headerValue, exitPointText, instrumented);
  }

  public void endExternalCall(boolean success, String details)
  {
    this.externalCallTracker.endExitCall(success, details);
  }

  public String beginContinuingTransactionAndAddCurrentThread(String startTime, String headerValue)
  {
    // An empty startTime is only logged at debug level and yields null, without touching the
    // manager.
    if (StringUtils.isEmpty(startTime))
    {
      if (logger.isDebugEnabled())
        logger.debug(messages[26]);
      return null;
    }

    try
    {
      if (isAgentDisabled()) {
        return null;
      }
      // Passes false as the third argument; beginContinuingTransaction makes the same call with
      // true and with an id taken from startTime instead of headerValue.
      return this.engine.startTransactionFromHeader(startTime, headerValue, false);
    }
    catch (Throwable t)
    {
      logger.error(messages[25] + startTime + messages[9] + messages[6] + headerValue + "", t);
    }return null;
  }

  public TransactionContext2 continueTransaction(TransactionContext2 transaction)
  {
    // A null transaction is logged at debug level and gives null.
    if (transaction == null) {
      if (logger.isDebugEnabled()) {
        logger.debug(messages[0]);
      }
      return null;
    }

    try
    {
      if (isAgentDisabled()) {
        return null;
      }
      return this.engine.startTransaction(transaction, false);
    }
    catch (Throwable t)
    {
      logger.error(messages[1] + transaction, t);
    }return null;
  }

  /**
   * Same as passing a null Throwable, so no error is added to the collector.
   */
  public boolean endContinuingTransactionAndRemoveCurrentThread()
  {
    return endContinuingTransactionAndRemoveCurrentThread(null);
  }

  public boolean endContinuingTransactionAndRemoveCurrentThread(Throwable t) {
    try {
      if (isAgentDisabled()) {
        return false;
      }
      // The current thread's state must already hold a transaction context whose correlation is
      // set; either one missing is logged at debug level and gives false.
      TransactionContext context = TransactionMonitorServices.getThreadState().getTransactionContext();
      if (context == null) {
        if (logger.isDebugEnabled()) {
          logger.debug(messages[29]);
        }
        return false;
      }
      TransactionContext2 transaction = context.getCorrelation();
      if (transaction == null) {
        if (logger.isDebugEnabled()) {
          logger.debug(messages[30]);
        }
        return false;
      }
      // The error goes into the thread's error collector before endTransaction runs, so it is
      // already recorded on the thread state when the transaction ends.
      if (null != t)
      {
        ErrorInfo info = ErrorEventFactory.create(t, null);
        TransactionMonitorServices.getThreadState().getErrorCollector().addError(info);
      }
      // The correlation is cast to TransactionKey; any other type throws ClassCastException, which
      // the catch below turns into a logged false.
      return this.engine.endTransaction((TransactionKey)transaction, false);
    }
    catch (Throwable t2)
    {
      logger.error(messages[28], t2);
    }return false;
  }

  public String getUniqueIdentifierForTransaction()
  {
    try
    {
      if (isAgentDisabled()) {
        return null;
      }
      // Reads from the current thread's state; endOriginatingTransactionAndRemoveCurrentThread
      // uses this to find the transaction to end and treats null as none.
      return TransactionMonitorServices.getThreadState().getIdentifier();
    }
    catch (Throwable t)
    {
      logger.error(messages[14], t);
    }return null;
  }

  public boolean setUniqueIdentifierForTransaction(String guid) throws IllegalArgumentException
  {
    // Checked outside the try, so an empty guid throws IllegalArgumentException even when the
    // agent is disabled.
    if (StringUtils.isEmpty(guid))
    {
      throw new IllegalArgumentException(messages[22] + guid + messages[20]);
    }

    try
    {
      if (isAgentDisabled()) {
        return false;
      }
      return TransactionMonitorServices.getThreadState().setIdentifier(guid);
    }
    catch (Throwable t)
    {
      logger.error(messages[21], t);
    }return false;
  }

  public boolean addCurrentThreadToTransaction(String startTime, String headerValue, Map<String, String> dcMappingInfo)
  {
    // An empty startTime is logged at info level here, whereas
    // beginContinuingTransactionAndAddCurrentThread logs it at debug.
    if (StringUtils.isEmpty(startTime))
    {
      logger.info(messages[16]);
      return false;
    }

    try
    {
      if (isAgentDisabled()) {
        return false;
      }
      // Resumes by the startTime string; addThreadToTransaction resumes by a TransactionContext2
      // object instead.
      return this.engine.resumeBusinessTransaction(startTime, headerValue, dcMappingInfo);
    }
    catch (Throwable t)
    {
      logger.error(messages[17] + startTime + "", t);
    }return false;
  }

  public boolean addThreadToTransaction(TransactionContext2 transaction, String headerValue, Map<String, String> dcMappingInfo)
  {
    if (null == transaction)
    {
      logger.info(messages[3]);
      return false;
    }

    try
    {
      if (isAgentDisabled()) {
        return false;
      }
      return this.engine.resumeTransaction(transaction, headerValue, dcMappingInfo);
    }
    catch (Throwable t)
    {
      logger.error(messages[4] + headerValue + messages[2] + transaction + "", t);
    }return false;
  }

  /**
   * Delegates with a null message.
   */
  public boolean removeCurrentThreadFromTransaction(Throwable t)
  {
    return removeCurrentThreadFromTransaction(null, t);
  }

  public boolean removeCurrentThreadFromTransaction(String msg, Throwable t)
  {
    try
    {
      if (isAgentDisabled()) {
        return false;
      }

      // msg is null when called through the one-argument overload.
      return this.engine.endCurrentTransaction(msg, t);
    }
    catch (Throwable t2)
    {
      logger.error(messages[31], t2);
    }return false;
  }

  public boolean setActivityNameForCurrentThread(String displayName)
  {
    try
    {
      if (isAgentDisabled()) {
        return false;
      }
      // The display name is stored as the manager's detail string.
      return this.engine.setDetailString(displayName);
    }
    catch (Throwable t)
    {
      logger.error(messages[15] + displayName + "", t);
    }return false;
  }

  public boolean addPropertyForCurrentThread(String key, String value)
  {
    try {
      if (isAgentDisabled()) {
        return false;
      }
      // Adds one entry to the current transaction's snapshot data; addPropertiesForCurrentThread
      // passes a whole map in one call.
      return this.engine.addSnapshotData(key, value);
    }
    catch (Throwable t) {
      logger.error(messages[27], t);
    }return false;
  }

  public boolean addPropertiesForCurrentThread(Map<String, String> properties)
  {
    try {
      if (isAgentDisabled()) {
        return false;
      }
      return this.engine.addSnapshotDataMap(properties);
    }
    catch (Throwable t) {
      logger.error(messages[5], t);
    }return false;
  }

  public String extractTransactionHeaderFromJMSMessage(Object message)
    throws IllegalArgumentException
  {
    return null;
  }

  public String beginContinuingTransaction(String startTime, String headerValue)
  {
    if (StringUtils.isEmpty(startTime))
    {
      logger.info(messages[10]);
      return null;
    }

    try
    {
      if (isAgentDisabled()) {
        return null;
      }
      // The headerValue argument is overwritten with an id extracted from startTime, so the
      // caller's value is not used; if extraction gives null the method logs at info and returns
      // null.
      headerValue = StringUtils.extractTransactionId(startTime);
      if (headerValue == null) {
        logger.info(messages[12] + startTime);
        return null;
      }

      return this.engine.startTransactionFromHeader(startTime, headerValue, true);
    }
    catch (Throwable t)
    {
      // headerValue here is the extracted id, or the caller's value if extractTransactionId itself
      // threw before the assignment.
      logger.error(messages[11] + startTime + messages[9] + messages[6] + headerValue + "", t);
    }return null;
  }

  public boolean endContinuingTransaction(String transactionId)
  {
    if (StringUtils.isEmpty(transactionId))
    {
      logger.info(messages[24]);
      return false;
    }

    try {
      if (isAgentDisabled()) {
        return false;
      }
      // Ends by transaction id with true as the second argument, matching the true flag
      // beginContinuingTransaction passes.
      return this.engine.endHeaderTransaction(transactionId, true);
    }
    catch (Throwable t) {
      logger.error(messages[23] + transactionId + "", t);
    }return false;
  }

  public String beginOriginatingTransaction(String startTime, String headerValue)
    throws IllegalArgumentException
  {
    // Only null is rejected here; an empty startTime passes through to the manager, unlike the
    // continuing methods, which reject empty values.
    if (startTime == null) {
      throw new IllegalArgumentException(messages[7]);
    }

    try
    {
      if (isAgentDisabled()) {
        return null;
      }

      // An empty header is replaced by an id from IdGenerator before the manager sees it.
      if (StringUtils.isEmpty(headerValue)) {
        headerValue = IdGenerator.generate();
      }

      // The flag is true here and false in beginOriginatingTransactionAndAddCurrentThread; the two
      // methods otherwise take the same steps.
      return this.engine.startBusinessTransaction(startTime, headerValue, true);
    }
    catch (Throwable t)
    {
      logger.error(messages[13] + startTime + messages[9] + messages[6] + headerValue + "", t);
    }return null;
  }

  public boolean endOriginatingTransaction(String header)
  {
    if (StringUtils.isEmpty(header))
    {
      logger.info(messages[32]);
      return false;
    }

    try
    {
      if (isAgentDisabled()) {
        return false;
      }

      // Ends by the header passed in, with true, matching beginOriginatingTransaction.
      return this.engine.endBusinessTransaction(header, true);
    }
    catch (Throwable t)
    {
      logger.error(messages[33] + header + "", t);
    }return false;
  }

  public String beginOriginatingTransactionAndAddCurrentThread(String startTime, String headerValue)
  {
    if (startTime == null) {
      // IllegalArgumentException is unchecked, so it can be thrown without a throws clause.
      throw new IllegalArgumentException(messages[7]);
    }

    try
    {
      if (isAgentDisabled()) {
        return null;
      }

      if (StringUtils.isEmpty(headerValue)) {
        headerValue = IdGenerator.generate();
      }

      return this.engine.startBusinessTransaction(startTime, headerValue, false);
    }
    catch (Throwable t)
    {
      logger.error(messages[8] + startTime + messages[9] + messages[6] + headerValue + "", t);
    }return null;
  }

  public boolean endOriginatingTransactionAndRemoveCurrentThread()
  {
    try {
      if (isAgentDisabled()) {
        return false;
      }
      // getUniqueIdentifierForTransaction repeats the disabled check and returns null on any
      // error, so a failure there surfaces as the info-logged false below rather than through this
      // catch.
      String guid = getUniqueIdentifierForTransaction();
      if (guid == null)
      {
        logger.info(messages[19]);
        return false;
      }

      return this.engine.endBusinessTransaction(guid, false);
    }
    catch (Throwable t) {
      logger.error(messages[18], t);
    }return false;
  }

  public boolean endOriginatingTransactionAndRemoveCurrentThread(String startTime, Throwable t)
  {
    try
    {
      if (isAgentDisabled()) {
        return false;
      }

      String guid = getUniqueIdentifierForTransaction();
      if (guid == null)
      {
        logger.info(messages[19]);
        return false;
      }

      // Same identifier lookup as the no-argument variant, but the manager also receives startTime
      // and the Throwable.
      return this.engine.endBusinessTransactionWithError(guid, false, startTime, t);
    }
    catch (Throwable t2)
    {
      logger.error(messages[18], t2);
    }return false;
  }

  /**
   * Package-private so code in this package can log through this class's logger.
   */
  static Logger getLogger()
  {
    return logger;
  }

  // XORs each character with a key that cycles over five positions
  private static String decodeToString(char[] encoded)
  {
    // The key cycles through 123, 23, 76, 34, 33 by position modulo 5; for example index 7 gives 7
    // % 5 = 2 and key 76, and index 10 wraps back to 123.
    for (int i = 0; i < encoded.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 123;
          break;
        case 1:
          key = 23;
          break;
        case 2:
          key = 76;
          break;
        case 3:
          key = 34;
          break;
        default:
          key = 33;
          break;
      }
      // Overwrites the input array in place; callers pass a fresh array from decodeToChars, since
      // toCharArray returns a new copy.
      encoded[i] = (char)(encoded[i] ^ key);
    }
    // intern returns the pooled instance, so equal results share one String object.
    return new String(encoded).intern();
  }

  private static char[] decodeToChars(String s)
  {
    char[] c = s.toCharArray();
    // Only single-character input is XORed with 0x21 here; longer input is returned unchanged and
    // handled by decodeToString alone.
    if (c.length == 1)
    {
      c[0] = (char)(c[0] ^ 0x21);
    }
    return c;
  }

  /**
   * Runs after the messages initializer, since static initializers execute in source order; it
   * gives the final logger field its only assignment.
   */
  static
  {
    logger = Logger.getLogger(decodeToString(decodeToChars("")));
  }
}
