/*
 * Base recorder that accepts nothing, returns an empty list from takeSnapshots and reports itself
 * inactive until a subclass overrides these. recordStats bumps the accepted or rejected counter on
 * the snapshot's transaction metrics, and only while diagnostics statistics are enabled.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.DiagnosticsState;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;

public abstract class AbstractSnapshotRecorder implements SnapshotRecorder {

	private final Logger logger;
	
	public AbstractSnapshotRecorder(Logger logger) {
		this.logger = logger;
	}
	
	@Override
	public boolean accepts(SnapshotContext context) {
		return false;
	}

	@Override
	public ArrayList<SnapshotContext> takeSnapshots(int count) {
		return new ArrayList<SnapshotContext>();
	}

	@Override
	public boolean isActive() {
		return false;
	}
	
	public void recordStats(SnapshotContext snapCtx, boolean accept) {
		if(!DiagnosticsState.statsEnabled) return;
		try {
			if(accept) {
				snapCtx.getTransactionContext().getSnapshotMetrics().getAcceptedCount().increment(1L);
			} else {
				snapCtx.getTransactionContext().getSnapshotMetrics().getRejectedCount().increment(1L);
			}
		} catch (Exception e) {
			logger.error(errorMessage, e);
		}
	}
	
	private static final String errorMessage = "";
}
