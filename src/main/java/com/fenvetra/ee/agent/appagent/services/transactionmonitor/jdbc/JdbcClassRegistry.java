/*
 * Builds per-kind sets of JDBC class names (driver, connection, statement, prepared statement,
 * callable statement, result set, plus two Oracle-specific sets) for the agent's transaction
 * monitor to query. The names come from two sources: this class's own public String constants,
 * sorted by reflection on fragments of each field's name, and property values read through the
 * AgentContext. After construction, initialize must be called once; it runs discovery before
 * configuration so that configured callable names are checked against an already-filled prepared
 * set. Every static String here is produced during class initialization by passing a literal
 * through toXorChars and then decodeXorChars. The getters hand out the live sets, so callers see
 * later additions.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 
 * Registry of known JDBC driver, connection, statement and result set class names.
 * 
 */
public class JdbcClassRegistry {

	/**
	 * Assigned in the static block at the end of the class, after decodedStrings. Nothing logs
	 * during class initialization, so no call can see it unset.
	 */
	private static final Logger logger;

	/**
	 * Supported Jdbc drivers.
	 */

	public static final String MYSQL_DRIVER_CLASS_NAME = decodeXorChars(toXorChars(""));
	/**
	 * Discovery uses the field name, not the value, to choose a set. Renaming a constant can move
	 * its class name to a different set, or drop it from all sets if the new name matches none of
	 * the pattern fragments.
	 */
	public static final String MYSQL_5_0_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String MYSQL_5_0_PREPARED_STATEMENT_1_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String MYSQL_5_0_PREPARED_STATEMENT_2_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String MYSQL_5_0_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String MYSQL_5_0_CALLABLE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String MYSQL_RESULTSET_CLASS_NAME = decodeXorChars(toXorChars(""));

