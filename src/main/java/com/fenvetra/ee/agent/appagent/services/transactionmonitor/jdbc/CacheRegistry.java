/*
 * A process-wide singleton that unwraps a pooled connection wrapper to the driver's connection. It
 * caches, per wrapper class, whether isWrapperFor(Connection) holds, so the probe runs once per
 * class. invalidate and clear both drop that cache.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.sql.Connection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Reaches the driver's own connection behind the wrapper a pool hands out, remembering per wrapper class whether
 * it can be unwrapped.
 */
public class CacheRegistry
{
    private static final CacheRegistry instance = new CacheRegistry();

    /**
     * Keyed by wrapper class; FALSE is also stored after a failure, so a class whose probe threw
     * is not probed again.
     */
    private final ConcurrentMap<Class<?>, Boolean> unwrappable = new ConcurrentHashMap<Class<?>, Boolean>();

    public static CacheRegistry getInstance()
    {
        return instance;
    }

    /** The connection behind the given one, or the given one when it is a registered driver type or no wrapper. */
    public Connection wrapConnection(Connection connection)
    {
        // Registered driver types are returned at once, without asking the driver anything.
        if (connection == null || JdbcConnectionTypeRegistry.getInstance().isRegistered(connection.getClass())) {
            return connection;
        }
        Class<?> type = connection.getClass();
        try {
            // The get and the put are separate steps, so two threads may both probe a new class;
            // the only effect is a repeated probe that stores the same answer.
            Boolean canUnwrap = unwrappable.get(type);
            if (canUnwrap == null) {
                canUnwrap = connection.isWrapperFor(Connection.class);
                unwrappable.put(type, canUnwrap);
            }
            // A class that does not wrap a Connection gets the connection back unchanged.
            return canUnwrap ? connection.unwrap(Connection.class) : connection;
        } catch (Throwable e) {
            // drivers older than JDBC 4 do not implement unwrapping
            unwrappable.put(type, Boolean.FALSE);
            return connection;
        }
    }

    /** Forgets what was learnt about the wrapper classes, once a new driver connection type is registered. */
    public void invalidate()
    {
        unwrappable.clear();
    }

    public void clear()
    {
        invalidate();
    }
}
