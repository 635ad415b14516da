/*
 * Accumulates call counts, durations and errors for one window and decides, against AgentConfig
 * thresholds, whether the window was bad. evaluateAndReset must be called once per window because
 * it clears the per-window sums.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.util.org.apache.log4j.Logger;

public class RequestStatistics {
	
	private static final Logger logger = Logger
			.getLogger("");
	
	private long totalCalls;
	private int sampleCount;
	private int totalDuration;
	private int errorCount;
	

	private long windowStart;
	
	public RequestStatistics(long windowStart) {
		this.windowStart = windowStart;
	}
	
	public long getTotalCalls() {
		return totalCalls;
	}

	public int getSampleCount() {
		return sampleCount;
	}

	public int getTotalDuration() {
		return totalDuration;
	}

	public int getErrorCount() {
		return errorCount;
	}

	/**
	 * totalCalls keeps growing across windows, while sampleCount, totalDuration and errorCount
	 * only cover the current window.
	 */
	public void record(int duration, boolean error) {
		totalCalls++;
		sampleCount++;
		totalDuration += duration;
		if(error) errorCount++;
	}
	
	public boolean evaluateAndReset(AgentConfig ac) {
		if(logger.isDebugEnabled()) {
			logger.debug("" + windowStart + "");
			logger.debug(""
					+ ac.getLatencyThreshold() + "" + ac.getErrorThreshold() + "");
		}
		try {
			// Integer division truncates. For example, a totalDuration of 250 over 3 samples gives
			// 83, and an empty window gives 0 rather than dividing by zero.
			int avgLatency = sampleCount == 0 ? 0 : totalDuration / sampleCount;
			// The latency check runs first, so a window over both thresholds reports through the
			// latency branch. Both comparisons are strict, so a value equal to its threshold
			// passes.
			if(avgLatency > ac.getLatencyThreshold()) {
				if(logger.isDebugEnabled()) {
					logger.debug(""
							+ totalDuration + "" + ac.getLatencyThreshold() + "");
				}
				return true;
			}
			if(errorCount > ac.getErrorThreshold()) {
				if(logger.isDebugEnabled()) {
					logger.debug(""
							+ errorCount + "" + ac.getErrorThreshold() + "");
				}
				return true;
			}
			return false;
		} finally {
			// The reset sits in finally, so the window is cleared whichever branch returns.
			// totalCalls and windowStart are left untouched.
			sampleCount = 0;
			totalDuration = 0;
			errorCount = 0;
		}
	}
	
}
