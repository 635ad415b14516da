/*
 * The header point, marked as the method begins; no end callback is requested.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

/** The point of an injection rule for the header on method begin. */
public class EumHeaderPreInterceptor extends AbstractInjectionPointInterceptor {

    public EumHeaderPreInterceptor() {
        super(true, true);
    }
}
