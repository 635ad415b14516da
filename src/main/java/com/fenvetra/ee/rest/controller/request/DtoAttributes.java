/*
 * Converts between DTOs and the string attribute maps that BaseRequest writes as XML elements: of
 * reads fields by reflection, walking each class up to Object, and fill does the reverse for
 * String and String[] fields. Both sides match attributes to fields by field name, so renaming a
 * field changes the element format. isPlain is shared with BaseRequest.addItems, which uses it to
 * choose between element text and attributes.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.ProtoField;
import com.fenvetra.ee.controller.api.dto.ProtoIgnore;
import com.fenvetra.ee.controller.api.dto.SerializedField;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the fields of a DTO as the attributes of a request element. Static fields and fields marked
 * {@link NotSerialized} or {@link ProtoIgnore} are left out, as are empty ones and those that hold other DTOs;
 * arrays and collections of plain values are joined with commas. Fields numbered with {@link SerializedField} or
 * {@link ProtoField} come first, by number, then the others in the order they are declared.
 */
final class DtoAttributes {

    private DtoAttributes() {
    }

    static Map<String, String> of(Object dto) {
        List<Field> fields = new ArrayList<Field>();
        // Superclass fields are included; a name declared in both keeps its first position and
        // takes the value of whichever comes later after sorting.
        for (Class<?> c = dto.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !f.isAnnotationPresent(NotSerialized.class)
                        && !f.isAnnotationPresent(ProtoIgnore.class)) {
                    fields.add(f);
                }
            }
        }
        // The sort is stable, so unnumbered fields, all at Integer.MAX_VALUE, keep their collected
        // order, subclass before superclass. Example: x with SerializedField 2, y unnumbered, z
        // with ProtoField 1 come out z, x, y.
        Collections.sort(fields, new Comparator<Field>() {
            public int compare(Field a, Field b) {
                return number(a) < number(b) ? -1 : number(a) == number(b) ? 0 : 1;
            }
        });
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        for (Field f : fields) {
            // Needed to read private fields.
            f.setAccessible(true);
            try {
                String value = text(f.get(dto));
                // A null text, meaning a null value, a value that is not plain, or a list holding
                // such an item, leaves the field out instead of writing it empty.
                if (value != null) {
                    attributes.put(f.getName(), value);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return attributes;
    }

    /**
     * Makes a DTO of the given type from the attributes of a request element: the reverse of {@link #of}, for the
     * fields that hold a text or a list of texts.
     */
    static <T> T fill(Class<T> type, Map<String, String> attributes) {
        try {
            // Requires a no-argument constructor; a missing or failing one is rethrown as
            // IllegalStateException.
            T dto = type.getDeclaredConstructor().newInstance();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    String value = attributes.get(f.getName());
                    // Attributes with no matching field are ignored, and fields with no attribute
                    // keep their constructor values.
                    if (value == null || Modifier.isStatic(f.getModifiers())) {
                        continue;
                    }
                    f.setAccessible(true);
                    Class<?> t = f.getType();
                    if (t == String.class) {
                        f.set(dto, value);
                    } else if (t == String[].class) {
                        // Splits on commas, the reverse of text: a,b gives {a, b} and an empty
                        // attribute gives an empty array; an item that itself held a comma comes
                        // back split in two.
                        f.set(dto, value.length() == 0 ? new String[0] : value.split(","));
                    }
                }
            }
            return dto;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int number(Field f) {
        SerializedField s = f.getAnnotation(SerializedField.class);
        ProtoField p = f.getAnnotation(ProtoField.class);
        // SerializedField wins when both annotations are present; unnumbered fields get
        // Integer.MAX_VALUE and sort last.
        return s != null ? s.value() : p != null ? p.value() : Integer.MAX_VALUE;
    }

    static boolean isPlain(Object value) {
        // Null is never plain, which addItems relies on before its own null check.
        return value instanceof CharSequence || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Enum;
    }

    private static String text(Object value) {
        if (value == null) {
            return null;
        }
        if (isPlain(value)) {
            return value.toString();
        }
        // Only collections and arrays are joined; any other object, such as a nested DTO, is left
        // out.
        List<Object> items = new ArrayList<Object>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            if (!isPlain(item)) {
                return null;
            }
            // Example: a list of 1, 2, 3 gives 1,2,3; an empty list or array gives an empty
            // string, which is still written.
            sb.append(sb.length() == 0 ? "" : ",").append(item);
        }
        return sb.toString();
    }
}
