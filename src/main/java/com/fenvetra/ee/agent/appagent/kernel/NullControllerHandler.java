/*
 * A do-nothing DiagnosticDataSource: its getters return null, false or 0L, and its setters drop
 * their argument. The non-null results are from createSerializer and buildMessage, which give a
 * new EmptyHttpResponse on each call. getPiggyBackObject delegates to getResponsePiggyBack and so
 * also returns null.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.rest.controller.request.DiagnosticDataSource;
import com.fenvetra.ee.util.spi.MetricBatch;

import java.util.Collection;
import java.util.Map;

/**
 * Callers reading from it must handle null: isReady and hasPendingData report false, and the
 * collection and map getters return null rather than empty collections.
 */
public class NullControllerHandler implements DiagnosticDataSource {
    public String getErrorMessage() {
        return null;
    }

    public StringBuilder buildErrorReport(Throwable throwable) {
        return null;
    }

    public ResponsePiggyBackObject getResponsePiggyBack() {
        return null;
    }

    public String getKey() {
        return null;
    }

    public boolean isReady() {
        return false;
    }

    /**
     * A new instance per call, so no two callers share a batch.
     */
    public MetricBatch createSerializer() {
        return new EmptyHttpResponse();
    }

    public String getSessionId() {
        return null;
    }

    /**
     * Zero, not a clock reading.
     */
    public long getTimestamp() {
        return 0L;
    }

    public void setLabel(String label) {
    }

    public Map<ApplicationDiagnosticDataType, Map<String, Long>> getDiagnosticDataCounts() {
        return null;
    }

    public void setBoxedComponentIds(Long[] comps) {
    }

    public Map<Long, NodeResolutionInfo> getNodeResolutionInfos() {
        return null;
    }

    public Collection<BusinessTransaction> getBusinessTransactions() {
        return null;
    }

    public Collection<BusinessTransaction> getDiscoveredBusinessTransactions() {
        return null;
    }

    public Collection<BusinessTransaction> getExcludedBusinessTransactions() {
        return null;
    }

    public void setApplicationDiagnosticData(Collection<ApplicationDiagnosticData> diags) {
    }

    public void setNodeIds(Collection<Long> nodeIds) {
    }

    public void setExcludedIds(long[] componentIds) {
    }

    public Map<String, Object> getAttributes() {
        return null;
    }

    public void setComponentIds(long[] components) {
    }

    public void setBusinessTransactions2(Collection<BusinessTransaction> businessTransactions) {
    }

    public void setBusinessTransactions(Collection<BusinessTransaction> businessTransactions) {
    }

    public void setUnresolvedBackendCalls(Collection<UnresolvedBackendCallInfo> backendCalls) {
    }

    public Collection<UnresolvedBackendCallInfo> getUnresolvedBackendCalls() {
        return null;
    }

    public boolean hasPendingData() {
        return false;
    }

    public void setNodeId(String nodeId) {
    }

    public void setRequestedIds(long[] requestedIds) {
    }

    /**
     * Delegates to createSerializer, so both methods give a fresh EmptyHttpResponse.
     */
    public MetricBatch buildMessage() {
        return createSerializer();
    }

    public boolean hasChanges() {
        return false;
    }

    public String getValueString() {
        return null;
    }

    /**
     * Delegates, so it returns whatever getResponsePiggyBack returns, which is null.
     */
    public ResponsePiggyBackObject getPiggyBackObject() {
        return getResponsePiggyBack();
    }
}
