/*
 * Decides whether a request segment must wait until every error of its request has an id, and
 * copies the names and ids of those errors into the segment's log messages. shouldDefer is the
 * usual entry point: it either asks for a wait or writes the errors at once, so a caller that gets
 * false has nothing left to record for them.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestSegmentBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionAgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggedThrowable;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Holds a snapshot segment back while an error of its request has no id from the controller yet, and writes the
 * errors of the request into the segment when it is sent.
 */
class AgentContext2 {

    /**
     * An error that still carries UNKNOWN_ID makes shouldDefer hold the segment back; lookupId
     * also returns this value for an object of any other type.
     */
    private static final long UNKNOWN_ID = -1L;
    /**
     * Errors with SUPPRESSED_ID are written only by recordErrors, never by recordExitCalls.
     */
    private static final long SUPPRESSED_ID = -3L;

    void populateSegment(RequestSegmentData segment, RequestSegmentBuilder request) {
        request.writeTo(segment);
    }

    /**
     * Returns true at the first error without an id and writes nothing; with a null error
     * collection it returns false and also writes nothing.
     */
    boolean shouldDefer(RequestSegmentData segment, TransactionAgentContext request, TransactionMonitor monitor) {
        Collection<ErrorInfo> errors = request.getRequestKey();
        if (errors == null) {
            return false;
        }
        for (ErrorInfo error : errors) {
            if (error.getErrorId() == UNKNOWN_ID) {
                return true;
            }
        }
        recordErrors(segment, errors);
        return false;
    }

    // The errors the controller knows by id
    void recordExitCalls(RequestSegmentData segment, Collection<ErrorInfo> errors) {
        addErrors(segment, errors, false);
    }

    // The errors with an id and those that were suppressed
    void recordErrors(RequestSegmentData segment, Collection<ErrorInfo> errors) {
        addErrors(segment, errors, true);
    }

    /**
     * A null argument fails both instanceof tests and so yields UNKNOWN_ID.
     */
    long lookupId(Object error) {
        if (error instanceof LoggedThrowable) {
            return ((LoggedThrowable) error).getErrorId();
        }
        if (error instanceof ErrorInfo) {
            return ((ErrorInfo) error).getErrorId();
        }
        return UNKNOWN_ID;
    }

    private void addErrors(RequestSegmentData segment, Collection<ErrorInfo> errors, boolean withSuppressed) {
        List<NameValuePair> messages = new ArrayList<NameValuePair>();
        if (segment.getLogMessages() != null) {
            messages.addAll(Arrays.asList(segment.getLogMessages()));
        }
        for (ErrorInfo error : errors) {
            long id = error.getErrorId();
            // Example: ids 5, 0, -3 and UNKNOWN_ID give 5 and -3 when withSuppressed is true, and
            // only 5 when it is false; zero never counts.
            if (id > 0L || (withSuppressed && id == SUPPRESSED_ID)) {
                messages.add(new NameValuePair(error.getName(), id));
            }
        }
        // Existing messages stay ahead of the new ones and nothing is deduplicated, so writing the
        // same errors twice lists them twice.
        segment.setLogMessages(messages.toArray(new NameValuePair[messages.size()]));
    }
}
