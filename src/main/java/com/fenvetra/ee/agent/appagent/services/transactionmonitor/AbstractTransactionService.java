/*
 * Provides a base for transaction services with an enable switch and a rules flag, both volatile
 * so a write on one thread is seen by others without locking. The lifecycle hooks init, configure,
 * start and stop do nothing here, so a subclass overrides only those it needs. setEnabled logs
 * each change with the subclass's getName. Log text sits in a static array built once at class
 * load from stored character data.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ExitCallConfiguration;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class AbstractTransactionService implements BackendConfigurable
{
  private static final Logger logger;
  /**
   * Starts true, so a new service counts as enabled until setEnabled(false) is called.
   */
  private volatile boolean enabled = true;
  private volatile boolean hasRules;
  private static final String[] messages = { decode(toChars("")), decode(toChars("")) };

  static
  {
    logger = Logger.getLogger(decode(toChars("")));
  }

  public void init(ConfigData configData, IConfigManager configManager)
  {
  }

  public void configure(ExitCallConfiguration configdata, boolean isInit)
  {
  }

  public void start(InstrumentationContext instrumentationContext, SnapshotService2 snapshotService)
  {
  }

  public void stop()
  {
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
    // Logs after the write, so the message shows the value now held; getName is abstract, so each
    // subclass supplies its own label.
    logger.info(messages[1] + getName() + messages[0] + this.enabled);
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  public void setHasRules(boolean hasRules) {
    this.hasRules = hasRules;
  }

  protected abstract String getName();

  private static char[] toChars(String s)
  {
    char[] chars = s.toCharArray();
    // A one-character input gets an extra XOR with 0x2f here before decode applies its
    // per-position key; longer inputs pass through unchanged.
    if (chars.length == 1) {
      chars[0] ^= 0x2f;
    }
    return chars;
  }

  // XOR-decodes the stored text with a repeating five-value key
  private static String decode(char[] chars)
  {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 30;
          break;
        case 1:
          key = 7;
          break;
        case 2:
          key = 86;
          break;
        case 3:
          key = 20;
          break;
        default:
          key = 47;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
