package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * Marks what limits how many snapshots are taken.
 */
public interface ConfigGate {
}
