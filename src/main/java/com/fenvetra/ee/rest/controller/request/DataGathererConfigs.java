/*
 * Holds a timestamp and a list of ADataGathererConfig values. The list can be replaced through its
 * setter, and the getter returns that same ArrayList, not a copy, so callers that change it change
 * this holder.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;
import java.util.ArrayList;

public class DataGathererConfigs {
    private long timestamp;
    private ArrayList<ADataGathererConfig> dataGathererConfigs;

    public long getTimestamp() {
        return timestamp;
    }

    public ArrayList<ADataGathererConfig> getDataGathererConfigs() {
        return dataGathererConfigs;
    }

    public void setDataGathererConfigs(ArrayList<ADataGathererConfig> dataGathererConfigs) {
        this.dataGathererConfigs = dataGathererConfigs;
    }

}
