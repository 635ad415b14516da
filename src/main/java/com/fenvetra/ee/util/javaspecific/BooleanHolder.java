package com.fenvetra.ee.util.javaspecific;

/** A flag a called method sets for its caller to read. */
public class BooleanHolder {

    private boolean value;

    public BooleanHolder(boolean value) {
        this.value = value;
    }

    public boolean isSet() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
    }
}
