/*
 * Collects business transactions, unresolved backend calls, node ids and requested ids for one
 * request. The setters for the three collections keep the caller's collection in a field and also
 * pass it to addItems, while setRequestedIds adds one text element per id. The remaining setters
 * only store what they are given. buildMessage returns whatever execute returns.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RecordRequest extends BaseRequest implements DiagnosticDataSource {
    /**
     * The three transaction collections and the backend-call collection start as empty ArrayLists.
     * Their getters return an empty list rather than null until a setter is handed null.
     */
    private Collection<BusinessTransaction> businessTransactions = new ArrayList<BusinessTransaction>();
    private Collection<BusinessTransaction> discoveredBusinessTransactions = new ArrayList<BusinessTransaction>();
    private Collection<BusinessTransaction> excludedBusinessTransactions = new ArrayList<BusinessTransaction>();
    private Collection<UnresolvedBackendCallInfo> unresolvedBackendCalls = new ArrayList<UnresolvedBackendCallInfo>();
    /**
     * The getter returns this map itself, so entries a caller puts in stay with the request.
     */
    private Map<Long, NodeResolutionInfo> nodeResolutionInfos = new HashMap<Long, NodeResolutionInfo>();
    private Collection<Long> nodeIds;
    private Collection<ApplicationDiagnosticData> applicationDiagnosticData;
    private Map<ApplicationDiagnosticDataType, Map<String, Long>> diagnosticDataCounts =
            new HashMap<ApplicationDiagnosticDataType, Map<String, Long>>();
    /**
     * These fields store the caller's own arrays, so later writes into those arrays show through
     * them.
     */
    private Long[] boxedComponentIds;
    private long[] componentIds;
    private long[] excludedIds;
    private long[] requestedIds;

    public RecordRequest(AgentLogger logger, String host, int port, String url) {
        super(host, port, url, logger);
    }

    public RecordRequest(MetricBatch response, AgentLogger logger) throws ControllerException {
        super(response, logger);
    }

    public void setBusinessTransactions(Collection<BusinessTransaction> businessTransactions) {
        // The field is assigned before addItems runs, so if addItems throws, the getter already
        // returns the new collection.
        this.businessTransactions = businessTransactions;
        addItems("", businessTransactions);
    }

    public Collection<BusinessTransaction> getBusinessTransactions() {
        return businessTransactions;
    }

    public Collection<BusinessTransaction> getDiscoveredBusinessTransactions() {
        return discoveredBusinessTransactions;
    }

    public Collection<BusinessTransaction> getExcludedBusinessTransactions() {
        return excludedBusinessTransactions;
    }

    public void setUnresolvedBackendCalls(Collection<UnresolvedBackendCallInfo> unresolvedBackendCalls) {
        this.unresolvedBackendCalls = unresolvedBackendCalls;
        addItems("", unresolvedBackendCalls);
    }

    public Collection<UnresolvedBackendCallInfo> getUnresolvedBackendCalls() {
        return unresolvedBackendCalls;
    }

    public Map<Long, NodeResolutionInfo> getNodeResolutionInfos() {
        return nodeResolutionInfos;
    }

    public void setNodeIds(Collection<Long> nodeIds) {
        this.nodeIds = nodeIds;
        addItems("", nodeIds);
    }

    public void setApplicationDiagnosticData(Collection<ApplicationDiagnosticData> diagnosticDataCollection) {
        // Only stored: unlike the collection setters above, nothing goes to addItems here.
        this.applicationDiagnosticData = diagnosticDataCollection;
    }

    public Map<ApplicationDiagnosticDataType, Map<String, Long>> getDiagnosticDataCounts() {
        return diagnosticDataCounts;
    }

    public void setBoxedComponentIds(Long[] componentIds) {
        this.boxedComponentIds = componentIds;
    }

    public void setComponentIds(long[] componentIds) {
        this.componentIds = componentIds;
    }

    public void setExcludedIds(long[] excludedIds) {
        this.excludedIds = excludedIds;
    }

    public void setRequestedIds(long[] requestedIds) {
        this.requestedIds = requestedIds;
        // Adds one element per id in array order, with no attributes and the decimal id as text;
        // for example, {7, 12} adds elements with text 7 and then 12. A null array throws
        // NullPointerException after the field has already been set to null.
        for (long id : requestedIds) {
            addElement("", Collections.<String, String>emptyMap(), String.valueOf(id));
        }
    }

    public MetricBatch buildMessage() {
        return execute();
    }
}
