/*
 * A checked exception, so callers must catch or declare it. It carries both a message and the
 * underlying cause.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

/** A naming pattern of JAX-RS transactions that cannot be parsed. */
public class JaxRsConfigurationException extends Exception {

    public JaxRsConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
