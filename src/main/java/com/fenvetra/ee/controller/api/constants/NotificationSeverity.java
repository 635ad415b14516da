/*
 * Ranks notification severities from error through warning to info.
 */
package com.fenvetra.ee.controller.api.constants;

public enum NotificationSeverity {
    ERROR, WARN, INFO;
}
