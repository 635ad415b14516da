/*
 * Tracks the lifecycle of monitored transactions, keyed by correlation objects, header strings or
 * session keys. It starts them, resumes them on a new thread from a recorded exit call, attaches
 * detail and snapshot data, and ends them with or without an error. A started transaction is
 * stored in the TransactionRegistry, bound to the thread through the AgentContext, and tracked by
 * a StaleTransactionReaper. Ending it looks it up again, finishes its cache map while holding the
 * transaction's lock, detaches it, marks it inactive and drops its reaper entry. Keys whose start
 * was skipped are kept in a bounded pending map, so a later end or resume for them returns false
 * with only an info message.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.AHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorSubsystem;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContextState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.MonitorServices;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallNaming;
import com.fenvetra.ee.agent.util.ThreadLocalStore;
import com.fenvetra.ee.agent.util.BoundedErrorList;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.DiagnosticsState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorEventFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcExitTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcContextFacade;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.CorrelationContext;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Per-thread state is kept in the two thread-local stores and in the AgentContext's
 * current-transaction slot. The pending map, the registry and the reaper are shared by every
 * caller of one instance.
 */
public class TransactionManager
  implements ErrorSubsystem {
  private static final Logger LOG = Logger
    .getLogger(decodeString(toXorChars("")));

  /**
   * All four start paths pass this one static policy to getCacheMap().start, so it is shared by
   * every instance.
   */
  private static final ExitPointType policy = ExitPointTypes.defaultType();

  /**
   * Holds keys whose start was skipped. Each maps to the header or business transaction name, or
   * to an empty string for the INSTANCE correlation. The end paths check it to tell a skipped
   * start from an unknown key, and reset clears it.
   */
  private final ConcurrentKeyedMap<TransactionKey, String> pendingKeys;

  /**
   * Set to true when a resume hits a pending key and set to false after a successful resume. While
   * it is true, setDetailString, addSnapshotData and addSnapshotDataMap return false. isSuppressed
   * unboxes its value, so a null here would throw.
   */
  private final ThreadLocalStore<Boolean> suppressed = new SuppressionFlag();

  /**
   * Constructed with this manager. Start paths add entries with trackTransaction or
   * trackTimestamp, and end paths remove them with removeEntry or untrackTimestamp. It also
   * supplies the active and stale counts.
   */
  private final StaleTransactionReaper transactionEvents;

  /**
   * Static, so it is shared across instances. setDetailString copies the detail onto the exit call
   * held for the current thread, endCurrentTransaction removes it, and reset resets it.
   */
  private static final ThreadLocalStore<SnapshotExitCall> currentExitCall = new ThreadLocalStore();
  /**
   * Maps each transaction key or correlation to its TransactionContext. Every lookup, store and
   * findInstance in this class goes through it.
   */
  private final TransactionRegistry transactionStore;
  private final AgentContext transactionRegistry;
  /**
   * Turns a header into a TransactionContext and validates a correlation's component chain before
   * a transaction is created from it.
   */
  private final ExitCallResolver transactionLookup;
  /**
   * Resolves an exit call key to its numeric id when a transaction is resumed.
   */
  private final ExitCallTracker correlationIds;

  // Encoded message table, decoded when the class is loaded.
  private static final String[] stringTable = {
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars(""))
  };

  /**
   * Reads the interval and timeout seconds from settings entries 44 and 45, passing 30 and 300 to
   * parseInt as fallbacks. settings must be non-null.
   */
  public TransactionManager(IConfigManager configManager, Scheduler scheduler, Map<String, String> settings, TransactionRegistry registry, MonitorServices monitorServices)
  {
    this(configManager, scheduler, StringUtils.parseInt(settings.get(stringTable[44]), 30), StringUtils.parseInt(settings.get(stringTable[45]), 300), registry, monitorServices);
  }

  /**
   * Takes the AgentContext from the static TransactionMonitorService4 accessor, uses that
   * context's exit call tracker, and uses an ExitCallNaming instance as the resolver.
   */
  public TransactionManager(IConfigManager configManager, Scheduler scheduler, int intervalSeconds, int timeoutSeconds, TransactionRegistry registry, MonitorServices monitorServices)
  {
    this.transactionEvents = new StaleTransactionReaper(this, configManager, scheduler, intervalSeconds, timeoutSeconds);
    this.pendingKeys = new BoundedCache(4, 2000, stringTable[5], stringTable[4]);

    this.transactionStore = registry;

    this.transactionRegistry = TransactionMonitorService4.getAgentContext();
    this.transactionLookup = new ExitCallNaming();
    this.correlationIds = this.transactionRegistry.getExitCallTracker();
  }

  /**
   * Every collaborator is passed in, and agentContext is also handed to the reaper and to the
   * pending-key cache.
   */
  public TransactionManager(IConfigManager configManager, Scheduler scheduler, int intervalSeconds, int timeoutSeconds, AgentContext agentContext, TransactionRegistry registry, ExitCallResolver exitCallResolver, ExitCallTracker exitCallTracker)
  {
    this.transactionEvents = new StaleTransactionReaper(this, configManager, scheduler, intervalSeconds, timeoutSeconds, agentContext);
    this.pendingKeys = new BoundedCache(4, 2000, stringTable[5], stringTable[4], agentContext);

    this.transactionStore = registry;

    this.transactionRegistry = agentContext;
    this.transactionLookup = exitCallResolver;
    this.correlationIds = exitCallTracker;
  }

  /**
   * Passes straight through to the reaper's renameEntry.
   */
  public void setProperty(String name, String value)
  {
    this.transactionEvents.renameEntry(name, value);
  }

  public boolean endTransaction(TransactionKey key, boolean async)
  {
    // Captures the thread state before ending, so a synchronous end can restore it in its finally
    // block.
    return endTransactionAndRestore(key, async, this.transactionRegistry.captureThreadState());
  }

  /**
   * Returns false only when no transaction is stored under the key. In that case it first clears
   * the JDBC and correlation thread state, then logs an info message unless the key was pending,
   * in which case the entry is removed silently. It returns true even when the transaction was
   * already inactive.
   */
  public boolean endTransactionAndRestore(TransactionKey key, boolean async, ThreadContextState previousState)
  {
    TransactionContext transaction = this.transactionStore.lookup(key);
    if (transaction == null) {
      clearThreadState();
      if (this.pendingKeys.remove(key) != null) {
        return false;
      }
      LOG.info(stringTable[35] +
        key + stringTable[14] + stringTable[31]);
      return false;
    }

    // The isActive check runs inside the lock. Of two concurrent ends for one transaction, only
    // the first finishes it, and the second takes the else branch and just logs.
    synchronized (transaction) {
      try {
        if (transaction.isActive()) {
          if (async) {
            // Async transactions leave the async tracker before they are finished, the reverse of
            // the start paths, which register them after storing.
            this.transactionRegistry.getAsyncTracker().unregister(transaction);
          }

          TransactionRecord record = this.transactionRegistry.getTransactionRecord();

          // The result code is used only in the debug message below.
          int result = transaction.getCacheMap()
            .finishTransaction(transaction, record);

          TransactionEndHandler.handle(transaction);

          // Errors are handed to reportErrors only when the transaction is not already
          // error-marked.
          if ((transaction.getErrors() != null) &&
            (!transaction.isErrorMarked())) {
            this.transactionRegistry.reportErrors(transaction, transaction.getBusinessTransactionId());
          }

          TransactionMonitor.onTransactionEnd(transaction);

          this.transactionRegistry.detachTransaction(transaction);

          List callerChain = transaction.getCallerChain();
          // A JMS call chain is recorded only when the last caller entry is of type JMS and its
          // component id contains table entry 32.
          if ((callerChain != null) && (callerChain.size() != 0)) {
            CallerChainEntry lastEntry = (CallerChainEntry) callerChain.get(callerChain.size() - 1);
            String componentId = lastEntry.getComponentId();
            TransactionExitPointType exitPointType = lastEntry.getExitPointType();
            if ((componentId.contains(stringTable[32])) &&
              (exitPointType == TransactionExitPointType.JMS)) {
              this.transactionRegistry.getCallChainRecorder().recordJmsCall(componentId, callerChain, exitPointType);
            }
          }

          this.transactionStore.contains(transaction);

          // Clearing the active flag after detaching makes any later end for this transaction take
          // the else branch.
          transaction.setActive(false);

          this.transactionEvents.removeEntry(key);

          if (LOG.isDebugEnabled()) {
            LOG.debug(stringTable[33] +
              transaction + stringTable[18] + result);
          }

          // For async transactions this block only writes a debug message, when pending async work
          // is still counted for the correlation. It changes no state.
          if (transaction.isAsyncTransaction()) {
            TransactionContext2 correlation = transaction.getCorrelation();
            if ((correlation != null) && correlation.hasLastThreadOnTier()
              && (this.transactionRegistry.getAsyncTracker().countPending(correlation) > 0L)
              && LOG.isDebugEnabled()) {
              AsyncTransactionConfig asyncConfig = correlation.getLastThreadOnTier();
              if (asyncConfig != null) {
                LOG.debug(String.format(stringTable[34], transaction
                  .getTransactionName(), asyncConfig));
              }
            }
          }
        }
        else {
          LOG.info(stringTable[30]);
        }
      } finally {
        // Only synchronous ends restore the captured thread state. Because this is a finally
        // block, the restore also happens when finishing throws.
        if (!async) {
          this.transactionRegistry.restoreThreadState(previousState, true);
        }
      }
    }
    return true;
  }

  public int getActiveTransactionCount() {
    return this.transactionEvents.getActiveTransactionCount();
  }

  public int getStaleTransactionCount() {
    return this.transactionEvents.getStaleTransactionCount();
  }

  /**
   * Each step runs even if an earlier thread-local reset fails, because each reset catches its own
   * ReflectionException2. Only exceptions not marked as expected are logged.
   */
  public void reset()
  {
    this.transactionEvents.reset();

    this.pendingKeys.clear();
    try
    {
      currentExitCall.reset();
    } catch (ReflectionException2 exitCallError) {
      if (!exitCallError.isExpected())
        LOG.warn(stringTable[28], exitCallError);
    }

    InterceptionGuard.resetSnapshotCall();

    try
    {
      this.suppressed.reset();
    } catch (ReflectionException2 suppressedError) {
      if (!suppressedError.isExpected())
        LOG.warn(stringTable[29], suppressedError);
    }
  }

  public void stop()
  {
  }

  /**
   * A transaction already stored for this correlation is ended first, using the same async flag.
   * The INSTANCE sentinel is counted as skipped and kept as pending, so its later end stays quiet.
   * An invalid component chain returns null without a pending entry. On success the correlation
   * itself is returned as the handle.
   */
  public TransactionContext2 startTransaction(TransactionContext2 correlation, boolean async)
  {
    if (this.transactionStore.lookup(correlation) != null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(stringTable[41]);
      }
      endTransaction(correlation, async);
    }

    if (correlation == TransactionContext2.INSTANCE) {
      this.transactionRegistry.countSkippedTransaction();
      this.pendingKeys.put(correlation, "");
      if (LOG.isDebugEnabled()) {
        LOG.debug(stringTable[43]);
      }
      return null;
    }

    if (!this.transactionLookup.isValidChain(correlation.getComponents())) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(stringTable[42] +
          CollectionUtils.join(correlation.getComponents().toArray()));
      }

      return null;
    }

    // The business transaction is resolved from the correlation's guid and components before the
    // context is built from the correlation.
    TransactionContext transaction = (TransactionContext) InterceptionGuard.newTransactionFromContext(correlation,
      this.transactionRegistry.resolveBusinessTransaction(correlation
      .getGuid(), correlation.getComponents()));

    transaction.setRequestGuid(correlation.getRequestGuid());

    // An async transaction gets its own CacheMapUtil. It is bound to the current thread only when
    // AgentFlags.controlFlag is non-zero, whereas a synchronous transaction is always bound.
    if (async) {
      transaction.setCacheMapUtil(new CacheMapUtil(transaction));
      transaction.setAsync(true);
      if (AgentFlags.controlFlag != 0)
      {
        this.transactionRegistry.setCurrentTransaction(transaction);
        this.transactionRegistry.activate(transaction);
      }
    }
    else
    {
      this.transactionRegistry.setCurrentTransaction(transaction);
      this.transactionRegistry.activate(transaction);
    }

    // The cache map is started before the transaction is stored. Reaper tracking is the last step.
    transaction.getCacheMap().start(policy);

    this.transactionStore.store(correlation, transaction);

    this.transactionRegistry.getSnapshotService().attachCallStack(transaction, RootNodeKey.ROOT_DEFAULT);
    if (async) {
      this.transactionRegistry.getAsyncTracker().register(transaction);
    }

    if (DiagnosticsState.enabled) {
      AHotspotInterceptor.startTransaction(transaction);
    }

    this.transactionEvents.trackTransaction(correlation, async, true);

    return correlation;
  }

  /**
   * The second argument is not used. The key is built as SessionKey(header, true), the same way
   * endHeaderTransaction builds it.
   */
  public String startTransactionFromHeader(String header, String ignored, boolean async)
  {
    return startTransactionForKey(header, async, new SessionKey(header, true));
  }

  /**
   * A transaction already stored under the key is ended first. If the header resolves to no
   * context, headers starting with table entry 0 are recorded as pending and counted as skipped,
   * while any other header only logs a warning. Both cases return null. On success the header is
   * returned.
   */
  public String startTransactionForKey(String header, boolean async, TransactionKey key)
  {
    if (this.transactionStore.lookup(key) != null) {
      LOG.info(stringTable[3]);
      endTransaction(key, async);
    }

    TransactionContext transaction = this.transactionLookup.findContext(header);
    if (transaction == null) {
      if (header.startsWith(stringTable[0])) {
        this.pendingKeys.put(key, header);

        this.transactionRegistry.countSkippedTransaction();
        LOG.info(stringTable[2]);
        return null;
      }
      LOG.warn(stringTable[1] + header +
        "");
      return null;
    }

    if (async) {
      transaction.setCacheMapUtil(new CacheMapUtil(transaction));
      transaction.setAsync(true);
      if (AgentFlags.controlFlag != 0)
      {
        this.transactionRegistry.setCurrentTransaction(transaction);
        this.transactionRegistry.activate(transaction);
      }
    } else {
      this.transactionRegistry.setCurrentTransaction(transaction);
      this.transactionRegistry.activate(transaction);
    }

    transaction.getCacheMap().start(policy);

    // It is stored and tracked under the resolved transaction's correlation, not under the key
    // argument.
    this.transactionStore.store(transaction.getCorrelation(), transaction);

    this.transactionRegistry.getSnapshotService().attachCallStack(transaction, RootNodeKey.ROOT_DEFAULT);
    if (async) {
      this.transactionRegistry.getAsyncTracker().register(transaction);
    }

    if (DiagnosticsState.enabled) {
      AHotspotInterceptor.startTransaction(transaction);
    }

    List callerChain = transaction.getCallerChain();
    if ((callerChain != null) && (callerChain.size() != 0)) {
      CallerChainEntry lastEntry = (CallerChainEntry) callerChain
        .get(callerChain
        .size() - 1);
      String componentId = lastEntry.getComponentId();
      TransactionExitPointType exitPointType = lastEntry.getExitPointType();
      String exitPointName = lastEntry.getExitPointName();
      // Unlike the end path, this records the chain for any cross-app transaction or for a JMS
      // last entry, with no check on the component id.
      if ((transaction.isCrossApp()) || (exitPointType.equals(TransactionExitPointType.JMS)))
      {
        this.transactionRegistry.getCallChainRecorder()
          .recordCallChain(componentId, callerChain, exitPointType, exitPointName);
      }
    }

    this.transactionEvents.trackTransaction(transaction.getCorrelation(), async, true);

    return header;
  }

  /**
   * The key is SessionKey(sessionKey, false), the same form used by endBusinessTransaction and
   * resumeBusinessTransaction. An unknown business transaction name is recorded as pending and
   * returns null, and success returns the session key.
   */
  public String startBusinessTransaction(String businessTransactionName, String sessionKey, boolean async)
  {
    SessionKey key = new SessionKey(sessionKey, false);

    if (this.transactionStore.lookup(key) != null) {
      LOG.info(stringTable[39]);
      endBusinessTransaction(sessionKey, async);
    }

    BusinessTransaction2 businessTransaction = InterceptionGuard.getEntryPoint(businessTransactionName);
    if (businessTransaction == null) {
      this.pendingKeys.put(key, businessTransactionName);
      LOG.warn(stringTable[40] +
        businessTransactionName +
        stringTable[38] +
        key +
        stringTable[37]);

      return null;
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug(stringTable[36] +
        businessTransaction +
        "");
    }

    this.transactionRegistry.startBusinessTransaction(businessTransaction);

    // This relies on the AgentContext's startBusinessTransaction having made the new transaction
    // current. A null here would throw on the next line.
    TransactionContext transaction = this.transactionRegistry.getCurrentTransaction();

    transaction.getCacheMap().start(TransactionManager.policy);

    // A fresh correlation is created here from the transaction and the key's display name, and
    // becomes the key it is stored and tracked under.
    TransactionContext2 correlation = new TransactionContext2(transaction, false, false,
      key.getDisplayName());

    transaction.setCorrelation(correlation);

    this.transactionStore.store(transaction.getCorrelation(), transaction);

    this.transactionRegistry.getSnapshotService().attachCallStack(transaction, RootNodeKey.ROOT_DEFAULT);
    if (async) {
      transaction.setAsync(true);
      this.transactionRegistry.getAsyncTracker().register(transaction);
      // For async starts, resetThreadContext is called after registering with the async tracker.
      // The transaction is then reactivated only when controlFlag is non-zero.
      this.transactionRegistry.resetThreadContext();
      if (AgentFlags.controlFlag != 0)
      {
        this.transactionRegistry.activate(transaction);
      }
    } else {
      this.transactionRegistry.activate(transaction);
    }

    if (DiagnosticsState.enabled) {
      AHotspotInterceptor.startTransaction(transaction);
    }

    // It is tracked with false as the third argument, whereas the other two start paths pass true.
    this.transactionEvents.trackTransaction(correlation, async, false);

    return sessionKey;
  }

  /**
   * Starts a continuation of a stored parent transaction on the current thread. A pending parent
   * key sets the suppression flag and returns false. Any transaction already current on this
   * thread is ended first. The continuation is created only when the parent's business transaction
   * id is non-zero and the exit call key has a known id. Otherwise the call is counted as skipped
   * and returns false.
   */
  public boolean resumeTransaction(TransactionKey key, String exitCallKey, Map<String, String> data)
  {
    TransactionContext parent = this.transactionStore
      .lookup(key);
    if (parent == null) {
      if (this.pendingKeys.get(key) != null) {
        LOG.info(stringTable[8]);
        this.suppressed.set(true);
        return false;
      }
      LOG.warn(stringTable[6] +
        key + stringTable[14] + stringTable[13]);

      return false;
    }

    if (this.transactionRegistry.getCurrentTransaction() != null) {
      LOG.warn(stringTable[12]);
      endCurrentTransaction(null, null);
    }

    long guid = parent.getBusinessTransactionId();
    Long exitCallId = this.correlationIds.lookupExitCallId(exitCallKey);

    if ((guid != 0L) && (exitCallId != null))
    {
      // The correlation copies the parent's caller chain, and appendExitCall then records this
      // component with the resolved exit call id.
      TransactionContext2 correlation = createCorrelation(parent, true);
      appendExitCall(parent, exitCallId, correlation);

      BusinessTransaction2 businessTransaction = this.transactionRegistry.resolveBusinessTransaction(guid, correlation.getComponents());

      TransactionContext continuation = (TransactionContext) InterceptionGuard.newTransactionFromContext(correlation, businessTransaction);

      continuation.setCorrelation(correlation);

      continuation.setPropagated(true);
      continuation.setDetail(correlation.getDetailString());
      continuation.setCorrelations(correlation.getComponents());
      continuation.setAsync(correlation.isAsync());

      this.transactionRegistry.setCurrentTransaction(continuation);

      // The continuation is stored under its new correlation, so ending the parent's key does not
      // reach it.
      this.transactionStore.store(correlation, continuation);

      continuation.getCacheMap().start(policy);

      this.transactionRegistry.getSnapshotService().attachCallStack(continuation, RootNodeKey.ROOT_DEFAULT);

      addSnapshotDataMap(data);
      this.suppressed.set(false);

      // Continuations are tracked by timestamp rather than by trackTransaction. finishTransaction
      // undoes this with untrackTimestamp.
      this.transactionEvents.trackTimestamp(continuation);

      if (LOG.isDebugEnabled()) {
        LOG.debug(stringTable[11] +
          exitCallKey + stringTable[10] + data + stringTable[7] +
          parent.getCorrelation().getType() + "");
      }

      return true;
    }

    this.transactionRegistry.countSkippedTransaction();
    LOG.warn(stringTable[9]);
    return false;
  }

  public boolean resumeBusinessTransaction(String sessionKey, String exitCallKey, Map<String, String> data)
  {
    return resumeTransaction(new SessionKey(sessionKey, false), exitCallKey, data);
  }

  /**
   * Builds a new correlation from the transaction's parent correlation id, business transaction
   * id, error mark, path, async-entry flag and snapshot context. When copyCallerChain is true,
   * each caller entry is rebuilt from its five fields into a new bounded list. Otherwise the
   * transaction's own list is set directly.
   */
  private TransactionContext2 createCorrelation(TransactionContext transaction, boolean copyCallerChain)
  {
    int flag = AgentFlags.controlFlag;

    TransactionContext2 correlation = new TransactionContext2();

    correlation.setParentKey(transaction.getParentCorrelationId());
    correlation.setGuid(transaction.getBusinessTransactionId());
    if (copyCallerChain)
    {
      List callerChain = new BoundedErrorList(transaction
        .getCallerChain()
        .size(), 500, stringTable[5], stringTable[46]);

      for (CallerChainEntry entry : transaction.getCallerChain())
      {
        callerChain.add(new CallerChainEntry(entry.getComponentId(), entry.getTierId(), entry.getExitCallId(), entry.getExitPointType(), entry.getExitPointName()));
        if (flag != 0) break;
      }
      correlation.setExitCalls(callerChain);
      if (flag != 0) {
        correlation.setExitCalls(transaction.getCallerChain());
      }
    }
    else {
      correlation.setExitCalls(transaction.getCallerChain());
    }

    correlation.setFlagged(transaction.isErrorMarked());
    correlation.setComponentPath(transaction.getPath());
    correlation.setAsync(transaction.isAsyncEntry());
    correlation.setSnapshotSettings(transaction.getSnapshotContext());

    return correlation;
  }

  /**
   * Makes sure the chain ends with an entry carrying exitCallId. An empty chain gets a new entry
   * for this component. A last entry missing its id gets the id filled in. Any other chain gets a
   * new entry appended. For example, with id 7, [A(no id)] becomes [A(7)] and [A(3)] becomes
   * [A(3), this(7)]. The parent's instance id is then appended to the component path, so a null
   * path becomes just that id.
   */
  private void appendExitCall(TransactionContext parent, Long exitCallId, TransactionContext2 correlation)
  {
    int flag = AgentFlags.controlFlag;

    List callerChain = correlation.getComponents();
    update: {
      if (callerChain.isEmpty()) {
        callerChain.add(new CallerChainEntry(TransactionMonitorService4.getComponentIdString(), String.valueOf(exitCallId)));
        if (flag == 0) {
          break update;
        }
      }
      CallerChainEntry lastEntry = (CallerChainEntry) callerChain.get(callerChain.size() - 1);
      if (lastEntry.isExitCallIdMissing()) {
        lastEntry.setExitCallId(String.valueOf(exitCallId));
        if (flag == 0) {
          break update;
        }
      }
      callerChain.add(new CallerChainEntry(TransactionMonitorService4.getComponentIdString(), String.valueOf(exitCallId)));
    }

    StringBuilder builder = new StringBuilder();
    String componentPath = correlation.getComponentPath();
    if (componentPath != null) {
      builder.append(componentPath);
    }
    if (builder.length() > 0) {
      builder.append("");
    }
    builder.append(parent.getInstanceId());
    correlation.setComponentPath(builder.toString());
  }

  private boolean isSuppressed() {
    return ((Boolean) this.suppressed.get()).booleanValue();
  }

  /**
   * Returns false when the thread is suppressed, the detail is null or no transaction is current.
   * Otherwise the detail goes to the transaction and, if one is held, to the thread's current exit
   * call.
   */
  public boolean setDetailString(String detail)
  {
    if (isSuppressed()) {
      return false;
    }

    if (detail == null) {
      return false;
    }

    TransactionContext transaction = this.transactionRegistry
      .getCurrentTransaction();
    if (transaction == null) {
      return false;
    }

    transaction.setDetail(detail);

    SnapshotExitCall exitCall = (SnapshotExitCall) currentExitCall.get();
    if (exitCall != null) {
      exitCall.setDetailString(detail);
    }

    return true;
  }

  /**
   * Returns true whenever a transaction is current, even if it has no snapshot context and the
   * data is dropped. Only a null key is rejected, and a null value is passed through.
   */
  public boolean addSnapshotData(String key, String value)
  {
    if (key == null) {
      return false;
    }
    if (isSuppressed()) {
      return false;
    }

    if (this.transactionRegistry.getCurrentTransaction() == null) {
      return false;
    }

    SnapshotContext snapshotContext = getCurrentSnapshotContext();
    if (snapshotContext != null) {
      snapshotContext.addData(key, value);
    }

    return true;
  }

  /**
   * Returns false for a null or empty map, a suppressed thread or no current transaction. As in
   * addSnapshotData, a missing snapshot context still returns true.
   */
  public boolean addSnapshotDataMap(Map<String, String> data)
  {
    int flag = AgentFlags.controlFlag;

    if ((data == null) || (data.isEmpty())) {
      return false;
    }

    if (isSuppressed()) {
      return false;
    }

    if (this.transactionRegistry.getCurrentTransaction() == null) {
      return false;
    }

    SnapshotContext snapshotContext = getCurrentSnapshotContext();
    if (snapshotContext != null)
    {
      Iterator iterator = data.keySet().iterator();
      while (iterator.hasNext()) {
        String key = (String) iterator.next();
        String value = data.get(key);

        snapshotContext.addData(key, value);
        if (flag != 0) {
          break;
        }
      }
    }

    return true;
  }

  private SnapshotContext getCurrentSnapshotContext()
  {
    TransactionContext transaction = this.transactionRegistry.getCurrentTransaction();
    if (transaction == null) {
      return null;
    }
    return getSnapshotContext(transaction);
  }

  private SnapshotContext getSnapshotContext(TransactionContext transaction)
  {
    return transaction.getSnapshotContext();
  }

  /**
   * Any error is built into an ErrorInfo, reported, and added to the transaction's agent state
   * with a null source before finishing. The finally block resets the thread context and drops the
   * thread's exit call even if finishing throws. Returns false only when no transaction is
   * current.
   */
  public boolean endCurrentTransaction(String message, Throwable error)
  {
    TransactionContext transaction = this.transactionRegistry.getCurrentTransaction();
    if (transaction == null) {
      LOG.info(stringTable[16]);
      return false;
    }
    if (error != null)
    {
      ErrorInfo errorInfo = ErrorEventFactory.create(error, message);

      this.transactionRegistry.getErrorProcessor().report(errorInfo);

      transaction.getCacheMap().getAgentState().addError(errorInfo, null);
    }
    try {
      finishTransaction(transaction);
      return true;
    } finally {
      this.transactionRegistry.resetThreadContext();

      currentExitCall.remove();
    }
  }

  /**
   * Under the transaction's lock, an active transaction whose cache map state is active passes its
   * errors to the parent found by its parent correlation id. Each error is reported and added to
   * the parent's agent state with a source from describeErrorSource. The transaction is then
   * finished, detached, marked inactive and removed from timestamp tracking. An inactive
   * transaction only logs an info message.
   */
  public void finishTransaction(TransactionContext transaction)
  {
    int flag = AgentFlags.controlFlag;

    synchronized (transaction)
    {
      finish: {
        if (transaction.isActive()) {
          if (transaction.getCacheMap()
            .isStateActive()) {
            TransactionContext parent = this.transactionStore.findInstance(transaction
              .getParentCorrelationId());

            if (parent != null) {
              // Hand this transaction's errors over to its parent.
              Iterator iterator = transaction.getErrors().iterator();
              while (iterator.hasNext())
              {
                ErrorInfo errorInfo = (ErrorInfo) iterator.next();

                this.transactionRegistry.getErrorProcessor().report(errorInfo);

                String source = describeErrorSource(transaction);
                parent.getCacheMap().getAgentState()
                  .addError(errorInfo, source);

                if (flag != 0) break;
              }
            }
          }

          TransactionRecord record = this.transactionRegistry.getTransactionRecord();

          int result =
            transaction.getCacheMap().finishTransaction(transaction, record);

          TransactionMonitor.onTransactionEnd(transaction);

          this.transactionRegistry.detachTransaction(transaction);

          this.transactionStore.contains(transaction);

          transaction.setActive(false);

          this.transactionEvents.untrackTimestamp(transaction);

          if (LOG.isDebugEnabled()) {
            LOG.debug(stringTable[27] + transaction
              .getTransactionName() + stringTable[24] + Thread.currentThread() +
              stringTable[26] + result);
          }

          if (flag == 0) {
            break finish;
          }
        }

        LOG.info(stringTable[25] +
          transaction.getTransactionName() + stringTable[23]);
      }
    }
  }

  /**
   * Builds table entry 15 followed by the transaction name when there is one. A null name gives
   * the prefix alone.
   */
  private String describeErrorSource(TransactionContext transaction)
  {
    StringBuilder builder = new StringBuilder();
    builder.append(stringTable[15]);

    if (transaction.getTransactionName() != null) {
      builder.append(transaction.getTransactionName());
    }

    return builder.toString();
  }

  /**
   * Uses the same key construction as startTransactionFromHeader, so a header started there can be
   * ended here.
   */
  public boolean endHeaderTransaction(String header, boolean async)
  {
    return endTransaction(new SessionKey(header, true), async);
  }

  public boolean endBusinessTransaction(String sessionKey, boolean async)
  {
    return endBusinessTransactionWithError(sessionKey, async, null, null);
  }

  public boolean endBusinessTransactionWithError(String sessionKey, boolean async, String message, Throwable error)
  {
    TransactionKey key = new SessionKey(sessionKey, false);

    ThreadContextState previousState = this.transactionRegistry
      .captureThreadState();

    return endTransactionWithError(key, async, message, error, previousState);
  }

  /**
   * Mirrors endTransactionAndRestore, with a few differences. The error is reported before the
   * lock is taken, even when the transaction turns out to be inactive, and it is not added to the
   * agent state. The end handler and error reporting run before the cache map is finished rather
   * than after. No call chain is recorded and no async debug output is written.
   */
  public boolean endTransactionWithError(TransactionKey key, boolean async, String message, Throwable error, ThreadContextState previousState)
  {
    TransactionContext transaction = this.transactionStore
      .lookup(key);
    if (transaction == null) {
      clearThreadState();
      if (this.pendingKeys.get(key) != null) {
        LOG.info(stringTable[20]);
        this.pendingKeys.remove(key);
        return false;
      }
      LOG.info(stringTable[17] +
        key + stringTable[14] + stringTable[19]);

      return false;
    }

    if (error != null)
    {
      ErrorInfo errorInfo = ErrorEventFactory.create(error, message);

      this.transactionRegistry.getErrorProcessor().report(errorInfo);
    }

    synchronized (transaction) {
      try {
        if (transaction.isActive()) {
          if (async) {
            this.transactionRegistry.getAsyncTracker().unregister(transaction);
          }

          TransactionEndHandler.handle(transaction);

          if ((transaction.getErrors() != null) &&
            (!transaction.isErrorMarked())) {
            this.transactionRegistry.reportErrors(transaction, transaction.getBusinessTransactionId());
          }

          TransactionRecord record = this.transactionRegistry.getTransactionRecord();

          int result = transaction
            .getCacheMap().finishTransaction(transaction, record);

          TransactionMonitor.onTransactionEnd(transaction);

          this.transactionRegistry.detachTransaction(transaction);

          this.transactionStore.contains(transaction);

          transaction.setActive(false);

          this.transactionEvents.removeEntry(key);

          if (LOG.isDebugEnabled()) {
            LOG.debug(stringTable[21] +
              transaction + stringTable[18] + result);
          }
        }
        else {
          LOG.info(stringTable[22]);
        }
      } finally {
        if (!async) {
          this.transactionRegistry.restoreThreadState(previousState, true);
        }
      }
    }

    return true;
  }

  /**
   * Removes the reaper entry under the transaction's correlation, the key the start paths track it
   * by.
   */
  public void untrackTransaction(TransactionContext transaction)
  {
    TransactionContext2 correlation = transaction.getCorrelation();

    this.transactionEvents.removeEntry(correlation);
  }

  /**
   * Runs only when an end finds no stored transaction. It clears the JDBC exit tracker, the JDBC
   * context facade and the correlation context singleton.
   */
  private void clearThreadState()
  {
    JdbcExitTracker.clear();
    JdbcContextFacade.reset();
    CorrelationContext.getInstance().clear();
  }

  // First step of decoding an entry of the encoded string table.
  private static char[] toXorChars(String value)
  {
    char[] chars = value.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x38;
    }
    return chars;
  }

  // Second step: XORs each character with a repeating five-value key.
  private static String decodeString(char[] chars)
  {
    int length = chars.length;
    for (int index = 0; length > index; index++) {
      char current = chars[index];
      int key;
      switch (index % 5) {
        case 0:
          key = 117;
          break;
        case 1:
          key = 102;
          break;
        case 2:
          key = 45;
          break;
        case 3:
          key = 14;
          break;
        default:
          key = 56;
          break;
      }
      chars[index] = (char) (current ^ key);
    }
    // The result is interned, so equal table entries share one String instance.
    return new String(chars).intern();
  }
}
