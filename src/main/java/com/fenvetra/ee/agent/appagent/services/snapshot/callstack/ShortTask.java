/*
 * A Runnable that calls the tracker's resetState on every run; it holds no state of its own.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.javaspecific.Runnable;

/**
 * Starts a new period of a call stack tracker: its depth count starts again.
 */
class ShortTask implements Runnable {
	private final CallStackTracker tracker;

	ShortTask(CallStackTracker tracker) {
		this.tracker = tracker;
	}

	public void run() {
		tracker.resetState();
	}
}
