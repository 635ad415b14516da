/*
 * Presets for ClassStringMap: an initial size of 16, values held strongly and keys held strongly
 * unless another key type is given.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.ClassStringMap;

import java.util.EnumSet;

/** A concurrent map of objects to what the agent keeps about them. */
public class IdentityMap<K, V> extends ClassStringMap<K, V> {

    public IdentityMap(EnumSet<Option> options) {
        this(options, ReferenceType.STRONG);
    }

    public IdentityMap(EnumSet<Option> options, ReferenceType keyType) {
        super(16, keyType, ReferenceType.STRONG, options);
    }
}
