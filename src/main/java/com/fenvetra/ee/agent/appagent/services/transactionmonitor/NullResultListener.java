/*
 * A ValueCallback that discards every value and mark it receives, keeping the ResultCollector
 * passed to it only in a field.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

class NullResultListener
  implements ValueCallback
{
  final ResultCollector collector;

  NullResultListener(ResultCollector collector)
  {
    this.collector = collector;
  }

  public void onValue(Object value, String mark)
  {
  }
}
