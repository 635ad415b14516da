/*
 * Quiet exactly when its cause is a missing field, method or class, and adds tests on the cause's
 * type. All its other boolean accessors report the quiet flag.
 */
package com.fenvetra.ee.agent.util.reflect;

/** The failure thrown by {@link ReflectionUtil}; catching any of its supertypes catches it too. */
public class ReflectionException2 extends ReflectionAccessException {

    public ReflectionException2(String message, Throwable cause) {
        // The flag is worked out here because the parent constructor takes it explicitly.
        super(message, cause, isAbsence(cause));
    }

    public ReflectionException2(Throwable cause) {
        this(String.valueOf(cause), cause);
    }

    public boolean isFieldNotFound() {
        return getCause() instanceof NoSuchFieldException;
    }

    public boolean isNoSuchMember() {
        // A ClassNotFoundException cause is quiet yet is not a missing member, so this returns
        // false for it.
        return getCause() instanceof NoSuchFieldException || getCause() instanceof NoSuchMethodException;
    }

    public boolean isRecoverable() {
        return isQuiet();
    }

    public boolean isHandled() {
        return isQuiet();
    }

    public boolean isLogged() {
        return isQuiet();
    }

    public boolean isAlreadyReported() {
        return isQuiet();
    }

    public boolean isLogSuppressed() {
        return isQuiet();
    }

    public boolean isLoggingSuppressed() {
        return isQuiet();
    }

    public boolean isSilenced() {
        return isQuiet();
    }
}
