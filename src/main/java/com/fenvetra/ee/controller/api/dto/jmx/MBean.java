/*
 * Transient operation result that describes one MBean by object name, with its attributes and
 * operations and a flag for whether attributes are present.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;

public class MBean implements ITransientOperationResult {
    private String objectName;
    /**
     * Set independently of the attributes array, so this class does not keep the flag and the
     * array in step.
     */
    private boolean attributesPresent;
    private MBeanAttribute[] attributes;
    private MBeanOperation[] operations;

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public void setAttributesPresent(boolean attributesPresent) {
        this.attributesPresent = attributesPresent;
    }

    public void setAttributes(MBeanAttribute[] attributes) {
        this.attributes = attributes;
    }

    public void setOperations(MBeanOperation[] operations) {
        this.operations = operations;
    }

}
