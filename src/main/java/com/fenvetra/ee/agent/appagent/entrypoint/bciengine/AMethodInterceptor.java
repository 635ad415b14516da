/*
 * Base of interceptors called from instrumented methods. The tracked entry creates a
 * MethodExecutionEnvironment, runs onMethodBegin and returns the environment as state; the tracked
 * exit takes that state back, adds the thrown exception and return value, and runs onMethodEnd.
 * suppress records the method, its class and the binding id in three concurrent sets: isSuppressed
 * checks the methods, getCorrelationKeys returns the classes and getPeriods returns the ids.
 * Entries are only ever added to these sets, never removed.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.BatchEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Interceptor called from instrumented methods. The tracked calls hand the interceptor the
 * state it returned on entry back on exit; the default ones wrap the call in a
 * {@link MethodExecutionEnvironment} and call {@link #onMethodBegin} and {@link #onMethodEnd}.
 * An interceptor whose errors broke it off a method is suppressed there: the engine leaves that
 * method out when it next instruments the class.
 */
public abstract class AMethodInterceptor {

    /**
     * Computed once per class, so all instances of one subclass share an id and each subclass gets
     * its own.
     */
    private static final ClassValue<Integer> CLASS_IDS = new ClassValue<Integer>() {
        @Override
        protected Integer computeValue(Class<?> type) {
            return FastInterceptorClassRegistry.getNextId();
        }
    };

    /**
     * Concurrent sets, so suppress may run on any thread while others read.
     */
    private final Set<String> suppressedMethods = ConcurrentHashMap.<String>newKeySet();
    private final Set<String> suppressedClasses = ConcurrentHashMap.<String>newKeySet();
    private final Set<Integer> suppressedIds = ConcurrentHashMap.<Integer>newKeySet();

    /** The id of this interceptor's class, drawn the first time it is asked for, unless a subclass keeps its own. */
    public int getInterceptorId() {
        return CLASS_IDS.get(getClass());
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public String getDescription() {
        return getName();
    }

    public void onMethodBegin(MethodExecutionEnvironment env) {
    }

    public void onMethodEnd(MethodExecutionEnvironment env) {
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int interceptorId) {
        // The environment is returned so the exit call can hand the same object back.
        MethodExecutionEnvironment env = new MethodExecutionEnvironment(invokedObject, className, methodName, paramValues);
        onMethodBegin(env);
        return env;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrown, Object returnValue, int interceptorId) {
        // If the state is not an environment, such as null, a fresh one is built and whatever
        // onMethodBegin kept on the first one is lost.
        MethodExecutionEnvironment env = state instanceof MethodExecutionEnvironment
                ? (MethodExecutionEnvironment) state
                : new MethodExecutionEnvironment(invokedObject, className, methodName, paramValues);
        // Thrown exception and return value are set before onMethodEnd runs, so it can read them.
        env.setThrownException(thrown);
        env.setReturnValue(returnValue);
        onMethodEnd(env);
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    /** Whether this interceptor stays on the method even when its errors would break it off; none does by default. */
    public boolean isExempt(String className, String methodName, String originatingClassName) {
        return false;
    }

    /** Breaks this interceptor, bound under the id, off the method of the class. */
    public void suppress(String className, String methodName, String originatingClassName, int interceptorId) {
        String javaName = className.replace('/', '.');
        // Keys look like "a.b.C#run", matching the key isSuppressed builds.
        suppressedMethods.add(javaName + '#' + methodName);
        suppressedClasses.add(javaName);
        suppressedIds.add(Integer.valueOf(interceptorId));
    }

    public boolean isSuppressed(String className, String methodName) {
        // The emptiness check skips building the key while nothing is suppressed.
        return !suppressedMethods.isEmpty() && suppressedMethods.contains(className.replace('/', '.') + '#' + methodName);
    }

    /** The classes this interceptor was broken off in, to be instrumented again. */
    public String[] getCorrelationKeys() {
        // Each class appears once; the order of the array is not defined.
        return suppressedClasses.toArray(new String[0]);
    }

    /** The ids this interceptor was broken off under, whose counted errors may be released. */
    public List<BatchEntry> getPeriods() {
        List<BatchEntry> periods = new ArrayList<BatchEntry>();
        for (Integer id : suppressedIds) {
            // One entry per distinct id, however many methods were suppressed under it.
            periods.add(new BatchEntry(id.intValue()));
        }
        return periods;
    }
}
