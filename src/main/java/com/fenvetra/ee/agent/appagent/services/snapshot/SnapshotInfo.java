/*
 * Identifies a transaction's snapshot by its numeric id, its request GUID and the policy that took
 * it.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * What a transaction tells of the snapshot taken of it.
 */
public interface SnapshotInfo {

    long getId();

    String getRequestGUID();

    String getPolicyName();
}
