/*
 * Holds a tagged property's numeric id and name, and can be configured through BciConfigurable.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciConfigurable;

/** The configuration a binding carries for one tagged property: its id and its name. */
public class PathTagger implements BciConfigurable {
    /**
     * Protected so subclasses can read these fields directly; both are set once, in the
     * constructor.
     */
    protected final long propertyId;
    protected final String propertyName;

    public PathTagger(long propertyId, String propertyName) {
        this.propertyId = propertyId;
        this.propertyName = propertyName;
    }
}
