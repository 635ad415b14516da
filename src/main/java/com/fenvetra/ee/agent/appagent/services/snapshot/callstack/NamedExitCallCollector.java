/*
 * A Runnable that, on every run, hands its tracker to the tracker class's static reset of the
 * pause counter; it keeps no state of its own.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.javaspecific.Runnable;

/**
 * Starts a new pause-check window of a detailed call stack tracker each time it runs.
 */
class NamedExitCallCollector implements Runnable {
	private final DetailedCallStackTracker tracker;

	NamedExitCallCollector(DetailedCallStackTracker tracker) {
		this.tracker = tracker;
	}

	public void run() {
		DetailedCallStackTracker.resetPauseCounterOf(tracker);
	}
}
