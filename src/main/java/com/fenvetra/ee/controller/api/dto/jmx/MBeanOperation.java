/*
 * Describes one MBean operation. The constructor fixes the name and description, and setters fill
 * in the return type and the parameter list afterwards.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

public class MBeanOperation {
    /**
     * Null until setReturnType is called.
     */
    private String returnType;
    private MBeanOperationParameter[] parameters;
    private String name;
    private String description;

    public MBeanOperation(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public void setParameters(MBeanOperationParameter[] parameters) {
        this.parameters = parameters;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

}
