/*
 * Tracks JDBC calls still in progress under caller-chosen keys, up to a fixed number per tracker,
 * and reports each one when it ends. track takes a CallRecord from a CallRecordPool and stores it
 * under the key; finish removes it, reports its detail and iteration time to the current
 * transaction's ExitCallRecorder, writes row count and time into any attached snapshot or stats
 * exit call, then returns the record to the pool. logSummary writes the records that are still
 * open to the log.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallRecorder;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.Map;

public class JdbcCallTracker {
    private static final Logger logger;
    private CallRecordPool pool;
    /**
     * Shared by every tracker and set to 10 in the static block; it bounds how many records one
     * tracker holds at once.
     */
    public static int capacity;
    private Map<Object, CallRecord> records;
    /**
     * Message fragments built in the static block and used by index in addSnapshotDetails and
     * logSummary.
     */
    private static final String[] strings;

    public JdbcCallTracker() {
        this.pool = new CallRecordPool();

        this.records = CallMapFactory.create();
    }

    /**
     * Once records holds capacity entries the call is ignored, so a later finish with this key
     * finds nothing and reports nothing; a repeated key replaces the earlier record in the map
     * without releasing it to the pool.
     */
    public void track(Object key, String trackedCall, String detail) {
        if (this.records.size() < capacity) {
            CallRecord record = this.pool.obtain();
            record.setName(trackedCall);
            record.setDetail(detail);
            this.records.put(key, record);
        }
    }

    /**
     * Same capacity rule, but the record carries a snapshot exit call instead of a name and
     * detail.
     */
    public void track(Object key, SnapshotExitCall exitCall) {
        if (this.records.size() < capacity) {
            CallRecord record = this.pool.obtain();

            record.setExitCall(exitCall);

            this.records.put(key, record);
        }
    }

    /**
     * Returns null for an unknown key and for any call dropped at capacity.
     */
    public CallRecord get(Object key) {
        return this.records.get(key);
    }

    public void finish(Object key, boolean tracked) {
        // Removing first means a second finish for the same key does nothing.
        CallRecord record = this.records.remove(key);
        if (record != null) {
            // The recorder is called for every finished record, whether or not it carries an exit
            // call.
            reportExitCall(record, tracked);

            SnapshotExitCall call = record.getExitCall();
            if (null != call) {
                addSnapshotDetails(record, call);
            }

            SnapshotExitCall statsCall = record.getStatsCall();
            if (null != statsCall) {
                // For example, a record that read 25 rows over 40 ms sets count 25 and time 40 on
                // the stats call.
                statsCall.setCount(record.getRowCount());
                statsCall.setTimeTakenInMillis(record.getIterationTime());
            }

            // Released only after every field above has been read, since the pool may hand the
            // same record out again.
            this.pool.release(record);
        }
    }

    /**
     * Without a transaction context nothing is recorded; the service instance must be an
     * AgentContext or the cast fails.
     */
    private void reportExitCall(CallRecord record, boolean tracked) {
        ExitCallRecorder exitCallRecorder = ((AgentContext) TransactionMonitorService4.getInstance()).getExitCallRecorder();

        TransactionContext2 context = TransactionMonitorService4.getInstance().getTransactionContext();
        if (context != null)
            exitCallRecorder.record(context.getTransaction(), record.getIterationTime(), record.getDetail(), TransactionExitPointType.JDBC, context.getRequestId(), tracked, true, false);
    }

    /**
     * Converts the call's property array to a map, puts one entry under strings[7] holding the row
     * count and iteration time, and writes the map back, so an existing property of that name is
     * overwritten.
     */
    private void addSnapshotDetails(CallRecord record, SnapshotExitCall call) {
        StringBuilder builder = new StringBuilder();
        builder.append(strings[4]).append(record.getRowCount()).append(" ");
        builder.append(strings[6]).append(record.getIterationTime()).append(strings[5]);
        Map<String, String> properties = NameValuePair.convertNameValuePairsToMap(call.getProperties());
        properties.put(strings[7], builder.toString());
        call.setProperties(NameValuePair.convertMap(properties));
    }

    public void logSummary() {
        boolean breakEarly = RuntimeFlags.stateFe;
        // An empty tracker or a missing transaction context logs nothing.
        if (this.records.size() > 0) {
            StringBuilder builder = new StringBuilder();
            TransactionContext2 context = TransactionMonitorService4.getInstance().getTransactionContext();
            if (context != null) {
                builder.append(strings[1]).append(context.getTransaction().getDisplayName()).append(strings[2]);
                Iterator<CallRecord> iter = this.records.values().iterator();

                while (iter.hasNext()) {
                    CallRecord record = iter.next();
                    builder.append(strings[3]).append(record.getDescription()).append(strings[0]);
                    if (breakEarly) break;
                }
                logger.info(builder.toString());
            }
        }
    }

    /**
     * A one-character input is XORed with 38 before xorDecode runs; longer inputs pass through
     * unchanged.
     */
    private static char[] toXorChars(String init) {
        char[] chars = init.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (38 ^ (int) chars[0]);
        }
        return chars;
    }

    /**
     * Each character is XORed in place with a key picked by its index mod 5 from 120, 46, 69, 95
     * and 38, so index 7 uses key 69; the result is interned.
     */
    private static String xorDecode(char[] chars) {
        int length = chars.length;
        for (int i = 0; length > i; ++i) {
            char key = 0;
            switch (i % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 95;
                    break;
                case 4:
                    key = 38;
                    break;
                default:
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // The logger is built first, before capacity and strings are set.
        logger = Logger.getLogger(xorDecode(toXorChars("")));

        capacity = 10;

        strings = new String[]{xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))};
    }
}
