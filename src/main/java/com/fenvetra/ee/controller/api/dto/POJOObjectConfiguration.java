/*
 * Describes where a monitored object comes from: three flags, for a method, a constructor or a
 * static field, plus the class field and method definitions those cases use, and an identifying
 * name. Nothing here requires exactly one flag to be set, and all fields read false or null on a
 * new instance.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

public class POJOObjectConfiguration {
    private boolean method;
    private boolean constructor;
    private boolean staticField;
    /**
     * Meant to be used with staticField, while pojoMethod serves the method and constructor cases;
     * each reads null unless filled.
     */
    private ClassFieldDefinition classField;
    private POJOMethodDefinition pojoMethod;
    private String identifyingName;

    public boolean isMethod() {
        return method;
    }

    public boolean isConstructor() {
        return constructor;
    }

    public boolean isStaticField() {
        return staticField;
    }

    public ClassFieldDefinition getClassField() {
        return classField;
    }

    public POJOMethodDefinition getPojoMethod() {
        return pojoMethod;
    }

    public String getIdentifyingName() {
        return identifyingName;
    }

}
