/*
 * Wraps the failure that stopped an upload, keeping it as the cause.
 */
package com.fenvetra.ee.agent.crashdetect;

/**
 * The crash files could not be uploaded to the controller.
 */
class UploadException extends Exception {

    UploadException(String message, Throwable cause) {
        super(message, cause);
    }
}
