/*
 * Database kinds, each holding the connection class names given to its constant; constants listed
 * without names, such as DB2 or OTHER, get an empty array through the varargs constructor.
 * SQL_SERVER's vendor reads "SQL_SERVER", underscore included.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.host;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcClassRegistry;

/**
 * The database kinds the JDBC exit calls tell apart, each with the driver connection classes whose URL accessor
 * JdbcProviderResolver probes.
 */
public enum JDBCProvider
{
    ORACLE(JdbcClassRegistry.ORACLE_CONNECTION_CLASS_NAME, JdbcClassRegistry.ORACLE_CONNECTION_CLASS_NAME_9i),
    MYSQL(JdbcClassRegistry.MYSQL_5_0_CONNECTION_CLASS_NAME, JdbcClassRegistry.MYSQL_5_1_CONNECTION_CLASS_NAME),
    DB2,
    DERBY,
    SQL_SERVER(JdbcClassRegistry.SQLSERVER_CONNECTION_CLASS_NAME),
    SYBASE,
    POINTBASE,
    POSTGRES(JdbcClassRegistry.POSTGRES_8_CONNECTION_1_CLASS_NAME, JdbcClassRegistry.POSTGRES_8_CONNECTION_2_CLASS_NAME,
            JdbcClassRegistry.POSTGRES_8_CONNECTION_3_CLASS_NAME),
    JNET_SQL_SERVER(JdbcClassRegistry.JSQL_CONNECTION_CLASS_NAME),
    JTDS_SQL_SERVER(JdbcClassRegistry.JTDS_CONNECTION_CLASS_NAME_1, JdbcClassRegistry.JTDS_CONNECTION_CLASS_NAME_2),
    ADVANTAGE,
    INFORMIX,
    OTHER;

    /**
     * Never null: varargs passes an empty array when no name is given.
     */
    private final String[] connectionClassNames;

    JDBCProvider(String... connectionClassNames)
    {
        this.connectionClassNames = connectionClassNames;
    }

    /** The vendor named in a backend's display name: the provider's own name. */
    public String getVendor()
    {
        return name();
    }

    public String[] getConnectionClassName()
    {
        // A copy, so a caller cannot change the array shared by every use of the constant.
        return connectionClassNames.clone();
    }
}
