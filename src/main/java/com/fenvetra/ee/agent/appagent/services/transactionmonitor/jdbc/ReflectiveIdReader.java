/*
 * Picks a reader for one JDBC driver by matching the class name of a connection or statement
 * against each reader's key. It then reads a session id from the connection through that reader's
 * queryId. forObject scans READERS in array order and returns the first reader whose key starts
 * the class name, so an earlier key that is a prefix of a later one shadows it. A null or
 * unmatched target gets FALLBACK.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Reads, through reflection, an id of the database session behind a JDBC connection; each subclass knows one
 * driver, named by its key, the prefix of the driver's class names.
 */
public abstract class ReflectiveIdReader {
    private static final ReflectiveIdReader FALLBACK = new UnknownRowCountStrategy();
    private static final ReflectiveIdReader[] READERS = {
            new ConnectionIdReader(), new JdbcSessionValueReader(), new JdbcCatalogValueReader(),
            new ResultSetRowCountStrategy()
    };

    /** The prefix of the class names of the driver this reader knows. */
    protected abstract String getKey();

    /**
     * Implemented per driver. readId calls it only with a non-null connection, and turns any
     * ReflectionException2 it throws into -1.
     */
    protected abstract long queryId(Connection connection) throws ReflectionException2;

    /** The reader for the driver of a connection or statement, or one that reads no id. */
    public static ReflectiveIdReader forObject(Object target) {
        if (target != null) {
            String className = target.getClass().getName();
            for (ReflectiveIdReader reader : READERS) {
                if (className.startsWith(reader.getKey())) {
                    return reader;
                }
            }
        }
        return FALLBACK;
    }

    /** The id of the session behind a connection or statement, -1 when it cannot be read. */
    public long readId(Object target) {
        try {
            // A statement is first turned into its own connection. Anything that is neither a
            // Statement nor a Connection gives -1 without calling queryId.
            Connection connection = target instanceof Statement ? ((Statement) target).getConnection()
                    : target instanceof Connection ? (Connection) target : null;
            return connection == null ? -1L : queryId(connection);
        } catch (ReflectionException2 e) {
            return -1L;
        } catch (SQLException e) {
            return -1L;
        }
    }

    /**
     * Numbers are narrowed with longValue, so 3.9 gives 3. Other values are parsed from their
     * trimmed text, so " 42 " gives 42, while "abc" or null give -1.
     */
    protected static long toLongId(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                return Long.parseLong(value.toString().trim());
            } catch (NumberFormatException e) {
                return -1L;
            }
        }
        return -1L;
    }
}
