/*
 * The header point, marked at method end and only after a normal return.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

/** The point of an injection rule for the header on method end. */
public class EumHeaderPostInterceptor extends AbstractInjectionPointInterceptor {

    public EumHeaderPostInterceptor() {
        super(true, false);
    }
}
