/*
 * Holds the process-wide queue of pending process snapshot node requests and the one currently
 * being handled, all as static state. enqueueRequests adds a batch and raises hasPending.
 * pollRequest takes the next request under the class lock and records it as current, or lowers
 * hasPending when the queue is empty. clearCurrentRequest ends the current request. The class also
 * keeps the last clock-skew time, schedules a recurring skew sync task and sums the root call
 * times of a call graph.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessCallGraphData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ProcessSnapshotNodeRequest;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Queue of process snapshot node requests that are pending.
 */
public class ProcessSnapshotQueue {
    static final Logger LOG;
    /**
     * Created with capacity 100 in the static block. add throws IllegalStateException once 100
     * requests are waiting.
     */
    private static ArrayBlockingQueue<ProcessSnapshotNodeRequest> requestQueue;
    /**
     * Volatile because getCurrentRequest and currentRequestSnapshot read it without the lock that
     * pollRequest and clearCurrentRequest hold when writing.
     */
    private static volatile ProcessSnapshotNodeRequest currentRequest;
    /**
     * Set true after any non-empty enqueue and false only when pollRequest finds the queue empty.
     * It can therefore stay true after the last request is taken, until one more poll runs.
     */
    public static volatile boolean hasPending;
    /**
     * Stays -1 until setLastSkewTime is called.
     */
    private static long lastSkewTime;
    private static final long idleTimeoutMillis = 600000L;
    private static final long pollIntervalMillis = 120000L;
    private static final String decodedStrings;

    public static void scheduleSkewSync() {
        SkewSyncTask skewSyncTask = new SkewSyncTask(TransactionMonitorService4.getInstance().getAgentInfo().getSkewHandler());
        AgentConfiguration.getInstance().schedule(skewSyncTask, 60L, 60L, AgentTimeUnit.SECONDS);
    }

    public static void enqueueRequests(ProcessSnapshotNodeRequest[] nodeReq) {
        final boolean flowBreak = AgentFlags.flowBreak;

        // A null or empty array changes nothing, and hasPending keeps its previous value.
        if (nodeReq != null && nodeReq.length != 0) {
            ProcessSnapshotNodeRequest[] requestArray = nodeReq;
            int numReq = nodeReq.length;

            for (int i = 0; i < numReq; ++i) {
                ProcessSnapshotNodeRequest request = requestArray[i];
                requestQueue.add(request);
                // When flowBreak is set, only the first request of the batch is queued.
                if (flowBreak) {
                    break;
                }
            }

            // hasPending is raised only after the adds, so it is never set before the batch's
            // requests are in the queue.
            synchronized (ProcessSnapshotQueue.class) {
                hasPending = true;
            }

        }
    }

    public static ProcessSnapshotNodeRequest pollRequest() {
        synchronized (ProcessSnapshotQueue.class) {
            // poll returns null rather than blocking when the queue is empty, which is the signal
            // to lower hasPending.
            ProcessSnapshotNodeRequest request = requestQueue.poll();
            if (request == null) {
                hasPending = false;
                return null;
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(decodedStrings + request.getId());
                }

                currentRequest = request;
                return request;
            }
        }
    }

    /**
     * Adds getTimeSpentInMilliSec of each root element, counting only the first root when
     * flowBreak is set. Example: roots of 12, 30 and 8 ms give 50. An empty root array gives 0.
     */
    public static int sumCallTime(ProcessCallGraphData data) {
        final boolean flowBreak = AgentFlags.flowBreak;
        CallElement[] rootElements = data.getCallGraph().getRoots();
        int sum = 0;
        int numRoots = rootElements.length;

        for (int i = 0; i < numRoots; ++i) {
            sum += rootElements[i].getTimeSpentInMilliSec();
            if (flowBreak) {
                break;
            }
        }

        return sum;
    }

    public static void setLastSkewTime(long lastSkewTime) {
        ProcessSnapshotQueue.lastSkewTime = lastSkewTime;
    }

    public static long getLastSkewTime() {
        return lastSkewTime;
    }

    public static ProcessSnapshotNodeRequest getCurrentRequest() {
        return currentRequest;
    }

    public static void clearCurrentRequest() {
        synchronized (ProcessSnapshotQueue.class) {
            currentRequest = null;
        }
    }

    static ProcessSnapshotNodeRequest currentRequestSnapshot() {
        return currentRequest;
    }

    /**
     * Returns its argument, so a caller can assign the request and use it in one expression.
     */
    static ProcessSnapshotNodeRequest setCurrentRequest(ProcessSnapshotNodeRequest value) {
        currentRequest = value;
        return value;
    }

    static ArrayBlockingQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Only a one-character input gets an extra XOR with 0x15 before decodeToString.
     */
    private static char[] toCharsForDecoding(String src) {
        char[] buf = src.toCharArray();
        if (buf.length == 1) {
            buf[0] ^= 0x15;
        }

        return buf;
    }

    /**
     * XORs each character in place with a mask cycling by index modulo 5, then interns the result.
     */
    private static String decodeToString(char[] buf) {
        int idx = 0;

        for (int end = buf.length; idx < (end = end); ++idx) {
            int mask = 0;
            switch (idx % 5) {
                case 0:
                    mask = 82;
                    break;
                case 1:
                    mask = 111;
                    break;
                case 2:
                    mask = 50;
                    break;
                case 3:
                    mask = 23;
                    break;
                default:
                    mask = 21;
            }

            buf[idx] = (char) (buf[idx] ^ mask);
        }

        return new String(buf).intern();
    }

    // Decodes the log prefix first, then the logger name, before setting up the queue state.
    static {
        // requestQueue is assigned during class initialization, which completes before any static
        // method of this class runs. enqueueRequests and pollRequest can therefore rely on it
        // being present.
        decodedStrings = decodeToString(toCharsForDecoding(""));
        LOG = Logger.getLogger(decodeToString(toCharsForDecoding("")));
        requestQueue = new ArrayBlockingQueue<ProcessSnapshotNodeRequest>(100);
        hasPending = false;
        lastSkewTime = -1L;
    }
}