	public static final String MYSQL_5_1_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String MYSQL_5_1_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));

	/**
	 * 
	 * MSSQL DRIVER
	 * 
	 */
	public static final String SQLSERVER_DRIVER_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String SQLSERVER_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String SQLSERVER_PREPARED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String SQLSERVER_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String SQLSERVER_CALLABLE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String SQLSERVER_RESULTSET_CLASS_NAME = decodeXorChars(toXorChars(""));

	/**
	 * 
	 * MSSQL DRIVER (WL)
	 * 
	 */
	public static final String WL_SQLSERVER_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String WL_SQLSERVER_PREPARED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String WL_SQLSERVER_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String WL_SQLSERVER_CALLABLE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String WL_SQLSERVER_RESULTSET_CLASS_NAME = decodeXorChars(toXorChars(""));

	public static final String TERADATA_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String TERADATA_PREPARED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String TERADATA_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String TERADATA_CALLABLE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));

	/**
	 * JTDS driver
	 */
	public static final String JTDS_CONNECTION_CLASS_NAME_1 = decodeXorChars(toXorChars(""));
	/**
	 * A numbered suffix lets several classes of one kind share a prefix. With controlFlowFlag
	 * clear, each constant still lands in at most one of the general sets.
	 */
	public static final String JTDS_CONNECTION_CLASS_NAME_2 = decodeXorChars(toXorChars(""));
	public static final String JTDS_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String JTDS_PREPARED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String JTDS_CALLABLE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String JTDS_RESULTSET_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String JTDS_CACHED_RESULTSET_CLASS_NAME = decodeXorChars(toXorChars(""));

	/**
	 * JSQL DRIVER
	 */
	public static final String JSQL_DRIVER_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String JSQL_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));

	public static final String JSQL_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String JSQL_STATEMENT_CLASS_NAME_1 = decodeXorChars(toXorChars(""));

	public static final String JSQL_PREPARED_STATEMENT_CLASS_NAME_1 = decodeXorChars(toXorChars(""));
	public static final String JSQL_PREPARED_STATEMENT_CLASS_NAME_2 = decodeXorChars(toXorChars(""));
	public static final String JSQL_PREPARED_STATEMENT_CLASS_NAME_3 = decodeXorChars(toXorChars(""));

	public static final String JSQL_CALLABLE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String JSQL_CALLABLE_STATEMENT_CLASS_NAME_1 = decodeXorChars(toXorChars(""));

	public static final String JSQL_RESULTSET_CLASS_NAME = decodeXorChars(toXorChars(""));

	/**
	 * 
	 * JSQL unobfuscated class names
	 * 
	 */

	public static final String JSQL_STATEMENT_UNOBFUSCATED_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String JSQL_PREPARED_STATEMENT_UNOBFUSCATED_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String JSQL_CALLABLE_STATEMENT_UNOBFUSCATED_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String JSQL_RESULTSET_UNOBFUSCATED_CLASS_NAME = decodeXorChars(toXorChars(""));

	/**
	 * 
	 * MSSQL DRIVER (IBM)
	 * 
	 */
	public static final String IBM_MSSQL_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String IBM_MSSQL_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String IBM_MSSQL_PREPARED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String IBM_MSSQL_CALLABLE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));

	/**
	 * 
	 * MERLIA
	 * 
	 */
	public static final String MERLIA_DRIVER_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String MERLIA_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String MERLIA_PREPARED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String MERLIA_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String MERLIA_CALLABLE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String MERLIA_RESULTSET_CLASS_NAME = decodeXorChars(toXorChars(""));

	/**
	 * 
	 * DB2
	 * 
	 */
	public static final String DB2_DRIVER_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DB2_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DB2_PREPARED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DB2_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DB2_CALLABLE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));

	public static final String DATADIRECT_DB2_DRIVER_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DATADIRECT_DB2_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DATADIRECT_DB2_PREPARED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DATADIRECT_DB2_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DATADIRECT_DB2_CALLABLE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));

	public static final String DATADIRECT_DB2_JEE_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DATADIRECT_DB2_JEE_PREPARED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DATADIRECT_DB2_JEE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DATADIRECT_DB2_JEE_CALLABLE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));

	public static final String DB2_TYPE_2_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DB2_TYPE_2_PREPARED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DB2_TYPE_2_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DB2_TYPE_2_CALLABLE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));

	public static final String DB2_TYPE_3_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DB2_TYPE_3A_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DB2_TYPE_3B_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));

	public static final String DB2_TYPE_3_CALLABLE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DB2_TYPE_3_PREPARED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DB2_TYPE_3A_PREPARED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));

	public static final String DB2_TYPE_3_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));

	/**
	 * DB2 with 10.5 version
	 */
	public static final String DB2_10_DOT_5_TYPE_1_DRIVER_NAME = decodeXorChars(toXorChars(""));
	public static final String DB2_10_DOT_5_TYPE_2_DRIVER_NAME = decodeXorChars(toXorChars(""));
	public static final String DB2_10_DOT_5_TYPE_3_DRIVER_NAME = decodeXorChars(toXorChars(""));

	public static final String DB2_10_DOT_5_TYPE_1_RESULTSET_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DB2_10_DOT_5_TYPE_2_RESULTSET_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DB2_10_DOT_5_TYPE_3_RESULTSET_CLASS_NAME = decodeXorChars(toXorChars(""));

	/**
	 * AS400
	 */
	public static final String AS400_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));

	public static final String AS400_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String AS400_PREPARED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String AS400_CALLABLE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String AS400_RESULTSET_CLASS_NAME = decodeXorChars(toXorChars(""));

	/**
	 * 
	 * ORACLE DB
	 * 
	 */
	public static final String ORACLE_DRIVER_CLASS_NAME = decodeXorChars(toXorChars(""));

	/**
	 * Constants whose names match the Oracle fragments also join an Oracle set. That check runs
	 * separately from the general sort, so the same class name can sit in both kinds of set.
	 */
	public static final String ORACLE_CONNECTION_CLASS_NAME_9i = decodeXorChars(toXorChars(""));
	public static final String ORACLE_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String ORACLE_PREPARED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String ORACLE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String ORACLE_CALLABLE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));

	public static final String ORACLE_PREPARED_STATEMENT_WRAPPER = decodeXorChars(toXorChars(""));

	public static final String ORACLE_RESULTSET_CLASS_NAME = decodeXorChars(toXorChars(""));

	/**
	 * ORACLE LITE database
	 */
	public static final String ORACLE_LITE_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String ORACLE_LITE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String ORACLE_LITE_PREPARED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String ORACLE_LITE_CALLABLE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String ORACLE_LITE_RESULTSET_CLASS_NAME = decodeXorChars(toXorChars(""));

	/**
	 * POSTGRES database
	 */
	public static final String POSTGRES_DRIVER_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String POSTGRES_8_CONNECTION_1_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String POSTGRES_8_CONNECTION_2_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String POSTGRES_8_CONNECTION_3_CLASS_NAME = decodeXorChars(toXorChars(""));

	public static final String POSTGRES_8_STATEMENT_1_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String POSTGRES_8_STATEMENT_2_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String POSTGRES_8_STATEMENT_3_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String POSTGRES_7_STATEMENT_4_CLASS_NAME = decodeXorChars(toXorChars(""));

	public static final String POSTGRES_8_PREPARED_STATEMENT_1_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String POSTGRES_8_PREPARED_STATEMENT_2_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String POSTGRES_8_PREPARED_STATEMENT_3_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String POSTGRES_8_PREPARED_STATEMENT_4_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String POSTGRES_8_PREPARED_STATEMENT_5_CLASS_NAME = decodeXorChars(toXorChars(""));

	public static final String POSTGRES_8_CALLABLE_STATEMENT_1_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String POSTGRES_8_CALLABLE_STATEMENT_2_CLASS_NAME = decodeXorChars(toXorChars(""));

	public static final String POSTGRES_RESULTSET_CLASS_NAME = decodeXorChars(toXorChars(""));

	/**
	 * 
	 * SYBASE
	 * 
	 */
	public static final String SYBASE_DRIVER_CLASS_NAME = decodeXorChars(toXorChars(""));

	public static final String SYBASE_5_5_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String SYBASE_5_5_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String SYBASE_5_5_PREPARED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String SYBASE_5_5_CALLABLE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));

	public static final String SYBASE_5_5_RESULTSET_CLASS_NAME = decodeXorChars(toXorChars(""));

	public static final String SYBASE_6_0_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String SYBASE_6_0_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String SYBASE_6_0_PREPARED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String SYBASE_6_0_CALLABLE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));

	public static final String SYBASE_6_0_RESULTSET_CLASS_NAME = decodeXorChars(toXorChars(""));

	public static final String SYBASE_7_0_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String SYBASE_7_0_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String SYBASE_7_0_PREPARED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String SYBASE_7_0_CALLABLE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));

	public static final String SYBASE_7_0_RESULTSET_CLASS_NAME = decodeXorChars(toXorChars(""));

	/**
	 * 
	 * DERBY DATABASE
	 * 
	 */
	public static final String DERBY_EMBED_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DERBY_EMBED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DERBY_EMBED_PREPARED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DERBY_EMBED_CALLABLE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DERBY_EMBED_RESULTSET_CLASS_NAME = decodeXorChars(toXorChars(""));

	/*
	 * Derby Client
	 */
	public static final String DERBY_CLIENT_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DERBY_CLIENT_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DERBY_CLIENT_PREPARED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DERBY_CLIENT_CALLABLE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String DERBY_CLIENT_RESULTSET_CLASS_NAME = decodeXorChars(toXorChars(""));

	/**
	 * 
	 * POINTBASE
	 * 
	 */
	public static final String POINTBASE_EMBEDDED_CONNECTION_CLASS_NAME_1 = decodeXorChars(toXorChars(""));
	public static final String POINTBASE_EMBEDDED_CONNECTION_CLASS_NAME_2 = decodeXorChars(toXorChars(""));

	public static final String POINTBASE_EMBEDDED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));

	public static final String POINTBASE_EMBEDDED_PREPARED_STATEMENT_CLASS_NAME_1 = decodeXorChars(toXorChars(""));
	public static final String POINTBASE_EMBEDDED_PREPARED_STATEMENT_CLASS_NAME_2 = decodeXorChars(toXorChars(""));

	public static final String POINTBASE_EMBEDDED_CALLABLE_STATEMENT_CLASS_NAME_1 = decodeXorChars(toXorChars(""));
	public static final String POINTBASE_EMBEDDED_CALLABLE_STATEMENT_CLASS_NAME_2 = decodeXorChars(toXorChars(""));

	/*
	 * Mock database classes
	 */
	public static final String MOCK_DB_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String MOCK_DB_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String MOCK_DB_PREPARED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));

	/**
	 * Test app server classes
	 */
	public static final String TESTAPPSERVER_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String TESTAPPSERVER_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String TESTAPPSERVER_PREPARED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));

	/**
	 * Informix
	 */
	public static final String INFORMIX_DRIVER_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String INFORMIX_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String INFORMIX_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String INFORMIX_PREPARED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String INFORMIX_CALLABLE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String INFORMIX_RESULTSET_CLASS_NAME = decodeXorChars(toXorChars(""));

	/**
	 * Advantage
	 */
	public static final String ADVANTAGE_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String ADVANTAGE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String ADVANTAGE_PREPARED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String ADVANTAGE_CALLABLE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String ADVANTAGE_RESULTSET_CLASS_NAME = decodeXorChars(toXorChars(""));

	/**
	 * WebLogic wrappers
	 */
	public static final String WEBLOGIC_WRAPPER_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String WEBLOGIC_WRAPPER_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String WEBLOGIC_WRAPPER_PREPARED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String WEBLOGIC_WRAPPER_PREPARED_STATEMENT_CLASS_NAME_1 = decodeXorChars(toXorChars(""));

	/**
	 * Clarity db
	 */
	public static final String CLARITY_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String CLARITY_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String CLARITY_PREPARED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String CLARITY_CALLABLE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String CLARITY_RESULTSET_CLASS_NAME = decodeXorChars(toXorChars(""));

	/**
	 * H2
	 */
	public static final String H2_CONNECTION_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String H2_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String H2_PREPARED_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));
	public static final String H2_CALLABLE_STATEMENT_CLASS_NAME = decodeXorChars(toXorChars(""));

	/*
	 * Field name fragments used to sort the public class name constants into the sets below.
	 */
	private static final String driverNamePattern = decodeXorChars(toXorChars(""));

	/**
	 * discoverClassNames tests these fragments in a fixed order: driver, connection, result set,
	 * callable, prepared, then plain statement. The first hit decides the set, so a fragment
	 * tested later never claims a field that an earlier fragment already matched.
	 */
	private static final String connectionNamePattern = decodeXorChars(toXorChars(""));

	private static final String statementNamePattern = decodeXorChars(toXorChars(""));

	private static final String pStatmentNamePattern = decodeXorChars(toXorChars(""));

	private static final String cStatementPattern = decodeXorChars(toXorChars(""));

	private static final String rSetPattern = decodeXorChars(toXorChars(""));

	/**
	 * These two are tested in a block of their own after the general sort, so a match here does
	 * not stop the field from also joining a general set.
	 */
	private static final String oracleStatementNamePattern = decodeXorChars(toXorChars(""));

	private static final String oraclePStatmentNamePattern = decodeXorChars(toXorChars(""));

	/**
	 * All eight sets are filled by initialize and by the add methods, and are returned directly by
	 * the getters.
	 */
	private final Set<String> driverClassNames = new HashSet<String>();

	private final Set<String> connectionClassNames = new HashSet<String>();

	private final Set<String> statementClassNames = new HashSet<String>();

	private final Set<String> preparedStatementClassNames = new HashSet<String>();

	private final Set<String> callableStatementClassNames = new HashSet<String>();

	private final Set<String> resultsetClassNames = new HashSet<String>();

	/**
	 * The initial capacities of 1 and 2 are only sizing hints; the sets grow if more names match.
	 */
	private final Set<String> oracleStatementClassNames = new HashSet<String>(1);

	private final Set<String> oraclePreparedStatementClassNames = new HashSet<String>(2);

	/**
	 * Supplies the configured property values that loadConfiguredClassNames merges into the sets.
	 */
	private final AgentContext txMonitor;

	/**
	 * Index 10 holds the error message. Indexes 0, 3, 5 and 7 are property keys. The others are
	 * log text placed before or after a class name.
	 */
	private static final String[] decodedStrings;

	static {
		// Runs after every field initializer above it, because static initializers run in textual
		// order. decodeXorChars reads no static state, so the earlier constants were already
		// computable.
		decodedStrings = new String[13];
		decodedStrings[0] = decodeXorChars(toXorChars(""));
		decodedStrings[1] = decodeXorChars(toXorChars(""));
		decodedStrings[2] = decodeXorChars(toXorChars(""));
		decodedStrings[3] = decodeXorChars(toXorChars(""));
		decodedStrings[4] = decodeXorChars(toXorChars(""));
		decodedStrings[5] = decodeXorChars(toXorChars(""));
		decodedStrings[6] = decodeXorChars(toXorChars(""));
		decodedStrings[7] = decodeXorChars(toXorChars(""));
		decodedStrings[8] = decodeXorChars(toXorChars(""));
		decodedStrings[9] = decodeXorChars(toXorChars(""));
		decodedStrings[10] = decodeXorChars(toXorChars(""));
		decodedStrings[11] = decodeXorChars(toXorChars(""));
		decodedStrings[12] = decodeXorChars(toXorChars(""));
		// The logger is created last. Its category name comes from the same decoding path as every
		// other string.
		logger = Logger.getLogger(decodeXorChars(toXorChars("")));
	}

	/**
	 * Only stores the context. All sets stay empty until initialize runs.
	 */
	public JdbcClassRegistry(final AgentContext txMonitor) {
		this.txMonitor = txMonitor;
	}

	/**
	 * Must be called once before the getters are used; until then they return empty sets.
	 */
	public void initialize() {

		// Discovery must come first. loadConfiguredClassNames rejects a configured callable name
		// only if it is already in the prepared set, which needs the built-in names present.
		discoverClassNames();
		loadConfiguredClassNames();
	}

	/**
	 * Reads every public constant of this class and files its value by name fragment. Afterwards
	 * it removes from the callable set any name that is also a prepared name. Any failure is
	 * logged and leaves the sets as filled so far.
	 */
	private void discoverClassNames() {
		// With controlFlowFlag clear (flag 0), every field is examined and the first matching
		// fragment ends classification. With it set, the break and continue tests below change
		// that path.
		int flag = AgentFlags.controlFlowFlag ? 1 : 0;

		try {
			// getFields returns only public fields. Here those are the static String constants, so
			// the private patterns and the instance sets are never classified. The order of the
			// returned array is unspecified, but the resulting sets do not depend on it.
			Field[] fields = JdbcClassRegistry.class.getFields();
			int count = fields.length;

			for (int index = 0; index < count; ++index) {
				Field field = fields[index];
				String fieldName = field.getName();
				// Passing null works because each public field here is static. An instance field
				// would throw instead, ending discovery in the catch below.
				String className = (String) field.get(null);
				// The first matching pattern decides the set
				classify: {
					// Example: a field whose name holds both the callable fragment and the plain
					// statement fragment goes only into the callable set when flag is 0, because
					// the break skips the later tests.
					if (fieldName.contains(driverNamePattern)) {
						this.driverClassNames.add(className);
						if (flag == 0) {
							break classify;
						}
					}

					if (fieldName.contains(connectionNamePattern)) {
						this.connectionClassNames.add(className);
						if (flag == 0) {
							break classify;
						}
					}

					// Result sets are tested before any statement fragment, so a name matching
					// both is filed as a result set.
					if (fieldName.contains(rSetPattern)) {
						this.resultsetClassNames.add(className);
						if (flag == 0) {
							break classify;
						}
					}

					if (fieldName.contains(cStatementPattern)) {
						this.callableStatementClassNames.add(className);
						if (flag == 0) {
							break classify;
						}
					}

					if (fieldName.contains(pStatmentNamePattern)) {
						this.preparedStatementClassNames.add(className);
						if (flag == 0) {
							break classify;
						}
					}

					// Tested last, so it needs no break. Only fields that matched no earlier
					// fragment reach this set.
					if (fieldName.contains(statementNamePattern)) {
						this.statementClassNames.add(className);
					}
				}

				// Runs for every field regardless of the general sort above. With flag 0, an
				// Oracle statement match stops the Oracle prepared test for that field.
				classifyOracle: {
					if (fieldName.contains(oracleStatementNamePattern)) {
						this.oracleStatementClassNames.add(className);
						if (flag == 0) {
							break classifyOracle;
						}
					}

					if (fieldName.contains(oraclePStatmentNamePattern)) {
						this.oraclePreparedStatementClassNames.add(className);
					}
				}

				// With flag 0 this never fires, and the loop covers all fields.
				if (flag != 0) {
					break;
				}
			}

			// A class listed under both a callable constant and a prepared constant is kept only
			// as prepared. Example: if name X was added to both sets above, X is removed from the
			// callable set and stays in the prepared one.
			Iterator iter = this.callableStatementClassNames.iterator();

			// Removal goes through the iterator because removing from the set directly while
			// iterating it would make the next call to next fail with
			// ConcurrentModificationException. The return on exhaustion is the normal exit when
			// flag is 0.
			do {
				if (!iter.hasNext()) {
					return;
				}

				String stmt = (String) iter.next();
				if (this.preparedStatementClassNames.contains(stmt)) {
					iter.remove();
					if (logger.isDebugEnabled()) {
						logger.debug(decodedStrings[12] + stmt + decodedStrings[11]);
					}
				}
			} while (flag == 0);

		} catch (Throwable e) {
			// Catches Throwable so that a reflective failure cannot stop initialize.
			// loadConfiguredClassNames still runs afterwards.
			logger.error(decodedStrings[10], e);
		}

	}

	/**
	 * Merges configured names into the sets, using one property key per kind: index 7 for
	 * connection, 3 for statement, 5 for prepared, 0 for callable. Because sets ignore duplicates,
	 * calling this again adds only names not already present.
	 */
	public void loadConfiguredClassNames() {
		// Same flag as in discovery. When it is 0, every configured value of every key is
		// processed.
		int flag = AgentFlags.controlFlowFlag ? 1 : 0;
		// An empty array skips the loop and adds nothing for that kind.
		String[] values = this.txMonitor.getPropertyValues(decodedStrings[7]);
		int count = values.length;

		int index;
		String callableClass;
		for (index = 0; index < count; ++index) {
			callableClass = values[index];
			// Each accepted connection class is logged at info level as it is added.
			logger.info(decodedStrings[4] + callableClass + "");
			this.connectionClassNames.add(callableClass);
			if (flag != 0) {
				break;
			}
		}

		values = this.txMonitor.getPropertyValues(decodedStrings[3]);
		count = values.length;

		for (index = 0; index < count; ++index) {
			callableClass = values[index];
			logger.info(decodedStrings[6] + callableClass + "");
			this.statementClassNames.add(callableClass);
			if (flag != 0) {
				break;
			}
		}

		// Prepared names must be merged before the callable loop below, so that its check also
		// sees configured prepared names, not only built-in ones.
		values = this.txMonitor.getPropertyValues(decodedStrings[5]);
		count = values.length;

		for (index = 0; index < count; ++index) {
			callableClass = values[index];
			logger.info(decodedStrings[8] + callableClass + "");
			this.preparedStatementClassNames.add(callableClass);
			if (flag != 0) {
				break;
			}
		}

		// Callable names follow the same rule as in discovery: a name already in the prepared set
		// is not added. Example: if value Y appears under both the prepared key and the callable
		// key, Y ends up only in the prepared set.
		values = this.txMonitor.getPropertyValues(decodedStrings[0]);
		count = values.length;

		for (index = 0; index < count; ++index) {
			callableClass = values[index];
			// Only names absent from the prepared set are logged at info level and added. With
			// flag 0 the continue then skips the debug message.
			if (!this.preparedStatementClassNames.contains(callableClass)) {
				logger.info(decodedStrings[2] + callableClass + "");
				this.callableStatementClassNames.add(callableClass);
				if (flag == 0) {
					continue;
				}
			}

			// Reached only for a rejected name when flag is 0. Such a name is reported at debug
			// level rather than info.
			if (logger.isDebugEnabled()) {
				logger.debug(decodedStrings[1] + callableClass + decodedStrings[9]);
			}

			if (flag != 0) {
				return;
			}
		}

	}

	/**
	 * All getters return the set instance itself, not a copy. Changes made through it, or through
	 * the add methods, are seen by every holder of that set.
	 */
	public Set<String> getConnectionClassNames() {
		return this.connectionClassNames;
	}

	public Set<String> getStatementClassNames() {
		return this.statementClassNames;
	}

	public Set<String> getPreparedStatementClassNames() {
		return this.preparedStatementClassNames;
	}

	/**
	 * Holds only names whose field matched an Oracle fragment; the same names may also be in the
	 * general statement sets.
	 */
	public Set<String> getOracleStatementClassNames() {
		return this.oracleStatementClassNames;
	}

	public Set<String> getOraclePreparedStatementClassNames() {
		return this.oraclePreparedStatementClassNames;
	}

	public Set<String> getCallableStatementClassNames() {
		return this.callableStatementClassNames;
	}

	public Set<String> getDriverClassNames() {
		return this.driverClassNames;
	}

	public Set<String> getResultsetClassNames() {
		return this.resultsetClassNames;
	}

	/**
	 * Both add methods write straight into the live sets and return true only when the name was
	 * not already present. Unlike the callable path, they do not check the other sets.
	 */
	@Deprecated
	public boolean addPreparedStatementClassName(final String className) {
		return this.preparedStatementClassNames.add(className);
	}

	@Deprecated
	public boolean addStatementClassName(final String className) {
		return this.statementClassNames.add(className);
	}

	// First step of decoding an obfuscated string literal.
	private static char[] toXorChars(final String s) {
		// toCharArray returns a new array, so the in-place changes here and in decodeXorChars
		// never touch the literal.
		char[] chars = s.toCharArray();
		// Only a one-character input is changed here, by XOR with 127. Inputs of any other length
		// pass through unchanged to decodeXorChars.
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 127);
		}

		return chars;
	}

	// XORs the characters with a repeating five-value key and interns the result.
	private static String decodeXorChars(final char[] chars) {
		// The XOR value depends on the position modulo 5, so positions 0 and 5 use the same value,
		// as do 1 and 6, and so on. The array passed in is overwritten in place. A one-character
		// input ends up XORed first with 127 in toXorChars and then with 2 here.
		for (int i = 0; chars.length > i; ++i) {
			chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 2 : (i % 5 == 1 ? 30 : (i % 5 == 2 ? 67
					: (i % 5 == 3 ? 110 : 127)))));
		}

		// Interning makes equal results share one String instance across the JVM; the sets still
		// compare names with equals.
		return (new String(chars)).intern();
	}
}
