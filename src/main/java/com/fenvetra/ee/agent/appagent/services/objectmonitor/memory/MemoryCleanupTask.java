/*
 * Runnable that, while ObjectMemoryMonitor.running is set, logs a message and asks the
 * MemoryLimits singleton to apply thresholds with arguments null, 2, 2 and false. When the flag is
 * not set, it does nothing. Any Throwable is caught and logged, so nothing escapes to the thread
 * that runs it.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MemoryLimits;
import com.fenvetra.ee.util.javaspecific.AgentRunnable;

class MemoryCleanupTask implements AgentRunnable {

  private final ObjectMemoryMonitor monitor;

  /**
   * run looks up its logger only through monitor.
   */
  final ObjectMemoryMonitor sourceMonitor;

  private static final String[] messages;
  static
  {
    messages = new String[]{
            decode(""),
            decode(""),
    };
  }

  public MemoryCleanupTask(ObjectMemoryMonitor sourceServiceToMonitor, ObjectMemoryMonitor monitor) {
    this.sourceMonitor = sourceServiceToMonitor;
    this.monitor = monitor;
  }

  public void run() {
    try {
      if (ObjectMemoryMonitor.running) {
        ObjectMemoryMonitor.getLogger(monitor).info(messages[0]);
        MemoryLimits.getInstance().applyThresholds(null, Integer.valueOf(2), Integer.valueOf(2), false);
      }
    } catch (Throwable t) {
      ObjectMemoryMonitor.getLogger(monitor).error(messages[1], t);
    }
  }

  //decodes an encoded string with a rotating xor key
  private static String decode(String s) {
    // The XOR key repeats every five positions. For example, index 6 gives 6 % 5 = 1, so the key
    // is 83. Equal results share one interned instance.
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 27;
          break;
        case 1:
          key = 83;
          break;
        case 2:
          key = 72;
          break;
        case 3:
          key = 101;
          break;
        default:
          key = 77;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

}
