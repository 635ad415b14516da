/*
 * Sends a metrics payload to the controller as a session request and reads the controller's reply.
 * report checks the payload and the configuration channel, then builds a request from the
 * channel's host, port, machine ID and node ID plus the payload's metric, snapshot, event and
 * stats data. It hands that request to processResponse, which executes it and parses the reply
 * through the shared request factory. The boolean result is false only when the channel is not
 * initialised or the send failed or timed out. retryCount is kept across calls and reset whenever
 * a reply parses into a request.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.ValueChangeLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.MetricsPayload;
import com.fenvetra.ee.agent.commonservices.MetricsReporter;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugEventsEvent;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.rest.controller.request.SessionRequest;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ConfigAwareReporter implements MetricsReporter {
    /**
     * Supplies the connection details and node identity; it must report itself initialised before
     * report will send anything.
     */
    private IConfigurationChannel configChannel;
    /**
     * Counts passes through the warning branch in processResponse; set back to zero each time a
     * reply parses into a non-null request.
     */
    private int retryCount = 0;
    private static final String[] MESSAGES = new String[]{decodeString(decodeCharBytes("")), decodeString(decodeCharBytes("")), decodeString(decodeCharBytes("")), decodeString(decodeCharBytes("")), decodeString(decodeCharBytes("")), decodeString(decodeCharBytes("")), decodeString(decodeCharBytes("")), decodeString(decodeCharBytes("")), decodeString(decodeCharBytes("")), decodeString(decodeCharBytes("")), decodeString(decodeCharBytes(""))};
    private static final Logger LOGGER = Logger.getLogger(decodeString(decodeCharBytes("")));
    private static final int MAX_RETRIES = 5;

    public ConfigAwareReporter(IConfigurationChannel channel) {
        configChannel = channel;
    }

    /**
     * An empty payload returns true with no network call, so the caller treats it as done. An
     * uninitialised channel returns false, so the payload is not counted as sent.
     */
    @Override
    public boolean report(MetricsPayload payload) {
        if (!payload.hasData()) {
            return true;
        }
        if (!configChannel.isInitialized()) {
            return false;
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(MESSAGES[1] + configChannel.getControllerHost() + MESSAGES[0] + MESSAGES[3] + configChannel.getControllerPort() + "");
        }
        // One adapter is made per call and shared by the outgoing request and the parsing of its
        // reply in processResponse.
        LoggerAdapter loggerAdapter = new LoggerAdapter(LOGGER);
        // The debug event fires before the request is built, so listeners see the payload even
        // when the send later fails.
        if (AgentDebugEventSender.hasEventListeners) {
            AgentDebugEventSender.getInstance().onEvent(new AgentDebugEventsEvent(MESSAGES[2], payload));
        }
        SessionRequest request = ControllerClientFactory.getRequestFactory().createSessionRequest(configChannel.getControllerHost(), configChannel.getControllerPort(), configChannel.getMachineID(), loggerAdapter);
        request.setMetricData(payload.getMetricData());
        request.setNodeId(configChannel.getNodeIDString());
        request.setSnapshotData(payload.getSnapshotData());
        request.setEventData(payload.getEventData());
        request.setStatsData(payload.getStatsData());
        return processResponse(request, payload, loggerAdapter);
    }

    /**
     * Returns false only when the send failed or timed out; every later outcome, a parse error
     * included, returns true. The raw-data flag is read once at entry so a single call follows one
     * consistent path.
     */
    private boolean processResponse(SessionRequest request, MetricsPayload payload, AgentLogger agentLogger) {
        boolean SHOW_RAW_DATA = AgentFlags.showRawData;
        MetricBatch response = request.execute();
        if (response.hasFailed() || response.isTimedOut()) {
            // A silent failure still returns false but writes no warning.
            if (!response.isSilent()) {
                LOGGER.warn(MESSAGES[7] + response.getErrorText());
            }
            return false;
        }
        try {
            // The factory returns null when it cannot build a request from the reply; that case
            // goes straight to the retry warning below.
            SessionRequest responseRequest = ControllerClientFactory.getRequestFactory().createSessionRequestFromNode(response, agentLogger);
            if (responseRequest != null) {
                retryCount = 0;
                if (responseRequest.hasChanges()) {
                    ValueChangeLogger.logRequestInfoChange(MESSAGES[5], request, responseRequest);
                }
                if (!responseRequest.isSuccess()) {
                    LOGGER.warn(MESSAGES[6] + responseRequest.getErrorMessage());
                    LOGGER.warn(MESSAGES[4] + payload.toString());
                    // When the controller reports failure, its error and the whole payload are
                    // logged, and the call ends here unless raw-data display is on.
                    if (!SHOW_RAW_DATA) return true;
                }
                if (!LOGGER.isDebugEnabled()) return true;
                LOGGER.debug(MESSAGES[8] + payload.getMetricData() + "");
                // With raw-data display on, a parsed reply logs its debug line and then falls
                // through to the retry warning.
                if (!SHOW_RAW_DATA) return true;
            }
            // The post-increment compares the old count, so the warning is written for counts 0 to
            // 4, five times in a row, then stays quiet until a parsed reply resets the count.
            if (retryCount++ < MAX_RETRIES) {
                LOGGER.warn(MESSAGES[10]);
            }
        } catch (ControllerException e) {
            LOGGER.warn(MESSAGES[9] + e);
            LOGGER.warn(MESSAGES[4] + payload.toString());
        }
        return true;
    }

    @Override
    public boolean isEnabled() {
        return configChannel.isInitializedAndAgentEnabled();
    }

    /**
     * First step of decoding an obfuscated string literal.
     */
    private static char[] decodeCharBytes(String encoded) {
        // toCharArray gives a new array, so decodeString can change it in place. Only a one-char
        // input is XORed here first; any other length passes through unchanged.
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x46;
        }
        return chars;
    }

    /**
     * Second step of decoding an obfuscated string literal.
     */
    private static String decodeString(char[] chars) {
        // Each char is XORed with a key picked by its index mod 5, so the keys repeat every five
        // chars; for example, index 7 uses the case 2 key. The result is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 70;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
