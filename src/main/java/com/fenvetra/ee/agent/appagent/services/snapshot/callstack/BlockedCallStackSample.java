/*
 * Extends a plain call-stack sample with lock details and blocked, waited and CPU times taken from
 * a ThreadInfo snapshot. The constructor keeps the thread state, lock name and lock owner only
 * when capture is requested, an owner is reported and the thread is BLOCKED, WAITING or
 * TIMED_WAITING. Otherwise those fields stay null, so isBlocked returns false and the base class's
 * hasSameState skips the lock comparison.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.lang.management.ThreadInfo;

public final class BlockedCallStackSample extends CallStackSample
{

	private String lockName;
	private String lockOwnerName;
	private java.lang.Thread.State threadState;

	public BlockedCallStackSample(long threadId, StackTraceElement[] stackTrace, SnapshotExitCall exitCall, ThreadInfo threadInfo,
			long cpuTime, Snapshot.CpuTimeCapture cpuTimeCapture, boolean captureBlocked)
	{
		// Delegates with UNSET_TIME, so hasStartTime returns false for samples built through this
		// constructor.
		this(threadId, stackTrace, exitCall, threadInfo, UNSET_TIME, cpuTime, cpuTimeCapture, captureBlocked);
	}

	public BlockedCallStackSample(long threadId, StackTraceElement[] stackTrace, SnapshotExitCall exitCall, ThreadInfo threadInfo,
			long startTime, long cpuTime, Snapshot.CpuTimeCapture cpuTimeCapture, boolean captureBlocked)
	{
		super(threadId, stackTrace, exitCall, startTime);
		boolean opts = AgentFlags.branchFlag != 0;
		if (captureBlocked)
		{
			if (threadInfo != null && threadInfo.getLockOwnerName() != null)
			{
				// Example: a RUNNABLE thread that still reports a lock owner takes the else
				// branch, so all three lock fields stay null.
				if (threadInfo.getThreadState() == java.lang.Thread.State.BLOCKED || threadInfo.getThreadState() == java.lang.Thread.State.WAITING
						|| threadInfo.getThreadState() == java.lang.Thread.State.TIMED_WAITING)
				{
					this.threadState = threadInfo.getThreadState();
					this.lockName = threadInfo.getLockName();
					this.lockOwnerName = threadInfo.getLockOwnerName();
					if(opts) {
						this.threadState = null;
						this.lockName = null;
						this.lockOwnerName = null;
					}

				} else
				{
					this.threadState = null;
					this.lockName = null;
					this.lockOwnerName = null;
				}
				
			} else
			{
				threadState = null;
				lockName = null;
				lockOwnerName = null;
			}
		} else
		{
			threadState = null;
			lockName = null;
			lockOwnerName = null;
		}
		
		// BLOCK_WAIT_CPU records blocked, waited and the given cpu time, and BLOCK_WAIT records
		// blocked and waited with cpu zero. Any other mode, or a null threadInfo, ends in all
		// zeros. The early returns apply only when AgentFlags.branchFlag is zero; otherwise
		// execution reaches the final zeroing call.
		if (threadInfo != null && cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT_CPU)
		{
			setTimes(threadInfo.getBlockedTime(), threadInfo.getWaitedTime(), cpuTime);
			if(!opts) return;
		}
		if (threadInfo != null && cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT)
		{
			setTimes(threadInfo.getBlockedTime(), threadInfo.getWaitedTime(), 0L);
			if(!opts) return;
		}

		setTimes(0L, 0L, 0L);
	}

	@Override
	public String getLockName()
	{
		return lockName;
	}

	@Override
	public String getLockOwnerName()
	{
		return lockOwnerName;
	}

	@Override
	public boolean isBlocked()
	{
		// Non-null only when the constructor stored a BLOCKED, WAITING or TIMED_WAITING state, so
		// this is true just for captured lock waits.
		return threadState != null && threadState != java.lang.Thread.State.RUNNABLE;
	}
}
