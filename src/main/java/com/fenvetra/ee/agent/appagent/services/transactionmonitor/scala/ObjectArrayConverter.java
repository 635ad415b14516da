/*
 * Turns an object of unknown shape into a Java list of its elements, and builds on that list to
 * convert, cast into a typed array, find the first match, or append. Arrays and Iterables are read
 * directly; anything else is walked by reflectively calling iterator, hasNext and next.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Reads the elements of a collection of the application (an array, a Java or a Scala collection) reached through reflection. */
final class ObjectArrayConverter {

    private ObjectArrayConverter() {
    }

    static List<Object> elements(Logger log, Object source) {
        // Null gives an immutable empty list.
        if (source == null) {
            return Collections.emptyList();
        }
        if (source instanceof Object[]) {
            // An Object array is wrapped, not copied, so writes through the list reach the array;
            // primitive arrays are not Object arrays and take the reflective path.
            return Arrays.asList((Object[]) source);
        }
        List<Object> result = new ArrayList<Object>();
        if (source instanceof Iterable) {
            for (Object o : (Iterable<?>) source) {
                result.add(o);
            }
            return result;
        }
        try {
            // If the reflective walk fails midway, the elements read so far are kept and returned.
            Object it = ReflectionUtil.callMethod(log, source, "iterator");
            while (Boolean.TRUE.equals(ReflectionUtil.callMethod(log, it, "hasNext"))) {
                result.add(ReflectionUtil.callMethod(log, it, "next"));
            }
        } catch (RuntimeException e) {
            log.debug("cannot iterate over " + source.getClass().getName(), e);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    static <T> T[] toArray(Logger log, Object source, Class<T> type) {
        if (source == null) {
            return null;
        }
        List<Object> all = elements(log, source);
        // Each element is cast to the type, so a mismatch throws ClassCastException; a null source
        // gives null rather than an empty array.
        T[] result = (T[]) Array.newInstance(type, all.size());
        for (int i = 0; i < result.length; i++) {
            result[i] = type.cast(all.get(i));
        }
        return result;
    }

    static <T> List<T> convertAll(Logger log, Object source, Converter<Object, T> converter) {
        List<Object> all = elements(log, source);
        List<T> result = new ArrayList<T>(all.size());
        for (Object o : all) {
            result.add(converter.convert(o));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    static Object findFirst(Logger log, Object source, InterceptionFilter filter) {
        for (Object o : elements(log, source)) {
            if (filter.matches(log, o)) {
                return o;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static void add(Logger log, Object target, Object element) {
        // Only a java.util.Collection can be added to; any other target, null included, is left
        // unchanged and logged at debug.
        if (target instanceof Collection) {
            ((Collection<Object>) target).add(element);
        } else if (log.isDebugEnabled()) {
            log.debug("cannot add to " + (target == null ? null : target.getClass().getName()));
        }
    }
}
