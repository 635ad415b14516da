/*
 * Groups a transaction's slow-request threshold for the starting node with its stall settings. The
 * threshold has only a getter, so as far as this class goes it stays null, while the stall
 * configuration can be both set and read.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.StallConfiguration;

public class BTRequestThresholds {
    private RequestThreshold startingNodeSlowThreshold;
    private StallConfiguration stallConfig;

    public RequestThreshold getStartingNodeSlowThreshold() {
        return startingNodeSlowThreshold;
    }

    public StallConfiguration getStallConfig() {
        return stallConfig;
    }

    public void setStallConfig(StallConfiguration stallConfig) {
        this.stallConfig = stallConfig;
    }

}
