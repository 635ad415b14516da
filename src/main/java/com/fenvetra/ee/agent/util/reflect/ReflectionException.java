/*
 * An unchecked exception carrying a quiet flag, either given outright or worked out from the
 * cause; every boolean accessor reports that one flag.
 */
package com.fenvetra.ee.agent.util.reflect;

/**
 * Failure of a reflective access. A quiet one (the member or class is simply absent) is expected when
 * probing library classes of varying versions, and callers skip logging it.
 */
public class ReflectionException extends RuntimeException {

    private final boolean quiet;

    public ReflectionException(String message, Throwable cause, boolean quiet) {
        super(message, cause);
        this.quiet = quiet;
    }

    public ReflectionException(String message, Throwable cause) {
        // For example, a NoSuchMethodException cause makes it quiet; an IllegalAccessException or
        // a null cause does not, because instanceof is false for null.
        this(message, cause, isAbsence(cause));
    }

    public ReflectionException(Throwable cause) {
        // String.valueOf turns a null cause into the message "null".
        this(String.valueOf(cause), cause);
    }

    /**
     * Package-private so subtypes in this package can reuse the test when passing the flag up.
     */
    static boolean isAbsence(Throwable t) {
        return t instanceof NoSuchFieldException || t instanceof NoSuchMethodException
                || t instanceof ClassNotFoundException;
    }

    public boolean isQuiet() {
        return quiet;
    }

    public boolean isSilent() {
        return quiet;
    }

    public boolean isExpected() {
        return quiet;
    }

    public boolean isIgnorable() {
        return quiet;
    }

    public boolean isSuppressed() {
        return quiet;
    }

    public boolean isAlreadyLogged() {
        return quiet;
    }
}
