package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the snapshots it accepts until they are taken for sending; tells the controller of the diagnostic sessions
 * started for a business transaction that broke its SLA.
 */
public interface SnapshotRecorder {

	boolean accepts(SnapshotContext context);

	ArrayList<SnapshotContext> takeSnapshots(int count);

	boolean isActive();

	static void reportSlowSession(AgentKernel kernel, long btId, SlaViolationMonitor monitor, String details,
								  long time, String snapshotId) {
		reportSession(kernel, btId, monitor, details, time, snapshotId, "slow");
	}

	static void reportErrorSession(AgentKernel kernel, long btId, SlaViolationMonitor monitor, String details,
								   long time, String snapshotId) {
		reportSession(kernel, btId, monitor, details, time, snapshotId, "error");
	}

	static void reportSession(AgentKernel kernel, long btId, SlaViolationMonitor monitor, String details,
							  long time, String snapshotId, String cause) {
		if (kernel == null) {
			return;
		}
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("businessTransactionId", Long.toString(btId));
		properties.put("snapshotId", snapshotId);
		properties.put("cause", cause);
		properties.put("time", Long.toString(time));
		if (monitor != null) {
			properties.put("durationMinutes", Integer.toString(monitor.getDurationMinutes()));
		}
		kernel.publishInfoEvent(details, properties);
	}
}
