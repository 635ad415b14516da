/*
 * Its no-argument constructor starts the flag at false; everything else comes from ToggleFlag.
 */
package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.ToggleFlag;

/** A {@link ToggleFlag}, off unless given otherwise. */
public class DefaultToggleGate extends ToggleFlag {

    public DefaultToggleGate() {
        this(false);
    }

    public DefaultToggleGate(boolean initialValue) {
        super(initialValue);
    }
}
