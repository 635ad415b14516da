/*
 * A BciEngineException built from a message alone, with no cause.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public class BciException extends BciEngineException {

    public BciException(String message) {
        super(message);
    }
}
