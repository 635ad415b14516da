/*
 * Thread-safe set of transaction ids for HotspotSnapshotService's exclusion checks, guarded by a
 * read/write lock so lookups can run in parallel while each add is exclusive.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class LockedLongSet {
  private final Set<Long> ids = new HashSet<Long>();
  private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
  private final Lock readLock = this.rwLock.readLock();
  private final Lock writeLock = this.rwLock.writeLock();
  // Encoded log prefix, decoded on class load.
  private static final String ADD_LOG_PREFIX = xorDecode(toXorChars(""));

  public void addId(Long id)
  {
    this.writeLock.lock();
    try {
      // A ReentrantReadWriteLock lets the write lock holder also take the read lock, so calling
      // contains here does not deadlock.
      if (!contains(id)) {
        this.ids.add(id);
        // Only ids that were not already present are logged.
        HotspotSnapshotService.log().info(ADD_LOG_PREFIX + id + "");
      }
    }
    finally {
      this.writeLock.unlock();
    }
  }

  public void addAll(Set<Long> nonProxyableTxnIds) {
    boolean isCC = AgentFlags.stateLc;
    // Each id is added under its own lock, so other threads can see the set partly filled while
    // this runs.
    for (Long l : nonProxyableTxnIds) {
      addId(l);
      if (isCC)
        break;
    }
  }

  public boolean contains(Long id)
  {
    this.readLock.lock();
    try {
      return this.ids.contains(id);
    }
    finally {
      this.readLock.unlock();
    }
  }

  public Set<Long> copyIds() {
    this.readLock.lock();
    try {
      // Returns a copy so callers can iterate without holding the lock or seeing later adds.
      return new HashSet<Long>(this.ids);
    } finally {
      this.readLock.unlock();
    }
  }

  private static String xorDecode(char[] chars)
  {
    int len = chars.length;
    for (int i = 0; i < len; i++) {
      switch (i % 5) { case 0:
        chars[i] = ((char)(chars[i] ^ 0x5F)); break;
      case 1:
        chars[i] = ((char)(chars[i] ^ 0x51)); break;
      case 2:
        chars[i] = ((char)(chars[i] ^ 0x3)); break;
      case 3:
        chars[i] = ((char)(chars[i] ^ 0x63)); break;
      default:
        chars[i] = ((char)(chars[i] ^ 0x56));
      }
    }
    return new String(chars).intern();
  }
  private static char[] toXorChars(String s) { return s.toCharArray(); }

}
