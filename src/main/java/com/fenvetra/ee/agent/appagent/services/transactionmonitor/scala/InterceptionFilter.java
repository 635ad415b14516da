/*
 * Declares a logged match test on objects of type T, plus an active-state query.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.util.org.apache.log4j.Logger;

public interface InterceptionFilter<T> {

    boolean matches(Logger logger, T object);

    boolean isActive();
}
