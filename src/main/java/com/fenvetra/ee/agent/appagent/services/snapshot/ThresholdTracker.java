/*
 * Holds two bounded counters checked against maxCalls and maxSlots, plus plain settings for an
 * enabled flag, limit, call count, slots and start time. isWithinLimits fails once either counter
 * exceeds its maximum. checkLimit compares a given limit with the stored one and, below it,
 * decrements the primary counter through releaseHeld.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.spi.AtomicCounter;

public class ThresholdTracker implements ConfigGate {

	private int maxCalls, maxSlots;
	
	private AtomicCounter primaryCounter = new BoundedCounter();
	private AtomicCounter secondaryCounter = new BoundedCounter();
	
	public ThresholdTracker(int maxCalls, int maxSlots) {
		this.maxCalls = maxCalls;
		this.maxSlots = maxSlots;
	}
	/**
	 * Both checks are strict, so with maxCalls 5 a count of 5 still passes and 6 fails.
	 */
	public boolean isWithinLimits() {
		if(primaryCounter.getCount() > maxCalls) return false;
		if(secondaryCounter.getCount() > maxSlots) return false;
		return true;
	}
	
	public void reset() {
		primaryCounter.reset();
		secondaryCounter.reset();
	}
	
	public void releaseHeld() {
		primaryCounter.decrement();
	}
	
	/**
	 * This field backs isEnabled and setEnabled and is separate from the isWithinLimits method
	 * above.
	 */
	private boolean isWithinLimits;
	private int limit;
	private int callCount;
	private int slots;
	private long startTime;

	public boolean isEnabled() {
		return isWithinLimits;
	}

	public void setEnabled(boolean enabled) {
		isWithinLimits = enabled;

	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;

	}

	public int getCallCount() {
		return callCount;
	}

	public void setCallCount(int callCount) {
		this.callCount = callCount;

	}

	public int getSlots() {
		return slots;
	}

	public void setSlots(int slots) {
		this.slots = slots;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	/**
	 * A limit equal to or above the stored one passes. For example, with a stored 10, a limit of
	 * 10 returns true, while 9 decrements the primary counter and returns false.
	 */
	public boolean checkLimit(int limit, boolean byTime) {
		if(limit >= this.limit) return true;
		releaseHeld();
		return false;
	}
	
	/**
	 * Shows only the two counters, not the settings fields.
	 */
	public String toString() {
		return "" + primaryCounter + "" + secondaryCounter + "";
	}

}
