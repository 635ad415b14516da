package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpErrorDetector;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * What the error event processor reports through: its log, the agent's event services, its scheduler and the
 * detector of the HTTP errors of requests.
 */
class ErrorReportingContext {

    private final ErrorEventProcessor processor;
    private final Logger logger;
    private final CommonServices services;
    private final Scheduler scheduler;
    private final HttpErrorDetector requestTracker;

    ErrorReportingContext(ErrorEventProcessor processor, Logger logger, CommonServices services, Scheduler scheduler,
                          HttpErrorDetector requestTracker) {
        this.processor = processor;
        this.logger = logger;
        this.services = services;
        this.scheduler = scheduler;
        this.requestTracker = requestTracker;
    }

    ErrorEventProcessor getProcessor() {
        return processor;
    }

    Logger getLogger() {
        return logger;
    }

    CommonServices getServices() {
        return services;
    }

    Scheduler getScheduler() {
        return scheduler;
    }

    /** The detector whose status code rules the HTTP error counts follow. */
    HttpErrorDetector getConfiguration() {
        return requestTracker;
    }
}
