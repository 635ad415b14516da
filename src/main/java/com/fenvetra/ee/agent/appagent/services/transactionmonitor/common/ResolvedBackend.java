/*
 * An immutable holder of a resolved exit call's backend name, component id and foreign flag. All
 * fields are final and set once in the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * What an exit call was resolved to: the backend's name, the id of the component it belongs to, and whether that
 * component is another application.
 */
public class ResolvedBackend {

    private final String name;
    private final String id;
    private final boolean foreign;

    public ResolvedBackend(String name, String id, boolean foreign) {
        this.name = name;
        this.id = id;
        this.foreign = foreign;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public boolean isForeign() {
        return foreign;
    }
}
