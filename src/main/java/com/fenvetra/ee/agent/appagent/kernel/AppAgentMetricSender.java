/*
 * Sends this agent's metrics to a controller by overriding the hooks of MetricGenerationService.
 * The request builders stamp each registration and per-source metric request with the machine ID
 * and node ID from the configuration channel. The response hooks log any configuration changes
 * through ValueChangeLogger and limit how often a missing response is warned about. They forward
 * debug events through AgentDebugEventSender only while it reports metric listeners. Reporting is
 * gated by isReadyToReport, and every log text comes from a static string table built when the
 * class loads.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.ValueChangeLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ReportingStateProvider;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricGenerationService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricRegistrationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricSendResult;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinition;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.Log4jDebugAdapter;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.rest.controller.request.MetricRequest;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppAgentMetricSender
    extends MetricGenerationService
    implements ReportingStateProvider
{
    /**
     * Shared by all instances. The static block below sets it and wraps it in both adapters, so
     * infoLogger and debugLogger write through this same logger.
     */
    private static final Logger logger;
    private static AgentLogger infoLogger;
    private static AgentLogger debugLogger;
    /**
     * Upper bound on how many consecutive missing-response warnings handleSendResponse emits
     * before it stays silent until a response resets failureCount.
     */
    private static final int MAX_FAILURE_WARNINGS = 5;

    /**
     * Supplies the machine ID and node ID put on registration and metric requests, and the two
     * flags that isReadyToReport checks.
     */
    private IConfigurationChannel configurationChannel;
    /**
     * Number of consecutive sends without a controller response, counted per instance;
     * handleSendResponse compares it against MAX_FAILURE_WARNINGS and zeroes it when a response
     * arrives.
     */
    private int failureCount = 0;

    /**
     * Message texts used by position: 0 prefixes the registration failure, 1 and 5 label change
     * logging, 3 is the warning text, and 2 and 4 frame the debug summary. This initializer runs
     * before the static block because static initializers execute in textual order.
     */
    private static final String[] STRINGS = {decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))};

    static
    {
        // The logger name goes through the same prepare and decode pair as the message texts.
        logger = Logger.getLogger(decode(prepare("")));
        infoLogger = new LoggerAdapter(logger);
        debugLogger = new Log4jDebugAdapter(logger);

    }

    /**
     * Everything except the configuration channel is handed straight to the superclass; only the
     * channel is kept here.
     */
    public AppAgentMetricSender(IConfigurationChannel configurationChannel, AgentLogger agentDebugLogger, int maximumMetricsPerBatchSend, String name, CommonServices services)
    {
        super(agentDebugLogger, maximumMetricsPerBatchSend, name, services);
        this.configurationChannel = configurationChannel;
    }

    @Override
    protected ControllerRequest createRegistrationRequest()
    {
        // Source name and context come from inherited fields. The node ID is not a factory
        // argument, so it is set on the result afterwards.
        ControllerRequest controllerRequest = ControllerClientFactory.getInstance()
            .createRegistrationRequest(sourceName,
                sourceContext,
                configurationChannel.getMachineID(),
                debugLogger);
        controllerRequest.setNodeId(configurationChannel.getNodeIDString());
        return controllerRequest;
    }

    @Override
    protected ControllerRequest handleRegistrationResponse(ControllerRequest request, String responseBody)
        throws ControllerException
    {
        // The previous request and the parsed response are compared only for logging. The parsed
        // response is returned whether or not it carries changes.
        ControllerRequest response = ControllerClientFactory.getInstance().parseRegistrationResponse(responseBody, infoLogger);
        if(response.hasChanges())
        {
                ValueChangeLogger.logChanges(STRINGS[1],
                                request,
                                response);
        }
        return response;
    }

    @Override
    protected MetricRequest createMetricRequest()
    {
        // Reads the shared AgentFlags.counter before building the request. When AgentFlags.toggle
        // is set, it stores counter plus one back, for example 3 becomes 4. With toggle off the
        // counter is left unchanged.
        int counter = AgentFlags.counter;
        MetricRequest response = ControllerClientFactory.getInstance()
            .createMetricRequest(sourceName,
                sourceContext,
                configurationChannel.getMachineID(),
                infoLogger);
        response.setNodeId(configurationChannel.getNodeIDString());
        if (AgentFlags.toggle)
        {
            counter++;
            AgentFlags.counter = counter;
        }
        return response;
    }

    @Override
    protected MetricRequest createMetricRequestFor(MetricBatch metricBatch)
        throws ControllerException
    {
        // Built from the batch alone; unlike the other two builders, no machine or node ID is
        // added here.
        return ControllerClientFactory.getInstance()
            .createMetricBatchRequest(metricBatch,
                infoLogger);
    }

    @Override
    protected AgentType getAgentType()
    {
        return AgentType.APP_AGENT;
    }

    @Override
    protected int getReportingIntervalMs()
    {
        // Fixed at 5000 ms, five seconds, regardless of configuration.
        return 5000;
    }

    @Override
    protected void failRegistration(List<MetricDefinition> metricDef, MetricBatch metrics)
        throws MetricRegistrationException
    {
          // Listeners are notified before the throw, so the debug event goes out even though the
          // caller only sees the exception. The message is STRINGS[0] followed by the batch
          // description.
          if (AgentDebugEventSender.hasMetricListeners)
        {
                AgentDebugEventSender.getInstance().sendMetricRegistrationFailedEvent(metricDef);
        }

        throw new MetricRegistrationException(STRINGS[0] + metrics.getDescription());
    }

    @Override
    protected void sendRegistrationFailedEvent(List<MetricDefinition> metricDef) {
            // Same listener notification as failRegistration, but without throwing.
            if (AgentDebugEventSender.hasMetricListeners) {
                    AgentDebugEventSender.getInstance().sendMetricRegistrationFailedEvent(metricDef);
            }
    }

    @Override
    protected void sendMetricEvents(List<RawMetricIdentifier> metricDefs, Map<String,String> invalidMetrics, List<MetricDefinition> successfulMetrics, Set<String> failedMetrics) {
            // The three events go out back to back, in this order, and only while listeners are
            // present.
            if (AgentDebugEventSender.hasMetricListeners) {
                    AgentDebugEventSender.getInstance().sendMetricRegistrationEvent(successfulMetrics);
                    AgentDebugEventSender.getInstance().sendInvalidMetricsEvent(failedMetrics);
                    AgentDebugEventSender.getInstance().sendRegisteredMetricsEvent(invalidMetrics,metricDefs);
            }
    }

    /**
     * Does nothing in this class; response processing happens in handleSendResponse.
     */
    @Override
    protected void onResponseReceived(MetricRequest controllerResponse) {

    }

    @Override
    protected void onMetricSendFailure(MetricSendResult result) {
            // Only forwards the failure result to debug listeners; nothing is logged here.
            if (AgentDebugEventSender.hasMetricListeners) {
                    AgentDebugEventSender.getInstance().sendMetricSendFailureEvent(result);
            }
    }

    @Override
    protected void handleSendResponse(MetricSendResult metricSendResult, MetricRequest pendingRequest, MetricRequest controllerResponse) {

         // With the limit of 5, consecutive null responses warn on counts 0 through 4, and the
         // sixth and later stay silent. Any non-null response sets the count back to zero, so
         // warnings resume after the next miss.
         if (controllerResponse != null) {
            failureCount = 0;
                 // Log the configuration changes
            if (controllerResponse.hasChanges()) {
                    ValueChangeLogger.logChanges(STRINGS[5],
                                    pendingRequest,
                                    controllerResponse);
                    // Runs right after the reset above. It warns only when the shared
                    // AgentFlags.counter is nonzero, which leaves failureCount at 1.
                    if (AgentFlags.counter != 0 && failureCount++ < MAX_FAILURE_WARNINGS) {
                        logger.warn(STRINGS[3]);
                    }
            }
         }
         else if (failureCount++ < MAX_FAILURE_WARNINGS) {
            // Warn about a missing controller response, a limited number of times
            logger.warn(STRINGS[3]);
         }
            // The send event and the debug line run on every call, whether or not a response came
            // back.
            if (AgentDebugEventSender.hasMetricListeners) {
                    AgentDebugEventSender.getInstance().sendMetricSendEvent(metricSendResult);
            }
                    if (logger.isDebugEnabled()) {
                            // When there is no response, string concatenation turns the null
                            // status into the text "null".
                            logger.debug(STRINGS[4] + metricSendResult.getSummary() + STRINGS[2] + (controllerResponse != null ? controllerResponse.getStatus() : null));
                    }
    }

    @Override
    protected boolean shouldRetry()
    {
            // Always returns true, regardless of the failure.
            return true;
    }

    @Override
    public boolean isReadyToReport()
    {
            // Reporting requires both conditions: the channel has finished initializing and has
            // not been told to stop reporting data.
            return configurationChannel.isInitialized() && ! configurationChannel.isStopReportingData();
    }

    // Constants shorter than two characters get their first character pre-masked
    private static char[] prepare(String encoded)
    {
        // Returns the characters of the input. Only a one-character input has its character XORed
        // with 0x27 first; decode then applies its own index-0 key on top. Empty and longer inputs
        // pass through unchanged.
        char[] chars = encoded.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x27;
        }
        return chars;
    }

    // Decodes an XOR-masked string constant
    private static String decode(char[] chars)
    {
        // XORs each character in place with one of five fixed keys chosen by index mod 5, so
        // indexes 0, 5, 10 share a key, as do 1, 6, 11, and so on. An empty array yields an empty
        // string.
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // intern makes equal results share one String instance.
        return new String(chars).intern();
    }

}
