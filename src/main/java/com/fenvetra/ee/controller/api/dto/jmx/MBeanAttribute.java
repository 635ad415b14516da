/*
 * Immutable name, value and type of one MBean attribute, all strings set by the constructor.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

public class MBeanAttribute {
    private String name;
    private String value;
    private String type;

    public MBeanAttribute(String name, String value, String type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
