/*
 * Sets two server names on a QueuedRequest, used through its RestRequest type, and checks that
 * each name becomes its own element, in the given order, with the name as text.
 */
package com.fenvetra.ee.rest.controller.request;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RestRequestTest {

    /** The servers the JMX service found again travel on the configuration request, one element each. */
    @Test
    public void configurationRequestCarriesTheServerNames() {
        RestRequest request = new QueuedRequest(null, "localhost", 0, "");
        request.setServerNames(new String[] {"serverA", "serverB"});

        assertEquals(2, request.getElements().size());
        assertEquals("serverA", request.getElements().get(0).getText());
        assertEquals("serverB", request.getElements().get(1).getText());
    }
}
