/*
 * The footer point, marked at method end and only when the method does not throw.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

/** The point of an injection rule for the footer on method end. */
public class EumPostInjectionInterceptor extends AbstractInjectionPointInterceptor {

    public EumPostInjectionInterceptor() {
        super(false, false);
    }
}
