/*
 * Publishes business-transaction registration diagnostics as agent debug events. Both
 * sendDiagnostic overloads funnel into sendRegistrationEvent. It logs the request at debug level,
 * builds an AgentDebugBTRegistrationEvent named by a table entry, attaches the optional payload
 * and diagnostic list, and hands the event to the AgentDebugEventSender singleton.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugBTRegistrationEvent;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.rest.controller.request.DiagnosticDataSource;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BTRegistrationDebugReporter
{
    private static final Logger LOGGER;
    /**
     * Entries 0 and 1 name the events of the two overloads; entries 2 and 3 surround the request
     * in the debug log line.
     */
    private static final String[] strings = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

    static {
        LOGGER = Logger.getLogger(decode(toChars("")));
    }

    /**
     * Request-only report: the event gets no payload and no diagnostic list.
     */
    static void sendDiagnostic(DiagnosticDataSource data) {
        sendRegistrationEvent(data, null, strings[0], null);
    }

    /**
     * The arguments are reordered on the way down: requestEntity becomes the event's main value
     * and message becomes its request payload.
     */
    static void sendDiagnostic(DiagnosticDataSource message, DiagnosticDataSource requestEntity, List<ApplicationDiagnosticData> diagnosticDataList)
    {
        sendRegistrationEvent(requestEntity, message, strings[1], diagnosticDataList);
    }

    private static void sendRegistrationEvent(DiagnosticDataSource requestEntity, DiagnosticDataSource message, String eventName, List<ApplicationDiagnosticData> diagnosticDataList) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(strings[2] + requestEntity + strings[3]);
        }
        
        // requestEntity is dereferenced unconditionally, so it must be non-null in both overloads;
        // message and diagnosticDataList are simply skipped when null.
        AgentDebugBTRegistrationEvent debugEvent = new AgentDebugBTRegistrationEvent(eventName, requestEntity.getValueString());
        
        if (message != null)
        {
            debugEvent.setRequestPayload(message.getValueString());
        }
        
        if (diagnosticDataList != null)
        {
            // The event receives a new ArrayList filled from diagnosticDataList, not the caller's
            // list instance.
            List applicationDiagnosticDataList = new ArrayList();
            CollectionUtil.addAll((Collection) applicationDiagnosticDataList, (Collection) diagnosticDataList);
            debugEvent.setApplicationDiagnosticDatas(applicationDiagnosticDataList);
        }

        AgentDebugEventSender.getInstance().onEvent(debugEvent);
    }

    // Turns an encoded literal into its characters, pre-masking single-character literals.
    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x71;
        }
        return chars;
    }

    // Decodes the characters with a five-byte repeating XOR key.
    private static String decode(char[] chars) {
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 81;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
