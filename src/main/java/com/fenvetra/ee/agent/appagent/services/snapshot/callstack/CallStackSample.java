/*
 * Holds one sampled thread stack with its thread id, optional exit call, optional start time,
 * per-key counters and blocked, waited and CPU times. The stack is kept as given and also through
 * a ReversedArray view. hasSameStack compares the raw arrays, and hasSameState adds lock checks
 * that matter only in subclasses that override isBlocked and the lock getters. Times start at zero
 * and are filled by setTimes, which subclasses or CpuTimeAccumulator.applyTo call.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.javaspecific.ClockImpl;
import com.fenvetra.ee.util.spi.CallStackItem;
import com.fenvetra.ee.util.string.StringUtils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class CallStackSample implements CallStackItem
{
	private final long threadId;
	private final StackTraceElement[] stackTrace;
	private final ReversedArray<StackTraceElement> stackView;
	private SnapshotExitCall exitCall;
	/**
	 * Created lazily on the first addCount. While it is null, removeCount returns 0 and hasCount
	 * returns false.
	 */
	private Map<String, Integer> counts;
	/**
	 * Sentinel assigned from ClockImpl.NO_TIMESTAMP in the static block, marking a sample that has
	 * no start time.
	 */
	public static final long UNSET_TIME;
	private final long startTime;
	
	private long cpuTime;
	private long blockedTime;
	private long waitedTime;

	/**
	 * Three prefixes used by dump, built in the static block by XORing each char with a key that
	 * cycles every five positions.
	 */
	private static final String[] strings;
	
	static {
		String[] staticDecodedStrings = new String[3];

		char[] chars = "".toCharArray();
		int len = chars.length;
		for(int ii = 0; ii < len; ii++) {
			int pos = ii % 5;
			int xor = 0;
			switch(pos) {
				case 0:
					xor = 7;
					break;
				case 1:
					xor = 57;
					break;
				case 2:
					xor = 120;
					break;
				case 3:
					xor = 112;
					break;
				case 4:
					xor = 31;
					break;
			}
			chars[ii] = (char) (chars[ii] ^ xor);
		}
		staticDecodedStrings[0] = new String(chars).intern();

		char[] chars2 = "".toCharArray();
		int len2 = chars2.length;
		for(int ii = 0; ii < len2; ii++) {
			int pos = ii % 5;
			int xor = 0;
			switch(pos) {
				case 0:
					xor = 7;
					break;
				case 1:
					xor = 57;
					break;
				case 2:
					xor = 120;
					break;
				case 3:
					xor = 112;
					break;
				case 4:
					xor = 31;
					break;
			}
			chars2[ii] = (char) (chars2[ii] ^ xor);
		}
		staticDecodedStrings[1] = new String(chars2).intern();

		char[] chars3 = "".toCharArray();
		int len3 = chars3.length;
		for(int ii = 0; ii < len3; ii++) {
			int pos = ii % 5;
			int xor = 0;
			switch(pos) {
				case 0:
					xor = 7;
					break;
				case 1:
					xor = 57;
					break;
				case 2:
					xor = 120;
					break;
				case 3:
					xor = 112;
					break;
				case 4:
					xor = 31;
					break;
			}
			chars3[ii] = (char) (chars3[ii] ^ xor);
		}
		staticDecodedStrings[2] = new String(chars3).intern();

		strings = staticDecodedStrings;

		UNSET_TIME = ClockImpl.NO_TIMESTAMP;
	}
	
	public CallStackSample(long threadId, StackTraceElement[] stackTrace)
	{
		this(threadId, stackTrace, null, UNSET_TIME);
	}
	
	public CallStackSample(long threadId, StackTraceElement[] stackTrace, SnapshotExitCall exitCall)
	{
		this(threadId, stackTrace, exitCall, UNSET_TIME);
	}
	
	public CallStackSample(long threadId, StackTraceElement[] stackTrace, SnapshotExitCall exitCall, long startTime)
	{
		this.threadId = threadId;
		// Stored as given without copying; hasSameStack compares against this array.
		this.stackTrace = stackTrace;
		this.exitCall = exitCall;
		this.stackView = new ReversedArray<StackTraceElement>(stackTrace);
		this.startTime = startTime;
	}

	public long getThreadId()
	{
		return threadId;
	}

	public SnapshotExitCall getExitCall()
	{
		return exitCall;
	}

	public void setExitCall(SnapshotExitCall exitCall)
	{
		this.exitCall = exitCall;
	}

	public ReversedArray<StackTraceElement> getStackView()
	{
		return stackView;
	}
	
	/**
	 * Repeated calls for the same type and name add up. For example, cnt 2 then cnt 3 leaves a
	 * stored total of 5.
	 */
	public void addCount(String type, String name, int cnt)
	{
		Integer isnull = null;
		String nameString = type + "" + name;
		
		if (counts == null)
		{
			counts = new HashMap<String, Integer>();
			if (AgentFlags.branchFlag != 0)
			{
				isnull = counts.get(nameString);
			}
		}
		else
		{
			isnull = counts.get(nameString);
		}
		// A missing key counts as zero, so the first add stores cnt itself.
		int total = isnull == null ? 0 : isnull.intValue();
		counts.put(nameString, new Integer(total + cnt));
	}
	
	/**
	 * Returns the accumulated total and deletes it, so a second call for the same key returns 0.
	 */
	public int removeCount(String type, String name)
	{
		if (counts == null)
		{
			return 0;
		}
		String nameString = type + "" + name;
		Integer count = counts.remove(nameString);
		return count == null ? 0 : count.intValue();
	}
	
	public boolean hasCount(String type, String name)
	{
		if (counts == null)
		{
			return false;
		}
		String nameString = type + "" + name;
		return counts.containsKey(nameString);
	}
	
	public long getWaitedTime()
	{
		return waitedTime;
	}
	
	public long getBlockedTime()
	{
		return blockedTime;
	}
	
	public long getCpuTime()
	{
		return cpuTime;
	}

	@Override
	public void setTimes(long blockedTime, long waitedTime, long cpuTime)
	{
		this.blockedTime = blockedTime;
		this.waitedTime = waitedTime;
		this.cpuTime = cpuTime;
	}
	
	/**
	 * Samples match when their stacks are equal and both agree on being blocked. For blocked
	 * samples, lock names must pass stringsEqual and owners must pass the separate stringsMatch
	 * check.
	 */
	public boolean hasSameState(CallStackSample other)
	{
		if (!hasSameStack(other)) return false;
		boolean blocked = isBlocked();
		if (other.isBlocked() != blocked) return false;
		if (blocked)
		{
			if (!StringUtils.stringsEqual(getLockName(), other.getLockName())) return false;
			if (!StringUtils.stringsMatch(getLockOwnerName(), other.getLockOwnerName())) return false;
		}
		return true;
	}
	
	public boolean hasSameStack(CallStackSample css)
	{
		return CollectionUtils.arraysEqual(stackTrace, css.stackTrace);
	}

	/**
	 * Base samples carry no lock data; BlockedCallStackSample overrides this and the next two
	 * methods.
	 */
	public String getLockName()
	{
		return null;
	}

	public String getLockOwnerName()
	{
		return null;
	}

	public boolean isBlocked()
	{
		return false;
	}
	
	/**
	 * Prints a header with blocked and waited time, then one line per frame giving its index from
	 * the top and from the bottom, class, method and line number. For three frames, frame 0 prints
	 * 0 and 2. With AgentFlags.branchFlag nonzero, it stops after the first frame.
	 */
	public void dump(PrintWriter pw)
	{
		boolean flag_sleep = AgentFlags.branchFlag != 0;
		pw.println(strings[1] + blockedTime + strings[2] + waitedTime + "");
		for(int i=0; i<stackTrace.length; i++) {
			StackTraceElement element = stackTrace[i];
			pw.println(strings[0] + i + "" + (stackTrace.length - i - 1) + "" + element.getClassName() + "" + element.getMethodName() + "" + element.getLineNumber());
			if(flag_sleep) break;
		}
	}
	
	public boolean isStackEmpty()
	{
		return stackTrace.length == 0;
	}
	
	public long getStartTime()
	{
		return startTime;
	}
	
	/**
	 * False for samples built by the constructors that pass UNSET_TIME.
	 */
	public boolean hasStartTime()
	{
		return startTime != UNSET_TIME;
	}
}
