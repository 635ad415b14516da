/*
 * Sends transient-operation events to a controller and polls the controller for pending
 * operations. Both controller calls follow the same path: build a ControllerRequest from the
 * configuration channel's host, port and machine ID, stamp it with a skew-adjusted local time and
 * the node ID, build a MetricBatch, and send it through the ControllerClientFactory singleton. A
 * ControllerException from sending is logged as a warning rather than thrown, while any other
 * exception reaches the caller. The configChannel field and the MESSAGES texts filled at class
 * load are the only state the methods share.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.ValueChangeLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.ClockSkewInfo;
import com.fenvetra.ee.agent.commonservices.ITransientEventReporter;
import com.fenvetra.ee.agent.commonservices.TransientEventService;
import com.fenvetra.ee.agent.commonservices.TransientOperationConfig;
import com.fenvetra.ee.agent.commonservices.TransientOperationHandler;
import com.fenvetra.ee.agent.util.AgentCollections;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.events.TransientOperation;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.TimeFormatter;
import com.fenvetra.ee.util.collections.CollectionsHolder;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * clockSkewMonitor, used by both methods, is not declared here and comes from
 * TransientEventService, which also receives the logger, config, handler map and scheduler.
 */
public class ControllerEventReporter extends TransientEventService implements ITransientEventReporter
{
    /**
     * The handler map is keyed by session type; configChannel supplies the controller address,
     * machine ID and node ID on every request.
     */
    protected ControllerEventReporter(AgentLogger logger, TransientOperationConfig config, Map<TransientOperationConstants.SESSION_TYPE, TransientOperationHandler> handlers, IConfigurationChannel configChannel, Scheduler scheduler) {
        super(logger, config, handlers, scheduler);
        this.configChannel = configChannel;
    }

    /**
     * Stamps every event with this node and a common timestamp, sends them in one batch, and
     * returns an empty list on every normal exit, whatever the controller answers.
     */
    protected List<TransientOperation> reportTransientEvents(List<TransientEventData> events, AgentLogger logger)
            throws Exception
    {
        // This is a debug-only pass that casts each event to TransientOperation, so an event of
        // another type makes the cast throw and the exception leaves the method.
        if (logger.isDebugEnabled())
        {
            Iterator iterator = events.iterator();
            while (iterator.hasNext())
            {
                AgentEventData eventData = (AgentEventData)iterator.next();

                TransientOperation operation = (TransientOperation)eventData;

                ITransientOperationResult[] results = operation.getData();

                // An operation with null data skips the per-result logging.
                if (null != results)
                {
                    for (ITransientOperationResult result : results)
                    {
                        logger.debug(MESSAGES[0] + result + "");
                        if (AgentFlags.debugEnabled) {
                            break;
                        }

                    }
                    if (!AgentFlags.debugEnabled) {
                        continue;
                    }
                }

                logger.debug(MESSAGES[5]);

                if (AgentFlags.debugEnabled) {
                    break;
                }

            }
        }

        // The request is rebuilt on each call from the channel's current values, so host or port
        // changes apply from the next report.
        ControllerRequest request = ControllerClientFactory.getInstance().createRequest(this.configChannel.getControllerHost(), this.configChannel.getControllerPort(), this.configChannel.getMachineID(), logger);

        // Shift the local time by the known clock skew to the controller
        ClockSkewInfo clockSkew = clockSkewMonitor.getSkewInfo();
        long timestamp = AgentIdentity.now();
        // With no known skew the raw local time is used; otherwise, with a skew of 250 ms and a
        // local time of 1000000, skewAhead gives 1000250 and its absence gives 999750.
        if (clockSkew.skewKnown)
        {
            if (clockSkew.skewAhead)
            {
                timestamp += clockSkew.skewMillis;
                if (AgentFlags.debugEnabled)
                    timestamp -= clockSkew.skewMillis;
            }
            else
            {
                timestamp -= clockSkew.skewMillis;
            }
        }
        // The formatted value goes on the request, and the same numeric value goes on each event
        // below, so the request and the events agree.
        request.setTimestamp(TimeFormatter.format(timestamp));
        request.setNodeId(String.valueOf(this.configChannel.getNodeID()));

        for (TransientEventData event : events)
        {
            // The caller's event objects are changed in place.
            event.setNodeId(this.configChannel.getNodeID());
            event.setTimestamp(timestamp);
            if (AgentFlags.debugEnabled) {
                break;
            }

        }

        request.setEvents(events);

        MetricBatch batch = request.buildBatch();

        // Here a batch error only produces a warning and the batch is still sent, unlike
        // fetchPendingEvents, which returns early.
        if (batch.hasError())
        {
            logger.warn(MESSAGES[2] + batch.getError());
        }

        try
        {
            ControllerRequest response = ControllerClientFactory.getInstance().send(batch, logger);

            // Value changes are logged by comparing the sent request with the response.
            if (response.hasValueChanges()) {
                ValueChangeLogger.logChanges(MESSAGES[4], request, response);
            }

            // An unsuccessful response is only logged; the events are not retried or returned.
            if (!response.isSuccessful())
            {
                logger.warn(MESSAGES[3] + response.getErrorMessage());

            }

        }
        catch (ControllerException e)
        {
            logger.warn(MESSAGES[1], e);
        }

        // An empty list tells the caller that no operations came back from reporting.
        return AgentCollections.emptyList();
    }

