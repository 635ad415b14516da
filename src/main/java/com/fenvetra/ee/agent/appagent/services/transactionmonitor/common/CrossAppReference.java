/*
 * Describes an exit call that resolved to another application, storing the application id as the
 * descriptor's name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.ComponentKey;

/** An exit call resolved to another application: named by the application's id, keyed by the call's component. */
public class CrossAppReference extends ExitPointDescriptor {

    public CrossAppReference(String applicationId, ComponentKey callKey) {
        super(callKey);
        this.name = applicationId;
    }

    @Override
    public boolean isEnabled() {
        // Enabled only while the inherited key is non-null, whatever the name.
        return key != null;
    }
}
