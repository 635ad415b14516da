/*
 * Adapts the shared runbook base to the agent. Errors go to the logger each subclass supplies, and
 * events are published through the transaction monitor's event service. Runbook time is the local
 * clock corrected by the skew that the config channel's skew handler reports.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.commonservices.ClockSkewInfo;
import com.fenvetra.ee.agent.runbook.BaseRunbook;
import com.fenvetra.ee.agent.runbook.RunbookContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class AgentRunbook extends BaseRunbook {
    public AgentRunbook(RunbookContext context) {
        super(context);
    }

    /**
     * Each subclass returns its own class-level logger, and logError writes to it, so runbook
     * errors are attributed to the concrete runbook.
     */
    protected abstract Logger getLogger();

    @Override
    protected void logError(String s) {
        getLogger().error(s);
    }

    @Override
    protected void sendEvent(AgentEventData data) {
        TransactionMonitorService4.getInstance().getEventService().publishEvent(data);
    }

    @Override
    protected long getCurrentTime() {
        boolean flag = AgentFlags.flagZ;
        ClockSkewInfo skewInfo = TransactionMonitorService4.getInstance().getAgentServices().getIConfigChannel().getSkewHandler().getSkewInfo();
        // The local clock is read after the skew info is fetched. When skewAhead is set and flagZ
        // is clear, skewMillis is added, so 10000 with a skew of 250 returns 10250. When skewAhead
        // is false, skewMillis is subtracted, giving 9750.
        long time = AgentIdentity.now();
        if (skewInfo.skewAhead) {
            time += skewInfo.skewMillis;
            if (!flag) {
                return time;
            }
            AgentFlags.stateA = !AgentFlags.stateA;
        }
        time -= skewInfo.skewMillis;
        return time;
    }
}
