/*
 * Runs only while a current transaction exists, otherwise handing back AgentState.NOT_TRACKED as
 * its begin state. With entry reporting on, reportEntry computes the exit call name, loads three
 * helper classes through the intercepted object's own class loader, and chains static and instance
 * calls on them in a fixed order before passing the final value to a method on the intercepted
 * object. Loaded classes are cached per thread and per loader behind weak references. No state
 * node, exit handler or snapshot is produced, and nodes are never finished.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionThreadState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.ExitCallInfo2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Hands the exit call name to the intercepted object through objects created by reflection.
 */
public class ReflectiveBridgeInterceptor extends AbstractExitCallInterceptor {

    // interceptor id
    private static final int interceptorId =
            FastInterceptorClassRegistry.Id.Akka210RemoteProtocolTransactionDecorator.ordinal();
    // Logger
    private static Logger log = Logger.getLogger(actorExitCallCharsDecrypt(stringToChars("")));
    /**
     * Empty argument arrays shared by every no-argument reflective call; this class never writes
     * into them.
     */
    private static final Class<?>[] noArgTypes = {};
    private static final Object[] noArgValues = {};
    private static final Class<?>[] stringArgTypes = {String.class};
    /**
     * The single fixed argument given to the init call on the factory result; unlike the
     * per-thread buffers it is never overwritten.
     */
    private static final Object[] stringArgValues = {actorExitCallCharsDecrypt(stringToChars(""))};
    // Per-thread reusable argument arrays
    private static final ThreadLocal<Object[]> argsBuffer = new ObjectArrayThreadLocal();
    private static final ThreadLocal<Class<?>[]> classArgsBuffer = new ClassArrayThreadLocal();
    /**
     * Maps each class loader to a name-to-class cache, held per thread, so no locking is needed
     * but each thread loads and caches its own references.
     */
    private static final ThreadLocal<Map<ClassLoader, Map<String, WeakReference<Class<?>>>>> loaderClassCache = new ClassLoaderCacheThreadLocal();
    private static final String interceptorName = actorExitCallCharsDecrypt(stringToChars(""));
    private static final String interceptorDescription = actorExitCallCharsDecrypt(stringToChars(""));
    private static final String firstClassName = ReflectiveBridgeInterceptor.actorExitCallCharsDecrypt(stringToChars(""));
    private static final String secondClassName = ReflectiveBridgeInterceptor.actorExitCallCharsDecrypt(stringToChars(""));
    private static final String thirdClassName = ReflectiveBridgeInterceptor.actorExitCallCharsDecrypt(stringToChars(""));
    private static final String factoryMethodName = ReflectiveBridgeInterceptor.actorExitCallCharsDecrypt(stringToChars(""));
    private static final String initMethodName = ReflectiveBridgeInterceptor.actorExitCallCharsDecrypt(stringToChars(""));
    private static final String setterMethodName = ReflectiveBridgeInterceptor.actorExitCallCharsDecrypt(stringToChars(""));
    private static final String getterMethodName = ReflectiveBridgeInterceptor.actorExitCallCharsDecrypt(stringToChars(""));
    private static final String setValueMethodName = ReflectiveBridgeInterceptor.actorExitCallCharsDecrypt(stringToChars(""));
    private static final String createMethodName = ReflectiveBridgeInterceptor.actorExitCallCharsDecrypt(stringToChars(""));
    /**
     * Slots 0 to 2 are class load failure text, 3 the loader debug text, 4 and 7 the success
     * message, 5 and 6 the reflection error messages, 8 the not-set message, 9 and 10 the end
     * callback messages.
     */
    private static final String[] strings10 = new String[]{
            ReflectiveBridgeInterceptor.actorExitCallCharsDecrypt(stringToChars("")),
            ReflectiveBridgeInterceptor.actorExitCallCharsDecrypt(stringToChars("")),
            ReflectiveBridgeInterceptor.actorExitCallCharsDecrypt(stringToChars("")),
            ReflectiveBridgeInterceptor.actorExitCallCharsDecrypt(stringToChars("")),
            ReflectiveBridgeInterceptor.actorExitCallCharsDecrypt(stringToChars("")),
            ReflectiveBridgeInterceptor.actorExitCallCharsDecrypt(stringToChars("")),
            ReflectiveBridgeInterceptor.actorExitCallCharsDecrypt(stringToChars("")),
            ReflectiveBridgeInterceptor.actorExitCallCharsDecrypt(stringToChars("")),
            ReflectiveBridgeInterceptor.actorExitCallCharsDecrypt(stringToChars("")),
            ReflectiveBridgeInterceptor.actorExitCallCharsDecrypt(stringToChars("")),
            ReflectiveBridgeInterceptor.actorExitCallCharsDecrypt(stringToChars(""))
    };
    private static final String stringConstantO = ReflectiveBridgeInterceptor.actorExitCallCharsDecrypt(stringToChars(""));
    private static final String stringConstantP = ReflectiveBridgeInterceptor.actorExitCallCharsDecrypt(stringToChars(""));
    private static final String stringConstantQ = ReflectiveBridgeInterceptor.actorExitCallCharsDecrypt(stringToChars(""));
    private static final String stringConstantR = ReflectiveBridgeInterceptor.actorExitCallCharsDecrypt(stringToChars(""));


