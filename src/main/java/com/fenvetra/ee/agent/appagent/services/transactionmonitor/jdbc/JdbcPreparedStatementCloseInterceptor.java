/*
 * Interceptor for a prepared statement's close call that acts only after the call returns, without
 * parameters or a return value. At that point it sets the statement's enabled state in
 * JdbcContextFacade to whether the current thread is inside a run context or a transaction record.
 * onMethodBeginTracked does nothing and returns null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;

public class JdbcPreparedStatementCloseInterceptor extends AbstractInterceptor
{
  private static final String NAME;
  private static final String DESCRIPTION;
  private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.JDBCPreparedStatementCloseInterceptor.ordinal();

  public String getDescription()
  {
    return DESCRIPTION;
  }

  public String getName() {
    return NAME;
  }

  public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int id)
  {
    return null;
  }

  public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int id)
  {
    // True if either a run context or a transaction record exists for the current thread.
    boolean tracked = (TransactionMonitorService4.getInstance().getCurrentRunContext() != null) || (TransactionMonitorService4.getInstance().getTransactionRecord() != null);

    // With the facade inactive and no tracking, there is nothing to record or clear. If the facade
    // is active but the thread is untracked, the method goes on and calls
    // setEnabled(invokedObject, false).
    if (!JdbcContextFacade.isActive() && !tracked)
    {
      return;
    }
    JdbcContextFacade.setEnabled(invokedObject, tracked);
  }

  public int getInterceptorId() {
    return INTERCEPTOR_ID;
  }

  public boolean shouldPassParamsToOnMethodBegin() {
    return false;
  }

  public boolean shouldCallOnMethodEnd() {
    return true;
  }

  public boolean shouldPassReturnValueToOnMethodEnd() {
    return false;
  }

  // xor-decodes the obfuscated string constants
  static
  {
  	// NAME and DESCRIPTION are final, so each must be assigned exactly once in this block. Both
  	// use the same key.
  	char[] chars = "".toCharArray();
  	for (int idx = 0, size = chars.length; idx < size; idx++)
  	{
  	  chars[idx] = (char)(chars[idx] ^ (idx % 5 == 0 ? '7' : idx % 5 == 1 ? 'B' : idx % 5 == 2 ? '{' : idx % 5 == 3 ? '\031' : 'b'));
  	}
  	NAME = new String(chars).intern();
  	chars = "".toCharArray();
  	for (int idx = 0, size = chars.length; idx < size; idx++) {
  	  chars[idx] = (char)(chars[idx] ^ (idx % 5 == 0 ? '7' : idx % 5 == 1 ? 'B' : idx % 5 == 2 ? '{' : idx % 5 == 3 ? '\031' : 'b'));
  	}
  	DESCRIPTION =
  	    new String(chars).intern();
  }

}
