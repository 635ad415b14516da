package com.fenvetra.ee.util.collections;

import java.util.Map;

/** A map whose entries its owner drops when it is done with it. */
public interface ClearableMap<K, V> extends Map<K, V> {
}
