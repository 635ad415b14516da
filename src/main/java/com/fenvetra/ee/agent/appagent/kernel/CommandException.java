/*
 * Checked exception, with a message and an optional cause, raised when a management command line
 * fails.
 */
package com.fenvetra.ee.agent.appagent.kernel;

/**
 * Thrown when a line of a management command file cannot be carried out.
 */
class CommandException extends Exception {

    CommandException(String message) {
        super(message);
    }

    CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
