/*
 * Counts rejections atomically so threads can record them without locking. The count can be zeroed
 * two ways: rollover logs the count it clears at debug level, and reset clears it silently.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.commonservices.CommonServices;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the requests a call stack tracker turned away in the current period.
 */
class Resetter {
	private final CallStackTracker tracker;
	private final AtomicLong rejections = new AtomicLong();

	Resetter(CommonServices commonServices, CallStackTracker tracker) {
		this.tracker = tracker;
	}

	void recordRejection() {
		rejections.incrementAndGet();
	}

	// Ends the period, logging how many requests it turned away.
	void rollover() {
		// The count is read and zeroed in one step, so a rejection recorded between the read and
		// the clear is never lost.
		long rejected = rejections.getAndSet(0);
		if (rejected > 0 && CallStackTracker.getBaseLogger().isDebugEnabled()) {
			CallStackTracker.getBaseLogger().debug(tracker + " rejected " + rejected);
		}
	}

	void reset() {
		rejections.set(0);
	}
}
