/*
 * Immutable element of a request: name, attributes and text are set once in the constructor. The
 * attribute map is the caller's own map, so changes to it after construction show through
 * getAttributes.
 */
package com.fenvetra.ee.rest;

import java.util.Map;

/**
 * One child element of a request: its name, attributes and text.
 */
public class RestElement {
    private final String name;
    private final Map<String, String> attributes;
    private final String text;

    public RestElement(String name, Map<String, String> attributes, String text) {
        this.name = name;
        this.attributes = attributes;
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        // Joins the name with the map's own text form, so name node with attributes {id=5} prints
        // node{id=5}; the text is left out, and a null map prints as "null".
        return name + attributes;
    }
}
