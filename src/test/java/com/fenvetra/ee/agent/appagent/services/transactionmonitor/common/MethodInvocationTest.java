/*
 * Checks that two MethodInvocation objects with the same method and class names but different
 * argument values are equal and share a hash code.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MethodInvocationTest {

    @Test
    public void equalInvocationsHaveEqualHashCodes() {
        MethodInvocation first = new MethodInvocation("find", "Store", new Object[] { "a", 1 });
        MethodInvocation second = new MethodInvocation("find", "Store", new Object[] { "b", 2 });
        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
    }
}
