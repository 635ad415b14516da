/*
 * Gathers one request's data through setters called while a snapshot is built, then copies it into
 * a RequestSegmentData in writeTo. The transaction, request GUID and entry point are fixed at
 * construction. Every other field starts at its default and keeps it unless its setter is called.
 * writeTo only sets values on the segment and keeps no reference to it, so it can be called for
 * more than one segment.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;

import java.util.List;
import java.util.Map;

/**
 * What the snapshot service gathers of a request for the segment it sends; {@link #writeTo} puts in the segment
 * what the segment has a place for.
 */
public class RequestSegmentBuilder {

    private final BusinessTransaction2 transaction;
    private final String requestGuid;
    private final TransactionContext3 entryPoint;
    private List<TransactionSegment> segments;
    private long startTime;
    private String threadId;
    private String threadName;
    private String correlationHeader;
    private boolean continuing;
    private Object[] customData;
    private RequestUserExperience userExperience;
    private List<TransactionDataItem> dataItems;
    private Map<String, String> businessData;

    public RequestSegmentBuilder(BusinessTransaction2 transaction, String requestGuid, TransactionContext3 entryPoint) {
        this.transaction = transaction;
        this.requestGuid = requestGuid;
        this.entryPoint = entryPoint;
    }

    public void setSegmentInfo(List<TransactionSegment> segments) {
        this.segments = segments;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public void setCorrelationInfo(String correlationHeader) {
        this.correlationHeader = correlationHeader;
    }

    public void setContinuing(boolean continuing) {
        this.continuing = continuing;
    }

    public void setCustomData(Object[] customData) {
        this.customData = customData;
    }

    public void setUserExperience(RequestUserExperience userExperience) {
        this.userExperience = userExperience;
    }

    public void setFormatters(List<TransactionDataItem> dataItems) {
        this.dataItems = dataItems;
    }

    public void setBusinessData(Map<String, String> businessData) {
        this.businessData = businessData;
    }

    public void writeTo(RequestSegmentData segment) {
        segment.setRequestGUID(requestGuid);
        // Without a business transaction, the segment's id is left as it was.
        if (transaction != null) {
            segment.setBusinessTransactionId(transaction.getId());
        }
        // Start time, thread id and thread name are always written, as 0 or null when they were
        // never set.
        segment.setLocalStartTime(startTime);
        segment.setThreadID(threadId);
        segment.setThreadName(threadName);
        // User experience and business data are written only when set, so otherwise the segment
        // keeps its existing values. Business data is converted into name-value pairs.
        if (userExperience != null) {
            segment.setUserExperience(userExperience);
        }
        if (businessData != null) {
            segment.setBusinessData(NameValuePair.convertMap(businessData));
        }
        if (dataItems != null) {
            // Each data item writes itself into the segment in list order, after the fixed fields,
            // so an item that sets a field written above overrides it.
            for (TransactionDataItem item : dataItems) {
                item.writeTo(segment);
            }
        }
    }

    @Override
    public String toString() {
        // Shows how many data items are set, or 0 when the list was never set, rather than
        // printing the items.
        return "transaction=" + transaction + ", requestGuid=" + requestGuid + ", userExperience=" + userExperience
                + ", startTime=" + startTime + ", thread=" + threadId + "/" + threadName
                + ", dataItems=" + (dataItems == null ? 0 : dataItems.size());
    }
}
