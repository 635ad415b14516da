/*
 * Sends one batch of metric values per reporting period and broadcasts the outcome through
 * java.util.Observable. generate builds a request with the subclass's createMetricRequest,
 * executes it, and turns the returned batch into a MetricSendResult. If the send succeeded, it
 * then asks the subclass to parse the controller's answer. Subclasses supply request creation,
 * response parsing and the hooks. This class fixes the order of the hooks: the failure or response
 * hook first, then handleSendResponse, then two observer notifications. State shared across calls
 * is limited to the final fields set by the constructor.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration;

import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.MetricsPayload;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricRegistrationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricSendResult;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinition;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.rest.controller.request.MetricRequest;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;

import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

/**
 * Registers metrics with the controller and sends their values; subclasses build the requests for their kind of
 * agent. Each reporting period, {@link #generate} sends the period's metrics and events.
 * Observers are told each {@link MetricSendResult} and {@link MetricGenerationEvents#GENERATION_COMPLETE}.
 */
public abstract class MetricGenerationService extends Observable {

    protected final AgentLogger logger;

    protected final int maximumMetricsPerBatchSend;

    protected final String sourceName;

    protected final String sourceContext;

    protected final CommonServices services;

    protected MetricGenerationService(AgentLogger logger, int maximumMetricsPerBatchSend, String name,
                                      CommonServices services) {
        this.logger = logger;
        this.maximumMetricsPerBatchSend = maximumMetricsPerBatchSend;
        this.sourceName = name;
        // sourceName and sourceContext always start out equal, both taken from the one name
        // argument.
        this.sourceContext = name;
        this.services = services;
    }

    protected abstract ControllerRequest createRegistrationRequest();

    protected abstract ControllerRequest handleRegistrationResponse(ControllerRequest request, String responseBody)
            throws ControllerException;

    protected abstract MetricRequest createMetricRequest();

    protected abstract MetricRequest createMetricRequestFor(MetricBatch metricBatch) throws ControllerException;

    protected abstract AgentType getAgentType();

    protected abstract int getReportingIntervalMs();

    protected abstract void failRegistration(List<MetricDefinition> metricDef, MetricBatch metrics)
            throws MetricRegistrationException;

    protected abstract void sendRegistrationFailedEvent(List<MetricDefinition> metricDef);

    protected abstract void sendMetricEvents(List<RawMetricIdentifier> metricDefs, Map<String, String> invalidMetrics,
                                             List<MetricDefinition> successfulMetrics, Set<String> failedMetrics);

    protected abstract void onResponseReceived(MetricRequest controllerResponse);

    protected abstract void onMetricSendFailure(MetricSendResult result);

    protected abstract void handleSendResponse(MetricSendResult metricSendResult, MetricRequest pendingRequest,
                                               MetricRequest controllerResponse);

    protected abstract boolean shouldRetry();

    /**
     * One reporting period: puts the payload's metrics and events in a metric request, sends it, reads the
     * controller's answer and tells the observers the outcome, then that the generation is complete.
     */
    public void generate(MetricsPayload payload) {
        // The metric list may be null; the count below treats null as zero values.
        List metricData = payload.getMetricData();
        MetricRequest pendingRequest = createMetricRequest();
        pendingRequest.setMetricData(metricData);
        pendingRequest.setEventData(payload.getEventData());
        MetricBatch sent = pendingRequest.execute();
        // On failure the status is the batch's summary, otherwise its status code as text. For
        // example, a successful send of 3 values with code 200 gives status "200" and count 3, and
        // a null list gives count 0.
        MetricSendResult result = new MetricSendResult(sent.hasFailed() ? sent.getSummary()
                : String.valueOf(sent.getStatusCode()), metricData == null ? 0 : metricData.size());
        // Stays null when the send failed or the answer could not be parsed, so handleSendResponse
        // must accept a null response.
        MetricRequest controllerResponse = null;
        if (sent.hasFailed()) {
            onMetricSendFailure(result);
        } else {
            try {
                // Runs only after a successful send, so the batch holds a controller answer to
                // turn into a request.
                controllerResponse = createMetricRequestFor(sent);
                onResponseReceived(controllerResponse);
            } catch (ControllerException e) {
                logger.warn("The controller's answer to the metrics cannot be read", e);
                onMetricSendFailure(result);
            }
        }
        handleSendResponse(result, pendingRequest, controllerResponse);
        // Observable.notifyObservers does nothing unless the changed flag is set, and it clears
        // the flag after notifying, so each of the two notifications needs its own setChanged.
        setChanged();
        // Observers receive the MetricSendResult first and the completion event second, so an
        // observer must tell the two apart by the argument's type.
        notifyObservers(result);
        setChanged();
        notifyObservers(MetricGenerationEvents.GENERATION_COMPLETE);
    }
}
