/*
 * Gives the two outcomes an agent operation can report: success or failure.
 */
package com.fenvetra.ee.controller.api.constants;

public enum AppAgentOperationStatus {
    SUCCESSFUL, FAILED;
}