    public ReflectiveBridgeInterceptor() {
        super();
    }

    /**
     * A one-char array is XORed with 122 here and with 84 at index 0 afterwards, a net XOR of 46;
     * longer arrays are only copied.
     */
    private static char[] stringToChars(final String value) {
        final char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 122);
        }
        return chars;
    }

    // Decodes an encoded string constant with a repeating five-value XOR key
    private static String actorExitCallCharsDecrypt(final char[] chars) {
        // The key is picked by i % 5 and the array is rewritten in place before being turned into
        // an interned String.
        for (int i = 0, len = chars.length; i < len; i += 1) {
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (chars[i] ^ 84);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 127);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 40);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 52);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 122);
                    break;
            }
        }
        return new String(chars).intern();
    }

    @Override
    protected boolean shouldReportEntry(final int callNumber) {
        return true;
    }

    @Override
    protected boolean shouldReportExit(final int callNumber) {
        return false;
    }

    @Override
    public Object onMethodBeginTracked(final Object objectIntercepted, final String className,
                                       final String methodName, final Object[] params, final int callNumber) {
        // Without a current transaction the base class is skipped and the NOT_TRACKED sentinel is
        // returned in place of its state.
        if (AgentContext.getInstance().getCurrentTransaction() != null) {
            return super.onMethodBeginTracked(objectIntercepted, className, methodName, params, callNumber);
        }

        return AgentState.NOT_TRACKED;
    }

    @Override
    public void onMethodEndTracked(final Object objectIntercepted, final Object returnValue, final String className,
                                   final String methodName, final Object[] params, final Throwable exceptionThrown, final Object state, final int callNumber) {

        // When the intercepted object is not the NOT_TRACKED sentinel the base end logic runs, and
        // with AgentFlags.branchFlag at 0 the second debug line is skipped; any other flag value
        // logs both lines.
        if (objectIntercepted != AgentState.NOT_TRACKED) {
            log.debug(strings10[10]);
            super.onMethodEndTracked(objectIntercepted, returnValue, className, methodName, params, exceptionThrown, state, callNumber);
            if (AgentFlags.branchFlag == 0) {
                return;
            }
        }

        log.debug(strings10[9]);
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    @Override
    protected TransactionNode createState(final TransactionThreadState transaction, final AbstractExitCallInterceptor interceptor, final Object objectIntercepted,
                                   final String className, final String methodName, final Object[] params, final int callNumber) {
        // No node is built; snapshots are off and shouldFinish answers false.
        return null;
    }

    protected ExitCallInfo2 createExitCallInfo(final Object objectIntercepted, final String className,
                                                 final String methodName, final Object[] params) {
        return null;
    }

    @Override
    protected ExitCallResult createExitCallHandler(final Object objectIntercepted, final String className,
                                                         final String methodName, Object[] params, final Throwable exceptionThrown, final Object returnValue, final TransactionSnapshotContext segment, final TransactionNode state) {
        return null;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected void reportEntry(final Object objectIntercepted, final String className,
                                 final String methodName, final Object[] params, final Throwable exceptionThrown, final Object returnValue,
                                 final TransactionContext transactionContext, final int callNumber) {

        // A null name means nothing to hand over, so no class is loaded and nothing is invoked.
        final String exitCall = ScalaTransactionContext.computeExitCallName(transactionContext);

        if (exitCall == null) {
            return;
        }


        // Classes are resolved through the intercepted object's own loader, and the cache is
        // chosen per loader, so the objects built are of classes visible to that loader.
        final Class receiverClass = objectIntercepted.getClass();
        final ClassLoader loader = receiverClass.getClassLoader();

        final Map<String, WeakReference<Class<?>>> classCache = this.getClassCacheForLoader(loader);

        if (log.isDebugEnabled()) {
            log.debug(strings10[3] + loader);
        }

        // The second class is loaded only for the non-null check below and is never invoked.
        final Class<?> flowUtilsClazz = this.loadClassCached(classCache, firstClassName, loader);
        final Class<?> valueHolderClazz = loadClassCached(classCache, secondClassName, loader);

        if (flowUtilsClazz != null && valueHolderClazz != null) {

            try {

                // Order matters: the factory result is initialised with the fixed argument, then
                // given the created value through the setter, and only then is the getter read and
                // its result passed to the intercepted object. A null factory or getter result
                // skips the rest and ends at the closing debug line.
                final Object atomicField = ReflectionUtil.invokeStaticMethod(flowUtilsClazz, flowUtilsClazz, factoryMethodName, noArgTypes, noArgValues);
                if (atomicField != null) {

                    ReflectionUtil.invokeMethod(atomicField, initMethodName, stringArgTypes, stringArgValues);

                    final Class<?> bridgeClass = loadClassCached(classCache, thirdClassName, loader);
                    // Slot 0 of the shared buffer first carries the exit call name into the static
                    // create call, then the created value for the setter, then the getter's result
                    // for the final call.
                    final Object[] bridgeParams = argsBuffer.get();
                    bridgeParams[0] = exitCall;
                    final Object valueHolder = ReflectionUtil.callStaticMethod(bridgeClass, bridgeClass, createMethodName, stringArgTypes, bridgeParams);

                    final Class<?>[] paramTypes = classArgsBuffer.get();
                    // The setter is looked up with the third class as its parameter type, not with
                    // the runtime class of the created value.
                    paramTypes[0] = bridgeClass;
                    bridgeParams[0] = valueHolder;
                    ReflectionUtil.invokeMethod(atomicField, setterMethodName, paramTypes, bridgeParams);

                    final Object atomicRef = ReflectionUtil.invokeMethod(atomicField, getterMethodName, noArgTypes, noArgValues);
                    if (atomicRef != null) {

                        // Here the method on the intercepted object is looked up by the runtime
                        // class of the getter's result.
                        paramTypes[0] = atomicRef.getClass();
                        bridgeParams[0] = atomicRef;

                        ReflectionUtil.invokeMethod(objectIntercepted, setValueMethodName, paramTypes, bridgeParams);

                        if (log.isDebugEnabled()) {
                            log.debug(strings10[7] +
                                    exitCall + strings10[4] + AgentContext.getInstance().getTransactionContext());
                        }

                        // Success returns early, so the closing debug line is reached only when
                        // the value was not set.
                        return;
                    }
                }
            } catch (ReflectionException2 ree) {

                // Silent reflection errors are dropped without logging; any other exception is
                // logged at error level with its stack at debug level, and control then reaches
                // the closing debug line.
                if (!ree.isSilent()) {
                    log.error(strings10[6] + ree);
                    log.debug(strings10[5], ree);
                }

            } catch (Exception e) {
                log.error(strings10[6] + e);
                log.debug(strings10[5], e);
            }
        }

        log.debug(strings10[8]);
    }

    /**
     * Uses the cached class unless there is no entry or its weak reference was cleared, then falls
     * back to Class.forName with initialisation. A loaded class is stored under its own name; a
     * failure is logged and null is returned without caching anything, so the next call tries the
     * load again.
     */
    private Class<?> loadClassCached(Map<String, WeakReference<Class<?>>> classCache,
                                       final String className, final ClassLoader loader) {
        Class<?> result = null;

        WeakReference<Class<?>> ref = classCache.get(className);
        if (ref != null) {
            result = ref.get();
        }
        if (result == null) {
            // class not in cache
            try {
                result = Class.forName(className, true, loader);
                classCache.put(result.getName(), new WeakReference<Class<?>>(result));
            } catch (Exception e) {
                log.error(strings10[2] + className + strings10[0] + e);
                log.debug(strings10[1], e);
            }
        }
        return result;
    }

    /**
     * Fetches this thread's cache for the loader and creates an empty WeakHashMap on first use;
     * keys and values are both weakly held, so a loader's classes may be loaded again after a
     * collection.
     */
    private Map<String, WeakReference<Class<?>>> getClassCacheForLoader(final ClassLoader loader) {
        final Map<ClassLoader, Map<String, WeakReference<Class<?>>>> loaderCache =
                loaderClassCache.get();

        Map<String, WeakReference<Class<?>>> result = loaderCache.get(loader);
        if (result == null) {
            result = new WeakHashMap<String, WeakReference<Class<?>>>();
            loaderCache.put(loader, result);
        }

        return result;
    }

    /**
     * The snapshot hook is empty, and snapshots are neither enabled nor supported here.
     */
    @Override
    protected void reportSnapshot(final TransactionNode state, final Object objectIntercepted, final String className,
                                        final String methodName, final Object[] params, final Throwable exceptionThrown, final Object returnValue, final SnapshotExitCall exitCall) {
    }

    @Override
    protected boolean isSnapshotEnabled() {
        return false;
    }

    @Override
    protected boolean shouldFinish(final TransactionNode state) {
        // Nodes are never finished by this interceptor.
        return false;
    }

    @Override
    public int getInterceptorId() {
        return ReflectiveBridgeInterceptor.interceptorId;
    }

    @Override
    public String getName() {
        return ReflectiveBridgeInterceptor.interceptorName;
    }

    @Override
    public String getDescription() {
        return ReflectiveBridgeInterceptor.interceptorDescription;
    }

    protected boolean isTracking() {
        return true;
    }

    @Override
    protected boolean isSnapshotSupported() {
        return false;
    }
}
