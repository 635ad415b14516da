/*
 * Decides, for one target object, whether a reflective access path reaches a true or non-null
 * value. If the target's class name has its own AccessPath, the target itself is evaluated;
 * otherwise a class is loaded by name through the target's class loader, and the target's fields
 * are searched for a value whose class name selects the path. Loaded classes are cached per
 * loader, and found field paths are cached per target class. Repeated read failures for a class
 * past a threshold stop new paths being cached. Each instance remembers success or failure, so
 * later isAvailable calls return at once.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.WrappedServletRequestParamSafetyTester.AccessType;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.reflect.ClassRegistryListener;
import com.fenvetra.ee.agent.util.reflect.ReflectionAccessException;
import com.fenvetra.ee.agent.util.reflect.ReflectiveFieldReader;
import com.fenvetra.ee.util.collections.ClassStringMap;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.spi.AtomicCounter;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

class ReflectiveLookup {

    /**
     * Name of the class loaded through each target's class loader and handed to the field search.
     */
    private static final String targetClassName = decodeString(
            encodeChars(""));

    private static final String[] decodedStrings = {
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars(""))
    };

    private static Logger log = Logger.getLogger(decodeString(encodeChars("")));

    private static final String[] classNames = {
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars(""))
    };
    /**
     * Paired by index with classNames in buildPathMap: the first two paths read one field, the
     * third calls a method and then reads a field, and the fourth reads two fields in turn.
     */
    private static final AccessPath[] accessPaths = new AccessPath[] {
            new AccessPath(
                    new String[][] { { AccessType.FIELD.toString(), decodedStrings[6] } }
            ),
            new AccessPath(
                    new String[][] { { AccessType.FIELD.toString(), decodedStrings[5] } }
            ),
            new AccessPath(
                    new String[] { AccessType.METHOD.toString(), decodedStrings[7] },
                    new String[] { AccessType.FIELD.toString(), decodedStrings[9] }
            ),
            new AccessPath(
                    new String[] { AccessType.FIELD.toString(), decodedStrings[8] },
                    new String[] { AccessType.FIELD.toString(), decodedStrings[4] }
            )
    };

    /**
     * Shared across instances and threads, keyed by target class; it holds the field list last
     * used to reach the value, or emptyFields once that class has failed too often.
     */
    @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
    private static final ConcurrentKeyedMap<Class, List<Field>> fieldCache =
            new ConcurrentKeyedMap<Class, List<Field>>();
    /**
     * Compared by identity in readField as a marker, never read as a real field list.
     */
    private static final List<Field> emptyFields = Collections.emptyList();

    /**
     * Built after classNames and accessPaths in static order, since buildPathMap reads both
     * arrays.
     */
    private static final Map<String, AccessPath> pathsByClass = buildPathMap();

    @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
    private static final ConcurrentMap<ClassLoader, Class<?>> loaderClassCache =
            new ClassStringMap();

    /**
     * Stored in loaderClassCache when loading fails, so each loader attempts loadClass only once
     * and later calls skip the field search.
     */
    @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
    private static final Class<?> notFoundClass = ReflectiveLookup.class;

    /**
     * Stands in for a null class loader, such as for classes loaded by the bootstrap loader.
     */
    private static ClassLoader fallbackLoader = new FallbackClassLoader();

    private final Object target;
    /**
     * Once either resolved or failed is set, isAvailable stops doing work and returns the stored
     * answer.
     */
    private boolean resolved;
    private boolean failed;
    private Class<?> resolvedClass;
    private final Class<?> targetClass;
    /**
     * Instance copy of the cached field list; it is cleared when reading through it throws.
     */
    private List<Field> fields;

    private static final ReflectiveFieldReader reflector = new ReflectiveFieldReader();

    private Object resolvedValue;
    private AccessPath accessPath;

    // Failures per class after which cached field paths are no longer used
    private static final int retryThreshold = 5;
    /**
     * Per-class failure counters; putIfAbsent in readField ensures that threads racing on the same
     * class share a single counter.
     */
    @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
    private static final ConcurrentKeyedMap<Class, AtomicCounter> counterCache =
            new ConcurrentKeyedMap<Class, AtomicCounter>();

    private static final ClassRegistryListener fallbackAccessor = new DefaultFieldAccessor();

    static {
        reflector.setLogger(new LoggerAdapter(log));
    }

    /**
     * Pairs classNames[i] with accessPaths[i], so both arrays must keep the same length and order.
     */
    private static Map<String, AccessPath> buildPathMap() {

        Map<String, AccessPath> buf = new HashMap<String, AccessPath>(4);
        for (int i = 0; i < classNames.length; i++)
            buf.put(classNames[i], accessPaths[i]);

        return buf;
    }

    ReflectiveLookup(Object target) {

        this.target = target;
        targetClass = target.getClass();
    }

    /**
     * Result comes from loaderClassCache when present; otherwise it is loaded once and cached,
     * with notFoundClass recorded on ClassNotFoundException.
     */
    private Class<?> resolveClass() {

        ClassLoader classLoader = targetClass.getClassLoader();
        if (classLoader == null) classLoader = fallbackLoader;

        Class c = loaderClassCache.get(classLoader);
        if (c == null) {

            try {
                c = classLoader.loadClass(targetClassName);
            } catch (ClassNotFoundException e) {

                log.error(e.toString(), e);
                c = notFoundClass;
            }

            loaderClassCache.put(classLoader, c);
        }

        return c;
    }

    /**
     * Lookup runs only while resolvedValue is null; if a value was found but its path evaluated
     * false, later calls only re-evaluate it. Any Throwable is logged and sets failed, after which
     * this returns false permanently.
     */
    boolean isAvailable() {
        if (! resolved && ! failed) {
            try {
                if (resolvedValue == null) {
                    accessPath = pathsByClass.get(targetClass.getName());
                    if (accessPath != null)
                        resolvedValue = target;
                    // With the flag clear, a target whose class has its own path skips the class
                    // load and field search entirely.
                    if (accessPath == null || AgentFlags.controlFlag != 0) {
                        if (resolvedClass == null) {
                            resolvedClass = resolveClass();
                        }
                        if (resolvedClass != notFoundClass) {
                            resolvedValue = readField();
                        }
                    }
                }
                if (resolvedValue != null)
                    resolved = evaluatePath();
            } catch (Throwable e) {
                log.error(e.toString(), e);
                failed = true;
            }
        }
        return resolved;
    }
    /**
     * Synchronized on the instance because it reads and writes the fields member. It first tries
     * the cached field path and falls back to a full search when there is none or the read throws.
     */
    private synchronized Object readField() throws IllegalAccessException {
        boolean set = false;
        boolean toCache = true;
        Object value = null;
        if (fields == null) {
            fields = fieldCache.get(targetClass);
            // The marker means this class passed the failure threshold: the cached path is
            // ignored, and the fallback search runs without storing its result.
            if (fields == emptyFields) {
                toCache = false;
                fields = null;
            }
        }
        if (fields != null) {
            try {
                value = reflector.readFieldPath(target, fields);
                set = true;
                if (log.isTraceEnabled())
                    log.trace(String.format(decodedStrings[3],
                            value != null ? value : decodedStrings[0], targetClass, fields));
            }
            catch (IllegalArgumentException e) {
                if (log.isDebugEnabled())
                    log.debug(String.format(decodedStrings[2], e, targetClass, fields), e);
                // A failed read drops the path and increments the class counter. For example,
                // failures one to four just remove the cache entry so a later search can store a
                // fresh path, while the fifth stores emptyFields.
                fields = null;
                AtomicCounter counter = counterCache.get(targetClass);
                if (counter == null) {
                    counter = new BoundedCounter();
                    AtomicCounter currCounter = counterCache.putIfAbsent(targetClass, counter);
                    if (currCounter != null) counter = currCounter;
                }
                if (counter.incrementAndGet() >= retryThreshold) {
                    fieldCache.put(targetClass, emptyFields);
                    toCache = false;
                    if (AgentFlags.controlFlag != 0) {
                        fieldCache.remove(targetClass);
                    }
                }
                else {
                    fieldCache.remove(targetClass);
                }
            }
        }
        // Runs when there was no usable cached path; fieldCache is passed only when caching is
        // still allowed for this class.
        if (! set) {
            value = reflector.searchFieldValue(target, 3, resolvedClass, fallbackAccessor,
                    toCache ? fieldCache : null);
            if (log.isTraceEnabled())
                log.trace(String.format(decodedStrings[1],
                        value != null ? value : decodedStrings[0], targetClass, fieldCache));
        }
        return value;
    }

    /**
     * For a value found by field search, the path is chosen by that value's class name; if no name
     * matches, the result is false.
     */
    private boolean evaluatePath() throws ReflectionAccessException {

        boolean value = false;

        if (accessPath == null) accessPath = pathsByClass.get(resolvedValue.getClass().getName());

        if (accessPath != null)
            value = accessPath.evaluate(resolvedValue);

        return value;
    }

    /**
     * Returns the shared HashMap itself, so any change made by a caller affects every lookup.
     */
    static Map getPathsByClass() {

        return pathsByClass;
    }

    // First step of the XOR string decoding
    private static char[] encodeChars(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character input gets this extra XOR; other lengths pass through unchanged.
        if (chars.length == 1) chars[0] = (char) (((int) chars[0]) ^ 37);
        return chars;
    }

    // Second step of the XOR string decoding, using a five-value key cycle
    private static String decodeString(char[] chars) {
        for (int i = 0, length = chars.length; i < length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 118;
                    break;
                case 1:
                    mask = 25;
                    break;
                case 2:
                    mask = 15;
                    break;
                case 3:
                    mask = 3;
                    break;
                default:
                    mask = 37;
                    break;
            }
            chars[i] = (char) (((int) chars[i]) ^ mask);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
