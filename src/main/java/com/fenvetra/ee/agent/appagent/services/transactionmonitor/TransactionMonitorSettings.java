/*
 * Holds the fixed per-transaction collection limits as one shared, immutable instance that callers
 * obtain through current(). With 20, 20 and 10, up to 20 keys each keep up to 20 values, and a
 * snapshot shows 10 of those values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** The limits of the data the agent gathers from instrumented methods for one transaction. */
public class TransactionMonitorSettings {

    /**
     * Built once when the class loads; the private constructor makes this the only instance.
     */
    private static final TransactionMonitorSettings CURRENT = new TransactionMonitorSettings(20, 20, 10);

    private final int maxKeys;
    private final int maxListSize;
    private final int maxItems;

    private TransactionMonitorSettings(int maxKeys, int maxListSize, int maxItems) {
        this.maxKeys = maxKeys;
        this.maxListSize = maxListSize;
        this.maxItems = maxItems;
    }

    public static TransactionMonitorSettings current() {
        return CURRENT;
    }

    /** How many keys the gathered values are kept under at most. */
    public int getMaxKeys() {
        return maxKeys;
    }

    /** How many values one key keeps at most. */
    public int getMaxListSize() {
        return maxListSize;
    }

    /** How many values of one key a snapshot shows at most. */
    public int getMaxItems() {
        return maxItems;
    }
}
