/*
 * Immutable name and value pair, set once at construction; the constructor checks neither, so both
 * may be null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** A property whose value a transaction takes at run time, by name. */
public class DynamicPropertyEntity {

    private final String name;
    private final String value;

    public DynamicPropertyEntity(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
