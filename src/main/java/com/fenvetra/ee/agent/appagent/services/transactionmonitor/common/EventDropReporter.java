/*
 * Holds a runnable that reports events dropped by a monitor. It reads the dropped count stored on
 * the tracker monitor and sets it back to zero. When the count was above zero, it builds one
 * warning text, publishes it as an agent event through the tracker's event service, and writes the
 * same text to the tracker's logger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.javaspecific.AgentRunnable;

class EventDropReporter implements AgentRunnable {
    /**
     * Monitor whose dropped count, name, event service and logger the run method reads.
     */
    private final AbstractMonitor tracker;
    final AbstractMonitor owner;

    public EventDropReporter(AbstractMonitor owner, AbstractMonitor tracker) {
        this.owner = owner;
        this.tracker = tracker;
    }

    // Reports and resets the number of dropped events
    public void run() {
        // The count is read and then zeroed, so each run reports only the drops counted since the
        // previous run.
        int droppedCount = AbstractMonitor.getDroppedCount(tracker);
        AbstractMonitor.setDroppedCount(tracker, 0);

        // A count of zero or below publishes and logs nothing.
        if (droppedCount > 0) {
            StringBuilder builder = new StringBuilder();
            // The summary is the dropped count and the tracker's name, each placed after a fixed
            // text piece.
            builder.append(EventDropReporter.decodedStrings[0]).append(droppedCount).append(EventDropReporter.decodedStrings[1]).append(tracker.name).append("");
            String summary = builder.toString();

            // The event carries WARN severity and the AGENT_EVENT type, with the summary as its
            // text.
            AgentEventData event = new AgentEventData(com.fenvetra.ee.util.AgentIdentity.getId(), NotificationSeverity.WARN, EventType.AGENT_EVENT,
                    com.fenvetra.ee.agent.util.AgentComponent.getKey(), summary);

            tracker.eventService.publishEvent(event);

            // The same summary that went into the event is logged at warn level.
            tracker.logger.warn(summary);
        }
    }
    private static final String[] decodedStrings = new String[2];
    static

    {
        decodedStrings[0] = decode("");
        decodedStrings[1] = decode("");
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 24;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // The key repeats every five characters, and the result is interned so equal results share
        // one instance.
        return new String(chars).intern();
    }
}
