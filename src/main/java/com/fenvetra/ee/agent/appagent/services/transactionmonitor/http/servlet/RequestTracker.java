package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;

import java.util.concurrent.atomic.AtomicLong;

/** Counts the servlet requests that opened a transaction record when discovered. */
public class RequestTracker {
    private final AtomicLong trackedRequests = new AtomicLong();

    public void trackRequest(HttpRequestData request) {
        if (request != null) {
            trackedRequests.incrementAndGet();
        }
    }

    public long getTrackedCount() {
        return trackedRequests.get();
    }
}
