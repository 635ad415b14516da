/*
 * Per-statement state is keyed by the statement object itself. selectDelegate picks the
 * implementation to use, and DisabledContextDelegate answers every call with nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.ThreadLocalStore;

/**
 * Keeps the SQL, bind values and batch state of the statements each thread uses; JdbcContextFacade hands every
 * call to the delegate of the current mode.
 */
public interface ContextDelegate
{
    void setFlag(Object statement, String sql, boolean enabled);

    void setEnabled(Object statement, boolean enabled);

    void setIndexed(Object statement, Integer index, Object value);

    void setName(Object statement, String sql);

    void release(Object statement);

    void finish(Object statement);

    void begin(Object statement);

    String resolveName(Object statement);

    Object[] getArgs(Object statement);

    ContextInfo getInfo(Object statement);

    void reset();

    void attachThread(Thread thread);

    void shutdown();

    /**
     * Both implementations shown here return themselves.
     */
    ContextDelegate selectDelegate();

    boolean isActive();

    void flush();

    /**
     * The per-thread statement caches; the disabled delegate returns null here, so callers must
     * allow for that.
     */
    ThreadLocalStore<JdbcStatementCache> getStatementCaches();
}
