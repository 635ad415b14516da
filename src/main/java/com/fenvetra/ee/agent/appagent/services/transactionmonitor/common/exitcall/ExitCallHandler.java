package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.rest.controller.request.RestRequest;

/**
 * Takes one kind of the controller's answer about exit calls; the dispatcher hands each configuration request to the
 * first handler it applies to.
 */
public interface ExitCallHandler
{
    String getName();

    /** Stamps the request with the time of the configuration this handler last took. */
    void applyTimestamp(RestRequest request);

    boolean isApplicable(RestRequest request);

    void initFromConfig(RestRequest request);
}
