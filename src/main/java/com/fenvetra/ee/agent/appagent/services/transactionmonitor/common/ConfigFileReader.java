/*
 * Binds an XML document onto a ConfigSet by reflection: each non-static, non-final field of the
 * target and its superclasses is looked up by its own name in the current element, converted, and
 * set when found. Arrays and typed lists gather every child element of that name, and nested
 * objects are built through their no-argument constructor and bound recursively. Any failure while
 * parsing or binding discards the partial result in favour of a fresh empty set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.w3c.dom.Element;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a configuration file of activity producers and consumers into a {@link ConfigSet}. The file is an XML
 * document whose elements and attributes bear the names of the fields they fill: a plain value is an attribute or
 * the text of a child element, another object a child element, an array or list the child elements of that name.
 * A file that cannot be read gives an empty set.
 */
final class ConfigFileReader {

    private static final Logger logger = Logger.getLogger(ConfigFileReader.class.getName());

    private ConfigFileReader() {
    }

    /**
     * A missing or unreadable file gives an empty set instead of an error.
     */
    static ConfigSet read(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            return read(in, path);
        } catch (IOException e) {
            logger.error("cannot read " + path, e);
            return new ConfigSet();
        } finally {
            close(in);
        }
    }

    /** Reads the document of the stream, which it closes; the source names it in the log. */
    static ConfigSet read(InputStream in, String source) {
        ConfigSet configSet = new ConfigSet();
        try {
            // Any exception, whether from parsing, a bad number or enum name, or reflection, drops
            // every field already bound, because a fresh set is returned.
            bind(configSet, XmlUtil.parse(in).getDocumentElement());
        } catch (Exception e) {
            logger.error("cannot read " + source, e);
            return new ConfigSet();
        } finally {
            close(in);
        }
        return configSet;
    }

    private static void bind(Object target, Element element) throws Exception {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // A field must be neither static nor final to take a value from the file.
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) != 0) {
                    continue;
                }
                Object value = valueOf(field.getType(), field.getGenericType(), field.getName(), element);
                // Null means nothing was found, and the field keeps its constructor value.
                if (value != null) {
                    field.setAccessible(true);
                    field.set(target, value);
                }
            }
        }
    }

    /**
     * The order is array, List, attribute, then child element; for a scalar, an attribute wins
     * over a child element of the same name.
     */
    private static Object valueOf(Class<?> type, Type genericType, String name, Element element) throws Exception {
        if (type.isArray()) {
            List<Object> items = items(type.getComponentType(), type.getComponentType(), name, element);
            if (items == null) {
                return null;
            }
            // Items that could not be built were dropped, so three children of which one fails
            // give an array of length two.
            Object array = Array.newInstance(type.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, items.get(i));
            }
            return array;
        }
        if (List.class.isAssignableFrom(type)) {
            // A raw List has no element type to build items from, so the field is left unset.
            if (!(genericType instanceof ParameterizedType)) {
                return null;
            }
            Type itemType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
            return itemType instanceof Class ? items((Class<?>) itemType, itemType, name, element) : null;
        }
        if (element.hasAttribute(name)) {
            return plain(type, element.getAttribute(name));
        }
        Element child = XmlUtil.getChildElement(element, name);
        return child == null ? null : item(type, child);
    }

    private static List<Object> items(Class<?> type, Type genericType, String name, Element element) throws Exception {
        // No children of the name gives null, which leaves the field at its default rather than
        // empty.
        List<Element> children = XmlUtil.getChildElements(element, name);
        if (children.isEmpty()) {
            return null;
        }
        List<Object> items = new ArrayList<Object>(children.size());
        for (Element child : children) {
            Object item = item(type, child);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    private static Object item(Class<?> type, Element element) throws Exception {
        Object value = plain(type, element.getTextContent().trim());
        // Plain, interface, abstract and java.* types are never instantiated; for them the
        // converted text, possibly null, is the result.
        if (value != null || isPlain(type) || type.isInterface() || Modifier.isAbstract(type.getModifiers())
                || type.getName().startsWith("java.")) {
            return value;
        }
        Constructor<?> constructor;
        try {
            // Without a no-argument constructor the item is skipped, or the field is left unset,
            // instead of failing the read.
            constructor = type.getDeclaredConstructor();
        } catch (NoSuchMethodException e) {
            return null;
        }
        constructor.setAccessible(true);
        Object object = constructor.newInstance();
        // The new object is bound from its own element, so one configurations element becomes one
        // ActivityProducerConsumerConfiguration.
        bind(object, element);
        return object;
    }

    private static boolean isPlain(Class<?> type) {
        // Short, float, byte and char are primitive and so count as plain, but plain() has no
        // conversion for them, so such fields stay at their default.
        return type.isPrimitive() || type == String.class || type == Boolean.class || type == Integer.class
                || type == Long.class || type == Double.class || type.isEnum();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object plain(Class<?> type, String text) {
        if (type == String.class) {
            return text;
        }
        if (type == boolean.class || type == Boolean.class) {
            // Gives true only for "true" in any case; anything else, empty included, is false.
            return Boolean.valueOf(text);
        }
        // Comes after String and boolean, so those still take empty text while the other types get
        // null.
        if (text.length() == 0) {
            return null;
        }
        if (type == int.class || type == Integer.class) {
            // A malformed number throws NumberFormatException and an unknown enum name throws
            // IllegalArgumentException, either of which turns the whole read into an empty set.
            return Integer.valueOf(text);
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(text);
        }
        if (type == double.class || type == Double.class) {
            return Double.valueOf(text);
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, text);
        }
        return null;
    }

    private static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
