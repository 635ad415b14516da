package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.util.ArrayList;

/**
 * Keeps the snapshots it accepts until they are taken for sending.
 */
public interface SnapshotRecorder {

	boolean accepts(SnapshotContext context);

	ArrayList<SnapshotContext> takeSnapshots(int count);

	boolean isActive();
}
