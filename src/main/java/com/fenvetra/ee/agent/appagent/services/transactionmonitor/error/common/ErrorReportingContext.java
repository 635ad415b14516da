/*
 * Holds the HTTP error detector the error event processor reads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpErrorDetector;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * What the error event processor reports through; of it the processor reads only the detector of the HTTP errors
 * of requests.
 */
class ErrorReportingContext {

    private final HttpErrorDetector requestTracker;

    ErrorReportingContext(ErrorEventProcessor processor, Logger logger, CommonServices services, Scheduler scheduler,
                          HttpErrorDetector requestTracker) {
        this.requestTracker = requestTracker;
    }

    /** The detector whose status code rules the HTTP error counts follow. */
    HttpErrorDetector getConfiguration() {
        // Returns the detector given to the constructor, or null if null was passed.
        return requestTracker;
    }
}
