/*
 * Gives the servlet instrumentation services a shared set of method signatures and a view of the
 * transaction monitor's servlet configuration. removedSignature builds all six signatures from the
 * same constant, so they carry the same names. NAMING_SIGNATURE is the very object
 * SECOND_DEFAULT_SIGNATURE refers to. CallMapFactory and CallRecord come from Arrays.asList, so
 * they are fixed in size and adding to them throws UnsupportedOperationException. SERVLET_PARAMS
 * and glammyObjectNames are one array, so writing an element through either changes both.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

import java.util.Arrays;
import java.util.List;

/**
 * Base of the services that instrument the servlet entry points: the servlet methods their rules name, and the
 * servlet match point configuration the transaction monitor holds for the entry point.
 */
public abstract class BaseMonitorService {

    /**
     * The class, method and parameter type names of these signatures were among the first commit's removed string
     * constants: they are not in the tree and stay blank, so the rules that name them match nothing.
     */
    private static final String REMOVED = "";

    /**
     * Static fields initialize in textual order, so these six must stay above NAMING_SIGNATURE and
     * the lists; moved below them, the lists would hold nulls.
     */
    protected static final MethodSignature SERVICE_SIGNATURE = removedSignature();
    protected static final MethodSignature SECOND_DEFAULT_SIGNATURE = removedSignature();
    protected static final MethodSignature THIRD_DEFAULT_SIGNATURE = removedSignature();
    protected static final MethodSignature FOURTH_DEFAULT_SIGNATURE = removedSignature();
    protected static final MethodSignature FIFTH_DEFAULT_SIGNATURE = removedSignature();
    protected static final MethodSignature SIXTH_DEFAULT_SIGNATURE = removedSignature();

    /** The method at which a request is named: the HTTP service method. */
    protected static final MethodSignature NAMING_SIGNATURE = SECOND_DEFAULT_SIGNATURE;

    /** The service methods of a servlet class. */
    protected static final List<MethodSignature> CallMapFactory = Arrays.asList(SERVICE_SIGNATURE, SECOND_DEFAULT_SIGNATURE);

    /** The HTTP method handlers of a servlet class. */
    protected static final List<MethodSignature> CallRecord = Arrays.asList(THIRD_DEFAULT_SIGNATURE, FOURTH_DEFAULT_SIGNATURE,
            FIFTH_DEFAULT_SIGNATURE, SIXTH_DEFAULT_SIGNATURE);

    /** The parameter types of the service method. */
    protected static final String[] glammyObjectNames = {REMOVED, REMOVED};

    /** The same parameter types, for the services that name the request and response trackers by them. */
    public static final String[] SERVLET_PARAMS = glammyObjectNames;

    /**
     * Creates a new signature on each call, so the six constants are distinct objects with equal
     * contents.
     */
    private static MethodSignature removedSignature() {
        return new MethodSignature(REMOVED, REMOVED, new String[]{REMOVED, REMOVED});
    }

    /** The servlet match point configuration of the transaction monitor, or null before it has one. */
    protected TransactionMatchPointConfig getMatchPointConfig() {
        // Looks up the servlet delegate on every call instead of caching it, so a newer
        // configuration is seen at once; gives null while no servlet delegate is registered.
        EntryPointDelegate delegate = TransactionMonitorService4.getEntryPointDelegate(TransactionEntryPointType.SERVLET);
        return delegate == null ? null : delegate.getMatchPointConfig();
    }

    /** Whether that configuration defines transactions of its own, which are matched even when discovery is off. */
    protected boolean isCustomMatchingEnabled() {
        TransactionMatchPointConfig config = getMatchPointConfig();
        // A configuration whose list of custom definitions is empty counts as not custom.
        return config != null && !config.getCustomMatchPointDefinitionsAsArrayList().isEmpty();
    }
}
