/*
 * Configures the generic AbstractMonitor for service-endpoint diagnostics. The constructor passes
 * the error resolver, the common services, a logger together with its LoggerAdapter wrapper, and
 * fixed timing values up to the superclass. The two overrides supply the event type and the
 * diagnostic record factory that AbstractMonitor declares, and every record is tagged as
 * SERVICE_ENDPOINT data. The logger name comes from decode at class load, before any instance
 * exists.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DiagnosticDataFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorBatchResolver;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class ServiceEndpointDiagnostics extends AbstractMonitor
{
    private static final Logger logger = Logger.getLogger(decode(""));

    /**
     * These are timing values in seconds that go into the superclass positionally, and because all
     * are ints, a reordered argument list would still compile while swapping their meaning.
     */
    private static final int initialIntervalSeconds = 10;
    private static final int minIntervalSeconds = 10;
    private static final int maxIntervalSeconds = 300;
    private static final int reportIntervalSeconds = 300;
    private static final int maxAgeSeconds = 900;

    public ServiceEndpointDiagnostics(ErrorBatchResolver errorBatchResolver, CommonServices commonServices)
    {
        // The literal 100 and the five interval constants are positional, so keep them in the
        // order the AbstractMonitor constructor declares its parameters.
        super(
            errorBatchResolver,
            commonServices,
            new LoggerAdapter(logger),
            logger,
            100,
            initialIntervalSeconds,
            minIntervalSeconds,
            maxIntervalSeconds,
            reportIntervalSeconds,
            maxAgeSeconds
        );
    }

    @Override
    protected EventType getEventType() {
        return EventType.AGENT_DIAGNOSTICS;
    }

    @Override
    protected ApplicationDiagnosticData createDiagnosticData(ErrorBatchResolver errorBatchResolver, String diagnosticString, String svrId, String appId, Map<String, String> detailMap)
    {
        return DiagnosticDataFactory.create(diagnosticString, svrId, appId, ApplicationDiagnosticDataType.SERVICE_ENDPOINT, detailMap);
    }

    // decodes an obfuscated string constant
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Each character's key cycles with period 5 over its index, and the string is then
            // interned so that equal results share one instance.
            switch (i % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