    /**
     * Returns the operations the controller has queued for this node, or an empty list when the
     * channel is not ready, the batch fails, the send fails or none are pending.
     */
    protected List<TransientOperation> fetchPendingEvents(AgentLogger logger)
            throws Exception
    {
        // Before the channel is initialized there is no controller address or node ID to use, so
        // no request is made.
        if (!this.configChannel.isInitialized())
        {
            return AgentCollections.emptyList();
        }

        ControllerRequest request = ControllerClientFactory.getInstance().createRequest(this.configChannel.getControllerHost(), this.configChannel.getControllerPort(), this.configChannel.getMachineID(), logger);

        // Shift the local time by the known clock skew to the controller
        ClockSkewInfo clockSkew = clockSkewMonitor.getSkewInfo();
        long timestamp = AgentIdentity.now();
        if (clockSkew.skewKnown)
        {
            if (clockSkew.skewAhead)
            {
                timestamp += clockSkew.skewMillis;
                if (AgentFlags.debugEnabled)
                    timestamp -= clockSkew.skewMillis;
            }
            else
            {
                timestamp -= clockSkew.skewMillis;
            }
        }
        request.setTimestamp(TimeFormatter.format(timestamp));
        request.setNodeId(String.valueOf(this.configChannel.getNodeID()));

        MetricBatch batch = request.buildBatch();

        // A batch that fails to build is never sent; silent errors are dropped without a warning.
        if (batch.hasError())
        {
            if (!batch.isErrorSilent())
            {
                logger.warn(MESSAGES[2] + batch.getError());
            }
            return AgentCollections.emptyList();
        }

        try
        {
            ControllerRequest response = ControllerClientFactory.getInstance().send(batch, logger);

            if (response.hasValueChanges()) {
                ValueChangeLogger.logChanges(MESSAGES[4], request, response);
            }

            // An unsuccessful response is logged and yields no operations.
            if (!response.isSuccessful())
            {
                logger.warn(MESSAGES[3] + response.getErrorMessage());
                if (!AgentFlags.debugEnabled) {
                    return AgentCollections.emptyList();
                }
            }
            // A null or empty operation list falls through to the trace message and the empty
            // return below.
            List operations = response.getOperations();
            if (operations != null)
            {
                int count = operations.size();
                if (count > 0) {
                    if (logger.isTraceEnabled())
                    {
                        logger.trace(MESSAGES[8] + count + MESSAGES[7]);
                    }

                    // Non-empty results are passed back through CollectionsHolder.copyOf rather
                    // than as the response's own list.
                    return CollectionsHolder.copyOf(operations);
                }
            }
            if (logger.isTraceEnabled())
            {
                logger.trace(MESSAGES[6]);
            }

        }
        catch (ControllerException e)
        {
            logger.warn(MESSAGES[1], e);
        }

        return AgentCollections.emptyList();
    }

    // Strings are stored XOR-masked and decoded once at class load
    private static String xorDecode(String encoded)
    {
        // Each character is XORed with one of five keys chosen by its index mod 5, so characters
        // at indices 0, 5 and 10 share a key.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 88;
                    break;
            }
            // XOR is its own inverse, so applying the same key sequence again restores the input.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded texts share one String instance.
        return new String(chars).intern();
    }

    /**
     * Set only in the constructor and read on every controller call.
     */
    private IConfigurationChannel configChannel;
    private static final String[] MESSAGES;

    static {
        // Nine slots match indices 0 to 8, which both controller methods use as log texts and
        // prefixes.
        String[] decoded = new String[9];
        decoded[0] = xorDecode("");
        decoded[1] = xorDecode("");
        decoded[2] = xorDecode("");
        decoded[3] = xorDecode("");
        decoded[4] = xorDecode("");
        decoded[5] = xorDecode("");
        decoded[6] = xorDecode("");
        decoded[7] = xorDecode("");
        decoded[8] = xorDecode("");
        MESSAGES = decoded;
    }
}
