/*
 * Names a static field by its class name and field name, both read-only and null on a new
 * instance.
 */
package com.fenvetra.ee.controller.api.dto;

public class ClassFieldDefinition {
    private String className;
    private String staticFieldName;

    public String getClassName() {
        return className;
    }

    public String getStaticFieldName() {
        return staticFieldName;
    }

}
