/*
 * Entry-point interceptor for PHP Drupal transactions. The constructor hands the PHP_DRUPAL
 * business-transaction and entry-point types to the base class. getElementName returns a name
 * built once at class load, and getTracker returns the MonitorLoggerProvider instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.matchrule.MonitorLogger;
import com.fenvetra.matchrule.MonitorLoggerProvider;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public final class PhpDrupalEntryPoint extends TransactionMonitorBaseInterceptor
{
  private static final String drupalName;

  static {
    // Decodes the element name with a rotating XOR mask.
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // Index 9 takes key 47, since 9 % 5 is 4.
      switch (i % 5) {
        case 0:
          key = 126;
          break;
        case 1:
          key = 30;
          break;
        case 2:
          key = 64;
          break;
        case 3:
          key = 116;
          break;
        default:
          key = 47;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // Interning lets equal names share one String instance.
    drupalName = new String(chars).intern();
  }
  
  public PhpDrupalEntryPoint() {
    super(BusinessTransactionType.PHP_DRUPAL, TransactionEntryPointType.PHP_DRUPAL);
  }
  
  @Override
  protected String getElementName()
  {
    return drupalName;
  }
  
  @Override
  protected MonitorLogger getTracker() {
    // Fetched from the provider on each call rather than kept in a field.
    return MonitorLoggerProvider.getInstance();
  }
}
