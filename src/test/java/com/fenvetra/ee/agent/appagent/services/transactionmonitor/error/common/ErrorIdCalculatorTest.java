/*
 * Checks that the id ErrorIdCalculator gives an error snapshot ignores the message but changes
 * with the exception type and with a cause.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.ErrorSnapshot;

public class ErrorIdCalculatorTest {

    /**
     * Gives every throwable the same single frame, shop.Cart.add at Cart.java:42, so ids in these
     * tests vary only by what each test changes.
     */
    private static Throwable thrownHere(RuntimeException e) {
        e.setStackTrace(new StackTraceElement[] {new StackTraceElement("shop.Cart", "add", "Cart.java", 42)});
        return e;
    }

    @Test
    public void sameFailureAtSamePlaceGetsSameIdWhateverTheMessage() {
        int first = ErrorIdCalculator.calculate(new ErrorSnapshot(thrownHere(new IllegalStateException("item 7"))));
        int second = ErrorIdCalculator.calculate(new ErrorSnapshot(thrownHere(new IllegalStateException("item 8"))));
        // Item 7 and item 8 differ only in the message, so equal ids show that the message is left
        // out.
        assertEquals(first, second);
    }

    @Test
    public void otherTypeOrCauseGetsOtherId() {
        int plain = ErrorIdCalculator.calculate(new ErrorSnapshot(thrownHere(new IllegalStateException("x"))));
        int otherType = ErrorIdCalculator.calculate(new ErrorSnapshot(thrownHere(new IllegalArgumentException("x"))));
        RuntimeException withCause = new IllegalStateException("x", new java.io.IOException("disk"));
        int caused = ErrorIdCalculator.calculate(new ErrorSnapshot(thrownHere(withCause)));
        assertNotEquals(plain, otherType);
        assertNotEquals(plain, caused);
    }
}
