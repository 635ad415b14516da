package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDataItem;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SQLDataGathererConfig;

import java.util.Collection;
import java.util.Map;

/** The values the SQL data gatherers of a transaction collect, by gatherer name. */
public class SqlDataFormatter implements TransactionDataItem {

    private final Map<String, String> values;
    private final Collection<SQLDataGathererConfig> gathererConfigs;

    public SqlDataFormatter(Map<String, String> values, Collection<SQLDataGathererConfig> gathererConfigs) {
        this.values = values;
        this.gathererConfigs = gathererConfigs;
    }
}
