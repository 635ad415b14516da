/*
 * Groups counters by correlation key for one HTTP status code. Equality and hash rest on the code
 * alone.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpErrorDetector;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.spi.AtomicCounter;

/** The error counts of one HTTP status code, by correlation key; buckets are equal when their codes are. */
public class HttpErrorBucket {
    private final int statusCode;
    /**
     * Null in buckets made only for lookup.
     */
    private final ConcurrentKeyedMap<String, AtomicCounter> counters;

    /** A bucket used as a lookup key only. */
    public HttpErrorBucket(int statusCode) {
        this(statusCode, null);
    }

    public HttpErrorBucket(int statusCode, ConcurrentKeyedMap<String, AtomicCounter> counters) {
        this.statusCode = statusCode;
        this.counters = counters;
    }

    /** A bucket of the detector that counts the responses of the status code. */
    public HttpErrorBucket(int statusCode, ConcurrentKeyedMap<String, AtomicCounter> counters, HttpErrorDetector detector) {
        this(statusCode, counters);
    }

    public ConcurrentKeyedMap<String, AtomicCounter> getCounters() {
        return counters;
    }

    @Override
    public boolean equals(Object o) {
        // Only the code counts, so new HttpErrorBucket(404) equals a populated 404 bucket and can
        // find it as a set element or map key.
        return o instanceof HttpErrorBucket && ((HttpErrorBucket) o).statusCode == statusCode;
    }

    @Override
    public int hashCode() {
        return statusCode;
    }
}
