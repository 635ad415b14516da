/*
 * Holds the agent's record of one business transaction: identity fields fixed at construction,
 * plus volatile ids and settings that other threads replace whole after the controller answers. An
 * instance comes from the full constructor, from an id sent by a calling tier, or from a
 * controller definition through fromBusinessTransaction. The id starts at zero and is given later
 * through setId, and isValid, getMetricFactory, toBusinessTransaction and describe all read it
 * when they are called. Metrics of the BusinessTransactionMetrics kind are linked back to their
 * transaction during construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallStats;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetrics;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchCriteria;

import java.util.List;

/**
 * A business transaction as the agent knows it: its entry point, the id the controller gave it, its metrics and the
 * settings that apply to it.
 */
public class BusinessTransaction2 {

    private final long componentId;
    private final TransactionEntryPointType entryPointType;
    private final String name;
    private final MatchCriteria matchCriteria;
    private final TransactionMetrics metrics;
    private final Object settings;
    /**
     * Zero until setId, or a constructor that takes an id, gives it a value; it is volatile so a
     * reading thread sees the latest id assigned.
     */
    private volatile long id;
    /**
     * The array fields below are replaced as a whole by their setters and never changed in place
     * here, so a reader that copies one into a local sees a single consistent array.
     */
    private volatile long[] dataGathererIds;
    private volatile long[] asyncTransactionConfigIds;
    private volatile List<CallerChainEntry> callerChain;
    private volatile CustomMatchPointDefinition matchDefinition;
    private volatile boolean temporary;
    private volatile boolean debugRequested;
    private volatile boolean excluded;
    private volatile boolean correlationEnabled;
    /**
     * Created per instance and never replaced; getExitCallStats and getStatistics hand out this
     * same object.
     */
    private final ExitCallStats exitCallStats = new ExitCallStats();
    private final TransactionSettings config = new TransactionSettings();
    /**
     * Set only by fromBusinessTransaction; it stays null for the other two ways of building an
     * instance.
     */
    private volatile BusinessTransaction definition;

    public BusinessTransaction2(long componentId, TransactionEntryPointType entryPointType, String name,
                                MatchCriteria matchCriteria, TransactionMetrics metrics, Object settings) {
        this.componentId = componentId;
        this.entryPointType = entryPointType;
        this.name = name;
        this.matchCriteria = matchCriteria;
        this.metrics = metrics;
        this.settings = settings;
        // Links the metrics object to its owner; other metrics types, and null, are left as they
        // are.
        if (metrics instanceof BusinessTransactionMetrics) {
            ((BusinessTransactionMetrics) metrics).setTransaction(this);
        }
    }

    /** A transaction known only by the id a calling tier sent. */
    public BusinessTransaction2(long id, TransactionMetrics metrics, Object settings) {
        // Component id is zero and entry point type, name and match criteria are null, so for id
        // 42 describe gives "null [null, 42]".
        this(0L, null, null, null, metrics, settings);
        this.id = id;
    }

    /** The agent's copy of a business transaction the controller registered. */
    public static BusinessTransaction2 fromBusinessTransaction(BusinessTransaction transaction, TransactionMetrics metrics) {
        // Match criteria and settings are null for a controller-made transaction, and the internal
        // name becomes the name.
        BusinessTransaction2 result = new BusinessTransaction2(transaction.getComponentId(),
                transaction.getEntryPointType(), transaction.getInternalName(), null, metrics, null);
        result.setId(transaction.getId());
        result.definition = transaction;
        return result;
    }

    /** The controller's definition the transaction was made from; for one known only by id, a definition of its id. */
    public BusinessTransaction getDefinition() {
        BusinessTransaction result = definition;
        if (result == null) {
            // Makes a new object on every call without storing it; it carries only the id at the
            // moment of the call.
            result = new BusinessTransaction();
            result.setId(id);
        }
        return result;
    }

    /** Whether the transactions of this business transaction are traced for debugging. */
    public boolean isDebugRequested() {
        return debugRequested;
    }

