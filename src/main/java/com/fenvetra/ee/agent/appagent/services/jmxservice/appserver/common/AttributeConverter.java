/*
 * Bundles static helpers for one MBean server. getAttribute reads a plain attribute, and
 * getCompositeAttribute reads the part before the first dot and looks up the rest as a key of the
 * composite value. convertValue turns text into the declared type of a named attribute, and
 * collectValues walks composite and array values recursively into a flat list. The shared
 * threshold is static and volatile, so a change applies to every later call on any thread.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.controller.api.dto.jmx.MBeanAttribute;

import java.lang.reflect.Array;
import java.util.List;

import javax.management.AttributeNotFoundException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

/**
 * Reads MBean attribute values (a composite one as "attribute.key"), converts a value given as text to an
 * attribute's type, and flattens a value into the attributes shown to the controller, at most {@link #threshold}
 * of them for one attribute.
 */
public class AttributeConverter {

    public static final int DEFAULT_THRESHOLD = 100;

    public static volatile int threshold = DEFAULT_THRESHOLD;

    public static boolean isCompositeAttribute(MBeanServer server, String attributeName, ObjectName name) {
        // A dot at index 0 does not count, so ".x" is plain while "a.b" is composite.
        return attributeName.indexOf('.') > 0;
    }

    public static Object getCompositeAttribute(MBeanServer server, String attributeName, ObjectName name) throws JMException {
        // Only the first dot splits: "Usage.used" reads Usage and takes the key used, while
        // "a.b.c" takes the key b.c. A name without a dot makes substring throw, so check
        // isCompositeAttribute first.
        int dot = attributeName.indexOf('.');
        Object value = server.getAttribute(name, attributeName.substring(0, dot));
        if (!(value instanceof CompositeData)) {
            throw new AttributeNotFoundException(attributeName);
        }
        return ((CompositeData) value).get(attributeName.substring(dot + 1));
    }

    public static Object getAttribute(MBeanServer server, String attributeName, ObjectName name) throws JMException {
        return server.getAttribute(name, attributeName);
    }

    /**
     * Converts the text to the type the MBean declares for the attribute.
     */
    public static Object convertValue(String attributeName, String value, ObjectName name, MBeanServer server) throws JMException {
        // Only an exact attribute name matches, so a composite name such as "a.b" ends in
        // AttributeNotFoundException.
        for (MBeanAttributeInfo info : server.getMBeanInfo(name).getAttributes()) {
            if (info.getName().equals(attributeName)) {
                return convert(info.getType(), value);
            }
        }
        throw new AttributeNotFoundException(attributeName);
    }

    /**
     * Converts the text to the primitive or boxed type named; any other type gets the text itself.
     */
    public static Object convert(String type, String value) {
        // Types arrive as MBeanAttributeInfo gives them, either a primitive name or a class name.
        // Malformed numeric text throws NumberFormatException.
        if (type.equals("int") || type.equals(Integer.class.getName())) {
            return Integer.valueOf(value);
        } else if (type.equals("long") || type.equals(Long.class.getName())) {
            return Long.valueOf(value);
        } else if (type.equals("short") || type.equals(Short.class.getName())) {
            return Short.valueOf(value);
        } else if (type.equals("byte") || type.equals(Byte.class.getName())) {
            return Byte.valueOf(value);
        } else if (type.equals("double") || type.equals(Double.class.getName())) {
            return Double.valueOf(value);
        } else if (type.equals("float") || type.equals(Float.class.getName())) {
            return Float.valueOf(value);
        } else if (type.equals("boolean") || type.equals(Boolean.class.getName())) {
            // Boolean.valueOf never throws: any text other than "true", in any case, gives false.
            return Boolean.valueOf(value);
        }
        return value;
    }

    /**
     * Adds the value under the name; the keys of a composite value and the elements of an array are added one by one.
     */
    public static void collectValues(String name, Object value, List<MBeanAttribute> values, MBeanAttributeInfo info) {
        // The limit counts everything already in the list, not just this attribute's entries. With
        // a threshold of 100 and an empty list, a 150-element array adds [0] to [99] and skips the
        // rest.
        if (values.size() >= threshold) {
            return;
        }
        if (value instanceof CompositeData) {
            CompositeData data = (CompositeData) value;
            for (String key : data.getCompositeType().keySet()) {
                collectValues(name + "." + key, data.get(key), values, info);
            }
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0, size = Array.getLength(value); i < size; i++) {
                collectValues(name + "[" + i + "]", Array.get(value, i), values, info);
            }
        } else {
            // Every flattened entry carries the top attribute's declared type, and a null value is
            // stored as the text "null".
            values.add(new MBeanAttribute(name, String.valueOf(value), info.getType()));
        }
    }
}
