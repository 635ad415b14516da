/*
 * Handles connection acquisition as an exit call: every call is captured and never skipped, the
 * returned Connection is taken as the unproxied base connection, and the exit record gets one
 * fixed detail string and one fixed property. The hooks override AbstractExitCallInterceptor,
 * which decides when they run. All values are static constants decoded once when the class loads.
 * The id is the ordinal of a registry enum entry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.sql.Connection;
import java.sql.SQLException;

public class GetConnectionInterceptor extends AbstractExitCallInterceptor
{
  private static final String name;
  private static final String description;
  public static final String categoryName;
  public static final String detailString;
  public static final String propertyValue;
  /**
   * Built once from propertyKey and propertyValue, and the same array instance is passed to every
   * exit call.
   */
  private static final NameValuePair[] properties;
  /**
   * This is the ordinal of JDBCGetConnectionInteceptor in FastInterceptorClassRegistry.Id, so it
   * changes if entries ahead of it are added or reordered.
   */
  private static final int interceptorId;
  private static final String propertyKey;

  @Override
  protected boolean shouldSkipCall(TransactionNode node)
  {
    // Both the skip and the capture answers are constant, so the node's contents never change
    // whether this interceptor records a call.
    return false;
  }

  @Override
  protected boolean shouldCaptureCall(TransactionNode node)
  {
    return true;
  }

  @Override
  protected void bindConnection(Connection connection, JdbcConnectionResolver connectionData)
  {
    // The value passed in is the acquired connection itself, so it is stored as the base and
    // marked as not proxied.
    connectionData.baseConnection = connection;
    connectionData.proxied = false;
  }

  @Override
  protected Connection getConnection(Object o, Object[] params, Object returnValue)
    throws SQLException
  {
    // The connection is the intercepted method's return value, and the target and arguments are
    // ignored. A null return gives null, and a value that is not a Connection throws
    // ClassCastException.
    return (Connection)returnValue;
  }

  @Override
  protected void fillExitCall(TransactionNode node, Object o, String cls, String method, Object[] params, Throwable throwable, Object returnValue, SnapshotExitCall exit)
  {
    // Only constants are written, so the target, arguments, thrown error and return value never
    // affect the record.
    exit.setDetailString(detailString);
    exit.setProperties(properties);
  }

  @Override
  public int getInterceptorId()
  {
    return interceptorId;
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public String getDescription()
  {
    return description;
  }

  // Each constant is XOR-decoded with a repeating five-value key
  static
  {
    // Each of the six blocks applies the same positional key, so index 8 takes 8 % 5 = 3, key 'd'.
    // They assign propertyKey, detailString, description, categoryName, propertyValue and name, in
    // that order.
    char[] c1 = "".toCharArray();
    int length0 = c1.length; for (int i0 = 0; length0 > i0; i0++)
      switch (i0 % 5) { case 0:
        c1[i0] = (char)(c1[i0] ^ 0x1A); break;
      case 1:
        c1[i0] = (char)(c1[i0] ^ 'C'); break;
      case 2:
        c1[i0] = (char)(c1[i0] ^ '6'); break;
      case 3:
        c1[i0] = (char)(c1[i0] ^ 'd'); break;
      default:
        c1[i0] = (char)(c1[i0] ^ '+'); }
    // intern returns the pooled instance, so a decoded value is identical to any equal interned
    // string.
    String name1 = new String(c1).intern();
    int length1 = length0; propertyKey = name1;
    char[] c2 = "".toCharArray();
    int length2 = c2.length; for (int i1 = 0; length2 > i1; i1++)
      switch (i1 % 5) { case 0:
        c2[i1] = (char)(c2[i1] ^ 0x1A); break;
      case 1:
        c2[i1] = (char)(c2[i1] ^ 'C'); break;
      case 2:
        c2[i1] = (char)(c2[i1] ^ '6'); break;
      case 3:
        c2[i1] = (char)(c2[i1] ^ 'd'); break;
      default:
        c2[i1] = (char)(c2[i1] ^ '+'); }
    String name2 = new String(c2).intern();
    int length4 = length2; detailString = name2;
    char[] c3 = "".toCharArray();
    int length5 = c3.length; for (int i2 = 0; length5 > i2; i2++)
      switch (i2 % 5) { case 0:
        c3[i2] = (char)(c3[i2] ^ 0x1A); break;
      case 1:
        c3[i2] = (char)(c3[i2] ^ 'C'); break;
      case 2:
        c3[i2] = (char)(c3[i2] ^ '6'); break;
      case 3:
        c3[i2] = (char)(c3[i2] ^ 'd'); break;
      default:
        c3[i2] = (char)(c3[i2] ^ '+'); }
    String name3 = new String(c3).intern();
    int length6 = length5; description = name3;
    char[] c4 = "".toCharArray();
    int length7 = c4.length; for (int i3 = 0; length7 > i3; i3++)
      switch (i3 % 5) { case 0:
        c4[i3] = (char)(c4[i3] ^ 0x1A); break;
      case 1:
        c4[i3] = (char)(c4[i3] ^ 'C'); break;
      case 2:
        c4[i3] = (char)(c4[i3] ^ '6'); break;
      case 3:
        c4[i3] = (char)(c4[i3] ^ 'd'); break;
      default:
        c4[i3] = (char)(c4[i3] ^ '+'); }
    String name4 = new String(c4).intern();
    int length8 = length7; categoryName = name4;
    char[] c5 = "".toCharArray();
    int length9 = c5.length; for (int i4 = 0; length9 > i4; i4++)
      switch (i4 % 5) { case 0:
        c5[i4] = (char)(c5[i4] ^ 0x1A); break;
      case 1:
        c5[i4] = (char)(c5[i4] ^ 'C'); break;
      case 2:
        c5[i4] = (char)(c5[i4] ^ '6'); break;
      case 3:
        c5[i4] = (char)(c5[i4] ^ 'd'); break;
      default:
        c5[i4] = (char)(c5[i4] ^ '+'); }
    String name5 = new String(c5).intern();
    int length10 = length9; propertyValue = name5;
    char[] c6 = "".toCharArray();
    int length11 = c6.length; for (int i5 = 0; length11 > i5; i5++)
      switch (i5 % 5) { case 0:
        c6[i5] = (char)(c6[i5] ^ 0x1A); break;
      case 1:
        c6[i5] = (char)(c6[i5] ^ 'C'); break;
      case 2:
        c6[i5] = (char)(c6[i5] ^ '6'); break;
      case 3:
        c6[i5] = (char)(c6[i5] ^ 'd'); break;
      default:
        c6[i5] = (char)(c6[i5] ^ '+'); }
    String name6 = new String(c6).intern();
    int length12 = length11; name = name6;
    // This must follow the assignments to propertyKey and propertyValue, because a blank static
    // final cannot be read before the initializer assigns it.
    properties = new NameValuePair[] { new NameValuePair(propertyKey, propertyValue) };
    interceptorId = FastInterceptorClassRegistry.Id.JDBCGetConnectionInteceptor.ordinal();
  }
}
