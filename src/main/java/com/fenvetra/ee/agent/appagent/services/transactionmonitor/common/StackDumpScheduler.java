/*
 * Logs the calling thread's stack trace and the call sites found in it, and limits how many such
 * dumps are written in each window. A static initializer schedules a StackDumpTask that repeats
 * every windowMillis from the time the class is first initialized. Each dump is counted. Once the
 * count passes maxDumpsPerWindow, the suppressed flag stops further dumps until setSuppressed
 * clears it. disable cancels the scheduled task and leaves dumps suppressed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.StackTraceSampler;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.StackTraceCapture;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.util.Collection;

public class StackDumpScheduler {

	private static final Logger logger = Logger
			.getLogger(decode(toChars("")));

	public static final String textPrefix;

	public static final String textSuffix;

	public static final String textLabel;

	/**
	 * This limit is used together with the 60000 ms window below.
	 */
	public static final int maxDumpsPerWindow = 20;

	public static final int windowMillis = 60000;

	// Stack Trace count for this window
	private static volatile int dumpCount = 0;

	private static volatile boolean suppressed = false;

	private static ScheduledTask scheduledTask;

	private static final String[] decodedStrings = new String[6];

	static {
		textSuffix = decode(toChars(""));
		textLabel = decode(toChars(""));
		textPrefix = decode(toChars(""));
		decodedStrings[0] = decode(toChars(""));
		decodedStrings[1] = decode(toChars(""));
		decodedStrings[2] = decode(toChars(""));
		decodedStrings[3] = decode(toChars(""));
		decodedStrings[4] = decode(toChars(""));
		decodedStrings[5] = decode(toChars(""));
	}

	// Run the task once every minute
	static {
		// The task gets null as its argument, and both the initial delay and the repeat period are
		// windowMillis.
		scheduledTask = AgentConfiguration.getInstance().schedule(new StackDumpTask(null), windowMillis, windowMillis, AgentTimeUnit.MILLISECONDS);
	}
	
	/**
	 * Dump stack traces
	 */
	public static void dumpStackTraces() {

		int controlFlag = AgentFlags.controlFlag;
		// A suppressed call returns before it is counted.
		if (suppressed) {
			return;
		}

		// Calls 1 to 20 raise the count to 20 and are logged. Call 21 raises it to 21, which is
		// above 20, so it sets suppressed and resets the count to 0, yet call 21 is still logged.
		countDump();

		Instrumentation i = TransactionMonitorService4.getInstance().getAgentContext().getInstrumentation();
		StackTraceElement traces[] = ThreadUtils.getStackTrace(new StackTraceCapture());
		// The captured stack is matched against loaded classes through the agent's Instrumentation
		// to find call sites.
		Collection<CallSiteKey> callsites = StackTraceSampler.findCallSites(i, traces);

		// log the stack traces
		logger.info(decodedStrings[2]);
		logger.info(decodedStrings[5] + ThreadUtils.describeThread(Thread.currentThread()) + decodedStrings[1]
				+ ThreadUtils.formatStackTrace(traces) + decodedStrings[3]);

		int counter = 0;
		for (CallSiteKey key : callsites) {
			// Call sites with a null call type are skipped and do not use up a counter number.
			if (!(key.getCallType() == null)) {
				StringBuilder builder = new StringBuilder();
				// Each line is the counter, a tab, the call type name, a tab, the method name, two
				// tabs, then the class name.
				builder.append(counter++).append("").append("\t")
						.append(EnumUtil.nameOf(key.getCallType(), key.getCallType()))
						.append("\t").append(key.getMethodName())
						.append("\t").append("\t").append(key.getClassName());

				logger.info(builder.toString());
			}
			if (controlFlag != 0) {
				break;
			}
		}

		logger.info(decodedStrings[4] + ThreadUtils.describeThread(Thread.currentThread()));
		logger.info(decodedStrings[0]);
	}

	private static void countDump() {
		dumpCount++;
		if (dumpCount > maxDumpsPerWindow) {
			// suppress stack traces for the remainder of this window
			suppressed = true;
			dumpCount = 0;
		}
	}

	/**
	 * Disables the task
	 */
	public static void disable() {
		// The method does nothing when no task was scheduled; otherwise it cancels the task and
		// sets suppressed so later dump requests return at once.
		if (scheduledTask != null) {
			scheduledTask.cancel(false);
			suppressed = true;
		}
	}

	static boolean setSuppressed(boolean suppressed) {
		// The assignment's value is returned, so the caller gets back the flag it set.
		return StackDumpScheduler.suppressed = suppressed;
	}

	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x28;
		}
		return chars;
	}

	// XOR-decodes an obfuscated string literal
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 19;
					break;
				case 1:
					key = 75;
					break;
				case 2:
					key = 100;
					break;
				case 3:
					key = 4;
					break;
				default:
					key = 40;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// The result is interned, so equal decoded texts share one instance.
		return new String(chars).intern();
	}

}
