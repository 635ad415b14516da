/*
 * Works out which database vendor a JDBC connection belongs to and what its URL is. getProvider
 * matches the lowercased connection name against a prefix table, falls back to JDBCProvider.OTHER,
 * and caches the answer per name. extractUrl calls a vendor-specific no-argument accessor on the
 * connection by reflection; findUrlMethod and testUrlMethod find the accessor, and it is cached
 * per connection class. A provider whose accessor cannot be found or fails is removed from
 * providerClassNames, and the shown code never adds it back. resolveConnectionUrl prefers a name
 * already stored through JdbcContextFacade, then the metadata URL, then the vendor, and counts
 * which path answered.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.host.JDBCProvider;
import com.fenvetra.ee.agent.configuration.AgentScheduler;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.collections.ClassStringMap;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class JdbcProviderResolver {
  /**
   * Decoded once at class load. Entries 22 to 25 are passed to reflection as class and method
   * names, and the other entries are pieces of log messages.
   */
  private static final String[] encodedStrings = { decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")),
    decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")) };

  private static final Logger logger = Logger
      .getLogger(decodeString(toXorChars("")));

  /**
   * Written only in the static block and only read afterwards.
   */
  private static Map<String, JDBCProvider> urlPrefixProviders = new HashMap(32);
  /**
   * Maps each provider to the accessor name tried for it. Membership gates the reflective search
   * in extractUrl, and removal switches that search off for the provider.
   */
  private static ConcurrentMap<JDBCProvider, Object> providerClassNames =
      new ConcurrentHashMap(8);
  private static Object lock = new Object();
  /**
   * Counts resolveConnectionUrl calls answered by a name already stored on the connection;
   * getWarningCount reads it.
   */
  private static volatile int directUrlCount = 0;
  /**
   * Counts calls answered from the metadata URL; getEventCount reads it.
   */
  private static volatile int fallbackUrlCount = 0;
  

  /**
   * Accessor cache keyed by the concrete connection class, with weak keys and values, so an entry
   * does not by itself keep a class alive.
   */
  private static Map<Class, Method> methodCache = 
    new ClassStringMap(32, 
      ConcurrentReferenceHashMap.ReferenceType.WEAK, 
      ConcurrentReferenceHashMap.ReferenceType.WEAK);

  /**
   * Per-name cache for getProvider, including names that resolved to OTHER, so a repeated name
   * skips the prefix scan.
   */
  protected static Map<String, JDBCProvider> providerByUrl = new ConcurrentHashMap(32);

  static {
    // Oracle, MySQL, Postgres and jTDS share entry 25, the two SQL Server providers share entry
    // 24, and DB2 uses entry 23; findUrlMethod uses the same entries for each group.
    providerClassNames.put(JDBCProvider.ORACLE, encodedStrings[25]);
    providerClassNames.put(JDBCProvider.MYSQL, encodedStrings[25]);
    providerClassNames.put(JDBCProvider.POSTGRES, encodedStrings[25]);
    providerClassNames.put(JDBCProvider.JTDS_SQL_SERVER, encodedStrings[25]);
    providerClassNames.put(JDBCProvider.SQL_SERVER, encodedStrings[24]);
    providerClassNames.put(JDBCProvider.JNET_SQL_SERVER, encodedStrings[24]);
    providerClassNames.put(JDBCProvider.DB2, encodedStrings[23]);
    // Names are lowercased before comparison, so a prefix key containing an upper-case letter
    // could never match.
    urlPrefixProviders.put(decodeString(toXorChars("")), JDBCProvider.ORACLE);
    urlPrefixProviders.put(decodeString(toXorChars("")), JDBCProvider.MYSQL);
    urlPrefixProviders.put(decodeString(toXorChars("")), JDBCProvider.DB2);
    urlPrefixProviders.put(decodeString(toXorChars("")), JDBCProvider.DERBY);
    urlPrefixProviders.put(decodeString(toXorChars("")), JDBCProvider.SQL_SERVER);
    urlPrefixProviders.put(decodeString(toXorChars("")), JDBCProvider.SYBASE);
    urlPrefixProviders.put(decodeString(toXorChars("")), JDBCProvider.POINTBASE);
    urlPrefixProviders.put(decodeString(toXorChars("")), JDBCProvider.POSTGRES);
    urlPrefixProviders.put(decodeString(toXorChars("")), JDBCProvider.JNET_SQL_SERVER);
    urlPrefixProviders.put(decodeString(toXorChars("")), JDBCProvider.JTDS_SQL_SERVER);
    urlPrefixProviders.put(decodeString(toXorChars("")), JDBCProvider.ADVANTAGE);
    urlPrefixProviders.put(decodeString(toXorChars("")), JDBCProvider.INFORMIX);
    // Passes 60 and 1800 to AgentScheduler with AgentTimeUnit.SECONDS, so the reporter reads the
    // counters on that timing.
    AgentScheduler.getInstance().schedule(new BatchCountReporter(), 60L, 1800L, AgentTimeUnit.SECONDS);
  }

  /**
   * Returns null when no accessor is known or any step fails. connectionData.connection must be
   * non-null, because its class is the cache key.
   */
  protected static String extractUrl(JdbcConnectionResolver connectionData) {
    String url = null;

    Method m = (Method)methodCache.get(connectionData.connection.getClass());
    // On a cache hit the stored accessor is invoked directly, without testing it again.
    if (m != null) {
      try {
        url = (String)m.invoke(connectionData.connection, new Object[0]);
      } catch (Throwable e) {
        logger.error(encodedStrings[15] + m + 
          encodedStrings[12] + connectionData.connection
          .getClass() + encodedStrings[14], e);
        // On failure both the cache entry and the provider's entry are removed, so later calls for
        // this class skip reflection and return null.
        methodCache.remove(connectionData.connection
          .getClass());
        providerClassNames.remove(connectionData.getProvider());
      }

    }
    else if (providerClassNames.containsKey(connectionData.getProvider()))
    {
      try {
        m = findUrlMethod(connectionData);

        if (m != null) {
          if (logger.isDebugEnabled())
          {
            logger.debug(encodedStrings[11] + connectionData
              .getProvider() + encodedStrings[9] + connectionData.baseConnection
              .getClass() + encodedStrings[8] + connectionData.connection
              .getClass() + encodedStrings[13] + m);
          }
          // On the first call for a class the accessor runs twice: once inside testUrlMethod and
          // again here to read the URL.
          url = (String)m.invoke(connectionData.connection, new Object[0]);
          // The key is the class of the object the method was invoked on, not the class of
          // baseConnection.
          methodCache.put(connectionData.connection
            .getClass(), m);
        } else {
          // With no working accessor the provider is removed, so no later connection of that
          // provider repeats the search.
          providerClassNames.remove(connectionData.getProvider());

          logger.info(encodedStrings[6] + 
            connectionData.getProvider() + encodedStrings[9] + connectionData.baseConnection
            .getClass() + encodedStrings[5] + connectionData.connection
            .getClass().getName() + encodedStrings[7]);
        }
      }
      catch (Throwable e) {
        // Any Throwable is caught here, including a ClassCastException from a result that is not a
        // String; it is logged and the provider is disabled.
        logger.error(encodedStrings[4] + 
          connectionData.getProvider() + encodedStrings[9] + connectionData.baseConnection
          .getClass() + encodedStrings[10] + connectionData.connection
          .getClass() + encodedStrings[7], e);
        providerClassNames.remove(connectionData.getProvider());
      } 
    }
    return url;
  }

  public static JDBCProvider getProvider(String connectionName) {
    int state = AgentFlags.stateEe;
    // A cached name returns at once; a null name throws NullPointerException from
    // ConcurrentHashMap.get.
    JDBCProvider retVal = (JDBCProvider)providerByUrl.get(connectionName);
    if (retVal == null)
    {
      String connName = connectionName;

      for (String urlPrefix : urlPrefixProviders.keySet()) {
        if (connName.toLowerCase().startsWith(urlPrefix)) {
          retVal = (JDBCProvider)urlPrefixProviders.get(urlPrefix);

          logger.info(encodedStrings[26] + connName + encodedStrings[27] + 
            retVal);
          providerByUrl.put(connName, retVal);
        }
        if (state != 0) {
          break;
        }
      }
      if (retVal == null) {
        retVal = JDBCProvider.OTHER;
      }
      // OTHER is cached too, so an unknown name is not scanned again; on a match this repeats the
      // earlier put.
      providerByUrl.put(connName, retVal);
      if (logger.isDebugEnabled()) {
        logger.debug(encodedStrings[26] + connName + encodedStrings[27] + 
          retVal.name());
      }
      return retVal;
    }

    return retVal;
  }

  /**
   * Returns a tested accessor or null. In the grouped cases a per-class reflection error is only
   * logged and the next class is tried, while the DB2 lookup lets it reach the caller.
   */
  static Method findUrlMethod(JdbcConnectionResolver connectionData) throws AgentReflectionException, NoSuchMethodException
  {
    int state = AgentFlags.stateEe;
    Method m = null;

    // Providers sharing an accessor name in providerClassNames are handled together
    switch (connectionData.getProvider())
    {
    case ORACLE:
    case MYSQL:
    case POSTGRES:
    case JTDS_SQL_SERVER:
      // Candidate class names from the provider are tried in turn, and the first whose accessor
      // passes testUrlMethod is kept; a failing one is reset to null.
      for (String connectionClassName : connectionData.getProvider().getConnectionClassName())
      {
        try
        {
          m = ReflectionUtil.getMethod(connectionClassName, encodedStrings[25], connectionData.connection, 
            new Class[0]);

          if (testUrlMethod(connectionData, m) && state == 0)
          {
            break;
          }
          m = null;
        } catch (AgentReflectionException e) {
          if (!e.isQuiet()) {
            logger.debug(encodedStrings[19] + connectionData
              .getProvider() + encodedStrings[21] + m + encodedStrings[5] + connectionData.connection
              .getClass().getName() + encodedStrings[20] + 
              e.getMessage());
          }
        }
        if (state != 0)
        {
          break;
        }
      }
      break;

    case SQL_SERVER:
    case JNET_SQL_SERVER:
      for (String connectionClassName : connectionData.getProvider().getConnectionClassName()) {
        try {
          m = ReflectionUtil.getMethod(connectionClassName, encodedStrings[24], connectionData.connection, 
            new Class[0]);

          if (testUrlMethod(connectionData, m) && state == 0)
          {
            break;
          }
          m = null;
        } catch (AgentReflectionException e) {
          if (!e.isQuiet()) {
            logger.debug(encodedStrings[19] + connectionData
              .getProvider() + encodedStrings[21] + encodedStrings[24] + encodedStrings[5] + connectionData.connection
              .getClass().getName() + encodedStrings[20] + 
              e.getMessage());
          }
        }
        if (state != 0)
        {
          break;
        }
      }
      break;

    case DB2:
      // DB2 uses one fixed class and method name, with no loop and no catch.
      m = ReflectionUtil.getMethod(encodedStrings[22], encodedStrings[23], connectionData.connection, 
        new Class[0]);

      if ((!testUrlMethod(connectionData, m)))
      {
        m = null; }
      break;

    // Providers without an accessor entry get null, which extractUrl treats as not found.
    default:
      break;
    }
    return m;
  }

  /**
   * Checks the accessor by calling it on this connection and discarding the result. Any Exception,
   * including the NullPointerException from a null method, is logged at info and gives false.
   */
  static boolean testUrlMethod(JdbcConnectionResolver connectionData, Method m)
  {
    try {
      m.invoke(connectionData.connection, new Object[0]);

      return true;
    } catch (Exception e) {
      logger.info(encodedStrings[0] + connectionData
        .getProvider() + encodedStrings[2] + m + 
        encodedStrings[3] + connectionData.connection
        .getClass().getName() + encodedStrings[1] + e.getMessage());
    }
    return false;
  }

  static String resolveConnectionUrl(Connection connection, JDBCProvider provider, JdbcConnectionResolver connectionData)
    throws SQLException
  {
    int state = AgentFlags.stateEe;
    // A found URL is stored as the connection's name, so the next call for that connection returns
    // it here and increments directUrlCount instead of fallbackUrlCount.
    String retVal = JdbcContextFacade.getConnectionName(connection);
    if (retVal == null)
    {
      // The result of getMetaData() is dereferenced directly, and a SQLException from it reaches
      // the caller.
      String url = connectionData.getMetaData().getURL();

      if (url != null) {
        JdbcContextFacade.setConnectionName(connection, url);

        if (logger.isDebugEnabled()) {
          logger.debug(
            encodedStrings[16] + connection
            .getClass() + encodedStrings[18] + url + encodedStrings[17]);

          if (state != 0) {
            JdbcContextFacade.setConnectionName(connection, provider.getVendor());
            return provider.name();
          }
        }

        fallbackUrlCount += 1;
        retVal = url;
        if (state == 0) {
          return retVal;
        }
      }
      else {
        // With no URL, the vendor is stored as the connection's name, which later calls return,
        // while this call returns provider.name().
        JdbcContextFacade.setConnectionName(connection, provider.getVendor());

        return provider.name();
      }
    }
    // Reached when a name was already stored, and counts that path.
    directUrlCount += 1;

    return retVal;
  }

  static int getWarningCount()
  {
    // Reports directUrlCount, the count of calls served from a stored name; getEventCount reports
    // fallbackUrlCount in the same way.
    return directUrlCount;
  }

  static int getEventCount() {
    return fallbackUrlCount;
  }

  static Logger getLogger() {
    return logger;
  }

  static int setWarningCount(int directUrlCount)
  {
    // Overwrites the counter and returns the value given; for example, setWarningCount(0) resets
    // it and yields 0.
    JdbcProviderResolver.directUrlCount = directUrlCount;return directUrlCount;
  }

  static int setEventCount(int fallbackUrlCount)
  {
    JdbcProviderResolver.fallbackUrlCount = fallbackUrlCount;return fallbackUrlCount;
  }

  // Single-character strings get an extra XOR before decoding
  private static char[] toXorChars(String s)
  {
    char[] c = s.toCharArray();
    if (c.length == 1)
      c[0] = (char)(c[0] ^ 0x9);
    return c;
  }

  // XOR-decodes an embedded string with a repeating five-value key
  private static String decodeString(char[] c) {
    // Index 7 takes 7 % 5 = 2, key 0x20. A one-character string is XORed with 0x9 in toXorChars
    // and then 0x40 here, 0x49 in all.
    int length = c.length; for (int i = 0; length > i; i++)
      switch (i % 5) { case 0:
        c[i] = (char)(c[i] ^ 0x40); break;
      case 1:
        c[i] = (char)(c[i] ^ 0x7E); break;
      case 2:
        c[i] = (char)(c[i] ^ 0x20); break;
      case 3:
        c[i] = (char)(c[i] ^ 0x2B); break;
      default:
        c[i] = (char)(c[i] ^ 0x9); }
    return new String(c).intern();
  }
}
