/*
 * A BciEngineException raised with a message only, never a cause.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public class BindingLookupException extends BciEngineException {

    public BindingLookupException(String message) {
        super(message);
    }
}
