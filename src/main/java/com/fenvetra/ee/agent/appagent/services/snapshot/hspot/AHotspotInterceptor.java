/*
 * Keeps one hotspot call tracker per thread and lets transaction monitoring start, query and
 * finish it. Per-thread data lives in a shared static array indexed by thread ID for IDs below its
 * length, and in a clearable thread-local for larger IDs. Both stores are handed to
 * BootHotspotData at class load, so boot-level code sees the same storage. A transaction start
 * creates a HotspotCallTracker for the thread when none exists, and later calls add hotspot
 * indexes to it only while it is initialized and CPU collection is globally off. Clearing a slot
 * flushes the old tracker's stats, and subclasses use the snapshot service's method filters to
 * decide whether a method is transformed.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;
import com.fenvetra.ee.agent.appagent.boot.hotspot.INonBootHotspotData;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.bciengine.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorTransformerFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.InlineTransformer;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackFlags;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.ClearableThreadLocal;
import com.fenvetra.ee.agent.util.ThreadDataRegistry;
import com.fenvetra.ee.agent.util.FlowFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class AHotspotInterceptor extends BaseInterceptor implements DoNotObfuscate {
	/**
	 * Message fragments used by the debug, info and warn logging below, addressed by position;
	 * each entry passes through encodeChars and then decodeChars at class load.
	 */
	private static final String[] strings = {
		decodeChars(encodeChars("".toCharArray())),
		decodeChars(encodeChars("".toCharArray())),
		decodeChars(encodeChars("".toCharArray())),
		decodeChars(encodeChars("".toCharArray())),
		decodeChars(encodeChars("".toCharArray())),
		decodeChars(encodeChars("".toCharArray())),
		decodeChars(encodeChars("".toCharArray())),
		decodeChars(encodeChars("".toCharArray())),
		decodeChars(encodeChars("".toCharArray())),
		decodeChars(encodeChars("".toCharArray())),
		decodeChars(encodeChars("".toCharArray())),
		decodeChars(encodeChars("".toCharArray())),
		decodeChars(encodeChars("".toCharArray())),
		decodeChars(encodeChars("".toCharArray()))
	};

	private static final Logger logger = 
		Logger.getLogger(decodeChars(encodeChars("".toCharArray())));

	/**
	 * Volatile because resetAllThreadData swaps in a new array that other threads must see;
	 * threads whose ID is not below the current length fall back to hotspotThreadLocal.
	 */
	private static volatile BootHotspotData[] hotspots = new BootHotspotData[500];
	private static final ClearableThreadLocal<BootHotspotData> hotspotThreadLocal = new ClearableThreadLocal<BootHotspotData>();

	static {
		// Publishing the same array and thread-local to BootHotspotData keeps boot-side readers
		// and this class on one store; resetAllThreadData repeats the publish and register steps
		// for each new array it creates.
		BootHotspotData.setHotspotArray(hotspots);
		ThreadDataRegistry.getInstance().register(hotspots);
		BootHotspotData.setHotspotThreadLocal(hotspotThreadLocal);
	}

	private static final boolean isDevDebug  = false;

	/**
	 * Called when the transaction starts.
	 * 
	 * @param tracedTxn
	 *            The TracedThreadTransaction object for the transaction we are starting to trace.
	 */
	public static void startTransaction(TransactionContext2 tracedTxn) {
		// Delegates with isLive set to false.
		startTransaction(tracedTxn, false);
	}
	
	/**
	 * Called when the transaction starts.
	 * 
	 * @param tracedTxn
	 *            The TracedThreadTransaction object for the transaction we are starting to trace.
	 */
	public static void startTransaction(TransactionContext2 tracedTxn, boolean isLive) {
		// When alternateFlow is false, each early return guarded by this value is taken.
		boolean debugUnreachable = FlowFlags.alternateFlow;
		long transactionID = tracedTxn.getBusinessTransaction().getId();
		HotspotSnapshotService mgr = TransactionMonitor.getInstance().getSnapshotContext().getHotspotManager();
		// By Java precedence this reads (not allowed AND excluded) OR debug started OR diagnostics
		// active; only then is tracking started for the thread, using the entry point's HTTP flags
		// and the transaction's data-collection setting, otherwise the method only logs.
		if (!mgr.isTxnAllowed(transactionID) && mgr.isTxnExcluded(transactionID) || tracedTxn.isDebugStarted() || DiagnosticsState.isActive()) {
			// txnID, name,       start, isLive, flagE,  flagF,  boolDataCollection
			TransactionContext3 eContext = tracedTxn.getEntryPoint();
			boolean flagE = CallStackFlags.isHttpFlagE(eContext);
			boolean flagF = CallStackFlags.isHttpFlagF(eContext);
			boolean boolDataCollectionEnabled = tracedTxn.isDataCollectionEnabled();
			startTransaction(transactionID, 
					tracedTxn.getTransactionName(), 
					BaseInterceptor.currentTime(), 
					isLive,
					flagE,
					flagF,
					boolDataCollectionEnabled);
			if (logger.isDebugEnabled()) {
				logger.debug(strings[8] + transactionID + strings[6]);
			}
			if (!debugUnreachable) {
				return;
			}
		}
												
		// Reached when tracking was not started; the two debug messages tell an allowed
		// transaction apart from one that is not allowed.
		if (logger.isDebugEnabled() && mgr.isTxnAllowed(transactionID)) {
			logger.debug(strings[5] + transactionID + strings[4]);
			if (!debugUnreachable) {
				return;
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug(strings[5] + transactionID + strings[7]);
		}
	}
    
	
	/**
	 * True only when a diagnostic session is enabled and the snapshot context has a snapshot
	 * requested for this business transaction.
	 */
	public static boolean isDiagSessionActiveForBT(long bizTxnId) {
	    if (DiagnosticsState.isSessionEnabled()) {
			return TransactionMonitor.getInstance().getSnapshotContext().isSnapshotRequested(bizTxnId);
	    }
	    else {
	        return false;
	    }
	}
	/**
	 * With the default 500-slot array, thread 42 reads hotspots[42] while thread 900 reads the
	 * thread-local; the length is read on each call, so a replaced array changes which store a
	 * thread uses.
	 */
	private static BootHotspotData getHotspotDataForCurrentThread() {
		long threadID = Thread.currentThread().getId();
		if (threadID < hotspots.length) {
			return hotspots[(int)threadID];
		} 
		else {
			return hotspotThreadLocal.get();
		}
	}

	/**
	 * Passing null over an existing entry first calls updateHotspotStats on the old tracker, so
	 * its statistics are flushed before the reference is dropped; a non-null replacement is not
	 * flushed, and array-indexed threads return after the array write when alternateFlow is false.
	 */
	private static void setHotspotDataForCurrentThread(BootHotspotData bootHotspotData) {
		long threadID = Thread.currentThread().getId();
		if (threadID < hotspots.length) {
			int index = (int)threadID;
			if (hotspots[index] != null && bootHotspotData == null) {
				BootHotspotData oldBootHotspotData = hotspots[index];
				INonBootHotspotData nonBootHotspotData = oldBootHotspotData.getNonBootHotspotData();
				nonBootHotspotData.updateHotspotStats();
			}
			hotspots[index] = bootHotspotData;
			if (!FlowFlags.alternateFlow) {
				return;
			}
		}
		BootHotspotData oldBootHotspotData = hotspotThreadLocal.get();
		if (oldBootHotspotData != null && bootHotspotData == null) {
			INonBootHotspotData nonBootHotspotData = oldBootHotspotData.getNonBootHotspotData();
			nonBootHotspotData.updateHotspotStats();
		}
		hotspotThreadLocal.set(bootHotspotData);
	}

	public static void startTransaction(long txnID, String name, long r) {
		startTransaction(txnID, name, r, false, false, false, false);
	}
	
	/**
	 * Reuses the thread's existing tracker, so later transactions on that thread share one buffer;
	 * otherwise it creates a tracker sized by SnapshotConfig.hotspotBufferSize and stores its boot
	 * data in the thread's slot before starting it, the tracker itself serving as the
	 * INonBootHotspotData.
	 */
	public static void startTransaction(long txnID, String name, long r, boolean isLive, boolean flagE, boolean flagF, boolean additionalDataCollectEnabled) {
		BootHotspotData currentBootHotspotData = getHotspotDataForCurrentThread();
		INonBootHotspotData nonBootHotspotData = (currentBootHotspotData != null 
				? currentBootHotspotData.getNonBootHotspotData() : null);
		if (nonBootHotspotData == null) {
			HotspotCallTracker tracker = new HotspotCallTracker(SnapshotConfig.hotspotBufferSize);
			setHotspotDataForCurrentThread(tracker.getBootHotspotData());
			nonBootHotspotData = tracker;
			if (logger.isDebugEnabled()) {
				logger.debug(
					strings[9] + txnID + 
					strings[12] + name + strings[11] + 
						SnapshotConfig.hotspotBufferSize + strings[13] + isLive + strings[10] + additionalDataCollectEnabled);
			}
		}
		nonBootHotspotData.startTransaction(txnID, name, r, isLive, flagE, flagF, additionalDataCollectEnabled);
	}
	
	/**
	 * Detaches the tracker from the thread and returns it, or null if there is none; the null
	 * write goes through setHotspotDataForCurrentThread, so stats are flushed first, and the cast
	 * expects the non-boot data to be a HotspotCallTracker.
	 */
	public static HotspotCallTracker getAndClearCurrentThreadData() {
		BootHotspotData currentBootHotspotData = getHotspotDataForCurrentThread();
		HotspotCallTracker nonBootHotspotData = (HotspotCallTracker) (currentBootHotspotData != null ? currentBootHotspotData.getNonBootHotspotData() : null);
		setHotspotDataForCurrentThread(null);
		return nonBootHotspotData;
	}
	
	/**
	 * Finishes the current transaction but keeps the tracker attached to the thread, returning
	 * finishTransaction's value, or -1 when the thread has no tracker.
	 */
	public static int resetCurrentThreadData() {
		BootHotspotData currentBootHotspotData = getHotspotDataForCurrentThread();
		HotspotCallTracker tracker = (HotspotCallTracker)(currentBootHotspotData != null ? currentBootHotspotData.getNonBootHotspotData() : null);
		if (tracker != null) {
			return tracker.finishTransaction();
		}
		return -1;
	}
	
	/**
	 * Each setHotspotIndex variant does nothing when CPU collection is globally on, when the
	 * thread has no tracker, or when the tracker is not initialized; this one records against a
	 * transaction node.
	 */
	public static void setHotspotIndex(TransactionNode trieNode) {
		if (!BootHotspotData.isGlobalCollectCPU()) {
			BootHotspotData currentBootHotspotData = getHotspotDataForCurrentThread();
			HotspotCallTracker call = (HotspotCallTracker)(currentBootHotspotData != null ? currentBootHotspotData.getNonBootHotspotData() : null);
			if (call != null && call.isInitialized()) {
				call.addHotspotIndex(trieNode);
			}
		}
	}

	/**
	 * Records against a snapshot exit, with a second exit supplying the timing.
	 */
	public static void setHotspotIndex(SnapshotExitCall snapshotExit, SnapshotExitCall exitForTiming) {
		if (!BootHotspotData.isGlobalCollectCPU()) {
			BootHotspotData currentBootHotspotData = getHotspotDataForCurrentThread();
			HotspotCallTracker call = (HotspotCallTracker)(currentBootHotspotData != null ? currentBootHotspotData.getNonBootHotspotData() : null);
			if (call != null && call.isInitialized()) {
				call.addHotspotIndexWithTiming(snapshotExit, exitForTiming);
			}
		}
	}

	/**
	 * Records against a custom-activity exit.
	 */
	public static void setHotspotIndexForCustomActivity(SnapshotExitCall snapshotExit) {
		if (!BootHotspotData.isGlobalCollectCPU()) {
			BootHotspotData currentBootHotspotData = getHotspotDataForCurrentThread();
			HotspotCallTracker call = (HotspotCallTracker)(currentBootHotspotData != null ? currentBootHotspotData.getNonBootHotspotData() : null);
			if (call != null && call.isInitialized()) {
				call.addHotspotIndexToExit(snapshotExit);
			}
		}
	}
	
	/**
	 * The tracked begin and end hooks are no-ops; end callbacks are still requested, while
	 * parameters and return values are not passed.
	 */
	@Override
	public Object onMethodBeginTracked(Object obj, String descriptor, String className, Object[] args, int index) {
		return null;
	}

	@Override
	public void onMethodEndTracked(Object obj, Object result, String exception, String className, Object[] args, Throwable throwable, Object stackFrame, int index) {
		// do nothing
	}

	@Override
	public boolean shouldCallOnMethodEnd() {
		return true;
	}

	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		return false;
	}

	@Override
	public boolean shouldPassReturnValueToOnMethodEnd() {
		return false;
	}
	
	/**
	 * Clears the calling thread's slot through setHotspotDataForCurrentThread, which flushes its
	 * tracker's stats.
	 */
	public static void removeThreadData(Thread t) {
		setHotspotDataForCurrentThread(null);
	}
	
	/**
	 * Drops all per-thread data: the thread-local is cleared, and the array is replaced by a new
	 * 5000-slot one that is republished and re-registered, so threads with IDs below 5000 move to
	 * array slots; old trackers are not flushed, and an exception skips the remaining steps and is
	 * logged as a warning.
	 */
	public static void resetAllThreadData() {
		try {
			hotspotThreadLocal.clear();
			ThreadDataRegistry.getInstance().unregister(hotspots);
			hotspots = new BootHotspotData[5000];
			BootHotspotData.setHotspotArray(hotspots);
			ThreadDataRegistry.getInstance().register(hotspots);
		}
		catch (Exception e) {
			logger.warn(strings[3], e);
		}
	}

	/**
	 * Returns true when the thread has no initialized tracker; otherwise it asks the tracker
	 * whether its last hotspot was an exit.
	 */
	public static boolean isLastHotspotOnCurrentThreadAnExitPoint() {
		BootHotspotData currentBootHotspotData = getHotspotDataForCurrentThread();
		HotspotCallTracker call = (HotspotCallTracker) (currentBootHotspotData != null ? currentBootHotspotData.getNonBootHotspotData() : null);
		if (call != null && call.isInitialized()) {
			return call.isLastHotspotExit();
		}
		return true;
	}


	/**
	 * Same priority value that BoundHotspotInterceptor returns.
	 */
	public int getPriority() {
		return 2000;
	}
	
	@Override
	public InlineTransformer getInlineTransformer() {
		return InterceptorTransformerFactory.create(this);
	}
	
	/**
	 * Registers the class and method pair on first sight, then sets the filter's call index to the
	 * absolute value of index (for example, -7 becomes 7). It transforms only when the filter
	 * matches the loader and string identity hashes and the service is within its limit, logging a
	 * refusal at info otherwise, and it still transforms if the lookup fails after registering.
	 */
	@Override
	public boolean shouldTransformationOccur(int index, int classIdentityHashCode, long classLoaderIdentityHashCode, long stringIdentityHashCode, String className, String publicMethodName, String pattern) {
		HotspotSnapshotService service = TransactionMonitor.getInstance().getSnapshotContext().getHotspotManager();

		// Register the signature if it is not known yet
		HotspotFilter hf = service.lookupMethod(className, publicMethodName);
		
		if (null == hf) {
			service.registerMethod(className, publicMethodName, index);
			hf = service.lookupMethod(className, publicMethodName);
		}
		boolean result = true;
		if (null != hf) {
			int positiveIndex = (index < 0 ? -index : index);
			hf.setCallIndex(positiveIndex);
			result = hf.matches(classLoaderIdentityHashCode, stringIdentityHashCode);
			if (result && !service.isWithinLimit()) {
				result = false;
				logger.info(strings[2] + className + strings[1] + publicMethodName + strings[0]);
			}
		}
		return result;
	}

	/**
	 * Pass-through to BootHotspotData's global flag.
	 */
	public static boolean isGlobalCollectCPU() {
		return BootHotspotData.isGlobalCollectCPU();
	}



	/**
	 * Rewrites the array in place, XORing each character with a key chosen by its position modulo
	 * 5, then returns the interned string.
	 */
	private static String decodeChars(char[] cr) {
	    int c = cr.length;
	    for (int i = 0; i < c; ++i) {
	      switch (i % 5) {
	        case 0:
	          cr[i] = ((char) (cr[i] ^ 75));
	          break;
	        case 1:
	          cr[i] = ((char) (cr[i] ^ 70));
	          break;
	        case 2:
	          cr[i] = ((char) (cr[i] ^ 39));
	          break;
	        case 3:
	          cr[i] = ((char) (cr[i] ^ 119));
	          break;
	        default:
	          cr[i] = ((char) (cr[i] ^ 56));
	          break;
	      }
	    }
	    return new String(cr).intern();
	  }
	
	 /**
	  * Alters only a one-character array, flipping its single char; arrays of any other length are
	  * returned unchanged.
	  */
	 private static char[] encodeChars(char[] cr) {
		 if (cr.length == 1) {
			 cr[0]=((char)(cr[0] ^ 56));
		 }
		 return cr;
	 }
	
}
