/*
 * Binds the base transaction monitor interceptor to the PHP_WEB business transaction type and
 * entry point type. It returns an element name computed once at class load, and it returns a new
 * SnapshotRuntimeFactory as its tracker on each call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.matchrule.MonitorLogger;
import com.fenvetra.matchrule.SnapshotRuntimeFactory;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public final class PhpWebTransactionMonitor extends TransactionMonitorBaseInterceptor
{
  private static final String name;

  // XOR-decodes the obfuscated transaction name
  static
  {
    char[] arrayOfChar = "".toCharArray();
    for (int i = 0; i < arrayOfChar.length; i++) {
      int key;
      // The key cycles by position: index 3 uses 66, and index 8 also uses 66 because 8 % 5 = 3.
      switch (i % 5) {
      case 0:
        key = 91;
        break;
      case 1:
        key = 78;
        break;
      case 2:
        key = 18;
        break;
      case 3:
        key = 66;
        break;
      default:
        key = 119;
      }
      arrayOfChar[i] = (char)(arrayOfChar[i] ^ key);
    }
    name = new String(arrayOfChar).intern();
  }

  public PhpWebTransactionMonitor()
  {
    super(BusinessTransactionType.PHP_WEB, TransactionEntryPointType.PHP_WEB);
  }

  @Override
  protected String getElementName()
  {
    return name;
  }

  @Override
  protected MonitorLogger getTracker()
  {
    // Builds a new instance on every call; nothing is cached.
    return new SnapshotRuntimeFactory();
  }
}
