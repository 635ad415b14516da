package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.RunningKernel;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HttpRequestWrapperTest {

    /** A request line's URL with a query part: the query string is the part after the question mark. */
    @Test
    public void theQueryStringIsTheQueryPartOfTheUrl() throws Exception {
        HttpRequestWrapper request = new HttpRequestWrapper();
        // the URL that initialize reads from the request line through a getter of hidden name
        RunningKernel.set(request, HttpRequestWrapper.class, "fullUrl", "/shop/cart?item=7&count=2");

        assertEquals("item=7&count=2", request.getQueryString());
    }
}
