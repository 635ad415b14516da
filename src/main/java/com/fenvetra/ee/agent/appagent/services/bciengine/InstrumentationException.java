/*
 * A BciEngineException raised with a message only, never a cause.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public class InstrumentationException extends BciEngineException {

    public InstrumentationException(String message) {
        super(message);
    }
}
