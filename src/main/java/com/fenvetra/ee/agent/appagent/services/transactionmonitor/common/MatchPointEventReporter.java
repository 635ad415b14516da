/*
 * Reports the transaction match point configuration. When debug logging is on, it logs a header
 * and, for each match point, its entry point type, its enabled flag, the discovery config's
 * enabled flag and the number of custom definitions. Then, at any log level, it wraps the list in
 * a transient operation event and passes it to the debug event sender.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugTransientOperationEvent;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class MatchPointEventReporter {

    public static void reportMatchPoints(List<TransactionMatchPointConfig> matchPoints) {
        if (logger.isDebugEnabled()) {
            logger.debug(messages[0]);
            // A null list throws NullPointerException here when debug is on; with debug off it is
            // only passed into the event.
            for (TransactionMatchPointConfig matchPoint : matchPoints) {
                logger.debug(messages[2] + matchPoint.getEntryPointType().name());
                logger.debug(messages[5] + matchPoint.isEnabled());
                logger.debug(messages[3] + matchPoint.getDiscoveryConfig().isEnabled());
                logger.debug(messages[4] + matchPoint.getCustomMatchPointDefinitionsAsArrayList().size());
            }
        }
        // The event is built and sent whether or not debug logging is on.
        AgentDebugTransientOperationEvent event = new AgentDebugTransientOperationEvent(messages[1], matchPoints);
        AgentDebugEventSender.getInstance().onEvent(event);
    }

    /**
     * Static fields are set at class initialization, before any call to reportMatchPoints, even
     * though they are declared after it.
     */
    private static final Logger logger = Logger.getLogger(decode(toChars("")));

    private static final String[] messages =  {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
    };

    // Single-character strings get their first character masked before decoding.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // A one-character input is XORed with 40 here and then with 54 in decode.
            chars[0] ^= 40;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // Keys cycle as 54, 111, 116, 14, 40 by i modulo 5, rewriting the array in place.
        for (int i = 0, n = chars.length; i < n; i++) {
            char value = chars[i];
            char key;
            switch (i % 5) {
                case 0:
                    key = (char) 54;
                    break;
                case 1:
                    key = (char) 111;
                    break;
                case 2:
                    key = (char) 116;
                    break;
                case 3:
                    key = (char) 14;
                    break;
                default:
                    key = (char) 40;
                    break;
            }
            chars[i] = (char) (value ^ key);
        }
        return new String(chars).intern();
    }
}
