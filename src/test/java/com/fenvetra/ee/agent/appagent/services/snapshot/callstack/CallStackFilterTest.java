package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

public class CallStackFilterTest {

    /** A class prefix entry that cannot be parsed is left out instead of leaving a null prefix behind. */
    @Test
    public void aMalformedClassPrefixIsLeftOut() {
        CallStackFilter filter = new CallStackFilter("test", 10);
        filter.setExcludedClassPrefixes(new String[] { "" });

        assertFalse(filter.isExcludedClass("com.example.Service"));
    }
}
