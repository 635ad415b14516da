/*
 * Interface for the per-transaction context the monitor works with. It adds to TransactionContext2
 * the lifecycle calls, runtime-state and record handles, correlation and breadcrumb data, servlet
 * and match-point rule lists, timing figures and many flags. Only two members carry code. The
 * exit-call stats default reads the agent-wide AgentContext, and invalidating the caller chain
 * goes through setCorrelated, which is inherited because it is not declared here.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.AbstractService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CallStackCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppBreadCrumb;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNamingInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorLoggerConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMetrics;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.collections.PropertyMap;

import java.util.List;

/**
 * Interfaces are abstract implicitly, and every member below without a body is public abstract
 * whatever modifiers its line spells out, so the mixed styles mean the same thing.
 */
public abstract interface TransactionContext extends TransactionContext2
{
  public abstract AbstractService getService();
  
  public abstract void setService(AbstractService service);
  
  public abstract void resetAll();
  
  public abstract void start();
  
  public abstract void stop();
  
  public abstract boolean isRunning();
  
  /**
   * The runtime state is a TransactionContext2, the type NamingManagerInterceptor flags during
   * naming lookups.
   */
  public abstract void setRuntimeState(TransactionContext2 context2);
  
  public abstract TransactionContext2 getRuntimeState();
  
  public abstract void clearRuntimeState();
  
  public abstract void setSession(TransactionRecord record);
  
  public abstract TransactionRecord getSession();
  
  public abstract void flush();
  
  public abstract EUMContext getEumConfig();
  
  public abstract void refresh();
  
  public abstract void setFlags(boolean a, boolean b);
  
  public abstract void setContext(TransactionContext3 context3);
  
  /**
   * Takes a raw Class token and returns the general TransactionContext3 type, so a caller wanting
   * a concrete context must cast the result.
   */
  public abstract TransactionContext3 findContext(Class type);
  
  public abstract String getIdentifier();
  
  public abstract void setIdentifier(String id);
  
  public abstract CorrelationContext getConfig();
  
  public abstract void setConfig(CorrelationContext remoteContext);
  
  public abstract boolean isRegistered();
  
  public abstract void setRegistered(boolean registered);
  
  public abstract boolean isReady();
  
  public abstract void setReady(boolean ready);
  
  public abstract boolean isActive();
  
  public abstract void setActive(boolean active);
  
  public abstract boolean isDirty();
  
  public abstract void setDirty(boolean dirty);
  
  public abstract ErrorLoggerConfigurator getErrorLogger();
  
  public abstract boolean isErrorLogging();
  
  public abstract void setErrorLogging(boolean logging);
  
  public abstract void dispose();
  
  public abstract ServiceEndpointMetrics getServiceEndpoint();
  
  public abstract void setServiceEndpoint(ServiceEndpointMetrics endpoint);
  
  public abstract ServiceEndpointMetrics getDefaultEndpoint();
  
  public abstract int getStatus();
  
  public abstract PropertyMap getPropertyMap();
  
  public abstract boolean hasPendingWork();
  
  public abstract void setSampled(boolean sampled);
  
  public abstract boolean isAttached();
  
  public abstract void setAttached(boolean attached);
  
  public abstract String getTransactionName();
  
  public abstract void setTransactionName(String name);
  
  public abstract String getUrl();
  
  public abstract void setUrl(String url);
  
  public abstract void reloadRules();
  
  /**
   * dad carries the HttpRequestData, the same type that getRequestHandler and setRequestHandler
   * use.
   */
  public abstract void addServletRule(ServletMatchRule matchRule, String path, boolean matchRuleUrl, HttpRequestData dad);
  
  public abstract void addMatchPointRule(IMatchPointRule matchRule);
  
  public abstract void clearRules();
  
  /**
   * Index-aligned with getServletRuleValues, so any code that adds or removes rules must keep both
   * lists in step.
   */
  public abstract List<IMatchPointRule> getMatchPointRules();

  /** The value each match rule of the list above was given, in the same order. */
  public abstract List<String> getServletRuleValues();

  /** Whether the transaction has its name already, so no rule needs to name it. */
  public abstract boolean isNamingComplete();

  /** The state of the transaction, for the log. */
  public abstract String describe();
  
  public abstract void setHostName(String hostName);
  
