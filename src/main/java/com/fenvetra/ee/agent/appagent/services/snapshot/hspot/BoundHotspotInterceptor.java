/*
 * Records per-call timing into a thread's BootHotspotData using preallocated arrays: methodStart
 * pushes a frame, and methodEnd pops it and writes a three-int record. Each frame holds the start
 * offset relative to the transaction start, the record's position in runData and whether the
 * hotspot is an exit. Calls shorter than the trim threshold give their record slot back, so the
 * next call overwrites it. Failures mark the data corrupted instead of propagating, and each
 * methodStart must be followed by its methodEnd on the same data.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;
import com.fenvetra.ee.agent.appagent.boot.hotspot.HotspotDirectory;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.HotspotInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.bciengine.FastInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.util.FlowFlags;

public class BoundHotspotInterceptor extends AFastMethodInterceptor implements FastInterceptor, IHotspotInterceptor, DoNotObfuscate {
	private static final String NAME;

	private static final String DESCRIPTION;

	private static final FastInterceptorClassRegistry.Id ID;
	private static final String[] strings;
	static {
		// Fills DESCRIPTION, NAME and the two message fragments passed to gotException, each
		// produced by the same position-keyed character transform, then binds the registry ID.
		String[] tempStrings = new String[2];

		char[] chArray = "".toCharArray();
		int n = chArray.length;
		char[] cArray = chArray;
		for (int i = 0; n > i; ++i) {
			char[] cArray2 = cArray;
			int n2 = i;
			char c = cArray2[n2];
			int n3 = i % 5;
			int n4 = n3 != 0 ? (n3 != 1 ? (n3 != 2 ? (n3 != 3 ? 53 : 35) : 22) : 55) : 26;
			cArray2[n2] = (char)(c ^ n4);
		}
		String string = new String(cArray).intern();
		int n5 = n;
		DESCRIPTION = string;

		chArray = "".toCharArray();
		n = chArray.length;
		cArray = chArray;
		for (int j = 0; n > j; ++j) {
			char[] cArray3 = cArray;
			int n6 = j;
			char c = cArray3[n6];
			int n7 = j % 5;
			int n8 = n7 != 0 ? (n7 != 1 ? (n7 != 2 ? (n7 != 3 ? 53 : 35) : 22) : 55) : 26;
			cArray3[n6] = (char)(c ^ n8);
		}
		String string2 = new String(cArray).intern();
		int n9 = n;
		NAME = string2;

		chArray = "".toCharArray();
		n = chArray.length;
		cArray = chArray;
		for (int i = 0; n > i; ++i) {
			char[] cArray4 = cArray;
			int n10 = i;
			char c = cArray4[n10];
			int n11 = i % 5;
			int n12 = n11 != 0 ? (n11 != 1 ? (n11 != 2 ? (n11 != 3 ? 53 : 35) : 22) : 55) : 26;
			cArray4[n10] = (char)(c ^ n12);
		}
		String string3 = new String(cArray).intern();
		int n13 = n;
		tempStrings[0] = string3;

		chArray = "".toCharArray();
		n = chArray.length;
		cArray = chArray;
		for (int i = 0; n > i; ++i) {
			char[] cArray5 = cArray;
			int n14 = i;
			char c = cArray5[n14];
			int n15 = i % 5;
			int n16 = n15 != 0 ? (n15 != 1 ? (n15 != 2 ? (n15 != 3 ? 53 : 35) : 22) : 55) : 26;
			cArray5[n14] = (char)(c ^ n16);
		}
		String string4 = new String(cArray).intern();
		int n17 = n;
		tempStrings[1] = string4;

		strings = tempStrings;
		ID = FastInterceptorClassRegistry.Id.BoundHotspotInterceptor;
	}

	public BoundHotspotInterceptor() {
		super();
	}

	/**
	 * Returns 1 on success and 0 after a failure; times come from BootHotspotData.currentTime, or
	 * from thread CPU time when collectCPU is set, and are stored as int offsets from
	 * txnStartTime.
	 */
	public int methodStart(int index, int hotspotIndex, BootHotspotData data) {
		try {
			// Use the thread CPU time instead of the wall clock when CPU collection is on
			long now = BootHotspotData.currentTime;
			if (data.collectCPU) {
				now = BootHotspotData.threadCPUGetter.getCPUTimeForCurrentThread();
			}

			int stackPtr = data.stackPtr;
			data.startTime[stackPtr] = (int) (now - data.txnStartTime);
			// dataPtr is saved as a short and advanced by 3, one record of loader hash, start and
			// end per call; for example, two nested calls reserve runData[0..2] and runData[3..5].
			data.stack[stackPtr] = (short) data.dataPtr;
			data.isExitPoint[stackPtr] = HotspotDirectory.isExitArray[hotspotIndex];
			data.callCount++;
			data.dataPtr += 3;
			data.stackPtr++;

		}
		catch (Throwable e) {
			// An out-of-range stackPtr, dataPtr or hotspotIndex lands here and flags the data
			// corrupted.
			data.corrupted = true;
			BootHotspotData.gotException(e, strings[0]);
			return 0;
		}
		return 1;
	}

	/**
	 * Pops the frame pushed by the matching methodStart and writes the loader hash, start offset
	 * and end offset into the record slot that frame saved.
	 */
	public void methodEnd(int classLoaderIdentityHashCode, int stringIndex, BootHotspotData data) {
		try {
			// Use the thread CPU time instead of the wall clock when CPU collection is on
			long now = BootHotspotData.currentTime;
			if (data.collectCPU) {
				now = BootHotspotData.threadCPUGetter.getCPUTimeForCurrentThread();
			}
			int exitStackPtr = data.stackPtr - 1;

			// The low 15 bits hold the record index; the sign bit is a marker that a child frame
			// can set on its parent below.
			short dataIndex = (short) (data.stack[exitStackPtr] & 0x000000007FFF);
			data.stackPtr = exitStackPtr;

			int pre = data.startTime[exitStackPtr];
			int offset = (int) (now - data.txnStartTime);
			int delta = offset - pre;

			data.runData[dataIndex + 0] = classLoaderIdentityHashCode;
			data.runData[dataIndex + 1] = pre;
			data.runData[dataIndex + 2] = offset;

			// Ignore this call if the delta is less than threshold so that the
			// run data for this call can be reused by the next call.

			if (delta < data.HOTSPOT_TRIM_THRESHOLD_MS) {
				// Because this assigns rather than sets, a non-negative delta also resets an
				// earlier corrupted flag to false.
				data.corrupted = (delta < 0); // if negative, it implies a
				// corruption has occurred.
				if (data.stack[exitStackPtr] < 0 && exitStackPtr > 0) {
					// When the popped frame carries the marker and has a parent, the marker moves
					// to the parent, and with alternateFlow false the record slot is kept instead
					// of reclaimed.
					data.stack[exitStackPtr - 1] |= 0xFFFF8000;
					if (!FlowFlags.alternateFlow) {
						return;
					}
				}

				// Reclaims the three slots; for example, with a threshold of 2, a call lasting 1
				// unit writes its record and then gives the slot back for the next call.
				data.dataPtr -= 3;
			}
		}
		catch (IndexOutOfBoundsException e) {
			// Index errors count as corruption only when tolerateStackCorruption is off; otherwise
			// they are ignored.
			if (data.tolerateStackCorruption == false) {
				data.corrupted = true;
				BootHotspotData.gotException(e, strings[1]);
			}
		}
		catch (Throwable e) {
			data.corrupted = true;
			BootHotspotData.gotException(e, strings[1]);
		}
	}

	public Class getDelegator() {
		return HotspotInterceptorDelegatorBoot.class;
	}

	public boolean shouldCallOnMethodEnd() {
		return true;
	}

	public int getPriority() {
		return 2000;
	}
	
	/**
	 * Only methodStart and methodEnd are used here, so the generic hooks throw if called.
	 */
	public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues, int interceptorId) {
		throw new UnsupportedOperationException();
	}

	public void onMethodEnd(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnValue, int interceptorId) {
		throw new UnsupportedOperationException();
	}

	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESCRIPTION;
	}



	/**
	 * Returns the ordinal of this class's FastInterceptorClassRegistry entry.
	 */
	public int getInterceptorId() {
		return ID.ordinal();
	}

}
