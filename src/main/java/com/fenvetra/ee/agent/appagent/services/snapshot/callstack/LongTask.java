/*
 * A Runnable whose every run clears the resetter's rejection count, without the logging that
 * rollover does.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.javaspecific.Runnable;

/**
 * Clears the rejection count of a call stack tracker at the end of each long interval.
 */
class LongTask implements Runnable {
	private final Resetter resetter;

	LongTask(Resetter resetter) {
		this.resetter = resetter;
	}

	public void run() {
		resetter.reset();
	}
}