  public abstract List<String> getExcludedUrls();
  
  public abstract void resetCache();

    /**
     * setCapturing pairs with isCapturing below; isRecording has no setter in this interface.
     */
    public void setCapturing(boolean capturing);

    boolean isCapturing();

    boolean isRecording();

    /** Whether the calls of the transaction are tracked in detail. */
    boolean shouldTrack();

    HttpRequestData getRequestHandler();

    void setRequestHandler(HttpRequestData dad);

    void setPath(String path);

    String getPath();

    void setDebug(boolean debug);

    boolean isDebug();

    String getContentType();

    void setContentType(String contentType);

    public boolean isHttpEnabled();

    public void setHttpEnabled(boolean httpEnabled);

    /**
     * This TransactionContext2 is the common package's type, not the one this interface extends,
     * which is why it is named in full.
     */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2 getCorrelation();

    public void setCorrelation(com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2 correlation);

    boolean isTrackingEnabled();

    /**
     * getBreadcrumb and getBreadCrumb differ only in case and are separate methods, so every
     * implementation must supply both.
     */
    CrossAppBreadCrumb getBreadcrumb();

    CrossAppBreadCrumb getBreadCrumb();

    void setBreadCrumb(CrossAppBreadCrumb breadCrumb);

    /** The transaction running on the thread, or null. */
    TransactionContext2 getRunContext();

    /**
     * Returns the common package's TransactionContext2 too, like getCorrelation.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2 getContext2();

    TransactionRecord getRecord();

    void releaseRecord();

    /**
     * Takes the same TransactionContext3 type that setContext and findContext use.
     */
    void setEntryPointData(TransactionContext3 entryPoint);

    void exitContext();

    boolean isPropagated();

    void setPropagated(boolean propagated);

    void setPropagating(boolean propagating);

    boolean isDiscoveryPending();

    boolean isDiscoveryDisabled();

    boolean isIgnored();

    boolean isFlagged();

    boolean isLocal();

    boolean isCrossApp();

    boolean isCorrelationDisabled();

    boolean hasEntryFlag();

    boolean hasSessionFlag();

    boolean hasSegments();

    boolean hasCallerChain();

    String getId();

    void setId(String id);

    String getSessionId();

    void setSessionId(String sessionId);

    String getInstanceId();

    TransactionNamingInfo getNamingInfo();

    void setNamingInfo(TransactionNamingInfo namingInfo);

    void setDetached(boolean detached);

    void setEntryName(String entryName);

    void setNameHint(String nameHint);

    void setUpstreamInfo(String upstreamInfo);

    int getExitCallSequence();

    String getSnapshotSequencePrefix();

    /**
     * Raw List: the signature fixes no element type, so callers cast what they take out.
     */
    List getSplitComponents();

    List getCallStack();

    CallStackCollector getCallStackCollector();

    ServiceEndpointMetrics getServiceEndpointMetrics();

    /**
     * Duration and the time figures below are plain longs, and this interface sets no unit for
     * them.
     */
    long getDuration();

    long getCpuTime();

    long getWaitTime();

    long getBlockTime();

    long getIoTime();

    long getGcTime();

    /** Whether transactions started from this one carry on its sequence state. */
    boolean getSequentialMode();

    String getSequentialParent();

    int getSequentialIndex();

    /** Puts back what the thread ran before the given state was saved. */
    void restoreState(ThreadContextState state);

    /**
     * Named in full because the type is not imported.
     */
    com.fenvetra.ee.agent.appagent.services.BusinessDataCollector getBusinessDataCollector();

    /** Whether the correlation contexts made from this transaction are tracked. */
    boolean getCorrelationState();

    /** The transaction that forked the thread this transaction continues on. */
    void setParentContext(TransactionContext parentContext);

    /** Where the exit calls of the transaction are counted. */
    default com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallStats getExitCallManager() {
        // Reads the agent-wide AgentContext on each call, not any state of this context, so
        // implementations that keep this default all draw stats from that one source.
        return AgentContext.getInstance().getExitCallMetrics();
    }

    /** Another transaction was handed to the thread this one continues on: its caller no longer correlates. */
    default void markCallerChainInvalidated() {
        // setCorrelated comes from TransactionContext2, so an implementation that overrides it
        // changes what this default does.
        setCorrelated(false);
    }
}
