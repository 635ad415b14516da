/*
 * A checked exception that only carries a message and adds no fields or behaviour.
 */
package com.fenvetra.ee.util.collections.bounded;

/** The cause of the exception a full bounded collection of the exception policy throws. */
public class BUSINESS_TRANSACTION_LIMIT_EXCEEDED extends Exception {

    private static final long serialVersionUID = 1L;

    public BUSINESS_TRANSACTION_LIMIT_EXCEEDED(String message) {
        super(message);
    }
}
