/*
 * Lets a holder be built empty: the no-argument constructor passes null as the first value.
 */
package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.ObjectHolder;

/** An {@link ObjectHolder}, empty unless given a first value. */
public class DefaultProviderHolder<T> extends ObjectHolder<T> {

    public DefaultProviderHolder() {
        this(null);
    }

    public DefaultProviderHolder(T initialValue) {
        super(initialValue);
    }
}
