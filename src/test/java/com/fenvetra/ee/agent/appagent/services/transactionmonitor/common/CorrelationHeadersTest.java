package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CorrelationHeadersTest {

    @Test
    public void readsThePairsOfAReceivedHeaderAndSkipsPairsWithoutValue() {
        CorrelationHeaders headers = new CorrelationHeaders("a=1&b=x=y&junk&=2");
        assertEquals("1", headers.getValue("a"));
        assertEquals("x=y", headers.get("b"));
        assertNull(headers.getHeader("junk"));
        assertNull(headers.getValue(""));
        assertNull(new CorrelationHeaders((String) null).getValue("a"));
    }

    @Test
    public void appendsPairsToTheTextBeingBuiltAndReadsThemBack() {
        CorrelationHeaders built = new CorrelationHeaders(new StringBuilder("entry=E"));
        built.put("id", "42");
        built.put("debug", "true");
        assertEquals("entry=E&id=42&debug=true", built.build());

        CorrelationHeaders fresh = new CorrelationHeaders();
        fresh.put("id", "7");
        assertEquals("id=7", fresh.build());

        CorrelationHeaders received = new CorrelationHeaders(built.build());
        assertEquals("E", received.getValue("entry"));
        assertEquals("42", received.getValue("id"));
        assertEquals("true", received.getValue("debug"));
    }
}
