package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.constants.EventType;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

class EventFlushTask implements com.fenvetra.ee.util.javaspecific.Runnable {
    private final AbstractMonitor buffer;

    public EventFlushTask(AbstractMonitor event, AbstractMonitor buffer) {
        this.outerBuffer = event;
        this.buffer = buffer;
    }

    final AbstractMonitor outerBuffer;

    public void run() {
        try {
            if (AbstractMonitor.isStopped(this.buffer)) {
                return;
            }
            if (this.buffer.eventPending) {
                EventType eventType = this.buffer.getEventType();
                if (this.buffer.serviceContext.getEventService().canReport(eventType, this.buffer.eventSource)) {
                    this.buffer.serviceContext.getEventService().report(eventType, decodedStrings[1] + this.buffer.eventDetail + decodedStrings[3]);
                }
            }
            if (AbstractMonitor.getPendingConfigs(this.buffer).isEmpty()) {
                return;
            }

            for (String nextKey : (Collection<String>) (Collection) AbstractMonitor.getPendingConfigs(this.buffer).keySnapshot()) {
                final AgentConfig agentConfig = (AgentConfig) AbstractMonitor.getPendingConfigs(this.buffer).remove(nextKey);
                AbstractMonitor.getConfigBatch(this.buffer).add(agentConfig);
            }
            for (AgentConfig agentConfig : (Set<AgentConfig>) AbstractMonitor.getConfigBatch(this.buffer)) {
                AbstractMonitor.getRequestBatch(this.buffer).add(this.buffer.createRequest(this.buffer.client, agentConfig.getName(), agentConfig.getType(), agentConfig.getDescription(), agentConfig.getAttributes()));

            }

            if (AbstractMonitor.getRequestBatch(this.buffer).size() > 0) {

                final Map results = this.buffer.client.register(AbstractMonitor.getRequestBatch(this.buffer), this.buffer.registrationContext).getResults();
                if (null != results && !results.isEmpty()) {
                    this.buffer.logger.info(decodedStrings[0] + results + "");
                    for (String agentName : (Set<String>) results.keySet()) {
                        AbstractMonitor.getRegisteredIds(this.buffer).putIfAbsent(agentName, results.get(agentName));
                    }
                } else {
                    this.buffer.logger.error(decodedStrings[2]);
                    return;
                }
            }

        } catch (Throwable ex) {
            this.buffer.logger.error(decodedStrings[4], ex);
        } finally {
            AbstractMonitor.getConfigBatch(this.buffer).clear();
            AbstractMonitor.getRequestBatch(this.buffer).clear();
        }
    }

    private static final String[] decodedStrings = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
    };

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 102;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
