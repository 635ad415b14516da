/*
 * A single method that writes an item's data into the given snapshot segment.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;

/**
 * Data a transaction gathered of its request, which a snapshot segment carries.
 */
public interface TransactionDataItem
{
    void writeTo(RequestSegmentData segment);
}
