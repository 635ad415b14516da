/*
 * Searches an object graph by reflection, depth first, for the first non-null field value that is
 * an instance of a wanted class or whose class the matcher accepts, recording the fields walked to
 * reach it. searchFieldValue can cache that field path under the target's class. readFieldPath
 * later replays such a path with plain Field.get calls, which work because the search already made
 * those same Field objects accessible.
 */
package com.fenvetra.ee.agent.util.reflect;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Finds a value of a wanted kind among the fields of an object and of the objects it holds. */
public class ReflectiveFieldReader {

    private AgentLogger logger;

    public void setLogger(AgentLogger logger) {
        this.logger = logger;
    }

    /** Follows a path of fields from the target; a field of another class throws IllegalArgumentException. */
    public Object readFieldPath(Object target, List<Field> path) throws IllegalAccessException {
        Object current = target;
        for (Field f : path) {
            // A null link ends the walk early, so a partly filled object yields null rather than
            // an exception.
            if (current == null) {
                return null;
            }
            current = f.get(current);
        }
        return current;
    }

    /**
     * The first value, at most {@code depth} fields deep, that is a {@code wanted} or of a class the
     * matcher accepts; the path to it is cached under the target's class where a cache is given.
     */
    public Object searchFieldValue(Object target, int depth, Class wanted, ClassRegistryListener matcher,
            Map<Class, List<Field>> cache) throws IllegalAccessException {
        List<Field> path = new ArrayList<Field>();
        Object value = search(target, depth, wanted, matcher, path);
        // Only a successful search is cached, and path then holds exactly the fields from the
        // target down to the value.
        if (value != null && cache != null) {
            cache.put(target.getClass(), path);
        }
        if (value == null && logger != null && logger.isDebugEnabled()) {
            logger.debug("no field of " + target.getClass().getName() + " holds a " + wanted);
        }
        return value;
    }

    private Object search(Object target, int depth, Class wanted, ClassRegistryListener matcher, List<Field> path)
            throws IllegalAccessException {
        // Depth counts field steps. With depth 1 only the target's own fields are checked; with 2
        // the fields of those values are checked too.
        if (target == null || depth <= 0) {
            return null;
        }
        // Climbs from the runtime class through its superclasses, stopping before Object, so
        // inherited fields are searched too.
        for (Class c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Skipping primitive fields means a boxed wanted type such as Integer is never
                // found in an int field.
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) {
                    continue;
                }
                f.setAccessible(true);
                Object v = f.get(target);
                if (v == null) {
                    continue;
                }
                // Pushed before the test and popped only when neither this value nor anything
                // below it matched, so on success the path ends with the field holding the result.
                path.add(f);
                if ((wanted != null && wanted.isInstance(v)) || (matcher != null && matcher.hasRegisteredType(v.getClass()))) {
                    return v;
                }
                Object found = search(v, depth - 1, wanted, matcher, path);
                if (found != null) {
                    return found;
                }
                path.remove(path.size() - 1);
            }
        }
        return null;
    }
}
