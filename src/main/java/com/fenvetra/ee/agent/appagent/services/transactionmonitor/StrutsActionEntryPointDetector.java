/*
 * Declares a Struts action transaction discovery on top of AbstractTransactionDiscovery. It
 * supplies the STRUTS_ACTION business-transaction and entry-point types and a StrutsActionMatcher
 * as its handler. matchesEntryPoint and isEnabled both return false, so this detector matches no
 * context and reports itself disabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class StrutsActionEntryPointDetector extends AbstractTransactionDiscovery {
  private static final Logger logger32;
  /**
   * Each detector has its own matcher, which getMatchPointMatcher returns.
   */
  private EntryPointHandler delegate = new StrutsActionMatcher();

    static {
        // Reverses the XOR masking of the encoded logger name.
        char result[] = "".toCharArray();
        int len = result.length;
        // Unmasks the logger name in place with a key picked by i % 5 (75, 37, 36, 83, 113), once
        // at class initialization.
        for (int i = 0; len > i; i++) {
            result[i] ^= (i % 5 == 0 ? 75 : i % 5 == 1 ? 37 :
                    i % 5 == 2 ? 36 : i % 5 == 3 ? 83 : 113);
        }
        logger32 = Logger.getLogger(new String(result).intern());
    }

  public StrutsActionEntryPointDetector(AgentContext tracer2) {
    super(tracer2);
  }
  
  @Override
  protected BusinessTransactionType getBusinessTransactionType() {
    return BusinessTransactionType.STRUTS_ACTION;
  }
  
  @Override
  protected TransactionEntryPointType getEntryPointType() {
    return TransactionEntryPointType.STRUTS_ACTION;
  }
  
  @Override
  protected EntryPointHandler getMatchPointMatcher() {
    return this.delegate;
  }

  @Override
  protected boolean matchesEntryPoint(TransactionContext3 context) {
    return false;
  }

  public boolean isEnabled() {
    return false;
  }
}
