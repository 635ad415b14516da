/*
 * A BciEngineException raised with a message only, never a cause.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public class BindingException extends BciEngineException {

    public BindingException(String message) {
        super(message);
    }
}
