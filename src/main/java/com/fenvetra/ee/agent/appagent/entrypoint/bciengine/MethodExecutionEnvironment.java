/*
 * Records one call of an instrumented method. The four values known at entry are fixed at
 * construction, and the outcome is set afterwards through the two setters. The static toString
 * overloads build the same one-line description from loose values, so code without an instance can
 * describe a call too.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import java.util.Arrays;

/**
 * One call of an instrumented method: the object it was called on, its class and method name,
 * its arguments and, once it has returned, its return value or the exception it threw.
 */
public class MethodExecutionEnvironment {

    private final Object invokedObject;
    private final String className;
    private final String methodName;
    private final Object[] paramValues;
    /**
     * Both outcome fields stay null until set, so a null return value and one never set look the
     * same.
     */
    private Object returnValue;
    private Throwable thrownException;

    public MethodExecutionEnvironment(Object invokedObject, String className, String methodName, Object[] paramValues) {
        this.invokedObject = invokedObject;
        this.className = className;
        this.methodName = methodName;
        this.paramValues = paramValues;
    }

    public Object getInvokedObject() {
        return invokedObject;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Falls back to the runtime class of the invoked object when no class name was given. The
     * result is null only when both are null.
     */
    public String safeGetClassName() {
        if (className != null) {
            return className;
        }
        return invokedObject == null ? null : invokedObject.getClass().getName();
    }

    public String getMethodName() {
        return methodName;
    }

    public String getClassAndMethodName() {
        // Uses string concatenation, so a missing class name yields "null.run" for method run
        // rather than an exception.
        return className + "." + methodName;
    }

    public Object[] getParamValues() {
        return paramValues;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(Object returnValue) {
        this.returnValue = returnValue;
    }

    public Throwable getThrownException() {
        return thrownException;
    }

    public void setThrownException(Throwable thrownException) {
        this.thrownException = thrownException;
    }

    public String toString() {
        // Passes both outcome fields to the full overload, so the description includes what the
        // call threw or returned.
        return toString(invokedObject, className, methodName, paramValues, thrownException, returnValue);
    }

    public static String toString(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // For descriptions made at entry: with no outcome, only the call and its receiver are
        // shown.
        return toString(invokedObject, className, methodName, paramValues, null, null);
    }

    public static String toString(Object invokedObject, String className, String methodName, Object[] paramValues,
                                  Throwable thrown, Object returnValue) {
        StringBuilder sb = new StringBuilder();
        // Null arguments print as "()", while an empty array prints as "[]". For class com.A,
        // method run and arguments {1, "x"}, this gives com.A.run[1, x].
        sb.append(className).append('.').append(methodName).append(paramValues == null ? "()" : Arrays.toString(paramValues));
        if (invokedObject != null) {
            // The receiver is shown by its class name and its identity hash in hex rather than by
            // its own toString.
            sb.append(" on ").append(invokedObject.getClass().getName()).append('@')
                    .append(Integer.toHexString(System.identityHashCode(invokedObject)));
        }
        // A thrown exception takes precedence over a return value. A return value is shown only by
        // its class name, and a null one adds nothing.
        if (thrown != null) {
            sb.append(" threw ").append(thrown);
        } else if (returnValue != null) {
            sb.append(" returned ").append(returnValue.getClass().getName());
        }
        return sb.toString();
    }
}
