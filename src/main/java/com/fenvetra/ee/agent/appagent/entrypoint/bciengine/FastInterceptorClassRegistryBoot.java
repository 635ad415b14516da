/*
 * Dispatches instrumented method entries and exits to interceptors looked up by integer id in a
 * growable array. bindInterceptorInstance writes under the class lock and republishes the array
 * through a volatile field, so onMethodBegin and onMethodEnd read it without locking. Each
 * dispatch first checks that an interceptor is bound and that the agent-wide switch is off. It
 * then brackets the call with the CallGuard's enter and leave calls, handing any Throwable to
 * leave instead of letting it reach the instrumented method. Four ids are reserved from
 * FastInterceptorClassRegistry when the class initializes.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Boot-side table of interceptor instances by id. Instrumented methods call {@link #onMethodBegin}
 * on entry and {@link #onMethodEnd} on every exit, normal or by exception, with the id they were
 * instrumented for. A failing interceptor never disturbs the instrumented method; the safety service counts its
 * failures and breaks it off a method it keeps failing in. This package stands on the boot class path beside the agent
 * jar, so that classes of the bootstrap loader can be instrumented too: it names no class of the agent, which reaches
 * it through the {@link CallGuard} it sets at start.
 */
public class FastInterceptorClassRegistryBoot {

    /**
     * The four ids are taken once, at class initialization, in the order these fields are
     * declared; callers read them through the getters at the end.
     */
    private static final int activityMarkerInterceptorId = FastInterceptorClassRegistry.getNextId();
    private static final int activityProcessingLoopInterceptorId = FastInterceptorClassRegistry.getNextId();
    private static final int activityProducerInProcessCorrelationInterceptorId = FastInterceptorClassRegistry.getNextId();
    private static final int activityProducerMultiExitInterceptorId = FastInterceptorClassRegistry.getNextId();

    /**
     * Starts with room for ids 0 to 255. It is replaced by a larger copy when a higher id is
     * bound, and it never shrinks.
     */
    private static volatile AMethodInterceptor[] interceptors = new AMethodInterceptor[256];
    private static volatile boolean disableCollectionCaptureInstrumentation;
    /**
     * Null until setCallGuard runs; until then interceptors are still called, but no enter or
     * leave is reported.
     */
    private static volatile CallGuard callGuard;

    /** The agent's side of every interceptor call: the safety service, which counts and breaks off failing interceptors. */
    public interface CallGuard {

        void enterInterceptor(int id);

        void leaveInterceptor(String className, String methodName, int id, Throwable failure);
    }

    public static void setCallGuard(CallGuard guard) {
        callGuard = guard;
    }

    public static void bindFastInterceptorInstance(AMethodInterceptor interceptor) {
        bindInterceptorInstance(interceptor.getInterceptorId(), interceptor);
    }

    public static synchronized void bindInterceptorInstance(int id, AMethodInterceptor interceptor) {
        AMethodInterceptor[] table = interceptors;
        // The array grows to twice its length, or to just past id when that is larger. With 256
        // slots, id 300 gives 512 slots and id 1000 gives 1001. A negative id fails on the store
        // below with ArrayIndexOutOfBoundsException.
        if (id >= table.length) {
            AMethodInterceptor[] grown = new AMethodInterceptor[Math.max(id + 1, table.length * 2)];
            System.arraycopy(table, 0, grown, 0, table.length);
            table = grown;
        }
        // Binding an id again replaces its interceptor.
        table[id] = interceptor;
        // Writing the volatile field even when the array did not grow makes the slot just stored
        // visible to readers that take no lock.
        interceptors = table;
    }

    public static AMethodInterceptor getInterceptorInstance(int id) {
        AMethodInterceptor[] table = interceptors;
        // Out-of-range ids, negative ones included, read as unbound instead of throwing, so a
        // method instrumented for an id that was never bound does nothing.
        return id >= 0 && id < table.length ? table[id] : null;
    }

    /** The id an instance of exactly this class is bound under, or -1. */
    public static int findInterceptorId(Class<?> interceptorClass) {
        // Scans from id 0, so when several instances of the class are bound the lowest id wins.
        // Subclasses do not match, because the comparison is of exact classes.
        AMethodInterceptor[] table = interceptors;
        for (int id = 0; id < table.length; id++) {
            if (table[id] != null && table[id].getClass() == interceptorClass) {
                return id;
            }
        }
        return -1;
    }

    public static Object onMethodBegin(int id, Object invokedObject, String className, String methodName, Object[] paramValues) {
        AMethodInterceptor interceptor = getInterceptorInstance(id);
        // With an unbound id or a disabled agent, the instrumented method runs as if it had not
        // been instrumented, and it gets null back.
        if (interceptor == null || BaseMethodInterceptorDelegatorBoot.isAgentDisabled()) {
            return null;
        }
        Throwable failure = null;
        // Read once into a local, so the enter and leave calls go to the same guard even if
        // setCallGuard runs in between.
        CallGuard guard = callGuard;
        if (guard != null) {
            guard.enterInterceptor(id);
        }
        try {
            // Arguments reach the interceptor only when it asks for them. Whatever it returns is
            // handed back to the instrumented code.
            return interceptor.onMethodBeginTracked(invokedObject, className, methodName,
                    interceptor.shouldPassParamsToOnMethodBegin() ? paramValues : null, id);
        } catch (Throwable t) {
            // Any Throwable, errors included, is swallowed. The caller gets null, and the guard's
            // leave call receives the failure.
            failure = t;
            return null;
        } finally {
            if (guard != null) {
                // Runs on success and on failure alike, with a null failure on success, so each
                // enterInterceptor is matched by exactly one leaveInterceptor.
                guard.leaveInterceptor(className, methodName, id, failure);
            }
        }
    }

    public static void onMethodEnd(int id, Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrown, Object returnValue) {
        AMethodInterceptor interceptor = getInterceptorInstance(id);
        // Besides the checks made at entry, an interceptor can opt out of exit calls altogether.
        if (interceptor == null || BaseMethodInterceptorDelegatorBoot.isAgentDisabled() || !interceptor.shouldCallOnMethodEnd()) {
            return;
        }
        Throwable failure = null;
        CallGuard guard = callGuard;
        if (guard != null) {
            guard.enterInterceptor(id);
        }
        try {
            // Unlike at entry, the arguments are passed whatever the interceptor wants, along with
            // the thrown exception; only the return value is withheld when the interceptor does
            // not ask for it.
            interceptor.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrown,
                    interceptor.shouldPassReturnValueToOnMethodEnd() ? returnValue : null, id);
        } catch (Throwable t) {
            // the instrumented method goes on as if it had not been instrumented; the safety service counts the failure
            failure = t;
        } finally {
            if (guard != null) {
                guard.leaveInterceptor(className, methodName, id, failure);
            }
        }
    }

    public static void setDisableCollectionCaptureInstrumentation(boolean disable) {
        // Only stored and returned by this class.
        disableCollectionCaptureInstrumentation = disable;
    }

    public static boolean isDisableCollectionCaptureInstrumentation() {
        return disableCollectionCaptureInstrumentation;
    }

    public static int getActivityMarkerInterceptorId() {
        return activityMarkerInterceptorId;
    }

    public static int getActivityProcessingLoopInterceptorId() {
        return activityProcessingLoopInterceptorId;
    }

    public static int getActivityProducerInProcessCorrelationInterceptorId() {
        return activityProducerInProcessCorrelationInterceptorId;
    }

    public static int getActivityProducerMultiExitInterceptorId() {
        return activityProducerMultiExitInterceptorId;
    }
}
