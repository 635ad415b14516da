/*
 * The footer point, marked as the method begins; no end callback is requested.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

/** The point of an injection rule for the footer on method begin. */
public class EumPreInjectionInterceptor extends AbstractInjectionPointInterceptor {

    public EumPreInjectionInterceptor() {
        super(false, true);
    }
}
