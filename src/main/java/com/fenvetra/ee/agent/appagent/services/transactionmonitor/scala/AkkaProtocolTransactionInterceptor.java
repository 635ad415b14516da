/*
 * Intercepts a method on a runtime object and, when a pending transaction name is available, uses
 * reflection to build a tracer, a holder and a decorator from classes loaded through the invoked
 * object's class loader, then writes the decorator's combined context back onto that object. All
 * the work happens in onMethodBeginTracked, which always returns null, and onMethodEndTracked is
 * empty. Reflective arguments pass through per-thread scratch arrays that are reused across calls
 * and cleared in a finally block. Loaded classes are cached per thread and per class loader and
 * held only through weak references. Log text and member names come from a string table built at
 * class load by a five-position XOR.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public class AkkaProtocolTransactionInterceptor extends AbstractInterceptor {

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] methodParameters,
                                       int lineNumber) {
        logger.debug(stringTable[4]);

        // With no name there is nothing to attach, so the call returns and leaves the invoked
        // object untouched.
        String transactionName = ScalaTransactionContext.takeStashedName();
        if (transactionName == null) {
            logger.debug(stringTable[10]);
            return null;
        }

        // These four arrays belong to the current thread and are reused on every call, so only
        // slot 0 of the first pair and slot 1 of the second pair are written, and the finally
        // block nulls those slots again.
        final Class<?>[] paramTypes = argTypes.get();
        final Object[] paramValues = argValues.get();
        final Class<?>[] secondParamTypes = secondArgTypes.get();
        final Object[] secondParamValues = secondArgValues.get();
        Object transactionTracer = null;
        Object akkaProtocolTransactionHolder = null;
        Object akkaProtocolTransactionDecorator = null;

        byte[] transactionNameInBytes = null;
        try {
            // The name is turned into bytes with the charset named in the table; if that throws,
            // the error is logged and the call ends before any class is loaded.
            transactionNameInBytes = transactionName.getBytes(stringTable[5]);
        }
        catch (Exception e) {
            logger.error(stringTable[9]);
            return null;
        }
        // The cache is chosen by the invoked object's class loader, so classes with the same name
        // from different loaders never share an entry.
        Map<String, WeakReference<Class<?>>> cache = cacheFor(invokedObject.getClass().getClassLoader());
        ClassLoader cl = invokedObject.getClass().getClassLoader();

        if (logger.isDebugEnabled()) {
            logger.debug(stringTable[6] + cl);
        }

        // All three classes must load for any work to happen; a failed load yields null (already
        // logged by loadClassCached), and the method falls through to return null.
        Class<?> tracerClass = loadClassCached(cache, tracerClassName, cl);
        Class<?> akkaProtocolTransactionHolderClass = loadClassCached(cache, holderClassName, cl);
        Class<?> akkaProtocolTransactionDecoratorClass = loadClassCached(cache, wrapperClassName, cl);

        if (tracerClass != null && akkaProtocolTransactionHolderClass != null
            && akkaProtocolTransactionDecoratorClass != null) {
            try {
                // Create the tracer from the transaction name
                paramTypes[0] = byte[].class;
                paramValues[0] = transactionNameInBytes;
                // The factory is invoked on the class itself, with the single byte[] parameter
                // type set just above; a null result ends the chain, and the finally block still
                // clears the slots.
                transactionTracer = ReflectionUtil.invokeClassMethod(tracerClass, tracerClass, stringTable[1], paramTypes, paramValues);
                if (transactionTracer == null)
                    return null;
                // Create the holder
                akkaProtocolTransactionHolder = ReflectionUtil.invokeClassMethod(akkaProtocolTransactionHolderClass, akkaProtocolTransactionHolderClass, stringTable[13],
                                                                 ReflectionUtil.EMPTY_TYPES, ReflectionUtil.EMPTY_ARGS);
                if (akkaProtocolTransactionHolder == null)
                    return null;
                // Set the tracer into the holder
                paramTypes[0] = tracerClass;
                paramValues[0] = transactionTracer;
                // Slot 0 is reused: after the tracer call it is rewritten with the tracer's class
                // and instance before the tracer is set on the holder.
                ReflectionUtil.invokeMethod(akkaProtocolTransactionHolder, stringTable[2], paramTypes, paramValues);

                // Get the context back out of the holder
                Object holderContext = ReflectionUtil.invokeNoArgMethod(akkaProtocolTransactionHolder, stringTable[3]);
                // A null context from the holder ends the chain before the decorator is created.
                if (holderContext == null)
                    return null;

                akkaProtocolTransactionDecorator =
                    ReflectionUtil.invokeClassMethod(akkaProtocolTransactionDecoratorClass, akkaProtocolTransactionDecoratorClass, stringTable[13],
                                     ReflectionUtil.EMPTY_TYPES, ReflectionUtil.EMPTY_ARGS);
                if (akkaProtocolTransactionDecorator == null)
                    return null;

                // Pass the holder's context into the decorator
                secondParamTypes[1] = holderContext.getClass();
                secondParamValues[1] = holderContext;
                // Only slot 1 of the second pair is filled here; any other slots in those arrays
                // are passed to this call exactly as the thread-local supplies them.
                ReflectionUtil.invokeMethod(akkaProtocolTransactionDecorator, stringTable[8],
                                 secondParamTypes, secondParamValues);

                // Get the context back out of the decorator
                Object fullContext = ReflectionUtil.invokeNoArgMethod(akkaProtocolTransactionDecorator, stringTable[3]);

                // Set the new context back onto the invoked object
                paramTypes[0] = fullContext.getClass();
                paramValues[0] = fullContext;
                // The context's runtime class is used as the parameter type when looking up the
                // method on the invoked object.
                ReflectionUtil.invokeMethod(invokedObject, stringTable[11], paramTypes, paramValues);

                logger.debug(stringTable[0] + transactionName);
            }
            catch (ReflectionException2 e) {
                // Silenced reflection errors are dropped without logging; other reflection errors,
                // and any other exception, are logged at error level, with the stack trace only at
                // debug level.
                if (!e.isSilenced()) {
                    logger.error(stringTable[12] + e);
                    logger.debug(stringTable[7], e);
                }
            }
            catch (Exception e) {
                logger.error(stringTable[12] + e);
                logger.debug(stringTable[7], e);
            }
            finally {
                // Clearing the reused slots keeps the name bytes, tracer and contexts from staying
                // reachable through this thread's arrays after the call, and this also runs on the
                // early returns above.
                paramTypes[0] = null;
                paramValues[0] = null;
                secondParamTypes[1] = null;
                secondParamValues[1] = null;
            }
        }

        return null;
    }

    @Override
    public void onMethodEndTracked(Object stash, Object invokedObject, String className, String methodName,
                                   Object[] methodParameters, Throwable thrownException, Object returnValue, int lineNumber) {
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }


    //////////////////////////////////////////  Support Methods ////////////////////////////////////////////////////////

    private Class<?> loadClassCached(Map<String, WeakReference<Class<?>>> cache, String signature, ClassLoader loader) {
        // Returns the cached class if its weak reference still holds it; otherwise it loads and
        // initializes the class through the given loader and caches it. On a failed load the error
        // is logged, null is returned and nothing is cached, so the next call tries again.
        Class<?> clazz = null;
        WeakReference<Class<?>> ref = cache.get(signature);
        if (ref != null) {
            clazz = ref.get();
        }

        if (clazz == null) {
            try {
                clazz = Class.forName(signature, true, loader);
                cache.put(clazz.getName(), new WeakReference<Class<?>>(clazz));
            } catch (Exception e) {
                logger.error(stringTable[15] + signature + stringTable[16] + e);
                logger.debug(stringTable[14], e);
            }
        }
        return clazz;
    }

    /**
     * Returns this thread's map of class names to weak class references for the given loader,
     * creating and registering an empty one the first time this thread sees that loader.
     */
    private Map<String, WeakReference<Class<?>>> cacheFor(ClassLoader loader) {
        Map<ClassLoader, Map<String, WeakReference<Class<?>>>> classLoaderMap = classLoaderCache.get();
        Map<String, WeakReference<Class<?>>> cache = classLoaderMap.get(loader);
        if (cache == null) {
            // Values are weak references and the map is a WeakHashMap, so this cache does not keep
            // the loaded classes alive by itself.
            cache = new WeakHashMap<String, WeakReference<Class<?>>>();
            classLoaderMap.put(loader, cache);
        }
        return cache;
    }

    //////////////////////////////////////////  String Table ///////////////////////////////////////////////////////////

    private final static int interceptorId =
        FastInterceptorClassRegistry.Id.Akka220RemoteProtocolTransactionDecorator.ordinal();
    private final static String name = xorDecode(toXorChars
                                                            (""));
    private final static String description = xorDecode(toXorChars
                                                                   (""));

    private static Logger logger = Logger.getLogger(xorDecode(toXorChars("")));

    private static final String holderClassName = xorDecode(toXorChars(""));
    private static final String tracerClassName = xorDecode(toXorChars(""));
    private static final String wrapperClassName = xorDecode(toXorChars(""));

    /**
     * Per-thread scratch arrays for the reflective calls; each thread gets its own set, so
     * concurrent calls never share slots, and argValues holds exactly one slot.
     */
    private final static ThreadLocal<Object[]> argValues =
        new ObjectArrayThreadLocal2();
    private final static ThreadLocal<Class<?>[]> argTypes = new ClassArrayThreadLocal();
    private final static ThreadLocal<Object[]> secondArgValues =
        new ThreadStateHolder();
    private final static ThreadLocal<Class<?>[]> secondArgTypes =
        new IntParamTypes();

    /**
     * Per-thread map from class loader to that loader's class cache, read only through cacheFor.
     */
    private final static ThreadLocal<Map<ClassLoader, Map<String, WeakReference<Class<?>>>>> classLoaderCache =
        new ClassLoaderCacheThreadLocal();

    /**
     * Entries are looked up by index in onMethodBeginTracked and loadClassCached, so the order of
     * this array must not change.
     */
    private final static String[] stringTable = new String[]{
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
    };

    /**
     * A string of exactly one character gets an extra XOR with 0x4c before xorDecode applies its
     * cycling key; strings of any other length pass through unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x4c);
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5, so positions 0, 5
     * and 10 share one key and position 7 uses the case 2 key. The result is interned, so equal
     * entries share one String instance.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0, l = chars.length; i < l; i++) {
            char x;
            switch (i % 5) {
                case 0:
                    x = 121;
                    break;
                case 1:
                    x = 28;
                    break;
                case 2:
                    x = 23;
                    break;
                case 3:
                    x = 36;
                    break;
                default:
                    x = 76;
                    break;
            }
            chars[i] = (char) (chars[i] ^ x);
        }

        return new String(chars).intern();
    }

}
