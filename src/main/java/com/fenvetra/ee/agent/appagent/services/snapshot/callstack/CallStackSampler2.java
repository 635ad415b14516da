/*
 * Samples the call stack of one transaction's thread and passes the samples to a CallStackSampler
 * collector. appendTo either schedules run at a fixed rate on the EventBus or registers with the
 * shared CallStackSampler3 tracker. Each run checks the stop, pause and active flags and the
 * collector's limits, then captures a stack. It holds that stack in pendingSample so that repeats
 * are merged before being offered. The exit-call and captureCallStack paths take samples on
 * demand, and forceSnapshot and finish take a final sample and detach the collector. The
 * SampleLock guards pendingSample, and the QualityTracker records intervals, samples and drop
 * reasons.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.DetailProvider;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler.QualityTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.util.AgentComponent;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.AgentRegistry;
import com.fenvetra.ee.agent.util.CallGraphFactory;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ExitCalls;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.javaspecific.ClockSource;
import com.fenvetra.ee.util.javaspecific.DefaultToggleGate;
import com.fenvetra.ee.util.javaspecific.Runnable;
import com.fenvetra.ee.util.javaspecific.SampleLock;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.AtomicCounter;
import com.fenvetra.ee.util.spi.CallStackItem;
import com.fenvetra.ee.util.spi.CpuTimeSink;
import com.fenvetra.ee.util.spi.EventBus;
import com.fenvetra.ee.util.spi.LongCounter;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.ToggleFlag;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.TimeUnit;

public final class CallStackSampler2 implements Runnable, AgentComponent {
   public static final   int
                            BACKOFF_FACTOR = 2;
   private static final  long
                            WAIT_TIMEOUT_MICROS = TimeUnit.MICROSECONDS.convert(5L, TimeUnit.SECONDS);
   private static final  Logger
                            LOG = Logger.getLogger(decode(prepare("")));
   private static final  LongCounter
                            idGenerator = new ClockSource(0L);
   public final          long
                            id;
   private final         TransactionContext2
                            context;
   private               CpuTimeSink
                            cpuTimeSink;
   private               CallStackSampler
                            snapshotCollector;
   private final         EventBus
                            scheduler;
   private final         boolean
                            recordAll;
   private final         Snapshot.CpuTimeCapture
                            cpuTimeCapture;
   private final         CallStackTracker2
                            snapshotCountTracker;
   private final         ToggleFlag
                            stopFlag = new DefaultToggleGate(false);
   private final         ToggleFlag
                            activeFlag = new DefaultToggleGate(false);
   private final         ToggleFlag
                            pausedFlag = new DefaultToggleGate(false);
   private final         LongCounter
                            startTimer = new ClockSource(0L);
   private final         CpuTimeAccumulator
                            sampleBuffer = new CpuTimeAccumulator(null);
   private final         ToggleFlag
                            closedFlag = new DefaultToggleGate(false);
   private final         boolean
                            useBackoff;
   private               ScheduledTask
                            scheduledFuture;
   private               int
                            currentInterval;
   private               int
                            sampleCount;
   private               CallStackSample
                            pendingSample = null;
   private final         int
                            initialInterval;
   private final         QualityTracker
                            tracker;
   private final         boolean
                            debugEnabled;
   private final         AtomicCounter
                            sampleTimeStats;
   private final         AtomicCounter
                            waitStats;
   private               long
                            lastRunTime;
   public final          SampleLock
                            lock;
   private static final  CallStackSampler3
                            scheduleTracker;
   private final         boolean
                            deferred;
   private               DetailProvider
                            snapshotRecorder;
   private final         long
                            thresholdNanos;
   private static final  String[]
                            messageTable = {decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare(""))};

   public CallStackSampler2(TransactionContext2 context, EventBus scheduler, CallStackFilter filter, CallStackTracker2 snapshotCountTracker, CallStackSampler snapshotCollector, int targetDuration, boolean recordAll, Snapshot.CpuTimeCapture cpuTimeCapture, boolean activateNow, boolean deferred, long thresholdNanos) {
      // Delegates with a null CpuTimeSink, so the sink from CallGraphFactory is used.
      this(context, scheduler, filter, snapshotCountTracker, snapshotCollector, targetDuration, recordAll, cpuTimeCapture, activateNow, deferred, (CpuTimeSink)null, thresholdNanos);
   }

   public CallStackSampler2(TransactionContext2 context, EventBus scheduler, CallStackFilter filter, CallStackTracker2 snapshotCountTracker, CallStackSampler snapshotCollector, int targetDuration, boolean recordAll, Snapshot.CpuTimeCapture cpuTimeCapture, boolean activateNow, boolean deferred, CpuTimeSink cpuTimeSink, long thresholdNanos) {
      // The id is taken first so the debug message below can already print this sampler through
      // toString.
      this.id = idGenerator.incrementAndGet();
      this.tracker = new QualityTracker();
      this.debugEnabled = LOG.isDebugEnabled();
      this.sampleTimeStats = new BoundedCounter();
      this.waitStats = new BoundedCounter();
      this.lock = new SampleLock();
      if (this.debugEnabled) {
         LOG.debug(String.format(messageTable[0], this, snapshotCollector));
      }

      this.context = context;
      this.scheduler = scheduler;
      this.snapshotCountTracker = snapshotCountTracker;
      // When the filter has depth disabled, the interval is stretched by computeInterval up front
      // and doubled later by backOff; otherwise the filter's depth is used as a fixed interval.
      this.useBackoff = filter.isDepthDisabled();
      int baseInterval = filter.getDepth(recordAll);
      this.initialInterval = this.useBackoff ? computeInterval(targetDuration, baseInterval) : baseInterval;
      this.currentInterval = this.initialInterval;
      this.snapshotCollector = snapshotCollector;
      this.recordAll = recordAll;
      this.cpuTimeCapture = cpuTimeCapture;
      this.deferred = deferred;
      this.thresholdNanos = thresholdNanos;

      if (cpuTimeSink == null) {
         this.cpuTimeSink = CallGraphFactory.getCpuTimeSink();
         if (AgentFlags.alternateFlow) {
            AgentFlags.toggleState = !AgentFlags.toggleState;
            this.cpuTimeSink = cpuTimeSink;
         }
      } else {
         this.cpuTimeSink = cpuTimeSink;
      }

      // Activation records CPU time, so the sink has to be in place first.
      if (activateNow) {
         this.activate();
      }

      // Registration comes last, so the registry only ever sees a fully initialised sampler.
      AgentRegistry.getInstance().register(this);
   }

   public void appendTo(SnapshotContext snapshotContext) {
      boolean alternate = AgentFlags.alternateFlow;
      if (LOG.isTraceEnabled()) {
         LOG.trace(String.format(messageTable[38], this.toString()));
      }

      if (!this.isClosed()) {
         // The context is tagged with this sampler's id before scheduling, including for deferred
         // samplers, which hand scheduling to the shared tracker and normally return right after.
         snapshotContext.setSamplingKey(this.id);
         if (this.deferred) {
            scheduleTracker.register(this, this.scheduler, this.currentInterval);
            this.tracker.recordInterval(scheduleTracker.getIntervalMs(), this.isActive());
            if (!alternate) {
               return;
            }
         }

         // The first run is delayed by one interval and then repeats every currentInterval
         // milliseconds; a null return means nothing was scheduled and only the final debug
         // message is logged.
         this.scheduledFuture = this.scheduler.scheduleAtFixedRate(this, this.currentInterval, this.currentInterval, AgentTimeUnit.MILLISECONDS);
         if (this.scheduledFuture != null) {
            this.tracker.recordInterval(this.currentInterval, this.isActive());
            if (!this.debugEnabled) {
               return;
            }

            LOG.debug(messageTable[37] + this.context.getThread() + messageTable[39] + this.isActive());
            if (!alternate) {
               return;
            }
         }

         if (this.debugEnabled) {
            LOG.debug(String.format(messageTable[40], this));
         }

      }
   }

   public void run() {
      if (LOG.isTraceEnabled()) {
         LOG.trace(String.format(messageTable[13], this.toString()));
      }

      // The time is stamped before any check, so describe reports the last attempt even when the
      // attempt was skipped or the lock was not obtained.
      this.lastRunTime = AgentIdentity.now();
      CallStackSampler collector = this.snapshotCollector;
      // The collector is read once into a local because finish sets the field to null from another
      // thread.
      if (collector != null && !this.isClosed()) {
         // If the lock cannot be had within five seconds, this tick is skipped silently apart from
         // the lock's own warning.
         if (this.acquireLock()) {
            try {
               if (this.isStopped()) {
                  return;
               }

               if (this.pausedFlag.get()) {
                  return;
               }

               // While active and the context already has a call graph, periodic sampling is
               // skipped; once no call graph exists, the sampler deactivates itself and falls
               // through to take a sample.
               if (this.isActive()) {
                  if (this.context.getCallGraph() != null) {
                     if (LOG.isTraceEnabled()) {
                        LOG.trace(String.format(messageTable[16], this.toString()));
                     }

                     return;
                  }

                  this.deactivate();
               }

               if (collector.isQueueFull()) {
                  this.tracker.recordDrop(CallStackSampler.QualityTracker.SnapshotDropReason.CALLGRAPH_GEN_LIMIT);
                  return;
               }

               // Sampling proceeds only when the tracker's isPaused returns true; otherwise the
               // tick is recorded as a count-limit drop.
               if (!this.snapshotCountTracker.isPaused()) {
                  this.tracker.recordDrop(CallStackSampler.QualityTracker.SnapshotDropReason.SNAPSHOT_COUNT_TRACKER_LIMIT);
                  return;
               }

               CallStackSample sample = this.createSnapshot();
               // cancelSampling sets the stop flag without taking the lock, so the flag is checked
               // again after the stack capture, and a sample taken across a stop is dropped.
               if (this.isStopped()) {
                  if (LOG.isTraceEnabled()) {
                     LOG.trace(String.format(messageTable[15], this.toString()));
                  }

                  this.tracker.recordDrop(CallStackSampler.QualityTracker.SnapshotDropReason.SNAPSHOT_STOPPED);
                  return;
               }

               if (this.useBackoff) {
                  this.backOff();
               }

               // Consecutive samples with the same state are merged: the new one is discarded and
               // the held one kept, so only a change of state offers the older sample to the
               // collector.
               if (this.pendingSample == null || !this.pendingSample.hasSameState(sample)) {
                  if (this.pendingSample != null) {
                     collector.offer(this.pendingSample);
                  }

                  this.pendingSample = sample;
               }

               this.tracker.recordSample();
            } finally {
               this.unlock();
            }
         }

         if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(messageTable[14], this.toString()));
         }

      }
   }

   /**
    * Runs the same checks as run, minus the pause check, without taking the lock; it still has
    * side effects, since it may deactivate the sampler and records drops in the tracker.
    */
   public boolean canSample() {
      CallStackSampler collector = this.snapshotCollector;
      if (collector != null && !this.isClosed()) {
         if (this.isStopped()) {
            return false;
         } else {
            if (this.isActive()) {
               if (this.context.getCallGraph() != null) {
                  if (LOG.isTraceEnabled()) {
                     LOG.trace(String.format(messageTable[16], this.toString()));
                  }

                  return false;
               }

               this.deactivate();
            }

            if (collector.isQueueFull()) {
               this.tracker.recordDrop(CallStackSampler.QualityTracker.SnapshotDropReason.CALLGRAPH_GEN_LIMIT);
               return false;
            } else if (!this.snapshotCountTracker.isPaused()) {
               this.tracker.recordDrop(CallStackSampler.QualityTracker.SnapshotDropReason.SNAPSHOT_COUNT_TRACKER_LIMIT);
               return false;
            } else {
               return true;
            }
         }
      } else {
         return false;
      }
   }

   public void addSnapshot(CallStackSample sample) {
      // On a failed acquire this only warns and still goes on to touch pendingSample; nothing in
      // this method releases the lock.
      if (!this.lock.acquire()) {
         LOG.warn(messageTable[20]);
      }

      if (this.isStopped()) {
         if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(messageTable[15], this.toString()));
         }

         this.tracker.recordDrop(CallStackSampler.QualityTracker.SnapshotDropReason.SNAPSHOT_STOPPED);
         return;
      }

      if (this.pendingSample == null || !this.pendingSample.hasSameState(sample)) {
         if (this.pendingSample != null) {
            this.snapshotCollector.offer(this.pendingSample);
         }

         this.pendingSample = sample;
      }

      this.tracker.recordSample();
   }

   /**
    * Activates the sampler, then hands any held sample to the collector so it is not lost; nothing
    * is sampled here.
    */
   public void flushSnapshot() {
      CallStackSampler collector = this.snapshotCollector;
      if (collector != null && !this.isClosed()) {
         this.activate();
         if (this.acquireLock()) {
            try {
               if (this.pendingSample != null) {
                  collector.offer(this.pendingSample);
                  this.pendingSample = null;
               }
            } finally {
               this.unlock();
            }

         }
      }
   }

   /**
    * Database exit points are sampled only when their time reaches the slow-call threshold, other
    * exit calls only when their node is not detached, and ExitCalls.requiresSample forces a sample
    * either way.
    */
   public boolean sampleForExitCall(SnapshotExitCall call, TransactionNode node) {
      if (this.isClosed()) {
         return false;
      } else {
         boolean shouldSample = this.isCallStackType(call) ? this.isSlowCall(call) : this.shouldSampleFor(node);
         shouldSample = shouldSample || ExitCalls.requiresSample(call);
         return this.sampleIfNeeded(shouldSample, call);
      }
   }

   public boolean sampleExitCall(SnapshotExitCall call) {
      if (this.isClosed()) {
         return false;
      } else {
         // With exit-call sampling enabled, only calls at or above the very-slow threshold are
         // sampled; with it disabled, every call is.
         boolean shouldSample = this.isSamplingEnabled() ? this.isVerySlowCall(call) : true;
         return this.sampleIfNeeded(shouldSample, call);
      }
   }

   public boolean sampleWithSnapshot(SnapshotExitCall call, CallStackSample sample) {
      return false;
   }

   public boolean sampleCallStack(long time) {
      return this.captureCallStack((SnapshotExitCall)null, time);
   }

   public boolean sampleCallStackFor(SnapshotExitCall call) {
      return this.captureCallStack(call, CallStackSample.UNSET_TIME);
   }

   /**
    * Takes a stack immediately, with no active-state check, after first flushing the held sample
    * so that samples reach the collector in order; time is passed into the sample unchanged.
    */
   public boolean captureCallStack(SnapshotExitCall call, long time) {
      CallStackSampler collector = this.snapshotCollector;
      if (collector != null && !this.isClosed()) {
         if (!this.acquireLock()) {
            return false;
         } else {
            boolean captured;
            try {
               if (this.pendingSample != null) {
                  collector.offer(this.pendingSample);
                  this.pendingSample = null;
               }

               long startTime = AgentIdentity.now();
               StackTraceElement[] elements = ThreadUtils.getStackTrace(this.context.getThread());
               CallStackSample sample = new CallStackSample(startTime, elements, call, time);
               this.recordCpuTime((CallStackItem)sample);
               if (this.debugEnabled) {
                  this.recordSampleDuration(startTime, AgentIdentity.now());
               }

               collector.offer(sample);
               captured = true;
            } finally {
               this.unlock();
            }

            return captured;
         }
      } else {
         return false;
      }
   }

   public void noop(long value) {
   }

   /**
    * Only samples if shouldSample is true and the sampler has been active since an activate call.
    * The sample's start time is the activation time, and the CPU baseline comes from sampleBuffer.
    * Whenever the lock was obtained, the sampler is deactivated afterwards, whether or not a
    * sample was taken. So each activation yields at most one exit-call sample.
    */
   private boolean sampleIfNeeded(boolean shouldSample, SnapshotExitCall call) {
      boolean sampled = false;
      CallStackSampler collector = this.snapshotCollector;
      if (collector != null && !this.isClosed()) {
         if (this.acquireLock()) {
            try {
               if (this.pendingSample != null) {
                  collector.offer(this.pendingSample);
                  this.pendingSample = null;
               }

               long startTime = this.startTimer.get();
               if (shouldSample && this.isActive() && startTime > 0L) {
                  long sampleStart = AgentIdentity.now();
                  CallStackSample sample = new CallStackSample(startTime, ThreadUtils.getStackTrace(this.context.getThread()), call);
                  if (this.snapshotRecorder == null) {
                     // The DetailProvider is looked up on demand and cached only once the lookup
                     // returns a non-null value.
                     this.snapshotRecorder = SnapshotService4.getDetailProvider();
                  }

                  if (this.snapshotRecorder != null) {
                     this.snapshotRecorder.incrementCallstackSamplesTaken();
                  }

                  this.sampleBuffer.applyTo(sample);
                  if (this.debugEnabled) {
                     this.recordSampleDuration(sampleStart, AgentIdentity.now());
                  }

                  collector.offer(sample);
                  sampled = true;
               }
            } finally {
               this.unlock();
            }

            this.deactivate();
            return sampled;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   private boolean isCallStackType(SnapshotExitCall call) {
      return AgentFlags.isDatabaseExitPoint(call.getType());
   }

   private boolean shouldSampleFor(TransactionNode node) {
      return !node.isDetached();
   }

   private boolean isSlowCall(SnapshotExitCall call) {
      return call.getTimeTakenInMillis() >= TransactionMonitorService4.getInstance().getConfig().getSlowCallThreshold();
   }

   private boolean isSamplingEnabled() {
      return TransactionMonitorService4.getInstance().getConfig().isExitCallSamplingEnabled();
   }

   private boolean isVerySlowCall(SnapshotExitCall call) {
      return call.getTimeTakenInMillis() >= TransactionMonitorService4.getInstance().getConfig().getVerySlowCallThreshold();
   }

   /**
    * Counts a name/value pair on the held sample: if the held sample lacks that pair, it is
    * offered and a fresh one is started, so each sample carries one kind of property. A sample
    * created here because none was held skips the hasCount check and gets the count directly.
    */
   public void addProperty(String name, String value) {
      CallStackSampler collector = this.snapshotCollector;
      if (collector != null && !this.isClosed()) {
         if (this.acquireLock()) {
            try {
               created: {
                  if (this.pendingSample == null) {
                     this.pendingSample = this.createSnapshot();
                     if (!AgentFlags.alternateFlow) {
                        break created;
                     }
                  }

                  if (!this.pendingSample.hasCount(name, value)) {
                     collector.offer(this.pendingSample);
                     this.pendingSample = this.createSnapshot();
                  }
               }

               this.pendingSample.addCount(name, value, 1);
            } finally {
               this.unlock();
            }

         }
      }
   }

   /**
    * Picks the sink call by capture mode; any mode other than BLOCK_WAIT_CPU or BLOCK_WAIT records
    * nothing.
    */
   public void recordCpuTime(CallStackItem item) {
      if (this.cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT_CPU) {
         this.cpuTimeSink.captureBlockWaitCpu(this.context.getThread(), item);
         if (!AgentFlags.alternateFlow) {
            return;
         }
      }

      if (this.cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT) {
         this.cpuTimeSink.captureBlockWait(this.context.getThread(), item);
      }

   }

   private CallStackSample createSnapshot() {
      boolean alternate = AgentFlags.alternateFlow;
      if (LOG.isTraceEnabled()) {
         LOG.trace(String.format(messageTable[11], this.toString()));
      }

      // The start time is taken before the stack walk, so in debug mode the recorded duration is
      // the cost of the stack capture alone.
      long startTime = AgentIdentity.now();
      StackTraceElement[] elements = ThreadUtils.getStackTrace(this.context.getThread());
      if (this.debugEnabled) {
         this.recordSampleDuration(startTime, AgentIdentity.now());
      }

      CallStackSample sample = new CallStackSample(startTime, elements);
      if (this.cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT_CPU) {
         this.cpuTimeSink.captureBlockWaitCpu(this.context.getThread(), sample);
         if (!alternate) {
            return sample;
         }
      }

      if (this.cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT) {
         this.cpuTimeSink.captureBlockWait(this.context.getThread(), sample);
         if (!alternate) {
            return sample;
         }
      }

      // Reached for capture modes other than the two above, so those samples carry explicit zero
      // times.
      sample.setTimes(0L, 0L, 0L);
      return sample;
   }

   public void recordSampleDuration(long start, long end) {
      // The difference is cast to int before it is stored, and waitStats gains one per timed
      // capture; finish prints both in its debug summary.
      this.sampleTimeStats.add((int)(end - start));
      this.waitStats.increment();
   }

   /**
    * Only applies to non-deferred samplers. For example, with an interval of 10 ms and a
    * captureLimit of 5, the fifth sample cancels the task and reschedules it at 20 ms, and the
    * count starts over. A deferred sampler's count rises but its interval never changes.
    */
   private void backOff() {
      ++this.sampleCount;
      if (!this.deferred) {
         if (this.sampleCount >= SnapshotService4.captureLimit && this.scheduledFuture != null) {
            this.scheduledFuture.cancel(false);
            this.currentInterval *= 2;
            // A null result leaves the sampler unscheduled until stopped; the log line below is
            // its only trace.
            this.scheduledFuture = this.scheduler.scheduleAtFixedRate(this, this.currentInterval, this.currentInterval, AgentTimeUnit.MILLISECONDS);
            if (this.scheduledFuture == null && this.debugEnabled) {
               LOG.debug(String.format(messageTable[40], this));
            }

            this.sampleCount = 0;
            this.tracker.recordInterval(this.currentInterval, this.isActive());
         }

      }
   }

   private boolean cancelSampling() {
      if (LOG.isTraceEnabled()) {
         LOG.trace(String.format(messageTable[3], this.toString()));
      }

      // The compareAndSet lets only the first caller tear down the schedule, so this returns true
      // exactly once per sampler; forceSnapshot uses that to take a single final sample.
      if (this.stopFlag.compareAndSet(false, true)) {
         unscheduled: {
            if (this.scheduledFuture != null) {
               // The task is cancelled without interrupting a run in progress, then removed from
               // the scheduler and forgotten, so describe reports the sampler as unscheduled.
               this.scheduledFuture.cancel(false);
               this.scheduler.remove(this);
               this.clearScheduled();
               if (!AgentFlags.alternateFlow) {
                  break unscheduled;
               }
            }

            // Normally reached only when there was no scheduled task, which is the deferred case,
            // because the branch above leaves the block.
            if (this.deferred) {
               scheduleTracker.unregister(this, this.scheduler);
            }
         }

         this.tracker.reset();
         if (this.debugEnabled) {
            LOG.debug(String.format(messageTable[2], this));
         }

         return true;
      }

      if (this.debugEnabled) {
         LOG.debug(String.format(messageTable[4], this));
      }

      return false;
   }

   private void clearScheduled() {
      this.scheduledFuture = null;
   }

   private boolean isClosed() {
      return this.closedFlag.get();
   }

   /**
    * Closes the sampler for good: the closed flag is set before sampling is cancelled, so no entry
    * point starts new work during the teardown.
    */
   public void start() {
      if (this.debugEnabled) {
         LOG.debug(String.format(messageTable[12], this));
      }

      this.closedFlag.set(true);
      this.cancelSampling();
   }

   private boolean isStopped() {
      return this.stopFlag.get();
   }

   public boolean isActive() {
      return this.activeFlag.get();
   }

   public void activate() {
      if (this.debugEnabled) {
         LOG.debug(String.format(messageTable[17], this));
      }

      // The flag is set before the time stamp, and sampleIfNeeded requires both, so a sample is
      // taken only after both writes have happened.
      this.activeFlag.set(true);
      this.startTimer.set(AgentIdentity.now());
      // Takes the CPU baseline for the sampleBuffer at activation; with a null sink this would
      // fail, which is why the constructor sets the sink before activating.
      this.recordCpuTime(this.sampleBuffer);
      this.tracker.reset();
   }

   public void deactivate() {
      if (this.debugEnabled) {
         LOG.debug(String.format(messageTable[1], this));
      }

      // Only a true-to-false change clears the buffer, the timer and the tracker state, so
      // repeated deactivate calls do nothing.
      if (this.activeFlag.compareAndSet(true, false)) {
         this.sampleBuffer.reset();
         this.startTimer.set(0L);
         this.tracker.markInactive();
      }
   }

   /**
    * While paused, run returns before sampling; the sampler is also marked active, which lets
    * exit-call sampling proceed.
    */
   public void pause() {
      this.pausedFlag.set(true);
      this.activate();
   }

   public void resume() {
      // Deactivates first and clears the pause after, so a run that sees the pause lifted also
      // sees the sampler inactive and takes periodic samples again.
      this.deactivate();
      this.pausedFlag.set(false);
   }

   public boolean hasDroppedSamples() {
      return this.tracker.hasDroppedSamples();
   }

   public void forceSnapshot() {
      if (LOG.isTraceEnabled()) {
         LOG.trace(String.format(messageTable[6], this));
      }

      // Activates before anything else, even when the sampler is closed or already stopped.
      this.activate();
      CallStackSampler collector = this.snapshotCollector;
      if (collector != null && !this.isClosed()) {
         // If another caller already stopped sampling, no final snapshot is taken here, so at most
         // one final snapshot is taken.
         if (!this.cancelSampling()) {
            if (this.debugEnabled) {
               LOG.debug(String.format(messageTable[8], this));
            }

            return;
         }

         if (this.debugEnabled) {
            LOG.debug(String.format(messageTable[7], this));
         }

         if (this.acquireLock()) {
            try {
               if (this.pendingSample != null) {
                  collector.offer(this.pendingSample);
                  this.pendingSample = null;
                  if (this.debugEnabled) {
                     LOG.debug(String.format(messageTable[10], this));
                  }
               }

               // The held sample is offered first so the final sample comes last; offerBlocking is
               // used for this final one instead of offer.
               collector.offerBlocking(this.createSnapshot());
               if (this.debugEnabled) {
                  LOG.debug(String.format(messageTable[9], this));
               }
            } finally {
               this.unlock();
            }

         }
      }
   }

   /**
    * Ends sampling for the transaction. A sampler that is still running gets a final forced
    * snapshot, the call graph is checked, and the collector is flushed and then detached. Calling
    * it on a closed sampler only logs a warning.
    */
   public void finish(SnapshotContext snapshotContext) {
      if (this.debugEnabled) {
         LOG.debug(String.format(messageTable[31], this));
      }

      if (this.isClosed()) {
         LOG.warn(messageTable[25] + StringUtils.valueOrDefault(this.context.getName(), "") + messageTable[33]);
      } else {
         forced: {
            if (!this.isStopped()) {
               if (this.debugEnabled) {
                  LOG.debug(String.format(messageTable[27], this));
               }

               this.forceSnapshot();
               if (!AgentFlags.alternateFlow) {
                  break forced;
               }
            }

            if (this.debugEnabled) {
               LOG.debug(String.format(messageTable[24], this));
            }
         }

         try {
            // A failed call-graph check marks the snapshot context as truncated.
            boolean truncated = !snapshotContext.getCallGraphChecker().check(snapshotContext.getCallGraph(), snapshotContext.getRoot());
            snapshotContext.setCallGraphTruncated(truncated);
            this.snapshotCollector.flushTask();
         } finally {
            if (this.debugEnabled) {
               LOG.debug(this.context.getLabel() + messageTable[30] + snapshotContext.getCallGraph() + messageTable[29] + this.waitStats + messageTable[36] + messageTable[34] + this.sampleTimeStats + messageTable[32] + this.initialInterval + messageTable[28] + this.currentInterval + messageTable[36] + (this.useBackoff ? messageTable[23] : messageTable[22]) + messageTable[26] + (this.recordAll ? messageTable[21] : messageTable[35]));
            }

            // Done in finally so the collector is detached even if the check or flush throws;
            // every path that reads the collector into a local first then sees null and returns
            // early.
            this.snapshotCollector = null;
         }

      }
   }

   /**
    * Doubles the interval until captureLimit samples at each interval cover the target duration,
    * adding the coverage of each doubled interval. Example with an interval of 10 and a limit of
    * 5: coverage starts at 50; a target of 120 exceeds it, so the interval becomes 20 and coverage
    * 150, and 20 is returned. A target at or below 50 returns 10 unchanged.
    */
   private static int computeInterval(int targetDuration, int interval) {
      boolean alternate = AgentFlags.alternateFlow;
      int limit = SnapshotService4.captureLimit;

      for(int covered = interval * limit; targetDuration > covered; covered += interval * limit) {
         interval *= 2;
         if (alternate) {
            break;
         }
      }

      return interval;
   }

   public boolean isEnabled() {
      return true;
   }

   public String describe() {
      StringBuilder builder = new StringBuilder(this.toString());
      // lastRunTime stays 0 until the first run, so a sampler that has never run shows no elapsed
      // part; the elapsed value is the difference divided by 1000.
      if (this.lastRunTime > 0L) {
         builder.append(String.format(messageTable[18], (AgentIdentity.now() - this.lastRunTime) / 1000L));
      }

      if (this.scheduledFuture == null) {
         builder.append(messageTable[19]);
      }

      return builder.toString();
   }

   @Override
   public String toString() {
      return String.format(messageTable[46], super.toString(), this.id, this.snapshotCollector != null ? this.snapshotCollector.toString() : messageTable[45]);
   }

   public QualityTracker getTracker() {
      return this.tracker;
   }

   public TransactionContext2 getContext() {
      return this.context;
   }

   private boolean acquireLock() {
      return this.awaitLock(WAIT_TIMEOUT_MICROS);
   }

   /**
    * A positive timeout waits at most that many microseconds; zero or less blocks until the lock
    * is free. An interrupt is logged and leads to a false return, and every false return is logged
    * as a warning.
    */
   boolean awaitLock(long timeoutMicros) {
      boolean alternate = AgentFlags.alternateFlow;
      boolean acquired = false;
      if (LOG.isTraceEnabled()) {
         LOG.trace(String.format(messageTable[44], this));
      }

      try {
         if (timeoutMicros > 0L) {
            acquired = this.lock.tryAcquire(timeoutMicros, TimeUnit.MICROSECONDS);
            if (alternate) {
               this.lock.acquire();
               acquired = true;
            }
         } else {
            this.lock.acquire();
            acquired = true;
         }
      } catch (InterruptedException e) {
         LOG.error(String.format(messageTable[42], e), e);
      }

      if (!acquired) {
         LOG.warn(String.format(messageTable[43], this));
         if (!alternate) {
            return acquired;
         }
      }

      if (LOG.isTraceEnabled()) {
         LOG.trace(String.format(messageTable[41], this));
      }

      return acquired;
   }

   /**
    * Must follow a successful acquireLock; callers release in finally so that an exception while
    * sampling cannot leave the lock held.
    */
   void unlock() {
      this.lock.release();
      if (LOG.isTraceEnabled()) {
         LOG.trace(String.format(messageTable[5], this));
      }

   }

   public Snapshot.CpuTimeCapture getCpuTimeCapture() {
      return this.cpuTimeCapture;
   }

   static Logger getLogger() {
      return LOG;
   }

   /**
    * Only single-character inputs are changed before decode.
    */
   private static char[] prepare(String value) {
      char[] chars = value.toCharArray();
      if (chars.length == 1) {
         chars[0] ^= 0x24;
      }
      return chars;
   }

   // Reverses the rotating XOR encoding of the message table entries.
   private static String decode(char[] chars) {
      int length = chars.length;
      for (int index = 0; length > index; index++) {
         char current = chars[index];
         int key;
         switch (index % 5) {
            case 0:
               key = 32;
               break;
            case 1:
               key = 79;
               break;
            case 2:
               key = 42;
               break;
            case 3:
               key = 2;
               break;
            default:
               key = 36;
               break;
         }
         chars[index] = (char) (current ^ key);
      }
      return new String(chars).intern();
   }

   static {
      // The shared deferred-scheduling tracker is built once, when the class is loaded.
      scheduleTracker = new CallStackSampler3();
   }
}
