/*
 * sizeOf wraps measure: it first asks the shared control whether to measure at all, then logs the
 * size and marks the object bad. Both steps use the visited count that measure leaves in the
 * instance, which is why both methods lock the sizer. measure walks the graph with an explicit
 * stack and an identity set, so deep chains do not recurse and cycles end. Per-class field lists
 * are cached for all sizers.
 */
package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Measures objects with {@link Instrumentation#getObjectSize}. A deep sizer adds every object reached through instance
 * fields, array slots and the elements of collections and maps, each once; classes, class loaders and threads are
 * shared by the whole application and are not followed. One measurement visits at most {@code limit} objects and
 * at most {@code window} elements of one array, collection or map (0: no bound). A size of 0 means "not measured".
 */
public class ObjectSizer {

    /**
     * Shared by every sizer and filled on first use for each class. Two threads may build the
     * array for one class at the same time, and the later put replaces an array holding the same
     * fields.
     */
    private static final Map<Class<?>, Field[]> FIELDS = new ConcurrentHashMap<Class<?>, Field[]>();

    private final Instrumentation instrumentation;
    private final boolean deep;
    private final AgentLogger logger;
    private final MemoryLogWriter logWriter;
    private final MemoryCalculatorControl settings;
    private volatile int limit;
    private volatile int window;
    private int visited;

    ObjectSizer(Instrumentation instrumentation, boolean deep, AgentLogger logger, MemoryLogWriter logWriter,
                MemoryCalculatorControl settings) {
        this.instrumentation = instrumentation;
        this.deep = deep;
        this.logger = logger;
        this.logWriter = logWriter;
        this.settings = settings;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setWindow(int window) {
        this.window = window;
    }

    /** The size of a monitored object, or 0 where it is not measured (quota spent, or given up on). */
    public synchronized long sizeOf(Object object, String key, long id) {
        // The given-up check comes first, so an object no longer measured spends none of the
        // minute's quota; with no control, every call is measured.
        if (settings != null && (settings.isGivenUp(id) || !settings.takeSample(System.currentTimeMillis()))) {
            return 0;
        }
        long size = measure(object);
        if (logWriter != null) {
            logWriter.sized(key, id, size, visited);
        }
        // Reaching the limit counts as cut short even when the graph had exactly that many
        // objects: with limit 1000 and 1000 objects visited, the object gets a mark.
        if (settings != null && limit > 0 && visited >= limit) {
            int bad = settings.markBad(id);
            // Equality makes the warning appear once, at the mark that reaches the threshold,
            // after which isGivenUp stops further measuring. With a threshold of 0 no mark
            // matches, since marks start at 1.
            if (bad == settings.getBadThreshold() && logWriter != null) {
                logWriter.givenUp(key, id, bad);
            }
        }
        return size;
    }

    public synchronized long measure(Object root) {
        visited = 0;
        if (root == null || instrumentation == null) {
            return 0;
        }
        if (!deep) {
            visited = 1;
            return instrumentation.getObjectSize(root);
        }
        // Identity, not equals, decides what was seen, so distinct but equal objects are each
        // counted, and each object is pushed at most once.
        IdentityHashMap<Object, Object> seen = new IdentityHashMap<Object, Object>();
        ArrayDeque<Object> pending = new ArrayDeque<Object>();
        seen.put(root, root);
        pending.push(root);
        long total = 0;
        // At the limit the walk stops and returns the partial total: with limit 2 and a root
        // holding three objects, the root and one of them are counted.
        while (!pending.isEmpty() && (limit <= 0 || visited < limit)) {
            Object o = pending.pop();
            visited++;
            total += instrumentation.getObjectSize(o);
            try {
                // references builds its whole list before anything is pushed. If it throws, none
                // of this object's references are followed, its fields included, though its own
                // size is already in the total.
                for (Object child : references(o)) {
                    // Marked seen when pushed, not when popped, so an object reached twice before
                    // its turn is still pushed only once.
                    if (child != null && !seen.containsKey(child) && isFollowed(child)) {
                        seen.put(child, child);
                        pending.push(child);
                    }
                }
            } catch (RuntimeException e) {
                // a collection changed while it was walked: its elements are left out
                if (logger != null && logger.isDebugEnabled()) {
                    logger.debug("could not walk " + o.getClass().getName(), e);
                }
            }
        }
        return total;
    }

    private boolean isFollowed(Object o) {
        // Applies only to reached objects; the root is measured whatever its class.
        return !(o instanceof Class || o instanceof ClassLoader || o instanceof Thread)
                && (settings == null || !settings.isExcluded(o.getClass().getName()));
    }

    private List<Object> references(Object o) throws RuntimeException {
        List<Object> out = new ArrayList<Object>();
        Class<?> c = o.getClass();
        if (c.isArray()) {
            // A primitive array holds no references, and its contents are already part of its own
            // size.
            if (!c.getComponentType().isPrimitive()) {
                int n = Array.getLength(o);
                for (int i = 0; i < n && (window <= 0 || i < window); i++) {
                    out.add(Array.get(o, i));
                }
            }
            return out;
        }
        if (o instanceof Collection) {
            // Elements come from the public iterator, and the fields are read as well; seen keeps
            // an object reached both ways from being counted twice.
            addElements(((Collection<?>) o).iterator(), out);
        } else if (o instanceof Map) {
            Iterator<? extends Map.Entry<?, ?>> i = ((Map<?, ?>) o).entrySet().iterator();
            // The window counts entries, each giving a key and a value, so a window of 10 adds up
            // to 20 references; the entry objects themselves are not added.
            for (int n = 0; i.hasNext() && (window <= 0 || n < window); n++) {
                Map.Entry<?, ?> e = i.next();
                out.add(e.getKey());
                out.add(e.getValue());
            }
        }
        for (Field f : fields(c)) {
            try {
                out.add(f.get(o));
            } catch (IllegalAccessException e) {
                // not readable: left out
            }
        }
        return out;
    }

    private void addElements(Iterator<?> i, List<Object> out) {
        for (int n = 0; i.hasNext() && (window <= 0 || n < window); n++) {
            out.add(i.next());
        }
    }

    /** The readable reference fields of the class and its superclasses. */
    private static Field[] fields(Class<?> c) {
        Field[] fields = FIELDS.get(c);
        if (fields == null) {
            List<Field> list = new ArrayList<Field>();
            for (Class<?> k = c; k != null; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    // Static fields belong to the class and primitive fields are already inside
                    // the object's size, so neither is followed.
                    if (!Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) {
                        try {
                            f.setAccessible(true);
                            list.add(f);
                        } catch (RuntimeException e) {
                            // a closed module: its contents are reached through the collection views only
                        }
                    }
                }
            }
            fields = list.toArray(new Field[list.size()]);
            FIELDS.put(c, fields);
        }
        return fields;
    }
}
