/*
 * Keeps two concurrent maps over the same entries, with the index map deciding: an entry goes into
 * the name map only after its index was found free.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Hotspot methods by the index the instrumentation gives them, and by name.
 */
class CallRegistry {
  private final ConcurrentMap<Integer, CacheCollection> byIndex = new ConcurrentHashMap<Integer, CacheCollection>();
  private final ConcurrentMap<String, CacheCollection> byName = new ConcurrentHashMap<String, CacheCollection>();

  CallRegistry(HotspotSnapshotService service) {
  }

  boolean register(int index, String className, String methodName) {
    CacheCollection col = new CacheCollection(index, className, methodName);
    // If the index is taken, this returns false and the new entry is dropped, leaving the first
    // one registered.
    if (this.byIndex.putIfAbsent(Integer.valueOf(index), col) != null) {
      return false;
    }
    // A second index with the same class and method leaves the first entry under that name.
    this.byName.putIfAbsent(col.toString(), col);
    return true;
  }

  CacheCollection lookup(int index) {
    return this.byIndex.get(Integer.valueOf(index));
  }

  CacheCollection lookup(String className, String methodName) {
    // Builds the same key as CacheCollection.toString, e.g. com.A and run give com.A.run.
    return this.byName.get(className + "." + methodName);
  }

  java.util.Iterator<CacheCollection> iterator() {
    return this.byIndex.values().iterator();
  }

  int size() {
    return this.byIndex.size();
  }

  @Override
  public String toString() {
    return "CallRegistry" + this.byIndex.keySet();
  }
}
