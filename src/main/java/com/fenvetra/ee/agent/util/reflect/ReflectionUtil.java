/*
 * Finds fields, methods and constructors by name through a class and its superclasses, opening
 * them with setAccessible where allowed. Every reflective failure becomes a ReflectionException2,
 * which is quiet when only a member or class is missing. Found fields and methods stay cached in
 * two concurrent maps until clearCaches empties them. The many public entry points funnel into a
 * few cores: a field read, a member read that falls back from field to method to getter, a method
 * call, a walk over successive names, and name-based tests of superclasses, interfaces and
 * annotations. Results are cast unchecked to whatever type the caller assigns them to.
 */
package com.fenvetra.ee.agent.util.reflect;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflective access to fields and methods of application classes the agent does not link against.
 * Members are looked up through the whole class hierarchy and made accessible; every failure is
 * reported as a {@link ReflectionException2}. Value-returning methods are generic in their result so a
 * caller may assign it to the type it expects.
 */
public final class ReflectionUtil {

    public static final Class[] EMPTY_TYPES = new Class[0];
    public static final Object[] EMPTY_ARGS = new Object[0];
    /**
     * These are the same array objects as the two empty arrays above.
     */
    public static final Class[] argTypes = EMPTY_TYPES;
    public static final Object[] argValues = EMPTY_ARGS;
    /**
     * One String parameter, used by invokeMethod(Method, String, String).
     */
    public static final Class[] paramTypes = {String.class};

    /**
     * Keys carry the class's identity hash as well as its name, because classes of one name may
     * come from several loaders; entries stay until clearCaches.
     */
    private static final Map<String, Field> FIELDS = new ConcurrentHashMap<String, Field>();
    /**
     * Keyed like FIELDS plus the parameter types, so each overload has its own entry.
     */
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<String, Method>();

    private ReflectionUtil() {
    }

    public static void clearCaches() {
        // Later lookups search the class hierarchy again and refill both maps.
        FIELDS.clear();
        METHODS.clear();
    }

    // ---- lookup

    private static Field findField(Class c, String name) {
        // Keyed by the class asked for, not the declaring class, so one inherited field reached
        // from two subclasses is cached twice.
        String key = c.getName() + '#' + name + '@' + System.identityHashCode(c);
        Field f = FIELDS.get(key);
        if (f != null) {
            return f;
        }
        // The nearest declaration wins and hides a same-named field further up; interfaces are
        // never visited, so constants declared only there are not found.
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                f = k.getDeclaredField(name);
                // Opened before caching, so a cache hit needs no further setAccessible call.
                makeAccessible(f);
                FIELDS.put(key, f);
                return f;
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        // A miss is not cached; each later call for that name searches again.
        return null;
    }

    /** Opens the member where the platform lets us; a public member works without it. */
    private static void makeAccessible(java.lang.reflect.AccessibleObject member) {
        try {
            // InaccessibleObjectException and SecurityException are both unchecked, so this one
            // catch covers a refusing module or security manager. A later get or invoke on a
            // non-public member then fails with IllegalAccessException, which callers wrap.
            member.setAccessible(true);
        } catch (RuntimeException e) {
            // a closed module: only public members of public classes can be used
        }
    }

    private static Field field(Class c, String name) {
        Field f = findField(c, name);
        if (f == null) {
            // A NoSuchFieldException cause makes the failure quiet and isNoSuchMember true.
            throw new ReflectionException2(new NoSuchFieldException(c.getName() + '.' + name));
        }
        return f;
    }

    private static Method lookupMethod(Class c, String name, Class[] types) {
        // Arrays.toString gives "null" for null types and "[]" for no types, so an any-parameters
        // lookup and a no-argument lookup are cached apart.
        String key = c.getName() + '#' + name + Arrays.toString(types) + '@' + System.identityHashCode(c);
        Method m = METHODS.get(key);
        if (m != null) {
            return m;
        }
        // Searches the declared methods of each class upward, whatever their visibility. With null
        // types the first method of that name wins, and getDeclaredMethods lists methods in no
        // fixed order, so which overload is found is not defined.
        for (Class k = c; k != null && m == null; k = k.getSuperclass()) {
            for (Method candidate : k.getDeclaredMethods()) {
                if (candidate.getName().equals(name)
                        && (types == null || Arrays.equals(candidate.getParameterTypes(), types))) {
                    m = candidate;
                    break;
                }
            }
        }
        // getMethod adds public methods inherited from interfaces, such as default methods, which
        // the superclass walk never sees; an any-parameters lookup has no such fallback.
        if (m == null) {
            try {
                m = types == null ? null : c.getMethod(name, types);
            } catch (NoSuchMethodException e) {
                return null;
            }
        }
        if (m != null) {
            makeAccessible(m);
            // Only hits are cached.
            METHODS.put(key, m);
        }
        return m;
    }

