/*
 * Checks that HttpRequestData reads cookies from a request object through its public getCookies
 * method and finds a cookie's value by its name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import static org.junit.Assert.assertEquals;

import javax.servlet.http.Cookie;

import org.junit.Test;

public class HttpRequestDataTest {

    /** A request as a server hands it: its cookies are read through the servlet API's public method. */
    public static class Request {
        public Cookie[] getCookies() {
            return new Cookie[] {new Cookie("JSESSIONID", "a1b2"), new Cookie("tier", "gold")};
        }
    }

    @Test
    public void cookieValueIsTheValueTheCookieCarries() {
        HttpRequestData requestData = new HttpRequestData().initialize(new Request(), this, "service");

        assertEquals("gold", requestData.getCookieValue("tier"));
        // The cookie list keeps the request's order, so JSESSIONID comes first.
        assertEquals("a1b2", requestData.getCookies().get(0).getValue());
    }
}
