/*
 * Represents one exit call, or several merged into one, from a request snapshot: target component,
 * exit type, name, counts, timing, properties, errors, and prepared-statement bind variables and
 * result-set figures. Timing works in two steps: setTimeTakenInMillis starts the total, maximum
 * and minimum at one value, then addTimeTaken folds in other calls. The lists for bind variables,
 * hotspot indexes and result-set figures start null and are created on the first add, so
 * getBindVariables may return null. Arrays and lists passed in or handed out are the stored
 * objects themselves, not copies.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import java.util.ArrayList;
import java.util.List;

public class SnapshotExitCall {
    private int timeTakenInMillis;
    private int count;
    private int errorCount;
    private long customExitPointId;
    private String toComponentId;
    private TransactionExitPointType type;
    private String exitPointName;
    private String snapshotSequenceCounter;
    private String callingMethod;
    /**
     * Being an int, it spans at most 2,147,483,647 ns, about 2.1 seconds.
     */
    private int timeTakenInNanos;
    private NameValuePair[] properties;
    private boolean valid;
    private CallElement callElement;
    private String errorDetails;
    private boolean addedToCG;
    /**
     * May be null or empty; hasNestedAsyncCalls treats both as none.
     */
    private List<SnapshotExitCall> nestedAsyncCalls;
    private String detailString;
    private boolean preparedStmtBatch;
    private long base;
    private boolean customActivity;
    /**
     * Longest and shortest single time among the calls merged here; setTimeTakenInMillis resets
     * both, and addTimeTaken only widens the range.
     */
    private int maxTimeTakenInMs;
    private int minTimeTakenInMs;
    private boolean prepStmtValuesSubstituted;
    private List<Object[]> bindVariables;
    /**
     * Each entry is a string of the form index:time:name, built by addHotspotIndex.
     */
    private List<String> hotspotIndexes;
    private int addBatchCountForPS;
    private int queryDroppedCount;
    private List<Integer> resultSetIterationTimes;
    private List<Integer> resultSetRowsCounts;

    public int getTimeTakenInMillis() {
        return timeTakenInMillis;
    }

    /** The time of one call, so also its longest and shortest time; calls merged into it add theirs by addTimeTaken. */
    public void setTimeTakenInMillis(int timeTakenInMillis) {
        this.timeTakenInMillis = timeTakenInMillis;
        this.maxTimeTakenInMs = timeTakenInMillis;
        this.minTimeTakenInMs = timeTakenInMillis;
    }

    /**
     * Adds the other call's total and widens the range with its extremes: this call at 10 ms (max
     * 10, min 10) plus one with total 30, max 20 and min 5 gives total 40, max 20 and min 5. count
     * and errorCount are left as they are, and a null argument throws NullPointerException.
     */
    public void addTimeTaken(SnapshotExitCall call) {
        timeTakenInMillis += call.timeTakenInMillis;
        maxTimeTakenInMs = Math.max(maxTimeTakenInMs, call.maxTimeTakenInMs);
        minTimeTakenInMs = Math.min(minTimeTakenInMs, call.minTimeTakenInMs);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public long getCustomExitPointId() {
        return customExitPointId;
    }

    public void setCustomExitPointId(long customExitPointId) {
        this.customExitPointId = customExitPointId;
    }

    public String getToComponentId() {
        return toComponentId;
    }

    public void setToComponentId(String toComponentId) {
        this.toComponentId = toComponentId;
    }

    public TransactionExitPointType getType() {
        return type;
    }

    public void setType(TransactionExitPointType type) {
        this.type = type;
    }

    public String getExitPointName() {
        return exitPointName;
    }

    public void setExitPointName(String exitPointName) {
        this.exitPointName = exitPointName;
    }

    public void setSnapshotSequenceCounter(String snapshotSequenceCounter) {
        this.snapshotSequenceCounter = snapshotSequenceCounter;
    }

    public void setCallingMethod(String callingMethod) {
        this.callingMethod = callingMethod;
    }

    public void setTimeTakenInNanos(int timeTakenInNanos) {
        this.timeTakenInNanos = timeTakenInNanos;
    }

    public NameValuePair[] getProperties() {
        return properties;
    }

    public void setProperties(NameValuePair[] properties) {
        this.properties = properties;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public CallElement getCallElement() {
        return callElement;
    }

    public void setCallElement(CallElement callElement) {
        this.callElement = callElement;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }

    public void setAddedToCG(boolean addedToCG) {
        this.addedToCG = addedToCG;
    }

    /**
     * Returns the stored list or null.
     */
    public List<SnapshotExitCall> getNestedAsyncCalls() {
        return nestedAsyncCalls;
    }

    public String getDetailString() {
        return detailString;
    }

    public void setDetailString(String detailString) {
        this.detailString = detailString;
    }

    public void setPreparedStmtBatch(boolean preparedStmtBatch) {
        this.preparedStmtBatch = preparedStmtBatch;
    }

    public void setBase(long base) {
        this.base = base;
    }

    public boolean isCustomActivity() {
        return customActivity;
    }

    public void setCustomActivity(boolean customActivity) {
        this.customActivity = customActivity;
    }

    public int getMaxTimeTakenInMs() {
        return maxTimeTakenInMs;
    }

    public int getMinTimeTakenInMs() {
        return minTimeTakenInMs;
    }

    public void setPrepStmtValuesSubstituted(boolean prepStmtValuesSubstituted) {
        this.prepStmtValuesSubstituted = prepStmtValuesSubstituted;
    }

    /**
     * Null until the first addBindVariables call; each element is one row of values.
     */
    public List<Object[]> getBindVariables() {
        return bindVariables;
    }

    public void setAddBatchCountForPS(int addBatchCountForPS) {
        this.addBatchCountForPS = addBatchCountForPS;
    }

    /**
     * A zero-length array cannot be changed, so this one instance can serve every caller that
     * needs no exit calls.
     */
    public static final SnapshotExitCall[] EMPTY = new SnapshotExitCall[0];

    public boolean hasNestedAsyncCalls() {
        return nestedAsyncCalls != null && !nestedAsyncCalls.isEmpty();
    }

    /**
     * Creates the list on the first call; each call appends one row, stored without copying, so
     * later changes to the passed array show here.
     */
    public void addBindVariables(Object[] values) {
        if (bindVariables == null) {
            bindVariables = new ArrayList<Object[]>();
        }
        bindVariables.add(values);
    }

    /** Records where in the hotspot data this call sits: the index, its time and the call's name. */
    public void addHotspotIndex(short index, int time, String name) {
        if (hotspotIndexes == null) {
            hotspotIndexes = new ArrayList<String>();
        }
        // Concatenation turns the short index into text: index 3, time 12 and name q give 3:12:q,
        // and a null name appears as null.
        hotspotIndexes.add(index + ":" + time + ":" + name);
    }

    /**
     * Needs an exact, case-sensitive match on both the name and the value of one property. equals
     * is called on the arguments, so they must not be null, while a property with a null name or
     * value simply fails to match. Returns false when properties is null or empty.
     */
    public boolean containsProperty(String name, String value) {
        if (properties != null) {
            for (NameValuePair p : properties) {
                if (name.equals(p.getName()) && value.equals(p.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setQueryDroppedCount(int queryDroppedCount) {
        this.queryDroppedCount = queryDroppedCount;
    }

    public void setNestedAsyncCalls(List<SnapshotExitCall> nestedAsyncCalls) {
        this.nestedAsyncCalls = nestedAsyncCalls;
    }

    /**
     * Turns the list into one Object[] row whose elements are the NameValuePair objects; an empty
     * list adds an empty row, and null throws NullPointerException.
     */
    public void addBindVariables(List<NameValuePair> values) {
        addBindVariables(values.toArray());
    }

    /**
     * Created on the first add, like the bind-variable list.
     */
    public void addResultSetIterationTime(int time) {
        if (resultSetIterationTimes == null) {
            resultSetIterationTimes = new ArrayList<Integer>();
        }
        resultSetIterationTimes.add(time);
    }

    /**
     * Filled apart from resultSetIterationTimes, so the two lists need not be the same length.
     */
    public void addResultSetRowsCount(int rows) {
        if (resultSetRowsCounts == null) {
            resultSetRowsCounts = new ArrayList<Integer>();
        }
        resultSetRowsCounts.add(rows);
    }
}
