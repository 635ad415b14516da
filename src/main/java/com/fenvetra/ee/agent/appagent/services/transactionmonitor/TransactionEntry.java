/*
 * Wraps a POJO data gatherer configuration, kept exactly as given, and exposes the configuration's
 * id as the entry's key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciConfigurable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJODataGathererConfig;

/** A POJO data gatherer attached to the binding of the method it gathers from, known to transactions by its id. */
public class TransactionEntry implements BciConfigurable {

    private final POJODataGathererConfig dataConfig;

    public TransactionEntry(POJODataGathererConfig dataConfig) {
        this.dataConfig = dataConfig;
    }

    public Long getKey() {
        // dataConfig is not checked at construction, so a null configuration fails here with
        // NullPointerException rather than when the entry is built.
        return dataConfig.getId();
    }

    public POJODataGathererConfig getDataConfig() {
        return dataConfig;
    }
}
