/*
 * Returns only the fields the class itself declares, not inherited ones. Each is made accessible
 * so private fields can be read, and the list is new on every call.
 */
package com.fenvetra.ee.util.javaspecific;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class ReflectionHelper {

    private ReflectionHelper() {
    }

    /** The fields the class declares, made accessible. */
    public static List<Field> getFields(Class<?> c) {
        List<Field> fields = new ArrayList<Field>();
        for (Field f : c.getDeclaredFields()) {
            f.setAccessible(true);
            fields.add(f);
        }
        return fields;
    }
}
