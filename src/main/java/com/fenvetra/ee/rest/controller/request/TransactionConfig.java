/*
 * Empty class with no fields or methods.
 */
package com.fenvetra.ee.rest.controller.request;

public class TransactionConfig {
}
