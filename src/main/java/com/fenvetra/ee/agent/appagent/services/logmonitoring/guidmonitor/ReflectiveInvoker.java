/*
 * Calls the static hook methods described by a ConfigGate. tryInvoke and tryInvokeShort wrap
 * invoke and invokeShort, log each failure at a level chosen by its exception type, and return
 * true only when the call completes. Both paths resolve the class through loadCachedClass, using
 * the current thread's context class loader, and the method through lookupCachedMethod, then call
 * it with a null receiver. Results are cached in static arrays of weak references keyed only by
 * slot, not by class loader, so a later caller reuses whatever an earlier caller loaded until the
 * reference is cleared.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Invokes the static hook methods described by a {@link ConfigGate} through reflection, caching the loaded
 * classes and methods per slot.
 */
public class ReflectiveInvoker {

    private static final Logger LOG = Logger.getLogger(decodeXorString(toXorChars("")));
    /**
     * Prefixes and suffixes for the log lines and for the messages of the exceptions thrown below.
     */
    private static final String[] MESSAGES = new String[]{
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars("")),
    };
    /**
     * Weak references let a cached class or method be collected; a cleared entry is looked up
     * again on the next call.
     */
    private static WeakReference<Class<?>>[] cachedClasses = new WeakReference[GuidMonitorConstants.SLOT_COUNT];
    private static WeakReference<Method>[] cachedMethods = new WeakReference[GuidMonitorConstants.SLOT_COUNT];
    private static WeakReference<Method>[] cachedFallbackMethods = new WeakReference[GuidMonitorConstants.SLOT_COUNT];

    /**
     * Every failure returns false instead of throwing; hook exceptions arrive as
     * InvocationTargetException and fall into the Throwable branch at trace. GuidLogThrottle
     * counts these false results.
     */
    public static boolean tryInvoke(final ConfigGate spec, final String guidText) {
        boolean invoked = false;
        try {
           invoke(spec, guidText);
            invoked = true;
        } catch (ClassNotFoundException cnfe) {
            LOG.trace(MESSAGES[4] + spec.getClassName() + MESSAGES[2] + Thread.currentThread().getContextClassLoader(), cnfe);
        } catch (IllegalAccessException iae) {
            LOG.warn(MESSAGES[0] + spec.getMethodName() + MESSAGES[1] + Thread.currentThread().getContextClassLoader(), iae);
        } catch (NoSuchMethodException nsme) {
            LOG.info(MESSAGES[6] + spec.getClassName() + "" + spec.getMethodName() + MESSAGES[5] + Thread.currentThread().getContextClassLoader(), nsme);
        } catch (Throwable t) {
            LOG.trace(MESSAGES[3], t);
            t.printStackTrace();
        }
        return invoked;
    }

    /**
     * Failures are handled exactly as in tryInvoke, using the short spec's names in the log
     * messages.
     */
    public static boolean tryInvokeShort(final ConfigGate spec) {
        boolean invoked = false;
        try {
            invokeShort(spec);
            invoked = true;
        } catch (ClassNotFoundException cnfe) {
            LOG.trace(MESSAGES[4] + spec.getClassName() + MESSAGES[2] + Thread.currentThread().getContextClassLoader(), cnfe);
        } catch (IllegalAccessException iae) {
            LOG.warn(MESSAGES[0] + spec.getMethodName() + MESSAGES[1] + Thread.currentThread().getContextClassLoader(), iae);
        } catch (NoSuchMethodException nsme) {
            LOG.info(MESSAGES[6] + spec.getClassName() + "" + spec.getMethodName() + MESSAGES[5] + Thread.currentThread().getContextClassLoader(), nsme);
        } catch (Throwable t) {
            LOG.trace(MESSAGES[3], t);
            t.printStackTrace();
        }
        return invoked;
    }

    /**
     * Passing preferAlt false makes this path always use cachedFallbackMethods for the short
     * method.
     */
    public static void invokeShort(final ConfigGate spec) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Class<?> type = loadCachedClass(spec.getClassName(), spec.getSlot());
        Method m = lookupCachedMethod(type, spec.getShortMethodName(), spec.getShortParamTypes(), spec.getSlot(), false);
        // The null receiver means the hook must be static; an instance method would throw
        // NullPointerException, which tryInvokeShort catches as a Throwable.
        m.invoke(null, spec.getArgument());
    }

    /**
     * Calls the hook with the spec's argument followed by the already formatted GUID text, so the
     * hook needs two parameters.
     */
    public static void invoke(final ConfigGate spec, final String guidText) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Class<?> type = loadCachedClass(spec.getClassName(), spec.getSlot());
        Method m = lookupCachedMethod(type, spec.getMethodName(), spec.getParamTypes(), spec.getSlot(), true);
        m.invoke(null, spec.getArgument(), guidText);
    }

    /**
     * A live cached entry is returned at once; a missing or cleared entry triggers a fresh load
     * that is stored under the same slot.
     */
    private static Class<?> loadCachedClass(final String name, final int slot) throws ClassNotFoundException {

        //first attempt to grab it out of cache
        if (cachedClasses[slot] != null) {
            Class<?> ret = cachedClasses[slot].get();
            if (ret != null) {
                return ret;
            }
        }

        Class<?> loaded = ReflectionUtil.loadClass(name, false, Thread.currentThread().getContextClassLoader());
        if (loaded != null) {
            cachedClasses[slot] = new WeakReference<Class<?>>(loaded);
            if (!RuntimeFlags.FLOW_FLAG) {
                return loaded;
            }
        }
        // Reached when the load returns null, and also when the runtime flag is set.
        throw new ClassNotFoundException(MESSAGES[7]);

    }

    /**
     * The slot alone is the cache key, so two different method names resolved for one slot share
     * one entry in the chosen array.
     */
    private static Method lookupCachedMethod(final Class<?> type, final String name, final Class<?>[] paramTypes, final int slot, final boolean preferAlt) throws NoSuchMethodException {
        boolean compile = RuntimeFlags.FLOW_FLAG;
        WeakReference<Method>[] cache;
        if (preferAlt) {
            // With preferAlt and the flag clear, the full method goes into cachedMethods and the
            // short method into cachedFallbackMethods, so the two do not overwrite each other.
            cache = compile ? cachedFallbackMethods : cachedMethods;
        } else {
            cache = cachedFallbackMethods;
        }

        //first attempt to grab it out of cache
        if (cache[slot] != null) {
            Method ret = cache[slot].get();
            if (ret != null) {
                return ret;
            }
        }

        // getMethod finds only public methods, including inherited ones, with exactly these
        // parameter types, and throws NoSuchMethodException itself when there is none.
        Method method = type.getMethod(name, paramTypes);
        if (method != null) {
            cache[slot] = new WeakReference<Method>(method);
            if (!compile) {
                return method;
            }
        }
        throw new NoSuchMethodException(MESSAGES[9] + name + MESSAGES[8] + type.getName());

    }

    /**
     * Only a one-character input is changed, by XOR with 98.
     */
    private static char[] toXorChars(String in) {
        char[] div = in.toCharArray();
        if (div.length == 1) {
            char c = div[0];
            c ^= 98;
            div[0] = c;
        }

        return div;
    }

    /**
     * Keys by index mod 5 are 104, 111, 25, 16 and 98; for example, index 4 is XORed with 98.
     */
    private static String decodeXorString(char[] div) {
        for (int i = 0, divLength = div.length; i < divLength; i++) {
            switch (i % 5) {
                case 0:
                    div[i] = (char) (div[i] ^ 104);
                    break;
                case 1:
                    div[i] = (char) (div[i] ^ 111);
                    break;
                case 2:
                    div[i] = (char) (div[i] ^ 25);
                    break;
                case 3:
                    div[i] = (char) (div[i] ^ 16);
                    break;

                default:
                    div[i] = (char) (div[i] ^ 98);
                    break;
            }
        }
        return new String(div).intern();
    }
}