    /** Whether the entry point of this business transaction is instrumented; it is until it is excluded. */
    public boolean isInstrumented() {
        return !excluded;
    }

    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }

    /** Whether response time percentiles are kept for this business transaction. */
    public boolean hasPercentiles() {
        // Both the metrics and their percentile aggregator must be present, so a transaction made
        // with null metrics never has percentiles.
        return metrics != null && metrics.getPercentileAggregator() != null;
    }

    public long getId() {
        return id;
    }

    public long getTransactionId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** @return true once the controller has given the transaction an id */
    public boolean isValid() {
        // The default zero, and any negative id, count as not yet registered.
        return id > 0;
    }

    public long getComponentId() {
        return componentId;
    }

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

    public String getName() {
        return name;
    }

    public MatchCriteria getMatchCriteria() {
        return matchCriteria;
    }

    /** The store of the metrics the transaction reports to the kernel's metric side, under its id. */
    public MetricStore getMetricFactory() {
        // Looked up on every call through the agent context and keyed by the id at that moment, so
        // a call made before setId uses id zero.
        return AgentContext.getInstance().getExitPointMetricsRecorder().getStore().forTransaction(id);
    }

    public MetricStore getMetricReporter() {
        return getMetricFactory();
    }

    public TransactionMetrics getMetrics() {
        return metrics;
    }

    /** The settings the controller gives this transaction. */
    public TransactionSettings getConfig() {
        return config;
    }

    public ExitCallStats getExitCallStats() {
        return exitCallStats;
    }

    public ExitCallStats getStatistics() {
        return exitCallStats;
    }

    /** The form the registration request to the controller carries the business transaction in. */
    public BusinessTransaction toBusinessTransaction() {
        // Only name, entry point type, component id and id are carried; match criteria, gatherer
        // ids and settings are left out.
        BusinessTransaction result = new BusinessTransaction(name, entryPointType, componentId);
        result.setId(id);
        return result;
    }

    public long[] getDataGathererIds() {
        return dataGathererIds;
    }

    public void setDataGathererIds(long[] dataGathererIds) {
        this.dataGathererIds = dataGathererIds;
    }

    /** The ids of the data gatherers of this business transaction, or null where it has none. */
    public java.util.Set<Long> getKeys() {
        // Copied to a local so that a concurrent setDataGathererIds can't swap the array between
        // the null check and the loop.
        long[] ids = dataGathererIds;
        if (ids == null) {
            return null;
        }
        // Builds a new set on each call, and duplicate ids collapse, so {3, 3, 5} gives {3, 5}.
        java.util.Set<Long> keys = new java.util.HashSet<Long>();
        // The loop variable id shadows the field: inside the loop it is the gatherer id, not the
        // transaction id.
        for (long id : ids) {
            keys.add(id);
        }
        return keys;
    }

    public long[] getAsyncConfigIds() {
        return asyncTransactionConfigIds;
    }

    public void setAsyncTransactionConfigIds(long[] asyncTransactionConfigIds) {
        this.asyncTransactionConfigIds = asyncTransactionConfigIds;
    }

    public List<CallerChainEntry> getCallerChain() {
        return callerChain;
    }

    public void setCallerChain(List<CallerChainEntry> callerChain) {
        this.callerChain = callerChain;
    }

    public CustomMatchPointDefinition getMatchDefinition() {
        return matchDefinition;
    }

    public CustomMatchPointDefinition getTransactionDefinition() {
        return getMatchDefinition();
    }

    public void setMatchDefinition(CustomMatchPointDefinition matchDefinition) {
        this.matchDefinition = matchDefinition;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    /** @return true for a stand-in transaction given while the business transaction limit is reached */
    public boolean isOverflow() {
        return temporary;
    }

    /** @return true when calls out of this transaction carry its correlation header */
    public boolean isCorrelationEnabled() {
        return correlationEnabled;
    }

    /** @return the transaction's name, entry point type and id, as the logs show it */
    public String describe() {
        // Reads the id at call time, so the same transaction logs id 0 before setId and its
        // controller id after.
        return name + " [" + entryPointType + ", " + id + "]";
    }

    @Override
    public String toString() {
        return describe();
    }
}
