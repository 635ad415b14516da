/*
 * Holds no values of its own, only the nested enum; the private constructor prevents instances.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

/** Constants of the end user monitoring. */
public final class EUMConstants {

    /** What started the end user monitoring context of a request. */
    public enum ContextInitType {
        SERVLET,
        FILTER
    }

    private EUMConstants() {
    }
}
