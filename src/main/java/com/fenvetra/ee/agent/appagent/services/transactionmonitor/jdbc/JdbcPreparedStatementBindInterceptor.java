/*
 * Interceptor for a prepared statement's bind call that records the bound value under its
 * parameter index. It records only when raw SQL capture is on and the current thread has a run
 * context or a transaction record. It asks for parameters at method begin and declares no end
 * callback, so all of its work happens in onMethodBeginTracked. That method returns null because
 * no state is carried to an end call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;

public class JdbcPreparedStatementBindInterceptor extends AbstractInterceptor
{
  public static final String NAME = decodeString("".toCharArray());
  private static final String DESCRIPTION = decodeString("".toCharArray());
  /**
   * Taken from the enum ordinal, so reordering the Id constants changes this value.
   */
  private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.JDBCPreparedStatementBindInterceptor.ordinal();

  public String getDescription() {
    return DESCRIPTION;
  }

  public String getName() {
    return NAME;
  }

  public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int id) {
    // The cheap flag is tested first. Calls whose first argument is not an Integer index are
    // skipped, and paramValues[1] is read as the bound value.
    if ((RawSqlConfigListener.isRawSqlEnabled()) && ((paramValues[0] instanceof Integer) && ((TransactionMonitorService4.getInstance().getCurrentRunContext() != null) || (TransactionMonitorService4.getInstance().getTransactionRecord() != null)))) {
      JdbcContextFacade.setIndexed(invokedObject, (Integer)paramValues[0], paramValues[1]);
    }
    return null;
  }

  public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int id)
  {
  }

  public int getInterceptorId() {
    return INTERCEPTOR_ID;
  }

  public boolean shouldPassParamsToOnMethodBegin() {
    return true;
  }
  public boolean shouldCallOnMethodEnd() {
    return false;
  }
  public boolean shouldPassReturnValueToOnMethodEnd() {
    return false;
  }

	// xor-decodes an obfuscated string constant
	private static String decodeString(char[] chars) {
		// Rewrites the passed array in place, XOR-ing each char with a five-char repeating key
		// chosen by i % 5, and returns the interned result.
		for (int i = 0, len = chars.length; i < len; i++) {
			chars[i] = (char)(chars[i] ^
				(i % 5 == 0 ? '/' : i % 5 == 1 ? '\036' : i % 5 == 2 ? '^' : i % 5 == 3 ? 'p' : 'O'));
		}
		return new String(chars).intern();
	}

}
