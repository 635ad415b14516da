/*
 * Checks two ways of building a BaseRequest from XML: fromXml on a parsed document, and the
 * constructor that reads an incoming HttpServletRequest body. getElementMap keys elements by their
 * name attribute and, when the value attribute is absent, takes the element text, still keeping a
 * key when there is neither. A well-formed body yields its attributes, and a truncated one gives
 * RestException. The incoming helper builds a request proxy whose only data is its input stream.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.rest.RESTArgumentType;
import com.fenvetra.ee.rest.RestException;
import org.junit.Test;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class BaseRequestTest {

    /**
     * Parses with a default JAXP builder and hands the document to fromXml on a request created
     * with a null argument.
     */
    private static BaseRequest read(String xml) throws Exception {
        BaseRequest r = new BaseRequest(null);
        r.fromXml(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))));
        return r;
    }

    @Test
    public void elementTextStandsForAMissingValueAttribute() throws Exception {
        BaseRequest r = read("<request><name name=\"a\">text</name><name name=\"b\"/></request>");
        r.setNameValueKeys("name", "value");
        Map<String, String> map = r.getElementMap("name", RESTArgumentType.STRING);
        assertEquals("text", map.get("a"));
        // b has no value attribute and no text, yet it still gets an entry.
        assertTrue(map.containsKey("b"));
    }

    private static HttpServletRequest incoming(String body) {
        // getBytes uses the platform charset, enough for this ASCII-only XML.
        final ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes());
        final ServletInputStream stream = new ServletInputStream() {
            public int read() {
                return in.read();
            }

            public boolean isFinished() {
                // Finished once the underlying buffer is drained.
                return in.available() == 0;
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener listener) {
            }
        };
        return (HttpServletRequest) Proxy.newProxyInstance(BaseRequestTest.class.getClassLoader(),
                new Class[] {HttpServletRequest.class}, new InvocationHandler() {
                    // Every other method answers null; only the input stream carries data.
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getInputStream") ? stream : null;
                    }
                });
    }

    @Test
    public void incomingRequestIsReadFromItsBodyAndABadBodyIsRefused() throws Exception {
        assertEquals("7", new BaseRequest(incoming("<request period=\"7\"/>"), null).getAttribute("period"));
        try {
            // The unclosed tag makes the body malformed XML.
            new BaseRequest(incoming("<request"), null);
            fail();
        } catch (RestException expected) {
        }
    }
}
