/*
 * The constructor captures the snapshot, its cache, and the request's URL, session id and pairs.
 * populate copies them into a request segment and finishes with the shared partial-snapshot check.
 * The pairs list is held by reference, so changes to it before populate runs show up in the
 * segment.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CacheMapUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CallGraphElement;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;

import java.util.List;

/**
 * The HTTP request of a language agent's snapshot, added to the snapshot's details: it writes the URL,
 * session and request pairs (method and response code among them) into the request segment and marks
 * the segment partial when the snapshot started after the transaction.
 */
class LocalPojoEntryPoint implements CallGraphElement {
    private final CacheMapUtil cache;
    private final PHPAgentProtobufs.Snapshot snapshot;
    private final String url;
    private final String sessionId;
    private final List<NameValuePair> pairs;

    LocalPojoEntryPoint(AgentProxyService service, CacheMapUtil cache, PHPAgentProtobufs.Snapshot snapshot, String url,
                        String sessionId, PHPAgentProtobufs.HTTPRequestData requestData, List<NameValuePair> pairs) {
        this.cache = cache;
        this.snapshot = snapshot;
        this.url = url;
        this.sessionId = sessionId;
        this.pairs = pairs;
    }

    @Override
    public void populate(RequestSegmentData segment) {
        segment.setUrl(url);
        segment.setHttpSessionID(sessionId);
        // Copies the list into a new array of the same size. pairs must be non-null, and an empty
        // list gives an empty array.
        segment.setHttpParameters(pairs.toArray(new NameValuePair[pairs.size()]));
        // Runs after the URL, session and parameters are set, so it receives the filled-in
        // segment.
        AgentProxyService.markPartialSnapshotIfDelayed(segment, cache, snapshot);
    }
}
