/*
 * Subclasses supply only the kind and the data; every alias getter delegates to getData, so
 * overriding getData changes what all of them return.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.data;

/**
 * A change of a service's configuration: its kind and its data (an XML element for {@link ServiceConfigDataTypes#XML}).
 * The services read the data under several names; all of them return {@link #getData()}.
 */
public abstract class ConfigChange {

    public abstract ServiceConfigDataTypes getType();

    public abstract Object getData();

    /**
     * Overriding one alias alone would make it differ from the others.
     */
    public Object getElement() {
        return getData();
    }

    public Object getXmlData() {
        return getData();
    }

    public Object getNewValue() {
        return getData();
    }

    public Object getValue() {
        return getData();
    }

    public Object getConfig() {
        return getData();
    }
}
