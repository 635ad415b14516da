/*
 * An AtomicBoolean with extra names: isSet and isEnabled read the same flag that setEnabled and
 * the inherited set write.
 */
package com.fenvetra.ee.util.spi;

import java.util.concurrent.atomic.AtomicBoolean;

/** An on/off switch shared between threads. */
public class ToggleFlag extends AtomicBoolean {

    public ToggleFlag(boolean initialValue) {
        super(initialValue);
    }

    public boolean isSet() {
        return get();
    }

    public boolean isEnabled() {
        return get();
    }

    public void setEnabled(boolean enabled) {
        set(enabled);
    }
}
