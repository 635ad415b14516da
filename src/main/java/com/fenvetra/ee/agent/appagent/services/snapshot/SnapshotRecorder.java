/*
 * Defines what a snapshot recorder offers: accepting contexts, handing them out in counted batches
 * and reporting whether it is active. Static helpers publish a session event through the agent
 * kernel.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the snapshots it accepts until they are taken for sending; tells the controller of the diagnostic sessions
 * started for a business transaction that broke its SLA.
 */
public interface SnapshotRecorder {

	boolean accepts(SnapshotContext context);

	ArrayList<SnapshotContext> takeSnapshots(int count);

	boolean isActive();

	// The event the controller shows for the diagnostic session started: the details of the violation are its summary.
	static void reportSlowSession(AgentKernel kernel, long btId, SlaViolationMonitor monitor, String details,
								  long time, String snapshotId) {
		// Slow and error sessions both end in the same reportSession call, which receives the
		// details alone.
		reportSession(kernel, details);
	}

	static void reportErrorSession(AgentKernel kernel, long btId, SlaViolationMonitor monitor, String details,
								   long time, String snapshotId) {
		reportSession(kernel, details);
	}

	static void reportSession(AgentKernel kernel, String details) {
		// A null kernel publishes nothing; otherwise the event goes out with an empty property
		// map.
		if (kernel != null) {
			kernel.publishInfoEvent(details, new HashMap<String, String>());
		}
	}
}
