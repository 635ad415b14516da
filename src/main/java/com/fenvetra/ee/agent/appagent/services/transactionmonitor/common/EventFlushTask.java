/*
 * Runs one flush pass for an AbstractMonitor. It reports a full buffer through the event service
 * when the report interval allows, moves every pending config into the config batch, and turns
 * each config into a diagnostic request. It then resolves the request batch into ids and records
 * them in the registered-ids map. The config and request batches are shared state on the monitor,
 * and the finally block always empties them, whatever path the pass takes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.constants.EventType;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

class EventFlushTask implements com.fenvetra.ee.util.javaspecific.Runnable {
    private final AbstractMonitor buffer;

    /**
     * event becomes outerBuffer, which run never reads; all of the work goes through buffer.
     */
    public EventFlushTask(AbstractMonitor event, AbstractMonitor buffer) {
        this.outerBuffer = event;
        this.buffer = buffer;
    }

    final AbstractMonitor outerBuffer;

    public void run() {
        try {
            // A stopped monitor ends the pass at once, and the finally block still clears both
            // batches.
            if (AbstractMonitor.isStopped(this.buffer)) {
                return;
            }
            if (this.buffer.full) {
                EventType eventType = this.buffer.getEventType();
                // The message includes maxEntries, and shouldReport, given reportIntervalMillis,
                // decides whether this pass may emit it.
                if (this.buffer.eventService.shouldReport(eventType, this.buffer.reportIntervalMillis)) {
                    this.buffer.eventService.report(eventType, decodedStrings[1] + this.buffer.maxEntries + decodedStrings[3]);
                }
            }
            if (AbstractMonitor.getPendingConfigs(this.buffer).isEmpty()) {
                return;
            }

            // Each key is removed as it is read, which drains the pending configs into the config
            // batch so a config is not picked up again on a later pass.
            for (String nextKey : (Collection<String>) (Collection) AbstractMonitor.getPendingConfigs(this.buffer).keys()) {
                final AgentConfig agentConfig = (AgentConfig) AbstractMonitor.getPendingConfigs(this.buffer).remove(nextKey);
                AbstractMonitor.getConfigBatch(this.buffer).add(agentConfig);
            }
            for (AgentConfig agentConfig : (Set<AgentConfig>) AbstractMonitor.getConfigBatch(this.buffer)) {
                AbstractMonitor.getRequestBatch(this.buffer).add(this.buffer.createDiagnosticData(this.buffer.errorBatchResolver, agentConfig.getKey(), agentConfig.getName(), agentConfig.getSummary(), agentConfig.getProperties()));

            }

            // Nothing is resolved when the request batch is empty.
            if (AbstractMonitor.getRequestBatch(this.buffer).size() > 0) {

                final Map results = this.buffer.errorBatchResolver.resolve(AbstractMonitor.getRequestBatch(this.buffer), this.buffer.logger).getIds();
                if (null != results && !results.isEmpty()) {
                    this.buffer.logger.info(decodedStrings[0] + results + "");
                    for (String agentName : (Set<String>) results.keySet()) {
                        // putIfAbsent keeps any id already registered for a name, so a later
                        // result for the same name is ignored.
                        AbstractMonitor.getRegisteredIds(this.buffer).putIfAbsent(agentName, results.get(agentName));
                    }
                } else {
                    // An empty or null result is only logged; the finally block still clears the
                    // batches, so those drained configs are not retried from here.
                    this.buffer.logger.error(decodedStrings[2]);
                    return;
                }
            }

        } catch (Throwable ex) {
            // Any Throwable, including one from resolve, is logged rather than rethrown, so run
            // never throws.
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
