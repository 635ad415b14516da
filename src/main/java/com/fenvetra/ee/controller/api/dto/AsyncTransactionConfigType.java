/*
 * Lists the two kinds of async transaction configuration: the last thread on a tier, or
 * demarcation by class and method.
 */
package com.fenvetra.ee.controller.api.dto;

public enum AsyncTransactionConfigType {
    LAST_THREAD_ON_TIER, CLASS_METHOD_DEMARCATION;
}
