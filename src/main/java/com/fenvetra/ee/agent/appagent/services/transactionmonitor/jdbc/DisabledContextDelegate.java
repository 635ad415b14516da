/*
 * Every operation does nothing: setters keep nothing, lookups return null and isActive is false.
 * selectDelegate returns this same delegate, so selecting again never moves away from it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.ThreadLocalStore;

/**
 * The delegate once JDBC tracking is shut down: it keeps nothing and knows nothing.
 */
public class DisabledContextDelegate implements ContextDelegate
{
    public void setFlag(Object statement, String sql, boolean enabled) {
    }

    public void setEnabled(Object statement, boolean enabled) {
    }

    public void setIndexed(Object statement, Integer index, Object value) {
    }

    public void setName(Object statement, String sql) {
    }

    public void release(Object statement) {
    }

    public void finish(Object statement) {
    }

    public void begin(Object statement) {
    }

    public String resolveName(Object statement) {
        // The name, the arguments and the info all come back null, and callers must read that as
        // nothing tracked.
        return null;
    }

    public Object[] getArgs(Object statement) {
        return null;
    }

    public ContextInfo getInfo(Object statement) {
        return null;
    }

    public void reset() {
    }

    public void attachThread(Thread thread) {
    }

    public void shutdown() {
    }

    public ContextDelegate selectDelegate() {
        return this;
    }

    public boolean isActive() {
        // Lets callers tell this delegate apart from a working one.
        return false;
    }

    public void flush() {
    }

    public ThreadLocalStore<JdbcStatementCache> getStatementCaches() {
        // Unlike the default delegate, this one has no cache store, so it returns null.
        return null;
    }
}
