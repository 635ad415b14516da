package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * The capture settings a snapshot is started with: what limits how much of the request it takes.
 */
public interface SnapshotConfig3 extends ConfigGate {
}
