/*
 * Checks that HeaderNaming names a transaction after the value of the request header its
 * configuration names: with the header key set to X-Tenant, the stub request's value acme comes
 * back as the name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import static org.junit.Assert.assertEquals;

import com.fenvetra.ee.agent.appagent.services.bciengine.templates.IHttpServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;

import java.util.Collections;
import java.util.Enumeration;

import org.junit.Test;

public class HeaderNamingTest {

    /** A servlet request as the woven server hands it, carrying one header and no cookies. */
    public static class Request implements IHttpServletRequest {
        public Enumeration<String> getHeaderNames() {
            return Collections.enumeration(Collections.singletonList("X-Tenant"));
        }

        public String getHeader(String name) {
            // Header names are matched without regard to case, because HTTP header names are
            // case-insensitive.
            return "X-Tenant".equalsIgnoreCase(name) ? "acme" : null;
        }
    }

    @Test
    public void transactionIsNamedAfterTheHeaderValue() {
        // HeaderNaming reads the header through this request data, which wraps the stub request.
        HttpRequestData requestData = new HttpRequestData().initialize(new Request(), this, "service");

        assertEquals("acme", new HeaderNaming().resolveName(requestData,
                Collections.singletonMap(HeaderNaming.HEADER_KEY, "X-Tenant")));
    }
}
