/*
 * Implements the ON_DEMAND snapshot policy: a snapshot is granted only when the transaction
 * context reports that one was requested and the given duration is positive. Every grant returns
 * the same decision object, built once in the static initializer with the flag true and the stored
 * label, and every refusal returns NO_SNAPSHOT. BT configuration updates have no effect on this
 * policy.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;

public class OnDemandSnapshotPolicy2 implements SnapshotConfig {
    private static final SnapshotDecision onDemandInfo;
    private static final String label;

    static {
        // XOR-decode the stored label with a repeating five-value key
        char[] chars = "".toCharArray();
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            char c = chars[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[i] = (char) (c ^ key);
        }
        label = new String(chars).intern();
        // Built once and shared, so every granted call returns this same instance rather than
        // allocating a new decision.
        onDemandInfo = new SnapshotDecision(true, label);
    }

    public SnapshotPolicy getSnapshotPolicy() {
        return SnapshotPolicy.ON_DEMAND;
    }

    @Override
    public void applyBtConfigurations(BTConfigurations btConfigurations) {
    }

    public SnapshotDecision resolveSnapshot(TransactionContext2 context, long durationMs) {
        // Short-circuit order matters: with durationMs 0 the result is NO_SNAPSHOT without calling
        // the context, and with durationMs 250 and a requested snapshot it is onDemandInfo.
        return durationMs <= 0L || !context.isSnapshotRequested() ? SnapshotDecision.NO_SNAPSHOT : onDemandInfo;
    }
}
