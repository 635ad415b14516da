/*
 * Sends one registration and diagnostic request to the controller and wraps the reply in a
 * DiscoveryResult. fetchConfiguration builds the request from the configuration channel's host,
 * port, machine and node ids. It attaches the active business transactions and the requested ids
 * when present and lets the exit call service add its diagnostics, then builds and sends the
 * batch. A failed build, a ControllerException or a null reply yields null. failureCount, reset by
 * every non-null reply, limits repeated warnings to MAX_WARNINGS. Debug listeners get the request
 * before sending and the request with its reply afterwards.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.config.ValueChangeLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.rest.controller.request.DiagnosticDataSource;
import com.fenvetra.ee.util.spi.MetricBatch;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class BusinessTransactionConfigFetcher {

    /**
     * Warnings are logged while the count before incrementing is below 5, i.e. for counts 0 to 4,
     * giving five warnings until a reset.
     */
    private static final int MAX_WARNINGS = 5;
    private final com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel configChannel;
    private final com.fenvetra.util.org.apache.log4j.Logger logger;
    private final com.fenvetra.ee.util.logging.AgentLogger eventLogger;
    private final com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallConfig3 exitCallService;
    /**
     * Count since the last non-null reply; it persists across calls on this instance.
     */
    private int failureCount = 0;

    BusinessTransactionConfigFetcher(com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallConfig3 exitCallService,
                                     IConfigurationChannel configChannel,
                                     com.fenvetra.util.org.apache.log4j.Logger logger,
                                     com.fenvetra.ee.util.logging.AgentLogger eventLogger) {
        this.exitCallService = exitCallService;
        this.configChannel = configChannel;
        this.logger = logger;
        this.eventLogger = eventLogger;
    }


   
    /**
     * random15 is optional: null or empty leaves the requested ids unset. Returns null when the
     * batch cannot be built, when sending fails or when the reply is null.
     */
    DiscoveryResult fetchConfiguration(List<BusinessTransaction> activeBusinessTransactions, long[] random15) throws com.fenvetra.ee.rest.ControllerException {
        DiagnosticDataSource diagnosticDataSource = com.fenvetra.ee.agent.appagent.kernel.ControllerClientFactory.getInstance().createRecordRequest(configChannel.getControllerHost(), configChannel.getControllerPort(), configChannel.getMachineID(), eventLogger);
        diagnosticDataSource.setNodeId(configChannel.getNodeIDString());
        // An empty list leaves the request's business transactions unset and skips the info log.
        if (!activeBusinessTransactions.isEmpty()) {
            diagnosticDataSource.setBusinessTransactions(activeBusinessTransactions);
            logger.info(strings[1] + com.fenvetra.ee.util.collections.CollectionUtils.describe(activeBusinessTransactions));
        }

        // Exit call diagnostics must be added before buildMessage, which snapshots the request.
        exitCallService.reportDiagnostics(diagnosticDataSource);

        if (random15 != null && random15.length > 0) {
            logger.info(strings[3] + com.fenvetra.ee.util.string.StringUtils.arrayToString(random15));
            diagnosticDataSource.setRequestedIds(random15);
        }

        if (AgentDebugEventSender.hasBTChannelListeners) {
            BTRegistrationDebugReporter.sendDiagnostic(diagnosticDataSource);
        }

        MetricBatch batch = diagnosticDataSource.buildMessage();
        // An error or a rejection stops the call before any network request is made.
        if (batch.hasError() || batch.isRejected()) {
            logger.error(strings[0] + batch.getErrorMessage());
            return null;
        }

        DiagnosticDataSource result = null;
        try {
            result = com.fenvetra.ee.agent.appagent.kernel.ControllerClientFactory.getInstance().sendRequest(batch, eventLogger);
            if (result != null) {
                // A non-null reply resets the count; when it reports changes and the flag is set,
                // the warning is logged and the count moves to 1.
                failureCount = 0;
            if(result.hasChanges()) {
                ValueChangeLogger.logChanges(strings[4], diagnosticDataSource, result);
                if (AgentFlags.controlFlag != 0 && failureCount++ < MAX_WARNINGS) {
                    logger.warn(strings[5]);
                }
            }
            } else {
                // Null reply, e.g. the sixth in a row finds a count of 5, so 5 < 5 fails, nothing
                // is logged and the count becomes 6.
                if (failureCount++ < MAX_WARNINGS) {
                    logger.warn(strings[5]);

                }
            }

        }
        catch (ControllerException e) {
            // A ControllerException from sendRequest is logged and turned into null rather than
            // propagated.
            logger.warn(strings[2] + e);
            return null;
        }

        if (result == null) return null;

        if (AgentDebugEventSender.hasBTChannelListeners) {
            BTRegistrationDebugReporter.sendDiagnostic(diagnosticDataSource, result, null);
        }

        // The debug report above is sent with the request, the reply and a null third argument
        // before wrapping.
        return new DiscoveryResult(result);
    }


  

    /**
     * Returns the characters unchanged; all transformation happens in decodeString.
     */
    private static char[] decodeChars(String s) {
        char[] c = s.toCharArray();
      
        return c;
    }

    /**
     * XORs each character in place with a key cycling by index mod 5, then returns the interned
     * string.
     */
    private static String decodeString(char[] c) {
        for (int i = 0, l = c.length; i < l; i++)
            switch (i % 5) {
                case 0:
                    c[i] ^= '{';
                    break;
                case 1:
                    c[i] ^= ' ';
                    break;
                case 2:
                    c[i] ^= '1';
                    break;
                case 3:
                    c[i] ^= '+';
                    break;
                default:
                    c[i] ^= 'o';
                    break;
            }
        return new String(c).intern();
    }

    private static final String strings[];

    static {
        // Six messages, built once at class load and used by index in fetchConfiguration.
        String s[] = new String[6];
        s[0] = decodeString(decodeChars(""));
        s[1] = decodeString(decodeChars(""));
        s[2] = decodeString(decodeChars(""));
        s[3] = decodeString(decodeChars(""));
        s[4] = decodeString(decodeChars(""));
        s[5] = decodeString(decodeChars(""));
        strings = s;
    }
}
