/*
 * Reads the correlation header string from a received message by reflection. It calls
 * getMessageAttributes, looks up the attribute under the name ReflectiveObjectLogger supplies, and
 * calls getStringValue on that attribute.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

/**
 * Reads the correlation header of a received queue message: the string value of the message attribute that
 * {@link ReflectiveObjectLogger} attaches to an outgoing one.
 */
class SqsMessageHeaderReader {

    static String readHeader(Logger logger, Object message) {
        try {
            Map attributes = ReflectionUtil.invokeNoArgMethod(message, "getMessageAttributes");
            // A missing map or a missing attribute yields null rather than an error.
            Object attribute = attributes == null ? null : attributes.get(ReflectiveObjectLogger.getAttributeName());
            return attribute == null ? null : (String) ReflectionUtil.invokeNoArgMethod(attribute, "getStringValue");
        } catch (ReflectionException2 e) {
            // Expected reflection failures return null without logging; any other failure is
            // logged as an error before null is returned.
            if (!e.isExpected()) {
                logger.error("Cannot read the correlation header of message " + message.getClass().getName(), e);
            }
            return null;
        }
    }
}
