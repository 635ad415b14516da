/*
 * Serves only as a holder for the ParserState enum, and the private constructor keeps it from
 * being instantiated.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

/** The naming configuration of JAX-RS transactions. */
public final class JaxRsConfiguration {

    private JaxRsConfiguration() {
    }

    /** Where the parser of a naming pattern stands: in literal text, in a parameter, or in its getter chain. */
    public enum ParserState {
        TEXT, PARAM, GETTER_CHAIN
    }
}
