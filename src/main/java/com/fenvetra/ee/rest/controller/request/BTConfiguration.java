/*
 * Holds the configuration of one BT as the agent receives it: snapshot collection policy, an EUM
 * flag, an SLA, request thresholds and two arrays of ids. Policy and the EUM flag have only
 * getters; the other fields can be replaced.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SnapshotCollectionPolicy;

public class BTConfiguration {
    private SnapshotCollectionPolicy policy;
    /**
     * False until set, as for any unset boolean field.
     */
    private boolean enabledForEUM;
    private SLA sla;
    private BTRequestThresholds requestThresholds;
    /**
     * The setters keep the caller's array and the getters return it as it is, so changing an
     * element changes the configuration, and null stays null rather than turning into an empty
     * array.
     */
    private long[] asyncTransactionConfigIds;
    private long[] dataGathererIds;

    public SnapshotCollectionPolicy getPolicy() {
        return policy;
    }

    public boolean isEnabledForEUM() {
        return enabledForEUM;
    }

    public SLA getSla() {
        return sla;
    }

    public void setSla(SLA sla) {
        this.sla = sla;
    }

    public BTRequestThresholds getRequestThresholds() {
        return requestThresholds;
    }

    public void setRequestThresholds(BTRequestThresholds requestThresholds) {
        this.requestThresholds = requestThresholds;
    }

    public long[] getAsyncTransactionConfigIds() {
        return asyncTransactionConfigIds;
    }

    public void setAsyncTransactionConfigIds(long[] asyncTransactionConfigIds) {
        this.asyncTransactionConfigIds = asyncTransactionConfigIds;
    }

    public long[] getDataGathererIds() {
        return dataGathererIds;
    }

    public void setDataGathererIds(long[] dataGathererIds) {
        this.dataGathererIds = dataGathererIds;
    }

}
