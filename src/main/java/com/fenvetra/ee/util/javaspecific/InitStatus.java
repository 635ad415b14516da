/*
 * Only passes the starting value to ToggleFlag, which does the rest.
 */
package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.ToggleFlag;

/** Whether something has been set up (or is switched on). */
public class InitStatus extends ToggleFlag {

    public InitStatus(boolean initialValue) {
        super(initialValue);
    }
}
