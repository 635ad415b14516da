/*
 * Transaction service for SQS. configure applies identity options to each backend discovery rule,
 * collects the rules, and pushes the list into the SqsBackendRegistry singleton that the SQS exit
 * interceptors return as their handler. start creates an AmazonMonitorRegistrar for the given
 * instrumentation context, binds its interceptors, starts it, and keeps it in a field.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ExitCallConfiguration;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;

public class SqsMonitorService extends AbstractTransactionService {
  private static final Logger logger = Logger.getLogger(decodeString(stringToChars("")));
  
  private static final String[] messages = new String[] { decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")) };
  
  private AmazonMonitorRegistrar worker;
  
  @Override
  public void configure(ExitCallConfiguration configuration, boolean initial) {
    int counter = RuntimeFlags.counter;
    // The list is sized to the rule count. The debug line below prints it before any rule has been
    // added.
    ArrayList rules = new ArrayList(configuration.getRules().size());
    if (logger.isDebugEnabled())
      logger.debug(messages[2] + rules + ""); 
    // Each rule is mutated by applyIdentityOptions before it is stored. When RuntimeFlags.counter
    // is nonzero, only the first rule is copied.
    for (BackendDiscoveryRule backendDiscoveryRule : configuration.getRules()) {
      backendDiscoveryRule.applyIdentityOptions();
      rules.add(backendDiscoveryRule);
      if (counter != 0)
        break; 
    } 
    // The collected rules and the initial flag are passed to the registry unchanged.
    SqsBackendRegistry.getInstance().update(rules, initial);
    // Example: with counter at 0 and toggle true, all rules are copied and counter becomes 1. On
    // the next call, only the first rule is copied.
    if (RuntimeFlags.toggle) {
      counter++;
      RuntimeFlags.counter = counter;
    } 
  }
  
  @Override
  public void start(InstrumentationContext instrumentationContext, SnapshotService2 snapshotService) {
    logger.info(messages[1]);
    // Each call to start replaces the field with a fresh registrar. Its interceptors are bound
    // before it is started.
    this.worker = new AmazonMonitorRegistrar(instrumentationContext);
    this.worker.bindInterceptors();
    this.worker.start();
  }
  
  @Override
  protected String getName() {
    return messages[0];
  }
  
  private static char[] stringToChars(String value) {
    char[] chars = value.toCharArray();
    // A one-char input is XORed with 0x4C here and then with decodeString's index-0 key, 113.
    if (chars.length == 1)
      chars[0] = (char)(chars[0] ^ 0x4C); 
    return chars;
  }
  
  // Decodes an obfuscated string constant with a five-step XOR key.
  private static String decodeString(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 113;
          break;
        case 1:
          key = 95;
          break;
        case 2:
          key = 59;
          break;
        case 3:
          key = 93;
          break;
        default:
          key = 76;
          break;
      }
      chars[i] = (char)(chars[i] ^ key);
    } 
    return (new String(chars)).intern();
  }
}
