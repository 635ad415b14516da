/*
 * Maps between request segments and process snapshots by copying the request GUID and summary
 * across. Graph contents are never copied in either direction; only fresh, empty graph objects are
 * attached when going from segment to snapshot.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessAllocationGraphData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessCallGraphData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotDataSummary;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;

/**
 * Turns a request segment into the process snapshot sent beside it, and a process snapshot's graphs back into
 * segments of the request.
 */
final class SnapshotConverter {

    private SnapshotConverter() {
    }

    /**
     * The deep-dive flag is copied as is, and the call graph and allocation graph start empty for
     * the caller to fill.
     */
    static ProcessSnapshotData toProcessSnapshot(RequestSegmentData segment) {
        ProcessSnapshotDataSummary summary = new ProcessSnapshotDataSummary();
        summary.setRequestGUID(segment.getRequestGUID());
        summary.setSummary(segment.getSummary());
        summary.setHasDeepDiveData(segment.isHasDeepDiveData());
        ProcessSnapshotData data = new ProcessSnapshotData();
        data.setProcessSnapshotDataSummary(summary);
        data.setSnapshotData(new ProcessCallGraphData());
        data.setAllocationData(new ProcessAllocationGraphData());
        return data;
    }

    /**
     * Gives the same segment as toAllocationSegment; both go through toSegment, which reads only
     * the summary.
     */
    static RequestSegmentData toCallGraphSegment(ProcessSnapshotData data) {
        return toSegment(data);
    }

    static RequestSegmentData toAllocationSegment(ProcessSnapshotData data) {
        return toSegment(data);
    }

    private static RequestSegmentData toSegment(ProcessSnapshotData data) {
        RequestSegmentData segment = new RequestSegmentData();
        ProcessSnapshotDataSummary summary = data.getProcessSnapshotDataSummary();
        // With no summary, the segment keeps its GUID and summary unset instead of throwing.
        if (summary != null) {
            segment.setRequestGUID(summary.getRequestGUID());
            segment.setSummary(summary.getSummary());
        }
        // Set unconditionally, so every segment made from a process snapshot is marked as carrying
        // deep-dive data.
        segment.setHasDeepDiveData(true);
        return segment;
    }
}
