/*
 * Holds a name and value as strings, with helpers that convert between pair arrays and string
 * maps. Equality and hash code look at both strings and treat null as a value of its own.
 * Converting to an array may return one shared empty array, so callers must not write into a
 * result of length zero.
 */
package com.fenvetra.ee.controller.api.dto;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class NameValuePair implements SingularitySerializable {
    /**
     * Fixed version id, should this class be written with standard Java serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * One shared zero-length array, returned instead of allocating for null or empty input.
     */
    public static final NameValuePair[] EMPTY_NAME_VALUE_PAIR_ARRAY = new NameValuePair[0];

    private String name;
    private String value;

    public NameValuePair() {
    }

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Stores the number as its decimal text, for example 42 becomes "42".
     */
    public NameValuePair(String name, long value) {
        this(name, String.valueOf(value));
    }

    /**
     * Builds a HashMap in array order, so when a name repeats the later value wins, for example
     * [a=1, a=2] gives {a=2}. A null array gives an empty map, but a null element inside the array
     * throws NullPointerException.
     */
    public static Map<String, String> convertNameValuePairsToMap(NameValuePair[] pairs) {
        Map<String, String> map = new HashMap<String, String>();
        if (pairs != null) {
            for (NameValuePair p : pairs) {
                map.put(p.getName(), p.getValue());
            }
        }
        return map;
    }

    /**
     * Fills the array in the map's iteration order, so a HashMap gives no fixed order. A null or
     * empty map returns the shared empty array, not a new one.
     */
    public static NameValuePair[] convertMap(Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return EMPTY_NAME_VALUE_PAIR_ARRAY;
        }
        NameValuePair[] pairs = new NameValuePair[map.size()];
        int i = 0;
        for (Map.Entry<String, String> e : map.entrySet()) {
            pairs[i++] = new NameValuePair(e.getKey(), e.getValue());
        }
        return pairs;
    }

    /**
     * Copies into a TreeMap to sort by name, for example {b=2, a=1} gives [a=1, b=2]. A null name
     * in the map throws NullPointerException, since TreeMap's natural ordering cannot compare
     * null.
     */
    public static NameValuePair[] convertMapToOrderedNameValuePairs(Map<String, String> map) {
        return map == null ? EMPTY_NAME_VALUE_PAIR_ARRAY : convertMap(new TreeMap<String, String>(map));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so comparing with null returns false; subclass instances
        // can compare equal.
        if (!(o instanceof NameValuePair)) {
            return false;
        }
        NameValuePair p = (NameValuePair) o;
        return (name == null ? p.name == null : name.equals(p.name)) && (value == null ? p.value == null : value.equals(p.value));
    }

    @Override
    public int hashCode() {
        // Counts a null part as 0, for example name "a" with a null value gives 97 * 31 = 3007, so
        // pairs that are equal always hash the same.
        return (name == null ? 0 : name.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        // A null part prints as "null", for example "a=null".
        return name + "=" + value;
    }
}
