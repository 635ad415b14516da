/*
 * Tracks JDBC exit calls per thread and turns slow or failing ones into snapshot exit calls.
 * beginExit or attachExitCall registers a connection in the calling thread's JdbcCallTracker, and
 * endExit stamps a start time on its record. Later, finishExit or reportError measures the time
 * elapsed since that stamp and may call reportExitCall, which adds a SnapshotExitCall to the
 * current transaction's snapshot. All of this state lives in a thread-local store on one shared
 * instance, so threads never see each other's records. reset and clear drop the current thread's
 * tracker.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorEventFactory;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ThreadLocalStore;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.string.StringUtils;

public class JdbcExitTracker {

    private static final String[] strings;

    static {
        strings = new String[4];
        strings[0] = decodeString("".toCharArray());
        strings[1] = decodeString("".toCharArray());
        strings[2] = decodeString("".toCharArray());
        strings[3] = decodeString("".toCharArray());
    }

    /**
     * Sole instance; it exists only to own threadState, since every public method here is static.
     */
    private static final JdbcExitTracker INSTANCE = new JdbcExitTracker();

    /**
     * Must stay after the static block: static initializers run in text order, and moving this
     * line above would index into a still-null strings array.
     */
    private static final NameValuePair[] defaultProperties = new NameValuePair[]{new NameValuePair(strings[3], strings[2])};

    private final ThreadLocalStore<JdbcCallTracker> threadState = new ThreadLocalStore<>();

    /**
     * Checked only by beginExit and attachExitCall, so while it is set no new records start, but
     * records already tracked can still be finished or reported.
     */
    public static boolean disabled = false;

    /**
     * Does nothing when this thread never tracked a call.
     */
    public static void applyFlag(Object o, boolean flag) {
        JdbcCallTracker ts = INSTANCE.threadState.get();
        if (ts != null) {
            ts.finish(o, flag);
        }
    }

    public static void beginExit(Object conn, String exitPointName, String methodName) {
        if (disabled) {
            return;
        }

        // The tracker is created lazily on the first tracked call in each thread; the other
        // methods return early when it is absent instead of creating one.
        JdbcCallTracker ts = INSTANCE.threadState.get();
        if (ts == null) {
            ts = new JdbcCallTracker();
            INSTANCE.threadState.set(ts);
        }

        ts.track(conn, exitPointName, methodName);
    }

    public static void attachExitCall(Object conn, SnapshotExitCall exitCall) {
        if (disabled) {
            return;
        }
        JdbcCallTracker ts = INSTANCE.threadState.get();
        if (ts == null) {
            ts = new JdbcCallTracker();
            INSTANCE.threadState.set(ts);
        }

        ts.track(conn, exitCall);
    }

    public static void endExit(Object conn) {
        JdbcCallTracker ts = INSTANCE.threadState.get();
        if (ts != null) {
            CallRecord exitCallRecord = ts.get(conn);
            if (exitCallRecord != null) {
                // The start time is set here, not in beginExit, so the elapsed time in finishExit
                // and reportError is counted from this call.
                exitCallRecord.setStartTime(AgentIdentity.currentTime());
            }
        }
    }

    public static void reportError(Object conn, String className, String methodName, Throwable thrown) {
        JdbcCallTracker ts = INSTANCE.threadState.get();
        if (ts == null) {
            return;
        }

        CallRecord exitCallRecord = ts.get(conn);
        if (null == exitCallRecord) {
            return;
        }

        StringBuilder callMessage = new StringBuilder();
        callMessage.append(strings[1]).append(exitCallRecord.getDetail()).append("");
        ErrorInfo errorInfo = ErrorEventFactory.create(thrown, callMessage.toString());

        // The error reaches the error processor even if reportExitCall below then drops the exit
        // call for lack of a collecting transaction.
        TransactionMonitorService4.getInstance().getErrorProcessor().report(errorInfo);

        int timeTaken = (int) (AgentIdentity.currentTime() - exitCallRecord.getStartTime());
        reportExitCall(className, methodName, exitCallRecord, timeTaken, null);
    }

    public static void finishExit(Object conn, String className, String methodName) {
        JdbcCallTracker ts = INSTANCE.threadState.get();
        if (ts == null) {
            return;
        }

        CallRecord exitCallRecord = ts.get(conn);
        if (exitCallRecord == null) {
            return;
        }

        int timeTaken = (int) (AgentIdentity.currentTime() - exitCallRecord.getStartTime());
        exitCallRecord.addIterationTime(timeTaken);
        exitCallRecord.incrementRowCount();

        // Once a record is marked reported, later calls only update its time and row counters.
        if (exitCallRecord.isReported()) {
            return;
        }
        // Example: a start time of 1000 and a current time of 1030 give timeTaken 30. The check
        // reads getIterationTime after addIterationTime, and a report happens only when that value
        // exceeds thresholdMs.
        if (exitCallRecord.getIterationTime() > SnapshotService4.thresholdMs) {
            reportExitCall(className, methodName, exitCallRecord, timeTaken, null);
        }
    }

    private static void reportExitCall(String className, String methodName,
                                       CallRecord exitCallRecord, int timeTaken, ErrorInfo errorInfo) {

        boolean flag = AgentFlags.stateFe;
        TransactionContext2 tc = TransactionMonitorService4.getInstance().getCurrentContext();
        // No exit call is recorded outside a collecting, non-excluded transaction that has a
        // snapshot context. The record then stays unreported, so a later finishExit may try again.
        if (tc == null || !tc.isCollecting() || tc.isExcluded()) {
            return;
        }

        SnapshotContext sc = tc.getSnapshotContext();
        if (null == sc) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        SnapshotExitCall log = new SnapshotExitCall();
        if (null != errorInfo) {
            log.setErrorCount(1);
            log.setErrorDetails(errorInfo.getDetails());
        }
        sb.append(className).append("").append(methodName);
        log.setCallingMethod(sb.toString());
        log.setTimeTakenInMillis(timeTaken);

        // With a prefix, the counter is joined to it. When flag is set, the plain counter
        // overwrites that joined value, which is the same form used when there is no prefix.
        String seqPrefix = tc.getSequencePrefix();
        int counter = tc.getSequenceCounter();
        if (seqPrefix != null) {
            StringUtils.truncate(sb, 0);
            sb.append(seqPrefix).append("").append(counter);
            log.setSnapshotSequenceCounter(sb.toString());
            if (flag) {
                log.setSnapshotSequenceCounter(String.valueOf(counter));
            }
        } else {
            log.setSnapshotSequenceCounter(String.valueOf(counter));
        }

        log.setToComponentId(exitCallRecord.getComponentId());
        log.setType(TransactionExitPointType.JDBC);
        log.setExitPointName(strings[0]);
        log.setProperties(JdbcExitTracker.defaultProperties);
        log.setDetailString(exitCallRecord.getDetail());
        log.addResultSetIterationTime(exitCallRecord.getIterationTime());
        log.addResultSetRowsCount(exitCallRecord.getRowCount());

        // The record keeps the exit call only when the snapshot accepted it.
        if (sc.addExitCall(log, null)) {
            exitCallRecord.setExitCall(log);
            exitCallRecord.setStatsCall(log);
        }

        // With error info present and flag false, the method returns before marking the record
        // reported, so a later call can report it again.
        if (null != errorInfo) {
            log.setErrorCount(1);
            log.setErrorDetails(errorInfo.getDetails().toString());
            if (!flag) {
                return;
            }
        }
        exitCallRecord.setReported(true);
    }

    public static void reset() {
        INSTANCE.threadState.set(null);
    }

    public static void clear() {
        try {
            // A ReflectionException2 from clearing the store is ignored, which leaves this call a
            // no-op.
            INSTANCE.threadState.clear();
        } catch (ReflectionException2 ignored) {
        }
    }

    /*****************     String decoder   *********************/

    private static String decodeString(char[] array) {
        for (int i=0, len=array.length; i<len; i++) {
            switch (i % 5) {
                case 0: array[i] ^= 119; continue;
                case 1: array[i] ^= 49; continue;
                case 2: array[i] ^= 123; continue;
                case 3: array[i] ^= 88; continue;
                default: array[i] ^= 47;
            }
        }
        return new String(array).intern();
    }
}
