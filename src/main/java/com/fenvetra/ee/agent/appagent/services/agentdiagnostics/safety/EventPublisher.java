/*
 * Turns a class name, method name and originating class into an error-severity agent event and
 * hands it to the agent's event service. The three values become the event's details, and the
 * timestamp is corrected for clock skew. The same event name serves as both the event's name and
 * its subtype. sendEvent and currentSkewAdjustedTime are protected, so a subclass can replace
 * delivery or the clock.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.commonservices.ClockSkewInfo;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;

/**
 * Builds agent diagnostic events and sends them.
 */
class EventPublisher {

    /**
     * The detail keys are decoded once when the class loads and are shared by every event.
     */
    public static final String CLASS_KEY = decode("");

    public static final String METHOD_KEY = decode("");

    public static final String DETAIL_KEY = decode("");

    private static final String EVENT_NAME = decode("");

    void publish(String clazzName, String methodName, String originatingClassName) {
        // Uses the AGENT_DIAGNOSTICS event type by default.
        publish( clazzName, methodName, originatingClassName, EventType.AGENT_DIAGNOSTICS);
    }

    void publish(String clazzName, String methodName, String originatingClassName, EventType eventType) {
        AgentEventData diagnosticEvent = new AgentEventData(currentSkewAdjustedTime(), NotificationSeverity.ERROR,
                                                            eventType, buildDetails(clazzName, methodName, originatingClassName),
                                                            EVENT_NAME);
        diagnosticEvent.setSubType(EVENT_NAME);

        sendEvent(diagnosticEvent);
    }

    protected void sendEvent(AgentEventData agentEventData) {
        AgentContext.getInstance().getEventService().publishEvent(agentEventData);
    }

    /**
     * Builds one map entry per argument under the fixed keys. originatingClassName may be null
     * when the caller had no call context.
     */
    private ConcurrentKeyedMap<String, String> buildDetails(String clazzName, String methodName, String originatingClassName) {

        ConcurrentKeyedMap<String, String> traits = new ConcurrentKeyedMap<String, String>();
        traits.put(CLASS_KEY, clazzName);
        traits.put(METHOD_KEY, methodName);
        traits.put(DETAIL_KEY, originatingClassName);
        return traits;
    }

    /**
     * Reads the current skew from the config channel's skew handler. If the local clock is behind,
     * skewMillis is added; otherwise it is subtracted. Example: a clock of 1000 ms with a 200 ms
     * skew gives 1200 when ahead and 800 when not.
     */
    protected long currentSkewAdjustedTime() {
        ClockSkewInfo clockSkewInfo =
                AgentContext.getInstance().getConfigService().getIConfigChannel().getSkewHandler()
                        .getSkewInfo();

        long lnow = AgentIdentity.currentTimeMillis();
        if (clockSkewInfo.skewAhead) {
            lnow += clockSkewInfo.skewMillis;
            if (!RuntimeFlags.shortCircuit) {
                return lnow;
            }
        }
        lnow -= clockSkewInfo.skewMillis;
        return lnow;
    }

    /**
     * Takes the String directly and has no one-character masking step. Each character is XORed
     * with a key chosen by position modulo 5, and the result is interned.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 18;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
