/*
 * Reads the correlation key by reflection, so the bus classes are never referenced at compile
 * time. The path goes from the event, to its message, to that message's inbound property.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/** Reads the correlation key a message of the service bus arrived with: the inbound property of the correlation header. */
public final class MuleCorrelationUtil {
    /**
     * The parameter types for the one-String lookup of getInboundProperty.
     */
    private static final Class[] STRING_PARAM = {String.class};

    private MuleCorrelationUtil() {
    }

    /** The correlation key of the event's message, or null when it carries none. */
    public static String extractCorrelationKey(Object event, Logger log) {
        Object message = ReflectionUtil.invokeMethod(event, "getMessage");
        if (message == null) {
            log.debug("no message on the event");
            return null;
        }
        Object key = ReflectionUtil.invokeMethod(message, "getInboundProperty", STRING_PARAM, CorrelationHeaders.HEADER_NAME_ARGS);
        // The property may be any object; its toString becomes the key.
        return key == null ? null : key.toString();
    }
}
