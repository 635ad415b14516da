/*
 * Many public aliases delegate to a few private cores. name gives the constant's declared name,
 * text gives its toString, which an enum may override, and parse does a two-pass lookup. The
 * ordinal helpers map null to -1 and hash maps null to 0, so callers can pass absent values
 * without checking. The aliases differ only in name, so a change in behaviour belongs in the core
 * method they call.
 */
package com.fenvetra.ee.util;

/**
 * Null-safe enum helpers. The two-argument forms give the name (or the string form) of the first
 * constant, or of the second when the first is null; lookups by name return null for an unknown name.
 */
public final class EnumUtil {

    private EnumUtil() {
    }

    /**
     * Falls back to dflt only when e is null. With both null the result is null, not a string.
     */
    private static String name(Enum<?> e, Enum<?> dflt) {
        Enum<?> v = e != null ? e : dflt;
        return v == null ? null : v.name();
    }

    /**
     * Same fallback as name, but through toString, so a constant that overrides toString gives
     * that text instead of its declared name.
     */
    private static String text(Enum<?> e, Enum<?> dflt) {
        Enum<?> v = e != null ? e : dflt;
        return v == null ? null : v.toString();
    }

    public static <E extends Enum<E>> String nameOf(E e, E dflt) {
        return name(e, dflt);
    }

    public static <E extends Enum<E>> String nameOrDefault(E e, E dflt) {
        return name(e, dflt);
    }

    public static <E extends Enum<E>> String toName(E e, E dflt) {
        return name(e, dflt);
    }

    public static <E extends Enum<E>> String toKey(E e, E dflt) {
        return name(e, dflt);
    }

    public static <E extends Enum<E>> String keyOf(E e, E dflt) {
        return name(e, dflt);
    }

    public static <E extends Enum<E>> String propertyKey(E e, E dflt) {
        return name(e, dflt);
    }

    public static <E extends Enum<E>> String propertyName(E e, E dflt) {
        return name(e, dflt);
    }

    public static <E extends Enum<E>> String typeName(E e, E dflt) {
        return name(e, dflt);
    }

    public static <E extends Enum<E>> String toExitPointName(E e, E dflt) {
        return name(e, dflt);
    }

    public static <E extends Enum<E>> String enumName(E e, E dflt) {
        return name(e, dflt);
    }

    public static <E extends Enum<E>> String safeName(E e, E dflt) {
        return name(e, dflt);
    }

    public static <E extends Enum<E>> String toStringOf(E e, E dflt) {
        return text(e, dflt);
    }

    public static <E extends Enum<E>> String toStringOrDefault(E e, E dflt) {
        return text(e, dflt);
    }

    public static <E extends Enum<E>> String enumToString(E e, E dflt) {
        return text(e, dflt);
    }

    public static <E extends Enum<E>> String asString(E e, E dflt) {
        return text(e, dflt);
    }

    public static <E extends Enum<E>> String labelOf(E e, E dflt) {
        return text(e, dflt);
    }

    public static <E extends Enum<E>> String typeLabelOf(E e, E dflt) {
        return text(e, dflt);
    }

    public static <E extends Enum<E>> String displayName(E e, E dflt) {
        return text(e, dflt);
    }

    public static <E extends Enum<E>> String toDisplayName(E e, E dflt) {
        return text(e, dflt);
    }

    public static <E extends Enum<E>> String format(E e, E dflt) {
        return text(e, dflt);
    }

    /**
     * A generic null fallback with no enum bound; dflt may itself be null.
     */
    public static <T> T coalesce(T value, T dflt) {
        return value != null ? value : dflt;
    }

    /** The constant of that name; failing that, the one whose name matches ignoring case; else null. */
    public static <E extends Enum<E>> E parse(Class<E> type, String name) {
        if (name == null) {
            return null;
        }
        // Surrounding blanks are ignored, so " RED " finds RED.
        String trimmed = name.trim();
        // The exact match comes first, so when two constants differ only in case, the exact one
        // wins over an earlier case-insensitive hit.
        for (E e : type.getEnumConstants()) {
            if (e.name().equals(trimmed)) {
                return e;
            }
        }
        // The second pass runs in declaration order: for constants Red and RED, the text red
        // returns Red, the one declared first.
        for (E e : type.getEnumConstants()) {
            if (e.name().equalsIgnoreCase(trimmed)) {
                return e;
            }
        }
        return null;
    }

    public static <E extends Enum<E>> E parseEnum(Class<E> type, String name) {
        return parse(type, name);
    }

    public static <E extends Enum<E>> E fromName(Class<E> type, String name) {
        return parse(type, name);
    }

    public static <E extends Enum<E>> E fromString(Class<E> type, String name) {
        return parse(type, name);
    }

    public static <E extends Enum<E>> E valueOf(Class<E> type, String name) {
        return parse(type, name);
    }

    public static int count(Class<? extends Enum<?>> type) {
        // The number of declared constants, which is one more than the highest ordinal.
        return type.getEnumConstants().length;
    }

    public static int sizeOf(Class<? extends Enum<?>> type) {
        return type.getEnumConstants().length;
    }

    public static int indexOf(Enum<?> e) {
        // -1 marks null and lies below every valid ordinal, since ordinals start at 0.
        return e == null ? -1 : e.ordinal();
    }

    public static int ordinal(Enum<?> e) {
        return e == null ? -1 : e.ordinal();
    }

    public static int toIndex(Enum<?> e) {
        return e == null ? -1 : e.ordinal();
    }

    /** A hash of the constant's name, the same in every JVM; 0 for null. */
    public static int hash(Enum<?> e) {
        // String.hashCode is fixed by its specification, unlike the identity-based Enum.hashCode,
        // so the value can be compared across runs.
        return e == null ? 0 : e.name().hashCode();
    }

    public static int hashOf(Enum<?> e) {
        return hash(e);
    }

    public static int hashCodeOf(Enum<?> e) {
        return hash(e);
    }
}
