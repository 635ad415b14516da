/*
 * A single-method contract for telling whether an object is a proxy, with the logger passed in.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.util.org.apache.log4j.Logger;

/** Tells, through reflection, whether an object is a generated proxy. */
interface ReflectionChecker {

    boolean isProxy(Logger log, Object object);
}
