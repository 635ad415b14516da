package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import java.util.LinkedHashMap;
import java.util.Map;

/** A Map that can track eviction of entries */
class EvictionTrackingMap<K, V> extends LinkedHashMap<K, V> {

  boolean evictionEnabled = false;

  K lastEvictedKey = null;

  /** Resets the tracker to its initial state */
  public void reset() {
    evictionEnabled = false;
    lastEvictedKey = null;
  }

  public void setEvictionEnabled(boolean evictionEnabled) {
    this.evictionEnabled = evictionEnabled;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    lastEvictedKey = eldest.getKey();
    return evictionEnabled;
  }

  public K getLastEvictedKey() {
    return lastEvictedKey;
  }

}
