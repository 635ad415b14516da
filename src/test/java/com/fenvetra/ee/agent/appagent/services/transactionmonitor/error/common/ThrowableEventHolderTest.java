/*
 * Checks that ThrowableEventHolder passes the error id and key through to the ErrorInfo it wraps.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorInfo;

public class ThrowableEventHolderTest {

    @Test
    public void holderHandsErrorIdAndKeyToTheWrappedEvent() {
        ErrorInfo logged = new ErrorInfo("disk full", "app.Store", "write failed", 7);
        ThrowableEventHolder holder = new ThrowableEventHolder(logged);

        // a new event has no id yet, which the collector tells by -1
        assertEquals(-1L, holder.getErrorId());
        // setErrorId writes into the wrapped ErrorInfo, so the logged event holds the id the
        // holder was given.
        holder.setErrorId(42L);
        assertEquals(42L, logged.getErrorId());

        // the logged message's own key, not its logger name
        assertEquals(logged.getKey(), holder.getKey());
        // The key joins the fourth constructor value and the message: 7, then PREFIX, then disk
        // full.
        assertEquals("7" + ErrorInfo.PREFIX + "disk full", holder.getKey());
    }
}
