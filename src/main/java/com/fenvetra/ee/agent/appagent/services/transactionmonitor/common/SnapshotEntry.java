package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** An entry a record keeps for the snapshot of its transaction. */
public class SnapshotEntry {
}
