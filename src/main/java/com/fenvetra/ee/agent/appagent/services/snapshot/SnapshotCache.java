/*
 * Buffers snapshots per group key in a fixed array of buckets and caps how many each key keeps.
 * accepts gives each new key the next bucket index, up to layout.maxKeys, and offers the snapshot
 * to that bucket. takeSnapshots polls buckets to fill the requested count and may resize the
 * layout from a history of key counts. It then calls drainBuckets, which resets the key map and
 * re-offers leftovers. accepts and takeSnapshots lock on the instance, and the shown code calls
 * drainBuckets and resize only inside that lock.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.util.SqlCache;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class SnapshotCache extends AbstractSnapshotRecorder {

	private static final Logger logger = Logger
			.getLogger("");

	public static final int DEFAULT_SIZE = 30;
	public static final int DEFAULT_COUNT = 3;
	public static final int DEFAULT_MAX = 170;
	public static final int DEFAULT_STEP = 1;
	public static final boolean DEFAULT_AUTO_RESIZE = true;

	public SnapshotCache() {
		this(DEFAULT_SIZE, DEFAULT_COUNT, DEFAULT_MAX, DEFAULT_STEP,
				DEFAULT_AUTO_RESIZE);
	}

	public SnapshotCache(int size, int count, int max, int step,
			boolean autoResize) {
		super(logger);
		// primaryLayout stays fixed as the baseline for every resize, while layout is the current
		// shape and is replaced when a resize picks a different one.
		this.primaryLayout = new BucketLayout(this, size, count, max, step);
		this.layout = new BucketLayout(this, size, count, max, step);
		this.autoResize = autoResize;
		this.rebuildBuckets();
	}

	/**
	 * Maps each group key to its bucket index. It is cleared on every drain, so indices are
	 * reassigned from 0 each batch.
	 */
	Map<Long, Integer> bucketByKey = new SqlCache<Long, Integer>(500,
			"", "");
	CacheBucket[] buckets;
	private final BucketLayout primaryLayout;
	BucketLayout layout;
	private int nextBucket = 0;

	private int rejectCount = 0;
	private int hitCount = 0;

	private boolean autoResize = false;

	private void rebuildBuckets() {

		logger.info(""
				+ layout);
		// The array holds primaryBuckets slots of depth followed by overflowBuckets slots of
		// overflowDepth. It replaces the previous array, whose contents stay reachable only
		// through references already held.
		CacheBucket[] buckets = this.buckets = new CacheBucket[layout.primaryBuckets
				+ layout.overflowBuckets];

		for (int i = 0; i < layout.primaryBuckets; i++)
			buckets[i] = new CacheBucket(this, layout.depth);

		for (int i = layout.primaryBuckets; i < layout.primaryBuckets + layout.overflowBuckets; i++)
			buckets[i] = new CacheBucket(this, layout.overflowDepth);

	}

	CacheBucket[] getBuckets() {
		return buckets;
	}

	@Override
	public boolean accepts(SnapshotContext snapCtx) {

		boolean added = false;

		synchronized (this) {

			boolean hasBucketForKey = true;

			long key = snapCtx.getGroupKey();
			Integer bucketId = bucketByKey.get(key);
			if (bucketId == null) {
				// Once maxKeys keys have indices, new keys are rejected. bucketId then stays null,
				// but the short-circuit on hasBucketForKey keeps it from being unboxed.
				if (nextBucket < layout.maxKeys) {
					bucketId = nextBucket++;
					bucketByKey.put(key, bucketId);
				} else {
					hasBucketForKey = false;
				}
			}

			added = hasBucketForKey && buckets[bucketId].offer(snapCtx);
			if (added) {
				hitCount++;
			} else {
				rejectCount++;
				// Only rejections are reported to metrics here; successful offers update hitCount
				// alone.
				recordStats(snapCtx, false);
			}

			if (logger.isDebugEnabled()) {
				logger.debug(""
						+ added + "" + key + ""
						+ snapCtx.getSummary() + "");
			}

		}

		return added;

	}

	@Override
	public ArrayList<SnapshotContext> takeSnapshots(int count) {

		int drainCount = 0;
		ArrayList<SnapshotContext> snaps = new ArrayList<SnapshotContext>(count);

		synchronized (this) {

			CacheBucket[] oldBuckets = null;
			BucketLayout oldLayout = layout;

			// Each pass polls one snapshot from each of the first min(count, buckets.length)
			// buckets, for at most layout.depth passes. With count 3, a pass reads buckets 0 to 2,
			// and a second pass runs only if fewer than 3 were found.
			for (int bid = 0; snaps.size() < count && bid < layout.depth; bid++) {
				int primarySize = count > buckets.length ? buckets.length
						: count;
				for (int i = 0; i < primarySize; i++) {
					SnapshotContext snapCtx = buckets[i].poll();
					if (snapCtx != null) {
						snaps.add(snapCtx);
					}
				}
			}


			
			// The key count is sampled before drainBuckets clears the map.
			int currentSize = bucketByKey.size();
			oldLayout = layout;
			oldBuckets = buckets;
			// recordSize returns true only after twelve non-zero samples, and the resize then uses
			// the largest of them.
			if (autoResize && recordSize(currentSize)) {
				logger
						.info(""
								+ StringUtils.arrayToString(recentSizes));
				int maxSize = this.maxRecentSize();
				resize(maxSize);
			}

			// The drain uses the layout and array captured before any resize, so leftovers move
			// from the old buckets into the rebuilt ones.
			drainCount = drainBuckets(count, oldLayout, oldBuckets);

		}
		
		if (drainCount > 0 && logger.isDebugEnabled()) {
			logger.debug(""
					+ snaps.size() + "" + drainCount
					+ "");
		}

		return snaps;
	}

	/**
	 * Clears the key map, counters and the first min(count, length) buckets. Then, from index
	 * count upward, it polls one head snapshot per bucket and re-offers it through accepts, which
	 * assigns fresh indices into the current array. The monitor is reentrant, so calling accepts
	 * under the caller's lock works. With count 3 and bucket 5 empty, buckets 3 and 4 are
	 * re-offered as keys 0 and 1, and buckets 6 onward are cleared.
	 */
	int drainBuckets(int count, BucketLayout oldLayout, CacheBucket[] oldBuckets) {
		int drainCount = 0;
		bucketByKey.clear();
		nextBucket = 0;
		hitCount = rejectCount = 0;
		for (int i = 0; i < (count > oldBuckets.length ? oldBuckets.length : count); i++) {
			oldBuckets[i].clear();
		}
		// Re-offer the head snapshot of each remaining bucket, stopping at the first empty one
		int i = count;
		for (; i < oldLayout.maxKeys; i++) {
			SnapshotContext context = oldBuckets[i].poll();
			if (context == null)
				break;
			oldBuckets[i].clear();
			accepts(context);
			drainCount++;
		}
		for (int j = i + 1; j < oldLayout.primaryBuckets; j++) {
			oldBuckets[j].clear();
		}
		return drainCount;
	}

	void resize(int averageRecentSize) {

		// Clear the recorded sizes
		Arrays.fill(recentSizes, -1);
		recentIndex = 0;
		recentFilled = 0;

		if (averageRecentSize != 0) {

			// Sizes below 10 are raised to 10. For example, with totalSlots 100 and a size of 15,
			// newDepth is 90 / 15 = 6. The primary layout is kept if 6 is below its depth or if 15
			// exceeds its bucket count.
			if (averageRecentSize < 10)
				averageRecentSize = 10;

			BucketLayout newLayout = null;
			int newDepth = (primaryLayout.totalSlots - 10) / averageRecentSize;
			if (newDepth < this.primaryLayout.depth) {
				newLayout = primaryLayout.copy();
			} else {
				newLayout = new BucketLayout(this, averageRecentSize, newDepth,
						primaryLayout.totalSlots - averageRecentSize * newDepth, 1);
				if (averageRecentSize > this.primaryLayout.primaryBuckets) {
					// Prefer the primary layout
					newLayout = primaryLayout.copy();
				}
			}
			// Buckets are rebuilt only when the chosen layout differs from the current one, which
			// avoids discarding the array for no change.
			if (newLayout != null && !newLayout.equals(layout)) {
				logger.info(""
						+ layout + "" + newLayout);
				this.layout = newLayout;
				rebuildBuckets();
			}
		}
	}

	/**
	 * Auto-resize support.
	 * 
	 * When auto resize is enabled, the number of keys seen in each batch is
	 * recorded. Once the history is full, the cache is resized based on the
	 * largest recorded size.
	 */

	private final int[] recentSizes = new int[12];
	/**
	 * recentIndex is the circular write position, and recentFilled counts the samples stored, up
	 * to 12.
	 */
	private int recentIndex = 0;
	private int recentFilled = 0;

	/**
	 * Zero sizes are skipped. resize refills the array with -1 and resets both counters, so each
	 * later resize again needs twelve fresh samples.
	 */
	private boolean recordSize(int size) {
		if (size == 0)
			return false;
		recentSizes[recentIndex++] = size;
		if (recentIndex >= recentSizes.length) {
			recentIndex = 0;
		}
		if (recentFilled < recentSizes.length) {
			recentFilled++;
		}
		logger.debug(""
				+ recentFilled);
		return recentFilled >= recentSizes.length;
	}

	/**
	 * Returns the largest size seen in the list of size samples
	 */
	private int maxRecentSize() {
		// The scan covers all 12 entries. Because resize only follows a full history, none of them
		// is still -1.
		int max = recentSizes[0];
		for (int i = 1; i < recentSizes.length; i++) {
			if (max < recentSizes[i])
				max = recentSizes[i];
		}
		return max;
	}

}
