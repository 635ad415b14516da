/*
 * A runnable that reads the count kept by an ExitCallTracker and resets it to zero. When the count
 * was positive, it builds a warning with that count and the tracker's maximum, publishes it as a
 * WARN agent event and writes it to the tracker's logger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.javaspecific.AgentRunnable;

class ExitCallCountReporter
  implements AgentRunnable
{
  /**
   * The tracker whose count run reads, resets and reports.
   */
  private final ExitCallTracker tracker;
  final ExitCallTracker owner;

  public ExitCallCountReporter(ExitCallTracker owner, ExitCallTracker tracker)
  {
    this.owner = owner;
    this.tracker = tracker;
  }

  public void run()
  {
    int count = ExitCallTracker.getCount(this.tracker);
    // Reset right after the read, so the next run reports only increments made after this point.
    ExitCallTracker.setCount(this.tracker, 0);
    // A zero count publishes and logs nothing.
    if (count > 0) {
      StringBuilder builder = new StringBuilder();
      // With count 12 and a maximum of 500, the message is strings[0] + "12" + strings[1] + "500".
      builder.append(strings[0]).append(count).append(strings[1]).append(ExitCallTracker.getMaxCount(this.tracker)).append("");

      String message = builder.toString();
      // The event carries this agent's id, an empty data map and the message.
      AgentEventData event = new AgentEventData(AgentIdentity.getAgentId(), NotificationSeverity.WARN, EventType.AGENT_EVENT, CollectionUtils.emptyMap(), message);

      AgentContext.getInstance().getEventService().publishEvent(event);

      ExitCallTracker.getLogger().warn(message);
    }
  }

  // XOR-decodes an obfuscated string constant with a five-byte key
  private static String decode(String paramString)
  {
    // Works on its own copy from toCharArray, so the argument string is untouched.
    char[] arrayOfChar = paramString.toCharArray();
    for (int i = 0; i < arrayOfChar.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 5;
        break;
      case 1:
        key = 127;
        break;
      case 2:
        key = 30;
        break;
      case 3:
        key = 88;
        break;
      default:
        key = 110;
      }
      arrayOfChar[i] = (char)(arrayOfChar[i] ^ key);
    }
    return new String(arrayOfChar).intern();
  }

  private static final String[] strings = { decode(""), decode("") };
}
