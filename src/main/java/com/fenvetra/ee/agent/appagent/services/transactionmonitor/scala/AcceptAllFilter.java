/*
 * Supplies an InterceptionFilter whose matches accepts every object while isActive reports that
 * the filter is inactive.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.util.org.apache.log4j.Logger;

final class AcceptAllFilter implements InterceptionFilter {
  public boolean matches(Logger log, Object o) {
    return true;
  }
  public boolean isActive() {
    return false;
  }
 }
