/*
 * Two setters through which a transaction's data items and its name-to-value collected data are
 * handed to a receiver such as SnapshotInfo.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.List;
import java.util.Map;

/** Where the data collected for a transaction is handed: its data items and the values gathered by name. */
public interface TransactionDataAccess {

    void setDataItems(List<TransactionDataItem> dataItems);

    void setCollectedData(Map<String, String> collectedData);
}
