/*
 * Four fixed categories, read, write, read-write and miscellaneous, with no fields or behavior.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public enum PHPExitCallCustomMetricName {
    READ, WRITE, READ_WRITE, MISC;
}
