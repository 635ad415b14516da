/*
 * Provides two JDBC helpers. propagateId builds a correlation id from the request guid, the
 * application id and the business transaction id, then passes it by reflection to a method on the
 * target. The id goes in one slot of a four-element String array, followed by a short zero.
 * appendDatabaseInfo adds one name-value pair holding a database id, which getDatabaseId looks up
 * in a bounded cache keyed by JDBC URL or else fetches by running a fixed query. Both helpers
 * share errorCount: once it reaches maxErrors, propagateId stops entirely, while
 * appendDatabaseInfo keeps working but stops logging.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTStringConverter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionStrings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.util.collections.bounded.BoundedMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class JdbcTagger {
  private static final Logger log = Logger.getLogger(decodeString(toXorChars("")));
  private static final String metadataQuery = decodeString(toXorChars(""));
  private static final String databaseParamName = decodeString(toXorChars(""));
  private static final String hookMethodName = decodeString(toXorChars(""));
  /**
   * Index into the four-element array. setSlot may change it at any time; a value outside 0 to 3
   * makes propagateId throw ArrayIndexOutOfBoundsException, which its catch does not handle.
   */
  private static volatile int slot = 1;
  private static final int arraySize = 4;
  private static final int maxLength = 64;
  private static final AtomicInteger errorCount = new AtomicInteger(0);
  private static final int maxErrors = 30;
  private static final Class[] hookParamTypes = { String[].class, short.class };
  /**
   * Cached for URLs whose query found no id, so that lookup is not repeated for that URL.
   */
  private static final String nullMarker = decodeString(toXorChars(""));
  /**
   * Holds up to 100 URL-to-id entries, shared across all connections.
   */
  private static final Map<String, String> cache = new BoundedMap<String, String>(100);
  private static final String[] messages = new String[]{decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))};
	
  static void propagateId(Object target, TransactionContext2 context)
  {
    try
    {
      if (errorCount.get() >= maxErrors) {
        return;
      }
      BusinessTransaction2 transaction = context.getBusinessTransaction();
      if ((transaction == null) || (!transaction.isCorrelationEnabled())) {
        return;
      }
      // The id has the form guid:appId;btId; for example, guid g1, application 7 and transaction
      // id 42 give g1:7;42.
      StringBuilder b = new StringBuilder(context.getRequestGuid());
      b.append(':');
      b.append(TransactionMonitorService4.getInstance().getConfigChannel().getApplicationID());
      b.append(';');
      b.append(BusinessTransactionStrings.convert(transaction, BTStringConverter.ConversionType.ID));
      String id = b.toString();
      // An id longer than 64 chars is cut to its first 63. A 70-char id becomes 63 chars, while
      // one of exactly 64 is kept whole.
      if (id.length() > 64) id = id.substring(0, 63);
      // Every slot except the current one stays null.
      String[] slotValues = new String[arraySize];
      slotValues[slot] = id;
      // The cast makes the second argument a Short, matching short.class in hookParamTypes.
      Object[] args = new Object[] { slotValues, (short)0 };
      ReflectionUtil.invokeMethod(target, hookMethodName, hookParamTypes, args);

      if (log.isDebugEnabled()) log.debug(messages[2] + id + messages[1]);
    } catch (ReflectionException2 rex) {
      // Ignorable failures are not counted toward maxErrors.
      if (rex.isIgnorable()) return; // ignorable failure, not logged
      // The count rises before logging, so at most 29 failures are logged; the 30th returns here,
      // and the check at the top then blocks all later calls.
      if (errorCount.incrementAndGet() >= maxErrors) return;
      log.error(messages[0], rex);
    }
  }

  /**
   * On success it returns a new array one element longer, whose last pair may hold a null id. On
   * SQLException it returns the input array itself. A connection that is not a java.sql.Connection
   * throws ClassCastException, which is not caught here.
   */
  static NameValuePair[] appendDatabaseInfo(NameValuePair[] pairs, Object connection) {
    NameValuePair[] result = pairs;
    try
    {
      Connection conn = (Connection)connection;
      String databaseId = getDatabaseId(conn);

      result = new NameValuePair[pairs.length + 1];
      System.arraycopy(pairs, 0, result, 0, pairs.length);
      result[(result.length - 1)] = new NameValuePair(databaseParamName, databaseId);
    } catch (SQLException sqle) {
      // getAndIncrement logs while the previous count is below 30, so failures 1 through 30 are
      // logged.
      if (errorCount.getAndIncrement() >= maxErrors) return result;
      log.error(messages[0], sqle);
    }
    return result;
  }

  private static String getDatabaseId(Connection conn) throws SQLException {
    String jdbcUrl = conn.getMetaData().getURL();
    String result = cache.get(jdbcUrl);

    // A cached marker means an earlier query found nothing, so null is returned without querying
    // again.
    if (nullMarker.equals(result)) return null; // db id was not found

    if (result == null) {
      result = queryDatabaseId(conn);
      if (result != null) {
        cache.put(jdbcUrl, result);
        // Both this return and the one at the end return the same non-null result.
        if (AgentFlags.controlFlag == 0) return result;
      }
      // A failed lookup is remembered under the marker, so the next call for this URL returns null
      // from the cache.
      if (result == null) cache.put(jdbcUrl, nullMarker);
    }
    return result;
  }

  private static String queryDatabaseId(Connection conn) throws SQLException {
    String result = null;
    Statement st = null;
    ResultSet rs = null;

    try {
      st = conn.createStatement();
      rs = st.executeQuery(metadataQuery);

      // Only the first column of the first row is read; an empty result leaves the id null.
      if ((rs != null) && (rs.next()))
        result = rs.getString(1);
    } finally {
      // Closing runs even when the query throws. The SQLException still propagates to
      // getDatabaseId and on to appendDatabaseInfo.
      if (st != null) st.close();
      if (rs != null) rs.close();
    }
    return result;
  }

  public static void setSlot(int newSlot) {
    log.info(messages[3] + newSlot);
    slot = newSlot;
  }
	
	private static char[] toXorChars(String param) {
  	char[] result = param.toCharArray();
  	// single-character strings carry an extra xor
  	if (result.length == 1) {
  		// A single-char input gets this extra XOR with 'W' before decodeString applies its own
  		// key.
  		result[0] ^= 'W';
  	}
  	return result;
	}
	
	// xor-decodes an obfuscated string constant
	private static String decodeString(char[] chars) {
		// Rewrites the array in place with a five-char repeating XOR key chosen by i % 5, then
		// interns the result.
		for (int i = 0, len = chars.length; i < len; i++) {
			chars[i] = (char)(chars[i] ^
				(i % 5 == 0 ? '\\' : i % 5 == 1 ? '\t' : i % 5 == 2 ? '\n' : i % 5 == 3 ? '?' : 'W'));
		}
		return new String(chars).intern();
	}

}
