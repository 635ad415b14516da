/*
 * Replaces the no-op applyTimestamp: every request gets the registry's counter value as its
 * timestamp, while resolving stays abstract for subclasses.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.rest.controller.request.RestRequest;

/** A resolver whose configuration carries a timestamp: requests are stamped with the registry's. */
public abstract class TimestampedExitCallResolver extends ExitCallResolverBase {

    protected TimestampedExitCallResolver(ExitCallRegistry registry) {
        super(registry);
    }

    @Override
    public void applyTimestamp(RestRequest request) {
        request.setTimestamp(registry.getCounter());
    }
}
