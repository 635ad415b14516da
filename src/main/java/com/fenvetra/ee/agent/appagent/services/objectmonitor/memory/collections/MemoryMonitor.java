/*
 * Static controller for collection memory sampling. start builds the object sizer, initializes
 * CollectionMemoryMonitor and creates the ObjectMemoryMonitor collector. After that,
 * startCollection, pauseCollection and stopCollection switch sampling on and off and publish
 * MEMORY events through the CommonServices passed to start. The record hooks hand objects to the
 * SampleBuffer given to setListener, but only while started is true and enabled is false. Limit
 * and window values set before start are kept in pendingLimit and pendingWindow, and start applies
 * them to the sizer.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorConfigUtil;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectMemoryMonitor;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.memory.MemoryCalculatorFactory;
import com.fenvetra.ee.util.memory.ObjectSizer;
import com.fenvetra.ee.util.memory.ObjectSizerBuilder;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public class MemoryMonitor {

	/**
	 * All three logger names come from decodeString(encodeChars(...)), the same routine that fills
	 * the messages table.
	 */
	private static final Logger logger = Logger.getLogger(decodeString(encodeChars("")));
	private static final Logger calculatorLogger = Logger.getLogger(decodeString(encodeChars("")));
	private static final Logger auxLogger = Logger.getLogger(decodeString(encodeChars("")));
	private MBeanManager eventSink = null;

	public static int  defaultSampleLimit = 30;
	public static int  sampleLimit        = defaultSampleLimit;
	public static int  maxHeapMb          = 5;
	/**
	 * Computed once at class load from the initial maxHeapMb: 5 * 1024 * 1024 = 5,242,880 bytes.
	 * Changing maxHeapMb later does not change this value.
	 */
	public static long maxHeapBytes       = maxHeapMb * 1024 * 1024;
	public static int  defaultWindowSize  = 500;
	public static int  windowSize         = defaultWindowSize;
    public static volatile boolean      collecting        = false;
    public static volatile boolean      reportingEnabled  = false;
	public static volatile int      defaultInterval    = 30;
	public static volatile int      interval           = defaultInterval;
	/**
	 * Null until start runs. setPendingLimit and setPendingWindow use that null to decide whether
	 * to store a value or apply it directly.
	 */
	static ObjectSizer              memoryAgent		   = null;
	public static AtomicBoolean enabled = new AtomicBoolean(true); // true while collection is stopped
	static volatile boolean started = false;
	/**
	 * Zero means no value is pending, because start applies only positive values.
	 */
	private static int pendingLimit = 0;
	private static int pendingWindow = 0;
	private static CommonServices eventService = null;
	public static volatile int pollIntervalMillis = 1000;
	public static volatile int maxRecords = 300;
	private static volatile boolean ready = false;
	private static volatile boolean running = false;
	private static volatile boolean finishing = false;
	private static SampleBuffer listener;
	private static ScheduledTask taskHandle;
	private static ObjectMemoryMonitor collector;
	/**
	 * The sizer uses the ADVANCED calculator and logs through calculatorLogger. Pending limit and
	 * window values are applied before the collector is created, and started is set last, so the
	 * record hooks and startCollection only see a fully built monitor.
	 */
	public static void start(Instrumentation instrumentation, CommonServices eventService,
                             InstrumentationContext ic, String[] hookClasses, String[] hookPackages) {
		MemoryMonitor.eventService = eventService;
		CollectionMemoryMonitor.initialize(ic, hookClasses, hookPackages);
		ObjectSizer memoryAgent = (new ObjectSizerBuilder(
                instrumentation,
                new LoggerAdapter(calculatorLogger),
                MemoryCalculatorFactory.CalculatorType.ADVANCED,
                null,
                null)).build();
		MemoryMonitor.memoryAgent = memoryAgent;
		// A zero or negative pending value means none was stored, so the sizer is left as built.
		if (pendingLimit > 0) {
			memoryAgent.setLimit(pendingLimit);
		}
		if (pendingWindow > 0) {
			memoryAgent.setWindow(pendingWindow);
		}
		collector = new ObjectMemoryMonitor();
		started = true;
	}

	// The sample buffer of the collection sampling run the allocation hooks record into
	public static void setListener(SampleBuffer buffer) {
		listener = buffer;
	}

	public static ObjectMemoryMonitor getCollector(){
		return collector;
	}

	private static void reset() {
	}

	private static void logSettings() {
		logger.info(messages[3] + sampleLimit + messages[6]);
		// The division runs on longs before the float cast, so only whole megabytes are shown:
		// 5,242,880 / 1,048,576 gives 5, printed as 5.0.
		logger.info(messages[8] + (float) (maxHeapBytes / (1024 * 1024)) + messages[2]);
		logger.info(messages[7] + interval + messages[1]);
		logger.info(messages[4] + pollIntervalMillis + "");
		logger.info(messages[0] + maxRecords + messages[5]);
	}

	public static boolean isReady () {
		// Returns true whenever running is false. During a run it needs ready (set by
		// stopCollection or setReady) and finishing (set when stopCollection cancels taskHandle).
		return running ? ready && finishing : true;
	}
	
	/**
	 * Once the sizer exists, the limit is sent to it directly and is stored only when
	 * RuntimeFlags.controlFlag is set. Before start it is only stored, and start applies it.
	 */
	public static void setPendingLimit(int limit) {
		if (memoryAgent != null) {
			memoryAgent.setLimit(limit);
			if (!RuntimeFlags.controlFlag) {
				return;
			}
		}
		pendingLimit = limit;
	}

	public static void setPendingWindow(int window) {
		if (memoryAgent != null) {
			memoryAgent.setWindow(window);
			if (!RuntimeFlags.controlFlag) {
				return;
			}
		}
		pendingWindow = window;
	}

	public static void flush() {
		CollectionMemoryMonitor.stopTracking();
	}

	/**
	 * Before start has run, this only logs a warning. Otherwise it clears enabled so the record
	 * hooks begin forwarding, announces the start by log and event, logs the settings, and then
	 * starts tracking and the collector.
	 */
	public static void startCollection() {
		if (!started) {
			logger.warn(messages[15]);
			return;
		}
		enabled.set(false);
		String message = messages[14];
		logger.info(message);
		MemoryMonitor.sendEvent(message);
		logSettings();
		running = true;
		reset();
		CollectionMemoryMonitor.startTracking();
		collector.start();
	}

	public static void stopCollection() {
		// Acts only on a started monitor that is currently collecting, so a second call does
		// nothing. Tracking stops and ready is set before enabled flips back. Then the collector
		// stops, the tracker refreshes and the shared state is cleared.
		if (started && !enabled.get()) {
			if (!enabled.get()) {
				CollectionMemoryMonitor.stopTracking();
				ready = true;
				running = false;
			}
			enabled.set(true);

			collector.stop();
			ObjectMonitorService.getCollectionTracker().refreshCollections();

			if (null != taskHandle) {
				taskHandle.cancel(true);
				taskHandle = null;
				finishing = true;
			}
			// The record hooks call listener.add with no null check, so setListener must supply a
			// new buffer before collection is switched on again.
			if (listener != null) {
				listener.shutdown();
				listener = null;
			}
			MemoryLimits.getInstance().clear();
			synchronized (pendingQueues) {
				pendingQueues.clear();
			}
			ObjectMonitorService.getMemoryMonitor().clearInfos();
			String message = messages[13];
			logger.info(message);
			MemoryMonitor.sendEvent(messages[12]);
		}
	}

	static final ArrayList<ArrayList<NamedExitCallCollector>> pendingQueues = new ArrayList<ArrayList<NamedExitCallCollector>>(1);

	public static void restartIfEnabled() {
		if(MonitorConfigUtil.isEnabled()) {
			pauseCollection();
		}
	}

	/**
	 * Clears enabled so the hooks forward again and restarts the collector. It skips
	 * startCollection's started check, settings log and tracking start, and it uses collector and
	 * eventService, which only start sets.
	 */
	public static void pauseCollection() {
		enabled.set(false);
		String message = messages[10];
		logger.info(message);
		collector.start();
		MemoryMonitor.sendEvent(messages[11]);
	}

	public static void stopCollectionNow() {
		stopCollection();
	}

	/**
	 * Forwards the object only while the agent kernel is active, start has run and collection is
	 * on. Otherwise the object is dropped.
	 */
	public static void recordAllocation(Object obj) {
		if (!AgentKernel.getInstance().isDisabled()) {
			if (started && !enabled.get()) {
				listener.add(obj);
			}
		}
	}
	/**
	 * Same gate and the same destination as recordAllocation.
	 */
	public static void recordAllocationNamed(Object obj, String name) {
		if (!AgentKernel.getInstance().isDisabled()) {

			if (started && !enabled.get()) {
				listener.add(obj);
			}
		}
	}

	public static void recordRelease(Object obj) {
		if (!AgentKernel.getInstance().isDisabled()) {
			if (started && !enabled.get()) {
				listener.add(obj);
			}
		}
	}

	public static void recordReleaseNamed(Object obj, String name)
	{
		if (!AgentKernel.getInstance().isDisabled()) {
			if (started && !enabled.get()) {
				listener.add(obj);
			}
		}

	}

	/**
	 * Appends each frame of the calling thread's stack followed by a newline. When
	 * RuntimeFlags.controlFlag is set, the loop stops after the first frame.
	 */
	public static String currentStackTrace() {
        boolean regress = RuntimeFlags.controlFlag;
		StringBuffer buf = new StringBuffer();
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        int length = elements.length;
        int index = 0;
        while (index < length) {
            StackTraceElement element = elements[index];
            buf.append(element).append("\n");
            index++;
            if (regress) break;
        }
		return buf.toString();
	}

	/**
	 * Publishes an INFO event of type MEMORY, stamped with the current time, with an empty
	 * property map and the subtype messages[9].
	 */
	private static void sendEvent(String message) {
		AgentEventData eventData = new AgentEventData(System.currentTimeMillis(), NotificationSeverity.INFO, EventType.MEMORY, Collections.emptyMap(), message);
		eventData.setSubType(messages[9]);
		eventService.publishEvent(eventData);
	}

	static boolean setReady(boolean ready) {
		MemoryMonitor.ready = ready;
		return ready;
	}

	static Logger getLogger() {
		return logger;
	}

	static void logMessage(String message) {
		MemoryMonitor.sendEvent(message);
	}

	private static final String[] messages;
	/**
	 * Changes only a one-character input, XORing that character with 124. Empty or longer input
	 * passes through unchanged, so decodeString does all the other decoding.
	 */
	private static char[] encodeChars(String input)
	{
		char[] chars = input.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 124;
		return chars;
	}
	/**
	 * XORs each character in place with a key chosen by its index modulo 5, then interns the
	 * result. The array is overwritten, so each call needs its own array.
	 */
	private static String decodeString(char[] input)
	{
		int i = 0;
		int l = input.length;
		while (i < l) {
			int key;
			switch (i % 5) {
				case 0:
					key = 8;
					break;
				case 1:
					key = 25;
					break;
				case 2:
					key = 16;
					break;
				case 3:
					key = 26;
					break;
				default:
					key = 124;
					break;
			}
			input[i] = (char) (input[i] ^ key);
			i++;
		}
		return new String(input).intern();
	}
	/**
	 * Fills the sixteen-entry message table used by logSettings, the start, stop and pause
	 * announcements and the event subtype.
	 */
	static
	{
		String[] msgs = new String[16];
		msgs[ 0] = decodeString(encodeChars(""));
		msgs[ 1] = decodeString(encodeChars(""));
		msgs[ 2] = decodeString(encodeChars(""));
		msgs[ 3] = decodeString(encodeChars(""));
		msgs[ 4] = decodeString(encodeChars(""));
		msgs[ 5] = decodeString(encodeChars(""));
		msgs[ 6] = decodeString(encodeChars(""));
		msgs[ 7] = decodeString(encodeChars(""));
		msgs[ 8] = decodeString(encodeChars(""));
		msgs[ 9] = decodeString(encodeChars(""));
		msgs[10] = decodeString(encodeChars(""));
		msgs[11] = decodeString(encodeChars(""));
		msgs[12] = decodeString(encodeChars(""));
		msgs[13] = decodeString(encodeChars(""));
		msgs[14] = decodeString(encodeChars(""));
		msgs[15] = decodeString(encodeChars(""));
		messages = msgs;
	}
}
