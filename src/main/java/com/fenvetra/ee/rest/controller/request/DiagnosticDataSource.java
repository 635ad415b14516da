/*
 * Declares the operations of a request that gathers business transactions, unresolved backend
 * calls, node resolution data, several id sets and application diagnostic data, and then builds a
 * MetricBatch from them through buildMessage. Because it extends RequestInfo, an implementation
 * also carries that interface's request details.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.util.spi.MetricBatch;

import java.util.Collection;
import java.util.Map;

public interface DiagnosticDataSource extends RequestInfo
{

	void setBusinessTransactions(Collection<BusinessTransaction> businessTransactions);

	Collection<BusinessTransaction> getBusinessTransactions();

	Collection<BusinessTransaction> getDiscoveredBusinessTransactions();

	Collection<BusinessTransaction> getExcludedBusinessTransactions();

	void setUnresolvedBackendCalls(Collection<UnresolvedBackendCallInfo> unresolvedBackendCalls);

	Collection<UnresolvedBackendCallInfo> getUnresolvedBackendCalls();

	Map<Long, NodeResolutionInfo> getNodeResolutionInfos();

	void setNodeIds(Collection<Long> nodeIds);

	void setApplicationDiagnosticData(Collection<ApplicationDiagnosticData> diagnosticDataCollection);

	/**
	 * Counts are nested twice, first by diagnostic data type and then by a string key, with each
	 * key leading to a Long count.
	 */
	Map<ApplicationDiagnosticDataType, Map<String, Long>> getDiagnosticDataCounts();

	/**
	 * Component ids can come as boxed Long values here or as a primitive long array through the
	 * next setter. Only the boxed form can hold null elements.
	 */
	void setBoxedComponentIds(Long[] componentIds);

	void setComponentIds(long[] componentIds);

	void setExcludedIds(long[] excludedIds);

	/**
	 * For general information about the request.
	 */
	Map<String, Object> getAttributes();

	void setNodeId(String nodeId);

	void setRequestedIds(long[] requestedIds);

	MetricBatch buildMessage();

	boolean hasChanges();
}
