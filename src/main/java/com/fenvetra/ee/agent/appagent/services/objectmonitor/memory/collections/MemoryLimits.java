/*
 * One shared instance holds the minimum collection size, the samples per hour and the enabled flag
 * set by controller operations, along with a count of limit hits and the statuses of those
 * operations until they are collected. Its methods synchronize on the instance, and clear restores
 * the defaults.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * Size limits of the collection monitoring and the outcome of the operations that set them.
 */
public class MemoryLimits {

	public static final int DEFAULT_SIZE = 1000;
	public static final int DEFAULT_TIMES_PER_HOUR = 4;
	public static final int MAX_SAMPLES = 10000;

	/**
	 * Public and volatile, so any thread can change them without going through the instance lock.
	 */
	public static volatile int defaultPrimaryLimit = 100;
	public static volatile int defaultSecondaryLimit = 20;

	private static final MemoryLimits instance = new MemoryLimits();

	private int minSize = DEFAULT_SIZE;
	private int timesPerHour = DEFAULT_TIMES_PER_HOUR;
	private boolean enabled;
	private long limitHits;
	private final Map<Long, AppAgentOperationStatus> operationStatuses = new HashMap<Long, AppAgentOperationStatus>();

	public static MemoryLimits getInstance() {
		return instance;
	}

	/**
	 * A size or rate of zero or less leaves all three settings as they were, the enabled flag
	 * included, and records the operation as FAILED. A null operationId records no status.
	 */
	public synchronized void applyThresholds(Long operationId, int size, int numTimesPerHour, boolean enable) {
		boolean valid = size > 0 && numTimesPerHour > 0;
		if (valid) {
			this.minSize = size;
			this.timesPerHour = numTimesPerHour;
			this.enabled = enable;
		}
		if (operationId != null) {
			this.operationStatuses.put(operationId, valid ? AppAgentOperationStatus.SUCCESSFUL : AppAgentOperationStatus.FAILED);
		}
	}

	public synchronized void onLimitReached() {
		this.limitHits++;
	}

	/**
	 * Hands back the statuses gathered so far and empties the store, so each status is returned
	 * once.
	 */
	public synchronized Map<Long, AppAgentOperationStatus> getOperationStatuses() {
		Map<Long, AppAgentOperationStatus> result = new HashMap<Long, AppAgentOperationStatus>(this.operationStatuses);
		this.operationStatuses.clear();
		return result;
	}

	public synchronized void clear() {
		this.minSize = DEFAULT_SIZE;
		this.timesPerHour = DEFAULT_TIMES_PER_HOUR;
		this.enabled = false;
		this.limitHits = 0;
		this.operationStatuses.clear();
	}

	synchronized boolean isEnabled() {
		return this.enabled;
	}
}
