/*
 * A time-sampling snapshot policy: a concurrent set of business transaction ids records which
 * transactions have been captured, and a scheduled task empties the set each interval so every
 * transaction may be captured again.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Time sampling: while the agent is registered and enabled, the first request of each business transaction in a
 * snapshot interval ({@link SnapshotConfig2#intervalSeconds}) is captured.
 */
public class ChannelSnapshotPolicy implements SnapshotConfig {

    private final IConfigurationChannel channel;
    private final Set<Long> sampled = ConcurrentHashMap.<Long>newKeySet();

    public ChannelSnapshotPolicy(IConfigurationChannel channel, Scheduler scheduler) {
        this.channel = channel;
        // The interval is copied once here, so a later change to SnapshotConfig2.intervalSeconds
        // does not alter this schedule.
        long interval = SnapshotConfig2.intervalSeconds;
        scheduler.schedule(new Runnable() {
            public void run() {
                sampled.clear();
            }
        }, interval, interval, AgentTimeUnit.SECONDS);
    }

    public SnapshotPolicy getSnapshotPolicy() {
        return SnapshotPolicy.TIME_SAMPLING;
    }

    public void applyBtConfigurations(BTConfigurations configurations) {
        // every business transaction is sampled alike
    }

    public SnapshotDecision resolveSnapshot(TransactionContext2 context, long btId) {
        // The channel is checked first, so a disabled agent does not use up a transaction's turn;
        // the set's add is atomic, so among concurrent requests for one id only one gets true.
        // Example: id 7 seen three times in one interval yields one snapshot and two NO_SNAPSHOT
        // until the set is cleared.
        if (channel.isInitializedAndAgentEnabled() && sampled.add(btId)) {
            return new SnapshotDecision(true, SnapshotPolicy.TIME_SAMPLING.name());
        }
        return SnapshotDecision.NO_SNAPSHOT;
    }
}
