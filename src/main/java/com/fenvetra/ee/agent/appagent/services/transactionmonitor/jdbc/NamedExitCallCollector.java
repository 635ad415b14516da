/*
 * Per-thread store of JDBC statement state. Each call fetches the current thread's
 * JdbcStatementCache through getOrCreateState and then records, reads or removes the SQL text,
 * bind values or context info kept for a statement object. A statement is typically registered
 * with setFlag or setName, given values with setIndexed, and read through resolveName, getArgs and
 * getInfo. Its values or entries are cleared with begin, setEnabled, finish or release. Lookups
 * that find nothing log a warning, which is throttled by a BoundedCounter and skipped once the
 * cache reports overflow. shutdown swaps the facade's delegate for a disabled one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.ThreadLocalStore;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.util.org.apache.log4j.Logger;

public class NamedExitCallCollector extends AbstractJdbcThreadStateTracker
{

    private static final Logger LOG;
    /**
     * Equals the threshold of 5 that warnMissing compares the counter against.
     */
    public static final int LOG_LEVEL_LIMIT = 5;
    private final BoundedCounter warnCounter = new BoundedCounter();
    private static final String[] MESSAGES = {decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars(""))};

    static
    {
        LOG = Logger.getLogger(decodeString(xorChars("")));
    }

    public NamedExitCallCollector(ThreadLocalStore<JdbcStatementCache> holder)
    {
        super(holder);
    }

    /**
     * SQL is stored only when enabled is true; a false call leaves any existing entry unchanged.
     */
    public void setFlag(Object statement, String sql, boolean enabled) {
        if (enabled) {
            getOrCreateState().putSql(statement, sql);
        }
    }

    public void setEnabled(Object statement, boolean enabled)
    {
        // The statement's entry is removed only when enabled is true; false does nothing.
        if (enabled)
        {
            getOrCreateState().removeStatement(statement);
        }
    }

    public String resolveName(Object statement)
    {
        String sql = getOrCreateState().getSql(statement);
        // A missing entry is still returned as null after the throttled warning, so callers must
        // handle null.
        if (sql == null) {
            warnMissing(statement);
        }
        return sql;
    }

    public void setIndexed(Object statement, Integer index, Object value)
    {
        getOrCreateState().setBindValue(statement, index, value);
    }

    public void begin(Object statement)
    {
        // Clears only the bind values, and leaves the SQL text for the statement in place.
        getOrCreateState().removeBindValues(statement);
    }

    public Object[] getArgs(Object statement)
    {
        return getOrCreateState().getBindValues(statement);
    }

    public void setName(Object statement, String sql) {
        getOrCreateState().recordSql(statement, sql);
    }

    public void finish(Object statement)
    {
        getOrCreateState().flushState(statement);
    }

    public void release(Object statement)
    {
        getOrCreateState().removeState(statement);
    }

    public ContextInfo getInfo(Object statement)
    {
        ContextInfo info = getOrCreateState().getState(statement);
        if (info == null) {
            warnMissing(statement);
        }
        return info;
    }

    public void reset()
    {
        removeState();
    }

    public void attachThread(Thread thread)
    {
        registerThread(thread);
    }

    public void flush()
    {
        flushState();
    }

    public ContextDelegate selectDelegate() {
        // The new delegate shares this collector's thread-local holder, so both see the same
        // per-thread state.
        return new DefaultContextDelegate(this.holder);
    }

    public boolean isActive()
    {
        // Always reports inactive.
        return false;
    }

    public void shutdown()
    {
        JdbcContextFacade.setDelegate(new DisabledContextDelegate());
    }

    // logs a limited number of warnings when no state is found for a statement
    private void warnMissing(Object statement)
    {
        if (!getOrCreateState().isOverflowed()) {
            // A warning is logged only when the cache has not overflowed and both the total count
            // and the per-period count are at most 5.
            if ((this.warnCounter.getCount() <= 5) && (this.warnCounter.getPeriodCount() <= 5))
                LOG.warn(MESSAGES[1] + getOrCreateState().size() + MESSAGES[0] + MESSAGES[2] + statement + ""); 
        }

    }

    // first decoding step: single-character strings get an extra xor
    private static char[] xorChars(String s) {
        char[] array = s.toCharArray();
        if (array.length == 1) {
            // A one-character input is xored with 0x75 here and again with the position-0 key
            // value in decodeString.
            array[0] ^= 0x75;
        }
        return array;
    }

    // second decoding step: xor with a repeating five-value key
    private static String decodeString(char[] temp) {
        int n1 = temp.length;
        // The key value cycles by position modulo 5.
        for (int n2 = 0; n1 > n2; n2++) {
            char n4 = temp[n2];
            int n5;
            switch (n2 % 5) {
            case 0:
                n5 = 45;
                break;
            case 1:
                n5 = 17;
                break;
            case 2:
                n5 = 41;
                break;
            case 3:
                n5 = 89;
                break;
            default:
                n5 = 117;
            }
            temp[n2] = (char)(n4 ^ n5);
        }
        return new String(temp).intern();
    }
}
