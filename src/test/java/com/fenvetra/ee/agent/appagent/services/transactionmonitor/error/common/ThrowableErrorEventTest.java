/*
 * Checks that ThrowableErrorEvent turns a logged exception and its cause into one ADThrowable
 * each, from the outer exception to its cause, each with its own class name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Test;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggedThrowable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ADThrowable;

public class ThrowableErrorEventTest {

    @Test
    public void eachThrowableOfTheChainKeepsItsOwnClassName() throws Exception {
        Throwable logged = new IllegalStateException("save failed", new IOException("disk full"));
        ADThrowable[] chain = new ThrowableErrorEvent(new LoggedThrowable(logged, null)).toAdThrowables();

        // ADThrowable has no getter: read the field the controller's request takes
        Field className = ADThrowable.class.getDeclaredField("className");
        className.setAccessible(true);
        // There are two entries, the IllegalStateException and its IOException cause. A class name
        // carried over from one entry to the next would show up as the same value at both indexes.
        assertEquals(2, chain.length);
        assertEquals(IllegalStateException.class.getName(), className.get(chain[0]));
        assertEquals(IOException.class.getName(), className.get(chain[1]));
    }
}
