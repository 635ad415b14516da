/*
 * Checks how HttpExitInfoFactory splits a URL or URI into scheme, host, path and query values, and
 * how the detail string puts them back together, leaving out a missing port or query.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URI;
import java.net.URL;

import org.junit.Test;

public class HttpExitInfoFactoryTest {

    @Test
    public void detailOfUrlKeepsSchemeHostPortPathAndQuery() throws Exception {
        ExitCallInfo2 info = HttpExitInfoFactory.create(new URL("http://shop.example:8080/cart/add?item=7"));
        assertEquals("http://shop.example:8080/cart/add?item=7", info.toDetailString());
        assertEquals("http", info.getFirstValue());
        assertEquals("shop.example", info.getSecondValue());
        assertEquals("/cart/add", info.getThirdValue());
        assertEquals("item=7", info.getFourthValue());
    }

    @Test
    public void detailLeavesOutMissingPortAndQuery() throws Exception {
        assertEquals("https://shop.example/", HttpExitInfoFactory.createFromUri(new URI("https://shop.example/")).toDetailString());
        // With an empty scheme no scheme part is written, and the path a gains a leading slash,
        // giving host, then :81, then /a.
        assertEquals("host:81/a", new ExitCallInfo2("", "host", 81, "a", null).toDetailString());
    }

    @Test
    public void noTargetGivesNoInfo() {
        // A null URL or URI gives no info rather than an exception.
        assertNull(HttpExitInfoFactory.create(null));
        assertNull(HttpExitInfoFactory.fromUri(null));
    }
}
