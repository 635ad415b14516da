/*
 * Holds what an HTTP data gatherer collected for one transaction and copies the request URI and
 * HTTP session id into a request segment. The agent context, transaction context, gatherer
 * configuration and request context are kept with the request, but writeTo reads only the request.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDataItem;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestDataGathererConfig;

/**
 * The data the HTTP data gatherer of a transaction collects from its request; {@link #EMPTY} stands for a
 * transaction without a request.
 */
public class PojoDataFormatter implements TransactionDataItem {

    /**
     * Every field is null, so writeTo on this instance leaves a segment unchanged.
     */
    public static final PojoDataFormatter EMPTY = new PojoDataFormatter(null, null, null, null, null);

    private final AgentContext agentContext;
    private final TransactionContext2 transactionContext;
    private final HTTPRequestDataGathererConfig gathererConfig;
    /**
     * The one field writeTo depends on; a null value means there is nothing to write.
     */
    private final HttpRequestData request;
    private final Object requestContext;

    public PojoDataFormatter(AgentContext agentContext, TransactionContext2 transactionContext,
                             HTTPRequestDataGathererConfig gathererConfig, HttpRequestData request, Object requestContext) {
        this.agentContext = agentContext;
        this.transactionContext = transactionContext;
        this.gathererConfig = gathererConfig;
        this.request = request;
        this.requestContext = requestContext;
    }

    // The request's URI and HTTP session, for a transaction that has a request
    public void writeTo(RequestSegmentData segment) {
        // With a null request, as in EMPTY, the segment keeps whatever URL and session id it
        // already had.
        if (request != null) {
            // Both values are passed on as the request returns them, so a null URI or session id
            // is written as null.
            segment.setUrl(request.getRequestUri());
            segment.setHttpSessionID(request.getSessionId());
        }
    }
}
