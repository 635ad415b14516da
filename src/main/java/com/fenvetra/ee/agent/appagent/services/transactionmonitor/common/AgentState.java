/*
 * Keeps one transaction's errors in a copy-on-write list, so getCallees can be iterated while
 * other threads add to it. A separate counter tracks recordError calls. The constructor keeps only
 * the business transaction, which supplies getName; the context and configuration are not stored.
 * isActive becomes true once either an error is added or recordError is called.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.configuration.ConfigurationContext;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** The errors one transaction collected, with where each came from, and the business transaction they count for. */
public class AgentState {

    private final BusinessTransaction2 businessTransaction;
    private final List<ErrorInfo> errors = new CopyOnWriteArrayList<ErrorInfo>();
    private final AtomicInteger errorCount = new AtomicInteger();

    public AgentState(BusinessTransaction2 businessTransaction, AgentContext agentContext, ConfigurationContext configuration) {
        this.businessTransaction = businessTransaction;
    }

    /** True once the transaction has an error. */
    public boolean isActive() {
        return !errors.isEmpty() || errorCount.get() > 0;
    }

    public void addError(ErrorInfo error) {
        errors.add(error);
    }

    /**
     * The source is not stored, so this adds exactly what the one-argument form adds.
     */
    public void addError(ErrorInfo error, String source) {
        addError(error);
    }

    /** Counts the transaction as one that ended in error. */
    public void recordError() {
        errorCount.incrementAndGet();
    }

    public int getErrorCount() {
        return errorCount.get();
    }

    public boolean containsCallee(ErrorInfo error) {
        // Matches by ErrorInfo equals; an error added twice sits in the list twice.
        return errors.contains(error);
    }

    public Collection<ErrorInfo> getCallees() {
        // Returns the live list itself, not a copy, so later additions show through it.
        return errors;
    }

    public String getName() {
        // Null when the state was built without a business transaction.
        return businessTransaction == null ? null : businessTransaction.getName();
    }
}