    private static Method method(Class c, String name, Class[] types) {
        Method m = lookupMethod(c, name, types);
        if (m == null) {
            // A NoSuchMethodException cause makes the failure quiet.
            throw new ReflectionException2(new NoSuchMethodException(c.getName() + '.' + name));
        }
        return m;
    }

    private static Class classOf(Object target) {
        if (target == null) {
            // A NullPointerException cause makes this failure non-quiet, unlike a missing member.
            throw new ReflectionException2(new NullPointerException("target"));
        }
        // A Class target stands for itself: passing Foo.class looks members up on Foo, not on
        // java.lang.Class.
        return target instanceof Class ? (Class) target : target.getClass();
    }

    // ---- fields

    @SuppressWarnings("unchecked")
    public static <T> T getFieldValue(Class c, Object target, String name) {
        try {
            // When the target is c itself, null goes to Field.get, as a static read needs;
            // otherwise the target must be an instance of c for an instance field.
            return (T) field(c, name).get(target instanceof Class && target == c ? null : target);
        } catch (IllegalAccessException e) {
            // Still possible where setAccessible was refused for a non-public field.
            throw new ReflectionException2(e);
        }
    }

    public static <T> T getFieldValue(Object target, String name) {
        // Rejected here, with the field name as message, before target.getClass() could fail.
        if (target == null) {
            throw new ReflectionException2(new NullPointerException(name));
        }
        // The lookup starts at the runtime class, so fields of a subclass are found even when the
        // caller knows only a supertype.
        return getFieldValue(target.getClass(), target, name);
    }

    /** The field's value; a failure is logged at debug level and passed on. */
    public static <T> T getFieldValue(Logger log, Object target, String name) {
        try {
            return getFieldValue(target, name);
        } catch (ReflectionException2 e) {
            // Rethrown unchanged after logging, so the caller still decides what to do.
            log.debug(e.getMessage(), e);
            throw e;
        }
    }

    public static <T> T getFieldValue(Object target, String[] names) {
        // Each name is read as a field of the previous result: for example, {"a","b"} reads
        // target.a and then its b, and a null midway yields null.
        return walk(target, Arrays.asList(names), 0);
    }

    public static <T> T getFieldValue(Object target, String name, boolean force) {
        return getFieldValue(target, name);
    }

    public static <T> T getFieldValue(Class c, Object target, String name, boolean force) {
        return getFieldValue(c, target, name);
    }

    public static <T> T getField(Object target, String name) {
        return getFieldValue(target, name);
    }

    public static <T> T getField(Object target, String name, boolean force) {
        return getFieldValue(target, name);
    }

    public static <T> T readField(Object target, String name) {
        return getFieldValue(target, name);
    }

    public static <T> T readField(Object target, String name, boolean force) {
        return getFieldValue(target, name);
    }

    public static <T> T readFieldValue(Object target, String name) {
        return getFieldValue(target, name);
    }

    public static <T> T getDeclaredFieldValue(Class c, Object target, String name) {
        return getFieldValue(c, target, name);
    }

    public static <T> T getDeclaredFieldValue(Object target, String name, boolean force) {
        return getFieldValue(target, name);
    }

    public static <T> T getMember(Class c, Object target, String name, boolean force) {
        return getFieldValue(c, target, name);
    }

