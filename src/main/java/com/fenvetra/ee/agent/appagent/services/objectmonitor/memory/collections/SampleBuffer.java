/*
 * Collects sampled objects in rotating batches. add passes each object to the current SampleState
 * in stateRef, and scheduled tasks close that state and swap in a fresh one. Batches arrive in
 * buffer through publish, and drain takes them out as a copy and clears the list. The constructor
 * schedules two repeating rotation tasks and two one-shot tasks. shutdown detaches the state and
 * cancels the repeating handles, after which add does nothing and the one-shot tasks return early.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.BoundedErrorList;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class SampleBuffer {

	private final AtomicReference<SampleState> stateRef;
	private final List<SampleState>    pending;
	private final PendingMBeanRegistration        drainTask;
	private final ScheduledTask        flushHandle;
	private final CacheCollection        expiryTask;
	private final ScheduledTask        expiryHandle;

	private static final int                   DEFAULT_MAX_SIZE      = 30;
	private static final int                   DEFAULT_FLUSH_INTERVAL    = 30;
	private static final int                   DEFAULT_EXPIRY_MINUTES   = 30;
	private static final int                   DEFAULT_RETENTION_MINUTES = 30;

	private final int                          maxSize;
	private final int                          flushInterval;
	private final int                          expiryMinutes;
	private final int                          retentionMinutes;

	private final LinkedList<NamedExitCallCollector> buffer;

	private volatile boolean                   active                = false;
	private volatile boolean                   closed                = false;

	private volatile boolean                   ready                 = false;
	private volatile boolean                   stopped               = false;
	private final Logger logger;
	private volatile int                       flushCount            = 0;
	private volatile int                       version               = 0;

	private static final String[] messages;

	public SampleBuffer()
	{
		this(DEFAULT_MAX_SIZE, DEFAULT_FLUSH_INTERVAL, DEFAULT_EXPIRY_MINUTES, DEFAULT_RETENTION_MINUTES,
				AgentConfiguration.getScheduler(), Logger.getLogger(messages[0]));
	}

	public SampleBuffer(int maxSize, int flushInterval, int expiryMinutes, int retentionMinutes, final Scheduler scheduler, final Logger logger)
	{
		boolean flag = RuntimeFlags.controlFlag;
		this.maxSize = maxSize;
		this.flushInterval = flushInterval;
		this.expiryMinutes = expiryMinutes;
		this.retentionMinutes = retentionMinutes;
		this.logger = logger;
		stateRef = new AtomicReference<SampleState>(new SampleState(this));
		// Capped at 500 entries. Within this class it is only locked by the rotation tasks and
		// cleared by shutdown.
		pending = new BoundedErrorList<SampleState>(500, messages[3], messages[4]);

		drainTask = new PendingMBeanRegistration();

		// The drain task first runs after maxSize seconds and then repeats every maxSize seconds,
		// which is every 30 seconds with the defaults.
		flushHandle = scheduler.scheduleRepeating(drainTask,
								                            this.maxSize, this.maxSize, AgentTimeUnit.SECONDS);

		// one-shot task, runs after expiryMinutes
		Runnable expiresTask = new ExpiryTask();
		// With the defaults this fires once at 30 * 60 = 1800 seconds.
		scheduler.schedule(expiresTask, this.expiryMinutes * 60 , AgentTimeUnit.SECONDS);

		expiryTask = new CacheCollection();
		// First runs five seconds after the drain task (35 seconds with the defaults), then
		// repeats every flushInterval seconds.
		expiryHandle = scheduler.scheduleRepeating(expiryTask,
								                   this.maxSize + 5, this.flushInterval,
			AgentTimeUnit.SECONDS);
		
		// one-shot task, runs after expiryMinutes + retentionMinutes
		 Runnable retain = new RetentionTask();
		// With the defaults this is (30 + 30) * 60 = 3600 seconds.
		scheduler.schedule(retain, (this.expiryMinutes + this.retentionMinutes) * 60, AgentTimeUnit.SECONDS);
		     buffer = new LinkedList<NamedExitCallCollector>();
		// Every task returns early while active is false, so this is set only after all scheduling
		// is done.
		active = true;
		// Each construction under RuntimeFlags.controlFlag flips RuntimeFlags.toggleFlag.
		if (flag) {
			RuntimeFlags.toggleFlag = !RuntimeFlags.toggleFlag;
		}
	}

	/**
	 * shutdown nulls stateRef before it sets stopped, so the null check drops objects that arrive
	 * between those two steps.
	 */
	public void add(Object node) {
		if (stopped)
			return;

		SampleState state = stateRef.get();

		if (state != null)
			state.add(node);
	}

	/**
	 * Copying and clearing happen under the buffer lock, so a concurrent publish lands either in
	 * this copy or in the next drain.
	 */
	public NamedExitCallCollector[] drain()
	{
		synchronized (buffer)
		{
			if (logger.isDebugEnabled())
				logger.debug(new Date() + messages[1]
						+ buffer.size() + messages[2]);
			NamedExitCallCollector[] copy = buffer.toArray(new NamedExitCallCollector[buffer.size()]);
			buffer.clear();
			return copy;
		}
	}

	void publish(NamedExitCallCollector batch)
	{
		synchronized (buffer)
		{
			buffer.add(batch);
		}
	}

	/**
	 * closed is set by shutdown, or by RetentionTask once the state is gone. The result is true
	 * only when that holds and the buffer is empty.
	 */
	public boolean isIdle()
	{
		synchronized (buffer)
		{
			return (buffer.isEmpty()) && (closed);
		}
	}

	/**
	 * stateRef is nulled first so add stops feeding a state during teardown. active goes false
	 * last, which makes the uncancelled one-shot tasks return.
	 */
	public void shutdown()
	{
		stateRef.set(null);

		synchronized (pending)
		{
			pending.clear();
		}

		flushHandle.cancel(true);
		expiryHandle.cancel(true);
		
		synchronized (buffer)
		{
			buffer.clear();
		}
		
		closed = true;
		stopped = true;
		active = false;
	}

	/**
	 * Repeating rotation on the flushInterval schedule. It closes the current state if still open
	 * and always installs a fresh one, even when the old state was already closed.
	 */
	private class CacheCollection implements Runnable {

		private CacheCollection() {
			super();
		}

		public void run()
		{
			synchronized (pending)
			{
				if (!active)
					return;

				try
				{
					SampleState state = stateRef.get();

					if (!state.isClosed())
						state.close();

					stateRef.set(new SampleState(SampleBuffer.this));
				}
				catch (RuntimeException ex)
				{
					logger.error(ex.getMessage(), ex);
				}

			}
		}
	}

	/**
	 * Rotation on the maxSize schedule. Unlike CacheCollection, it leaves an already closed state
	 * in place, and it counts each rotation in version.
	 */
	private class PendingMBeanRegistration implements Runnable {

		private PendingMBeanRegistration() {

		}

		public void run()
		{
			synchronized (pending)
			{
				if (!active)
					return;
				try
				{
					SampleState state = stateRef.get();

					if (state.isClosed())
						return;

					state.close();
					stateRef.set(new SampleState(SampleBuffer.this));
					version = version + 1;
				}
				catch (RuntimeException ex)
				{
					logger.error(ex.getMessage(), ex);
				}

			}
		}
	}

	/**
	 * Runs once. Unlike the repeating tasks, it takes no lock and checks for a detached state
	 * itself.
	 */
	private class ExpiryTask implements Runnable {

		private ExpiryTask() {
			super();
		}

		public void run()
		{
			if (!active) {
				return;
			}

			SampleState current = stateRef.get();
			if (current == null) {
				return;
			}
			if (current.isClosed()) {
				return;
			}

			current.close();

			SampleState replacement = new SampleState(SampleBuffer.this);
			stateRef.set(replacement);
		}
	}

	/**
	 * Runs once after the retention period and sets closed to whether shutdown has already
	 * detached the state.
	 */
	private class RetentionTask implements Runnable {

		private RetentionTask() {
			super();
		}

		public void run()
		{
			if (!active) {
				return;
			}

			closed = (stateRef.get() == null);
		}
	}
	static
	{
		String[] msgs = new String[5];
		msgs[0] = decode("");
		msgs[1] = decode("");
		msgs[2] = decode("");
		msgs[3] = decode("");
		msgs[4] = decode("");
		messages = msgs;
	}

	/**
	 * Works on the copy returned by toCharArray, XORing by index modulo 5 with this class's own
	 * key cycle.
	 */
	private static String decode(String input)
	{
		char[] chars = input.toCharArray();
		int i = 0;
		int l = chars.length;
		while (i < l) {
			int key;
			switch (i % 5) {
				case 0:
					key = 89;
					break;
				case 1:
					key = 116;
					break;
				case 2:
					key = 58;
					break;
				case 3:
					key = 8;
					break;
				default:
					key = 29;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}
}
