/*
 * Only passes the starting value to ToggleFlag; all other behaviour is inherited.
 */
package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.ToggleFlag;

/** A flag a called method sets for its caller to read. */
public class BooleanHolder extends ToggleFlag {

    public BooleanHolder(boolean value) {
        super(value);
    }
}
