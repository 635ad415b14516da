/*
 * Snapshot exit call that, when given a detail string, updates the snapshot exit call of its
 * owning ExitPointFilters and records a backend entry for it. Nothing happens unless the owner has
 * a snapshot exit call and its backend recorder is not full. The entry's metric path joins a TEXT
 * prefix, the exit point type and the owner's backend path suffix; its display name joins the
 * detail, a separator and the exit point name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DataCollector;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

class RequestDataStore$SnapshotExitCallLocal extends SnapshotExitCall {

    private static final String[] TEXT = {
            decode(""),
            decode(""),
            decode("")
    };

    RequestDataStore$SnapshotExitCallLocal(ExitPointFilters requestDataStore) {
        this.requestDataStore = requestDataStore;
    }

    private final ExitPointFilters requestDataStore;

    public void setDetailString(String detailString) {
        int flag = AgentFlags.controlFlag;
        if (ExitPointFilters.getSnapshotExitCall(requestDataStore) != null && !ExitPointFilters.getBackendRecorder(requestDataStore).isFull()) {
			if (detailString == TEXT[0]) {
				ExitPointFilters.getSnapshotExitCall(requestDataStore).setDetail(null);
                if (flag == 0) {
                    return;
                }
            }

			ExitPointFilters.getSnapshotExitCall(requestDataStore).setDetail(detailString);

			// update the backend name
			StringBuilder metricPath = new StringBuilder();
			metricPath.append(TEXT[2]).append(ExitPointFilters.getSnapshotExitCall(requestDataStore).getExitPointType()).
                    append(requestDataStore.getBackendPathSuffix());
			StringBuilder displayName = new StringBuilder();
			displayName.append(detailString).append(TEXT[1]).append(ExitPointFilters.getSnapshotExitCall(requestDataStore).getExitPointName());

            // While the owner still uses the shared DataCollector.instance, createBackendRecorder
            // is called before the entry is added.
            if (ExitPointFilters.getBackendRecorder(requestDataStore)
					== DataCollector.instance) {
            	ExitPointFilters.createBackendRecorder(requestDataStore);
            }

			ExitPointFilters.getBackendRecorder(requestDataStore).addEntry(metricPath.toString(), displayName.toString());
		}
	}

    /**
     * Always false for this subclass.
     */
    public boolean isWirePropagated() {
        return false;
    }

    /**
     * XORs each character in place with one of five keys chosen by index mod 5, then interns the
     * result.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 4;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
