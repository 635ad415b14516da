/*
 * Interface for snapshot settings: it hands out the current SnapshotPolicy, accepts
 * BTConfigurations, and resolves a SnapshotDecision for a transaction context and
 * business-transaction id. Its constant field is implicitly public static final.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;

public interface SnapshotConfig
{
  // depth of the hotspot call stack one transaction records
  int hotspotBufferSize = 1000;

  public abstract SnapshotPolicy getSnapshotPolicy();
  
  public abstract void applyBtConfigurations(BTConfigurations btConfigurations);
  
  public abstract SnapshotDecision resolveSnapshot(TransactionContext2 context, long btId);
}
