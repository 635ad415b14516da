/*
 * Adds a class name, a method name and a thread-safe counter to a hotspot filter registered under
 * the given id.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A registered hotspot method and how often it was seen in a run.
 */
public class CacheCollection extends HotspotFilter {
  final String className;
  final String methodName;
  private final AtomicInteger count = new AtomicInteger();

  CacheCollection(long id, String className, String methodName) {
    super(id);
    this.className = className;
    this.methodName = methodName;
  }

  void incrementCount(int delta) {
    this.count.addAndGet(delta);
  }

  @Override
  public String toString() {
    // This class.method form, e.g. com.A.run, is also the key CallRegistry files the entry under
    // by name.
    return this.className + "." + this.methodName;
  }
}
