/*
 * Implementations receive the bean, the name of its field and the text to write.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

/** Writes a payload into a bean through one of its setters, in the argument form that setter takes. */
interface ReflectiveInjector {

    void apply(Object containerBean, String containerField, String payload);
}
