/*
 * Holds one set of blocked, waited and CPU times received through setTimes and copies them onto a
 * CallStackSample with applyTo. reset zeroes blocked and waited time but leaves cpuTime as it was
 * last set.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.spi.CallStackItem;

class CpuTimeAccumulator implements CallStackItem
{
	private long blockedTime;
	private long waitedTime;
	private long cpuTime;
	
	private CpuTimeAccumulator()
	{
		blockedTime = 0;
		waitedTime = 0;
		cpuTime = 0;
	}

	@Override
	public void setTimes(long blockedTime, long waitedTime, long cpuTime)
	{
		this.blockedTime = blockedTime;
		this.waitedTime = waitedTime;
		this.cpuTime = cpuTime;
	}

	public void applyTo(CallStackSample css)
	{
		css.setTimes(blockedTime, waitedTime, cpuTime);
	}

	public void reset()
	{
		waitedTime = 0;
		blockedTime = 0;
	}

	CpuTimeAccumulator(SyntheticAccessMarker marker)
	{
		this();
	}
}
