/*
 * Describes a transformation by a type string, with a field name, a list of getter method names
 * and a user-defined name.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class ObjectDataTransformer {
    private String transformerType;
    private String fieldName;
    private String[] objectStateGetterMethods;
    private String userDefinedName;

    public ObjectDataTransformer() {
    }

    /**
     * Sets only the type and the getter list. fieldName and userDefinedName stay null, and no
     * setter exists to change them.
     */
    public ObjectDataTransformer(String transformerType, String[] objectStateGetterMethods) {
        this.transformerType = transformerType;
        this.objectStateGetterMethods = objectStateGetterMethods;
    }

    public String getTransformerType() {
        return transformerType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String[] getObjectStateGetterMethods() {
        return objectStateGetterMethods;
    }

    public String getUserDefinedName() {
        return userDefinedName;
    }

}
