/*
 * Gives each thread its own two-slot parameter-type array, with int in the first slot and the
 * second slot starting as null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

final class IntParamTypes extends ThreadLocal<Class<?>[]> {
 /**
  * @see java.lang.ThreadLocal#initialValue()
  */
 protected Class<?>[] initialValue() {
  return new Class<?>[] { int.class, null };
 }
}
