/*
 * Records one transaction's hotspot calls through a BootHotspotData buffer and turns them into a
 * HotspotCallGraph for snapshots. startTransaction resets the buffer and sets its start time,
 * name, BT id and tolerance switches, and finishTransaction reads the call count and resets again,
 * so the two bracket each transaction. The buffer holds flat triples of method index, time and CPU
 * time. buildCallGraph splits these triples into parallel arrays and resolves each index through a
 * CallRegistry. updateHotspotStats walks the same data to bump per-method counts in the hotspot
 * manager.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;
import com.fenvetra.ee.agent.appagent.boot.hotspot.INonBootHotspotData;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.CallGraphFactory;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.HotspotCallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.spi.CpuTimeSource;
import com.fenvetra.util.org.apache.log4j.Logger;

public class HotspotCallTracker implements INonBootHotspotData {
  private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));
  private static final CallResolver callResolver = new CallResolver();
  /**
   * Cached from the logger level in the constructor and again at each startTransaction, so a log
   * level change takes effect from the next transaction.
   */
  private boolean traceEnabled;
  private boolean tolerateErrors;
  private boolean tolerateTimeouts;
  private final BootHotspotData hotspotData;
  private static CpuTimeSource clock;
  // Encoded message fragments, decoded on class load.
  private static final String[] STRINGS = {
    xorDecode(toXorChars("")), xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars(""))
  };

  public HotspotCallTracker(int capacity) {
    this.traceEnabled = logger.isTraceEnabled();

    // Capacity must stay below 32767, the largest short value, because the buffer offsets handed
    // to nodes and exits are cast to short.
    if (capacity >= 32767) {
      throw new IllegalArgumentException(STRINGS[6] + capacity + STRINGS[5] + 32767 + STRINGS[4]);
    }

    this.hotspotData = new BootHotspotData(this, capacity);
  }

  /**
   * Must be called before any hotspot data is added for a transaction; it clears whatever the
   * previous transaction left in the buffer.
   */
  public void startTransaction(long btId, String name, long startTime, boolean tolerateMismatches, boolean tolerateErrors, boolean tolerateTimeouts, boolean collectCPU)
  {
    resetTransactionState();

    this.tolerateErrors = tolerateErrors;
    this.tolerateTimeouts = tolerateTimeouts;

    if (collectCPU) {
      // The clock is static and shared by every tracker; it is created on the first transaction
      // that asks for CPU data.
      if (clock == null)
        initClock();

      this.hotspotData.setCollectCPU(true);
      // Without a clock the start time falls back to zero rather than failing.
      this.hotspotData.txnStartTime = (clock != null ? clock.currentTime() : 0L);

      if (AgentFlags.stateLc) {
        this.hotspotData.txnStartTime = startTime;
      }

    }
    else
    {
      this.hotspotData.txnStartTime = startTime;
    }
    // Starting the most recent time at the start time makes the elapsed time reported in
    // buildCallGraph's debug line begin at zero.
    this.hotspotData.mostRecentTime = this.hotspotData.txnStartTime;
    this.hotspotData.setTxnName(name);
    this.hotspotData.setBTid(btId);
    this.hotspotData.setTolerateStackCorruption(tolerateMismatches);
    this.traceEnabled = logger.isTraceEnabled();
  }

  private static void initClock() {
    if (clock == null)
      clock = CallGraphFactory.createCpuTimeSource();
  }

  private void resetTransactionState() {
    this.hotspotData.resetData();
    this.tolerateErrors = false;
    this.tolerateTimeouts = false;
  }

  public int finishTransaction() {
    int numCalls = this.hotspotData.getCallCount();
    // A transaction with more than 100000 calls has its BT id and name passed to the hotspot
    // manager's exclusion list; the call count is still returned.
    if (numCalls > 100000) {
      TransactionMonitorService4.getInstance().getSnapshotService().getHotspotManager().addExcludedTxn(this.hotspotData.getBtId(), this.hotspotData.getTxnName());
    }

    resetTransactionState();

    return numCalls;
  }

  public boolean isInitialized() {
    return this.hotspotData.isInitialized();
  }
  public boolean isLastHotspotExit() {
    return this.hotspotData.isLastHotspotAnExitPoint();
  }
  public void addHotspotIndex(TransactionNode node) {
    if (!this.hotspotData.collectCPU) {
      // Data is stored in triples, so dataPtr minus 3 is the offset of the newest triple; after
      // two triples dataPtr is 6 and the node gets offset 3. Nothing is recorded while CPU data is
      // being collected.
      node.setCategory((short)(this.hotspotData.dataPtr - 3));
      markExit();
    }
  }
  public void addHotspotIndexWithTiming(SnapshotExitCall exit, SnapshotExitCall timingExit) {
    if (!this.hotspotData.collectCPU) {
      // The timing and error details come from the second exit, while the offset is attached to
      // the first.
      exit.addHotspotIndex((short)(this.hotspotData.dataPtr - 3), timingExit
        .getTimeTakenInMillis(), timingExit
        .getErrorDetails());
      markExit();
    }
  }
  public void addHotspotIndexToExit(SnapshotExitCall exit) {
    if (!this.hotspotData.collectCPU) {
      exit.addHotspotIndex((short)(this.hotspotData.dataPtr - 3), exit
        .getTimeTakenInMillis(), exit
        .getErrorDetails());
      markExit();
    }
  }
  private void markExit() {
    this.hotspotData.markStackPointerAsExit();
  }

  public int getHotspotCount() {
    return this.hotspotData.size();
  }
  @Override
  public String toString() {
    return STRINGS[0] + this.hotspotData.toString();
  }
  /**
   * Returns null when any recorded index has no registry entry; the caller treats that as no
   * graph.
   */
  public HotspotCallGraph buildCallGraph(CallRegistry reg, SnapshotExitCall[] exitCalls) { boolean isCC = AgentFlags.stateLc;

    CacheCollection reference = null;
    // Each entry takes three ints, so a dataPtr of 9 gives max 3 and arrays of three elements.
    int max = this.hotspotData.getDataPtr() / 3;
    int[] indexesIns = new int[max];
    int[] timesIns = new int[max];
    int[] cpuTimesIns = new int[max];

    int[] run = this.hotspotData.getRunData();
    int j = 0;
    int i = 0;
    while (i < max) {
      indexesIns[i] = run[(j++)];
      timesIns[i] = run[(j++)];
      cpuTimesIns[i] = run[(j++)];

      // In CPU mode the raw times are divided by 1,000,000, the same factor the debug line below
      // uses to report milliseconds.
      if (this.hotspotData.collectCPU) {
        timesIns[i] /= 1000000;
        cpuTimesIns[i] /= 1000000;
      }
      i++;
      if (isCC) {
        break;
      }
    }
    HotspotCallGraph cg = new HotspotCallGraph(indexesIns, timesIns, cpuTimesIns, max, exitCalls);
    i = 0;
    while (i < max) {
        // One plus the bitwise complement is two's complement negation, so a stored index of -5
        // looks up registry entry 5.
        int index = 1 + ~indexesIns[i];
        CacheCollection col = reg.lookup(index);
        if (col != null) {
          // The tracker's tolerateErrors and tolerateTimeouts settings for the current transaction
          // are passed on to the resolver.
          ResolvedCall call = callResolver.resolve(col.className, col.methodName, null, this.tolerateErrors, this.tolerateTimeouts);

          cg.addTransformationIdInfo(indexesIns[i], col.className, col.methodName, call);
          // The first resolved entry is kept as the reference method for the trace lines.
          if (i == 0) {
            reference = col;
            if (this.traceEnabled)
              logger.trace(STRINGS[7] + col.className + "" + col.methodName);
          }
          if (!isCC) {
            i++;
            if (isCC) {
              break;
            }
            continue;
          }
        }
        // Reached when a lookup fails; the warning carries both the derived and the stored index
        // plus the whole registry, and no partial graph is returned.
        logger.warn(STRINGS[9] + index + STRINGS[10] + indexesIns[i] + STRINGS[12] +
          reg.toString());

        return null;
      }
    if ((this.traceEnabled) & (reference != null)) {
      logger.trace(STRINGS[8] + reference.className + "" + reference.methodName);
    }
    if (logger.isDebugEnabled()) {
      // The elapsed time is divided by 1,000,000 before being logged.
      int ms = (int)((this.hotspotData.mostRecentTime - this.hotspotData.txnStartTime) / 1000000L);
      logger.debug(STRINGS[11] + Integer.toString(ms));
    }

    if (AgentFlags.stateA) {
      AgentFlags.stateLc = (isCC ^ true);
    }

    return cg; }

  public boolean isComplete()
  {
    // Corrupted data is never reported as complete, even when the stack is balanced.
    if (this.hotspotData.isCorrupted()) {
      logger.warn(STRINGS[2] + this.hotspotData.getTxnName() + STRINGS[1] + this.hotspotData.getTxnStartTime());

      return false;
    }

    // A nonzero stack pointer means some calls were entered without a matching exit, so the data
    // is rejected.
    if (this.hotspotData.getStackPtr() != 0) {
      logger.warn(STRINGS[3] + this.hotspotData.getTxnName() + STRINGS[1] + this.hotspotData.getTxnStartTime());

      return false;
    }

    // A balanced, uncorrupted buffer still counts as incomplete if nothing was recorded.
    return this.hotspotData.getDataPtr() > 0;
  }
  public boolean isCorrupted() {
    return this.hotspotData.isCorrupted();
  }

  public int getCallCount() {
    return this.hotspotData.getCallCount();
  }
  public boolean isTracingEnabled() {
    return logger.isTraceEnabled();
  }
  public void trace(Object msg) {
    logger.trace(msg);
  }

  public void logError(Throwable t) {
    logger.error(t.toString(), t);
  }

  public void info(Object msg)
  {
    logger.info(msg);
  }

  public int getTrimThreshold() {
    return DiagnosticsState.trimThreshold;
  }

  public BootHotspotData getBootHotspotData()
  {
    return this.hotspotData;
  }

  public boolean isDebugEnabled()
  {
    return DiagnosticsState.isDebugEnabled();
  }

  public void updateHotspotStats()
  {
    boolean isCC = AgentFlags.stateLc;
    HotspotSnapshotService tracker = TransactionMonitorService4.getInstance().getSnapshotService().getHotspotManager();
    // Counts are updated only while the hotspot manager reports hotspots enabled, which follows
    // SQL capture.
    if (tracker.isHotspotEnabled()) {
      int[] data = this.hotspotData.getRunData();
      int max = this.hotspotData.size();
      int i = 0;
      while (i < max) {
        int index = data[i];
        // A method's count is bumped only when both its time and CPU time are positive; its index
        // is negated the same way as in buildCallGraph.
        if ((data[(i + 1)] > 0) && 
          (data[(i + 2)] > 0)) {
          int methodIndex = 1 + ~index;
          CacheCollection col = tracker.lookupIndex(methodIndex);
          if (col != null) {
            col.incrementCount(1);
          }
        }
        i += 3;
        if (isCC) {
          break;
        }

      }

    }

  }

  public boolean isCollectingCPU()
  {
    // Reports false rather than failing when no buffer exists.
    return this.hotspotData != null ? this.hotspotData.collectCPU : false;
  }

  /**
   * Each character is XORed with one of five keys chosen by its position modulo 5, and the result
   * is interned.
   */
  private static String xorDecode(char[] chars)
  {
    int n = chars.length; for (int i = 0; i < n; i++) {
      switch (i % 5) { case 0:
        chars[i] = ((char)(chars[i] ^ 0x36)); break;
      case 1:
        chars[i] = ((char)(chars[i] ^ 0x0C)); break;
      case 2:
        chars[i] = ((char)(chars[i] ^ 0x7B)); break;
      case 3:
        chars[i] = ((char)(chars[i] ^ 0x68)); break;
      default:
        chars[i] = ((char)(chars[i] ^ 0x2B));
      }
    }
    return new String(chars).intern();
  }
  private static char[] toXorChars(String s) { char[] cc = s.toCharArray();
    // A single-character input gets an extra XOR with the fifth key before decoding.
    if (cc.length == 1) {
      cc[0] = ((char)(cc[0] ^ 0x2B));
    }
    return cc; }

}
