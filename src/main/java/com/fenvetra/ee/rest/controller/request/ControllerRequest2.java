/*
 * Declares a request that is sent with send and read back as an answer: node id and stats items go
 * out, and success, error message and change flag come back; BaseRequest implements it.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TopSummaryStatsItem;
import com.fenvetra.ee.util.spi.MetricBatch;
import java.util.List;

public interface ControllerRequest2 extends RequestInfo {
    void setNodeId(String nodeId);

    void setStatsItems(List<TopSummaryStatsItem> items);

    boolean hasChanges();

    boolean isSuccessful();

    String getErrorMessage();

    MetricBatch send();
}
