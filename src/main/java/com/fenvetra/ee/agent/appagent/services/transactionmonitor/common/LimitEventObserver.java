/*
 * Watches the metric service's result observable and raises a warning each time
 * business-transaction usage reaches the configured limit. The constructor registers the observer,
 * and unregister detaches it. On each notification the registry's active count and transaction
 * count are added and compared with TransactionMonitorService4.getLimit(). At or above the limit,
 * it dispatches a WARN agent event through the event bus and then calls onLimitReached.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentEventDispatcher;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.spi.EventBus;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Observable;
import java.util.Observer;

class LimitEventObserver implements Observer
{
  /**
   * Instance field initializers run after the static block, so STRINGS already holds the logger
   * name here.
   */
  private final Logger logger = Logger.getLogger(STRINGS[1]);
  private Observable dpService;
  private static final String LIMIT_DESCRIPTION;

  LimitEventObserver(AgentContext executionContext)
  {
    // Registration happens in the constructor, so the observer receives updates as soon as it is
    // built, until unregister is called.
    this.dpService = executionContext.getMetricService().getResultObservable();
    dpService.addObserver(this);
  }

  /**
   * Called by Observable.notifyObservers; both arguments are ignored. With a limit of 200, 150
   * active plus 50 counted gives 200, which meets the limit. There is no guard, so every update at
   * or over the limit sends another event.
   */
  public void update(Observable o, Object arg)
  {
    BusinessTransactionRegistry registry = TransactionMonitorService4.getTransactionMonitor().getBusinessTransactionRegistry();
    long limitCount = registry.getActiveCount() + registry.getTransactionCount();
    if (limitCount >= TransactionMonitorService4.getLimit())
    {
      sendLimitEvent(TransactionMonitorService4.getLimit(), limitCount);
      TransactionMonitorService4.onLimitReached();
    }
  }

  private void sendLimitEvent(int limit, long limitCount)
  {
    // The message is built with String.format from STRINGS[0], with the combined count first and
    // the limit second.
    AgentEventData agentEventData = new AgentEventData(
        AgentIdentity.get(), NotificationSeverity.WARN, EventType.AGENT_EVENT,
        null, String.format(STRINGS[0], limitCount, limit));
    AgentKernel agentExecutionContext = (AgentKernel) TransactionMonitorService4.getTransactionMonitor()
        .getAgentKernel();
    EventBus eventNotifier = AgentConfiguration.getEventBus();
    new AgentEventDispatcher(
        agentEventData, agentExecutionContext, eventNotifier).dispatch();
  }

  void unregister()
  {
    // Guards against a null observable, since deleteObserver is called on this field directly.
    if (this.dpService != null)
    {
      this.dpService.deleteObserver(this);
    }
  }

  private static final String[] STRINGS;

  static {
    STRINGS = new String[2];
    char[] cArray = (stringToChars(""));
    STRINGS[0] = decryptChars(cArray);

    cArray = (stringToChars(""));
    STRINGS[1] = decryptChars(cArray);

    cArray = stringToChars("");
    // The limit is read once, at class load, so this text does not follow later limit changes.
    LIMIT_DESCRIPTION = String.format(decryptChars(cArray),
        Long.valueOf(TransactionMonitorService4.getLimit()));
  }


  /**
   * Returns the input's characters; only a one-character input is changed, by an XOR with a fixed
   * mask.
   */
  private static char[] stringToChars(String defaultFormat)
  {
    char[] array = defaultFormat.toCharArray();
    if (array.length == 1) {
      array[0] ^= 0x20;
    }

    return array;
  }


  /**
   * XORs each character in place with a key that repeats every five positions, then interns the
   * result.
   */
  private static String decryptChars(char[] charArray)
  {
    char[] decryptedChars = charArray;

    for (int verbosityThreshold = 0, len = decryptedChars.length; len > verbosityThreshold; verbosityThreshold++) {
      decryptedChars[verbosityThreshold] = (char) (decryptedChars[verbosityThreshold] ^ ((verbosityThreshold % 5 == 0)
          ? 19
          : ((verbosityThreshold % 5 == 1)
             ? 'Q'
             : ((verbosityThreshold % 5 == 2)
                ? 'S'
                : ((verbosityThreshold % 5 == 3)
                   ? 3
                   : 32)))));
    }

    return new String(decryptedChars).intern();
  }
}
