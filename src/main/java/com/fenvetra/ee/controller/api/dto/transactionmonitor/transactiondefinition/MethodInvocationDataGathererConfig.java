/*
 * Describes one item of data to gather from a method invocation. It holds a gatherer type string,
 * an integer position, a name and an ObjectDataTransformer.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class MethodInvocationDataGathererConfig {
    private String gathererType;
    /**
     * The setter accepts any int, including negative ones, and a new instance holds 0.
     */
    private int position;
    private String name;
    private ObjectDataTransformer objectDataTransformer;

    public String getGathererType() {
        return gathererType;
    }

    public void setGathererType(String gathererType) {
        this.gathererType = gathererType;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public ObjectDataTransformer getObjectDataTransformer() {
        return objectDataTransformer;
    }

    public void setObjectDataTransformer(ObjectDataTransformer objectDataTransformer) {
        this.objectDataTransformer = objectDataTransformer;
    }

}