    public static <T> T getValue(Class c, Object target, String name, boolean force) {
        return getFieldValue(c, target, name);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getValue(Field f, Object target) {
        try {
            // The Field may come from the caller rather than the cache, so it is opened here.
            makeAccessible(f);
            return (T) f.get(target);
        } catch (IllegalAccessException e) {
            throw new ReflectionException2(e);
        }
    }

    public static <T> T getStaticFieldValue(String className, ClassLoader loader, String name) {
        // Loaded uninitialized; reading the static field then initializes the class.
        Class c = forName(className, false, loader);
        // The field must be static: Field.get with a null object throws NullPointerException for
        // an instance field.
        return getFieldValue(c, null, name);
    }

    public static void setFieldValue(Object target, String name, Object value, boolean force) {
        try {
            // A null target fails at getClass(); a value of the wrong type makes Field.set throw
            // IllegalArgumentException.
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new ReflectionException2(e);
        }
    }

    public static void setField(Object target, String name, Object value, boolean force) {
        setFieldValue(target, name, value, force);
    }

    public static Field findMember(Object target, String name) {
        // Unlike field(), a null target or a missing field gives null instead of an exception.
        return target == null ? null : findField(target.getClass(), name);
    }

    // ---- members: a field of that name, else a method of that name or its getter

    @SuppressWarnings("unchecked")
    public static <T> T getValue(Object target, String name) {
        Class c = classOf(target);
        // A field beats a method of the same name: for example, "size" tries the field size, then
        // size(), then getSize().
        if (findField(c, name) != null) {
            return getFieldValue(c, target, name);
        }
        Method m = lookupMethod(c, name, EMPTY_TYPES);
        // An empty name skips the getter form, whose charAt(0) would fail; isX-style getters are
        // never tried.
        if (m == null && name.length() > 0) {
            m = lookupMethod(c, "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1), EMPTY_TYPES);
        }
        if (m == null) {
            // Reported as a missing field even though methods were tried too, so the failure is
            // quiet and isNoSuchMember holds.
            throw new ReflectionException2(new NoSuchFieldException(c.getName() + '.' + name));
        }
        return (T) call(m, target, EMPTY_ARGS);
    }

    public static <T> T get(Object target, String name) {
        return getValue(target, name);
    }

    /** The member's value; a failure is logged at debug level and passed on. */
    public static <T> T getMemberValue(Logger log, Object target, String name) {
        try {
            return getValue(target, name);
        } catch (ReflectionException2 e) {
            log.debug(e.getMessage(), e);
            throw e;
        }
    }

    public static <T> T getNestedValue(Object target, String[] names) {
        // Each step may be a field, a no-argument method or a getter, as getValue decides.
        return walk(target, Arrays.asList(names), 1);
    }

    public static <T> T getMemberValue(Object target, String name) {
        return getValue(target, name);
    }

    public static <T> T getProperty(Object target, String name) {
        return getValue(target, name);
    }

    public static <T> T getPropertyValue(Object target, String name) {
        return getValue(target, name);
    }

    public static <T> T readProperty(Object target, String name) {
        return getValue(target, name);
    }

    public static <T> T readProperty(Object target, String name, boolean force) {
        return getValue(target, name);
    }

    public static <T> T readValue(Object target, String name) {
        return getValue(target, name);
    }

    public static <T> T resolveProperty(Object target, String name) {
        return getValue(target, name);
    }

    /** The member's value, or null when the target has no such member and {@code quiet} is set. */
    public static <T> T findMemberValue(Object target, String name, boolean quiet) {
        try {
            return getValue(target, name);
        } catch (ReflectionException2 e) {
            // Only a missing field or method gives null; a null target, a missing class, refused
            // access or an exception from the getter is rethrown whatever quiet says. A null
            // result may also be the member's actual value.
            if (quiet && e.isNoSuchMember()) {
                return null;
            }
            throw e;
        }
    }

    // ---- chains: each name is applied to the previous result; a null stops the walk

    @SuppressWarnings("unchecked")
    private static <T> T walk(Object target, Iterable<?> names, int kind) {
        Object current = target;
        for (Object n : names) {
            // Checked before each step: a null target or a null midway returns null without error,
            // and an empty name list returns the target itself.
            if (current == null) {
                return null;
            }
            // String.valueOf lets raw lists hold any objects as names; a null element becomes the
            // name "null".
            String name = String.valueOf(n);
            // Kind 0 reads fields, kind 1 reads a field, method or getter, and any other kind
            // calls a no-argument method.
            current = kind == 0 ? getFieldValue(current, name) : kind == 1 ? getValue(current, name)
                    : invokeMethod(current, name);
        }
        return (T) current;
    }

    public static <T> T getFieldChainValue(Object target, String[] names) {
        return walk(target, Arrays.asList(names), 0);
    }

    public static <T> T getFieldPath(Object target, String[] names) {
        return walk(target, Arrays.asList(names), 0);
    }

    public static <T> T readFieldPath(Object target, String[] names) {
        return walk(target, Arrays.asList(names), 0);
    }

    public static <T> T getFieldValueByPath(Object target, String[] names) {
        return walk(target, Arrays.asList(names), 0);
    }

    public static <T> T getFieldValueByPath(Object target, List<String> names) {
        return walk(target, names, 0);
    }

    public static <T> T followChain(Object target, String[] names) {
        return walk(target, Arrays.asList(names), 1);
    }

    public static <T> T getChainValue(Object target, String[] names) {
        return walk(target, Arrays.asList(names), 1);
    }

    public static <T> T getValueChain(Object target, String[] names) {
        return walk(target, Arrays.asList(names), 1);
    }

    public static <T> T readValueChain(Object target, String[] names) {
        return walk(target, Arrays.asList(names), 1);
    }

    /** The member chain's value, or {@code defaultValue} where the chain meets a null. */
    @SuppressWarnings("unchecked")
    public static <T> T getValueByPath(Object target, String[] names, Object defaultValue) {
        Object v = walk(target, Arrays.asList(names), 1);
        // Only a null outcome is replaced, and a failing step still throws: for example, "a","b"
        // where a is null gives defaultValue.
        return (T) (v == null ? defaultValue : v);
    }

    /** A dotted chain of members, e.g. {@code a.b.c}. */
    public static <T> T getPropertyChainValue(Object target, String path) {
        // split takes a regex, hence the escaped dot; "a..b" gives an empty middle name, which
        // getValue reports as missing.
        return walk(target, Arrays.asList(path.split("\\.")), 1);
    }

    public static <T> T invokeChain(Object target, String[] names) {
        return walk(target, Arrays.asList(names), 2);
    }

    public static <T> T invokeMethodChain(Object target, String[] names) {
        return walk(target, Arrays.asList(names), 2);
    }

    public static <T> T invokePath(Object target, String[] names) {
        return walk(target, Arrays.asList(names), 2);
    }

    public static <T> T invokeGetterChain(Object target, List names) {
        return walk(target, names, 2);
    }

    public static <T> T invokeGetterChain(Object target, List names, Object status) {
        return walk(target, names, 2);
    }

    public static <T> T invokeGetterChain(Object target, String[] names) {
        return walk(target, Arrays.asList(names), 2);
    }

    /** The chain's value, recording in {@code result} whether the calls succeeded. */
    public static <T> T invokeGetterChain(Object target, String[] names, ReflectResult result) {
        try {
            // Only ReflectionException2 becomes a result: a missing first method gives null with
            // success false, but a null midway gives null with success true.
            T value = walk(target, Arrays.asList(names), 2);
            result.setSuccess(true);
            return value;
        } catch (ReflectionException2 e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return null;
        }
    }

    public static <T> T invokeGetterChain(Object target, String path) {
        // Each dotted part names a no-argument method, for example "getA.getB".
        return walk(target, Arrays.asList(path.split("\\.")), 2);
    }

    /** The value of the first of the names the target has as a member. */
    public static <T> T getFirstValue(Object target, String[] names) {
        // Any failure, not only a missing member, moves on to the next name, and only the last
        // failure is thrown. An empty array throws a quiet exception whose message is just the
        // exception's class name.
        ReflectionException2 last = null;
        for (String name : names) {
            try {
                return getValue(target, name);
            } catch (ReflectionException2 e) {
                last = e;
            }
        }
        throw last != null ? last : new ReflectionException2(new NoSuchFieldException());
    }

    // ---- methods

    private static Object call(Method m, Object target, Object[] args) {
        try {
            // The target is dropped for static methods, so a Class target or any object can call
            // them.
            return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : target, args);
        } catch (InvocationTargetException e) {
            // The method's own exception becomes the cause, with the method name as message, so
            // the quiet flag follows that cause's type.
            throw new ReflectionException2(m.getName(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new ReflectionException2(e);
        } catch (IllegalArgumentException e) {
            // Covers a wrong argument count or type, and a target that is not of the method's
            // class.
            throw new ReflectionException2(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeMethod(Class c, Object target, String name, Class[] types, Object[] args) {
        // c chooses where the lookup starts; target is used only for a non-static method.
        return (T) call(method(c, name, types), target, args);
    }

    public static <T> T invokeMethod(Object target, String name, Class[] types, Object[] args) {
        // classOf rejects a null target and lets a Class target reach its static methods.
        return invokeMethod(classOf(target), target, name, types, args);
    }

    public static <T> T invokeMethod(Object target, String name) {
        return invokeMethod(target, name, EMPTY_TYPES, EMPTY_ARGS);
    }

    public static <T> T invokeMethod(Class c, Object target, String name, Class[] types, Class[] args) {
        // The cast passes the Class array as the argument list itself, one Class object per
        // parameter.
        return invokeMethod(c, target, name, types, (Object[]) args);
    }

    public static <T> T invokeMethodOnClass(Class c, Object target, String name, Class[] types, Object[] args) {
        return invokeMethod(c, target, name, types, args);
    }

    public static <T> T invokeMethodWithTypes(Class c, Object target, String name, Class[] types, Object[] args) {
        return invokeMethod(c, target, name, types, args);
    }

    public static <T> T invokeDeclaredMethod(Class c, Object target, String name, Class[] types, Object[] args) {
        return invokeMethod(c, target, name, types, args);
    }

    public static <T> T invokeStaticMethod(Class c, Object target, String name, Class[] types, Object[] args) {
        return invokeMethod(c, target, name, types, args);
    }

    public static <T> T callStaticMethod(Class c, Object target, String name, Class[] types, Object[] args) {
        return invokeMethod(c, target, name, types, args);
    }

    public static <T> T invokeClassMethod(Class c, Object target, String name, Class[] types, Object[] args) {
        return invokeMethod(c, target, name, types, args);
    }

    public static <T> T invoke(Object target, String name, Class[] types, Object[] args) {
        return invokeMethod(target, name, types, args);
    }

    public static <T> T invokeWithArgs(Object target, String name, Class[] types, Object[] args) {
        return invokeMethod(target, name, types, args);
    }

    public static <T> T invokeMethodWithArgs(Object target, String name, Class[] types, Object[] args) {
        return invokeMethod(target, name, types, args);
    }

    public static <T> T invoke(Object target, String name) {
        return invokeMethod(target, name);
    }

    public static <T> T invoke(Object target, String name, boolean force) {
        return invokeMethod(target, name);
    }

    public static <T> T invokeOnClass(Class c, Object target, String name, boolean force) {
        return invokeMethod(c, target, name, EMPTY_TYPES, EMPTY_ARGS);
    }

    public static <T> T invokeNoArg(Object target, String name) {
        return invokeMethod(target, name);
    }

    public static <T> T invokeNoArgs(Object target, String name) {
        return invokeMethod(target, name);
    }

    public static <T> T invokeNoArgMethod(Object target, String name) {
        return invokeMethod(target, name);
    }

    public static <T> T invokeGetter(Object target, String name) {
        return invokeMethod(target, name);
    }

    public static <T> T invokeSafely(Object target, String name) {
        return invokeMethod(target, name);
    }

    public static <T> T invokeDeclaredMethod(Object target, String name) {
        return invokeMethod(target, name);
    }

    public static <T> T callMethod(Object target, String name) {
        return invokeMethod(target, name);
    }

    public static <T> T callMethod(Object target, String name, Class[] types, Object[] args) {
        return invokeMethod(target, name, types, args);
    }

    /** Calls the no-arg method, logging a failure at debug level before passing it on. */
    public static <T> T callMethod(Logger log, Object target, String name) {
        try {
            return invokeMethod(target, name);
        } catch (ReflectionException2 e) {
            log.debug(e.getMessage(), e);
            throw e;
        }
    }

    /** The no-arg method's result as a string (null stays null). */
    public static String callStringMethod(Object target, String name) {
        Object v = invokeMethod(target, name);
        // A non-null result is turned into text: for example, Integer 5 gives "5".
        return v == null ? null : v.toString();
    }

    /** Calls {@code name(String)} on the method object with the given argument. */
    public static <T> T invokeMethod(Method target, String name, String arg) {
        // The Method object is the target, so a one-String method is looked up on
        // java.lang.reflect.Method itself, not on the method's declaring class.
        return invokeMethod(target, name, paramTypes, new Object[] {arg});
    }

    /** Calls the first of the no-arg methods the target has. */
    public static <T> T invokeFirst(Object target, String[] names) {
        Class c = classOf(target);
        for (String name : names) {
            // Only existence decides, unlike getFirstValue: once a method is found, its failure is
            // thrown and later names are not tried.
            Method m = lookupMethod(c, name, EMPTY_TYPES);
            if (m != null) {
                @SuppressWarnings("unchecked")
                T result = (T) call(m, target, EMPTY_ARGS);
                return result;
            }
        }
        // The message lists every name tried, for example pkg.A.[getId, id].
        throw new ReflectionException2(new NoSuchMethodException(c.getName() + '.' + Arrays.toString(names)));
    }

    public static <T> T invokeFirstMethod(Object target, String[] names) {
        return invokeFirst(target, names);
    }

    public static <T> T invokeFirstOf(Object target, String[] names) {
        return invokeFirst(target, names);
    }

    /** Calls the no-arg method and records in {@code result} whether it succeeded. */
    public static <T> T invokeMethodWithResult(Object target, String name, ReflectResult result) {
        try {
            T value = invokeMethod(target, name);
            result.setSuccess(true);
            return value;
        } catch (ReflectionException2 e) {
            // Only ReflectionException2 is caught; its message is kept for the caller.
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return null;
        }
    }

    public static Method findMethod(Object target, String name) {
        // With null types, this finds the first method of that name with any parameters, or null
        // if there is none.
        return target == null ? null : lookupMethod(classOf(target), name, null);
    }

    /** The method of that name and parameter types (any parameters when {@code types} is null), or null. */
    public static Method findMethod(String name, Object target, Class[] types) {
        return target == null ? null : lookupMethod(classOf(target), name, types);
    }

    /** The method of the target's class named {@code className} (the target's class or a supertype). */
    public static Method getMethod(String className, String name, Object target, Class[] types) {
        // The named class is sought among the target's superclasses first, so the lookup starts at
        // that level; interfaces are not part of this walk.
        for (Class c = classOf(target); c != null; c = c.getSuperclass()) {
            if (c.getName().equals(className)) {
                return method(c, name, types);
            }
        }
        // If the class is not in the chain, it is loaded by name through the target's loader,
        // which covers interfaces and unrelated classes.
        return method(forName(className, false, classOf(target).getClassLoader()), name, types);
    }

    public static boolean hasMethod(Class c, String name) {
        // Any parameters count; a public method declared only on an interface is not seen, because
        // null types skip the getMethod fallback.
        return lookupMethod(c, name, null) != null;
    }

    // ---- classes

    public static Class loadClass(String name, boolean initialize, ClassLoader loader) throws ClassNotFoundException {
        try {
            // Wraps a LinkageError, such as a failed verification or, with initialize true, an
            // ExceptionInInitializerError; a missing class stays the checked
            // ClassNotFoundException.
            return Class.forName(name, initialize, loader);
        } catch (LinkageError e) {
            throw new ReflectionException2(name, e);
        }
    }

    /** As {@link #loadClass(String, boolean, ClassLoader)}, a missing class reported as a ReflectionException2. */
    private static Class forName(String name, boolean initialize, ClassLoader loader) {
        try {
            return loadClass(name, initialize, loader);
        } catch (ClassNotFoundException e) {
            // Here a missing class becomes a quiet ReflectionException2.
            throw new ReflectionException2(e);
        }
    }

    public static Class loadClass(String name, boolean initialize, Class near) {
        // A class from the bootstrap loader gives a null loader, which Class.forName takes to mean
        // the bootstrap loader.
        return forName(name, initialize, near.getClassLoader());
    }

    @SuppressWarnings("unchecked")
    public static <T> T newInstance(Class c) {
        try {
            // Only a no-argument constructor declared by this exact class is used, whatever its
            // visibility once opened.
            java.lang.reflect.Constructor k = c.getDeclaredConstructor();
            makeAccessible(k);
            return (T) k.newInstance();
        } catch (InvocationTargetException e) {
            // The constructor's own exception becomes the cause, with the class name as message.
            throw new ReflectionException2(c.getName(), e.getCause());
        } catch (Exception e) {
            // Also covers a missing constructor, which is quiet, and an abstract class or
            // interface, which fails with InstantiationException.
            throw new ReflectionException2(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T newInstance(Class c, Class[] types, Object[] args) {
        try {
            // The types must match the constructor's declared parameter types exactly.
            java.lang.reflect.Constructor k = c.getDeclaredConstructor(types);
            makeAccessible(k);
            return (T) k.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new ReflectionException2(c.getName(), e.getCause());
        } catch (Exception e) {
            throw new ReflectionException2(e);
        }
    }

    public static <T> T newInstance(String className, ClassLoader loader) {
        // Loaded with initialization, because an instance is about to be made.
        return newInstance(forName(className, true, loader));
    }

    public static String getClassName(Object o) {
        // A Class gives its own name, not java.lang.Class.
        return o == null ? null : o instanceof Class ? ((Class) o).getName() : o.getClass().getName();
    }

    public static String getClassKey(Class c) {
        return c.getName();
    }

    public static String getSimpleClassName(Class c) {
        String name = c.getName();
        // Cuts after the last dot and keeps the nested-class part: a.b.Outer$Inner gives
        // Outer$Inner, where getSimpleName gives Inner.
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public static String getDeclaredSimpleName(Class c) {
        return c.getSimpleName();
    }

    public static String describe(Object o) {
        return o == null ? "null" : o instanceof Class ? describeClass((Class) o) : describeClass(o.getClass());
    }

    public static String toDebugString(Object o) {
        // Object arrays print element by element, nested arrays included; primitive arrays fall
        // through to the default form below.
        if (o instanceof Object[]) {
            return Arrays.deepToString((Object[]) o);
        }
        // For example, an Integer 5 gives java.lang.Integer[5].
        return o == null ? "null" : getClassName(o) + '[' + o + ']';
    }

    public static String describeClass(Class c) {
        StringBuilder sb = new StringBuilder();
        describeClass(c, sb);
        return sb.toString();
    }

    /** The class name, its loader and its supertypes. */
    public static void describeClass(Class c, StringBuilder sb) {
        if (c == null) {
            sb.append("null");
            return;
        }
        // A bootstrap class prints loader=null.
        sb.append(c.getName()).append(" loader=").append(c.getClassLoader());
        for (Class k = c.getSuperclass(); k != null; k = k.getSuperclass()) {
            sb.append(" extends ").append(k.getName());
        }
        // Lists only the interfaces the class itself declares; those of superclasses and
        // superinterfaces are left out.
        for (Class i : c.getInterfaces()) {
            sb.append(" implements ").append(i.getName());
        }
    }

    public static void logClassInfo(Class c) {
        Logger.getLogger(ReflectionUtil.class.getName()).info(describeClass(c));
    }

    private static boolean hasSuperclass(Class c, Object match) {
        // Starts at c itself; callers that want strict superclasses pass c.getSuperclass().
        for (Class k = c; k != null; k = k.getSuperclass()) {
            if (matches(match, k.getName())) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasInterface(Class c, Object match, Set<Class> seen) {
        for (Class k = c; k != null; k = k.getSuperclass()) {
            for (Class i : k.getInterfaces()) {
                // Goes depth first through each interface's superinterfaces; seen skips an
                // interface already reached, for example Collection reached through both List and
                // Set.
                if (seen.add(i) && (matches(match, i.getName()) || hasInterface(i, match, seen))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean matches(Object match, String name) {
        // A StringMatch rule applies its own test; anything else must equal the name exactly, with
        // a null match comparing as "null".
        return match instanceof StringMatch ? ((StringMatch) match).matchString(name) : name.equals(String.valueOf(match));
    }

    public static boolean hasInterface(Class c, Object match) {
        // A null class gives false; each call starts with a fresh seen set.
        return c != null && hasInterface(c, match, new java.util.HashSet<Class>());
    }

    public static boolean implementsInterface(Class c, String name) {
        return hasInterface(c, name);
    }

    public static boolean implementsInterfaceMatching(Class c, Object match) {
        return hasInterface(c, match);
    }

    public static boolean inheritsInterfaceMatching(Class c, Object match) {
        // Interfaces the class declares itself are not counted; those of its superclasses and
        // their superinterfaces are.
        return c != null && hasInterface(c.getSuperclass(), match);
    }

    public static boolean matchesInterface(Class c, Object match) {
        return hasInterface(c, match);
    }

    public static boolean extendsClass(Class c, String name) {
        // Strict: extendsClass(String.class, "java.lang.String") is false, while
        // "java.lang.Object" gives true.
        return c != null && hasSuperclass(c.getSuperclass(), name);
    }

    public static boolean extendsClassMatching(Class c, Object match) {
        return c != null && hasSuperclass(c.getSuperclass(), match);
    }

    public static boolean matchesSuperclass(Class c, Object match) {
        return c != null && hasSuperclass(c.getSuperclass(), match);
    }

    public static boolean inheritsFromClass(Class c, String name) {
        // Includes c itself, unlike extendsClass.
        return hasSuperclass(c, name);
    }

    public static boolean isSubclassOf(Class c, String name) {
        return hasSuperclass(c, name);
    }

    public static boolean matchesClass(String name, Object target) {
        // Compares the exact class name only, with no supertypes; a Class target is compared by
        // its own name.
        return target != null && classOf(target).getName().equals(name);
    }

    /** Whether the class, a superclass or an interface it implements has that name. */
    public static boolean isInstanceOf(Class c, String name) {
        // Compares names, not loaders, so a same-named type from another loader matches; a null
        // class gives false.
        return hasSuperclass(c, name) || hasInterface(c, name);
    }

    /** Whether the target is an instance of the class of that name as its own loader sees it. */
    public static boolean isInstanceOf(String name, Object target) throws ClassNotFoundException {
        // The name is resolved through the target's own loader, uninitialized, so it is the type
        // the target actually sees; a missing class throws the checked ClassNotFoundException.
        return target != null && loadClass(name, false, target.getClass().getClassLoader()).isInstance(target);
    }

    public static boolean isSubtypeOf(Class c, String name) {
        return isInstanceOf(c, name);
    }

    public static boolean hasTypeNamed(Class c, String name) {
        return isInstanceOf(c, name);
    }

    public static boolean isInstance(Class c, Object target) {
        // False for a null class and, through Class.isInstance, for a null target.
        return c != null && c.isInstance(target);
    }

    private static Annotation annotation(Annotation[] annotations, Object match) {
        for (Annotation a : annotations) {
            // Returns the first annotation whose type name matches; getAnnotations includes class
            // annotations inherited through @Inherited.
            if (matches(match, a.annotationType().getName())) {
                return a;
            }
        }
        return null;
    }

    public static boolean hasAnnotation(Class c, String name) {
        return c != null && annotation(c.getAnnotations(), name) != null;
    }

    public static boolean hasClassAnnotation(Class c, String name) {
        return hasAnnotation(c, name);
    }

    public static boolean matchesAnnotation(Class c, Object match) {
        return c != null && annotation(c.getAnnotations(), match) != null;
    }

    /** Whether the class carries that annotation or implements that marker interface. */
    public static boolean isMarkedWith(Class c, String name) {
        // Uses name tests only, so neither type needs to be loadable from here.
        return hasAnnotation(c, name) || hasInterface(c, name);
    }

    private static <T> T attribute(Annotation a, String attribute) {
        // Attributes are no-argument methods of the annotation, so reading one is a method call;
        // no annotation gives null.
        return a == null ? null : ReflectionUtil.<T>invokeMethod(a, attribute);
    }

    /** The attribute of the first of the named annotations the class carries. */
    public static <T> T readMarkerAttribute(Class c, Set<String> annotationNames, String attribute) {
        for (Annotation a : c.getAnnotations()) {
            // When several of the named annotations are present, which one is read depends on the
            // order getAnnotations returns, and that order is not specified.
            if (annotationNames.contains(a.annotationType().getName())) {
                return attribute(a, attribute);
            }
        }
        return null;
    }

    public static <T> T getAnnotationValue(Object target, String annotationName, String attribute) {
        // A missing annotation gives null; a missing attribute throws.
        return attribute(annotation(classOf(target).getAnnotations(), annotationName), attribute);
    }

    public static <T> T getMethodAnnotationValue(Method m, String annotationName, String attribute) {
        return attribute(annotation(m.getAnnotations(), annotationName), attribute);
    }

    public static <T> T getMethodAttribute(Method m, String annotationName, String attribute) {
        return getMethodAnnotationValue(m, annotationName, attribute);
    }
}
