package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.events.TransientOperation;
import com.fenvetra.ee.rest.RESTArgumentType;
import com.fenvetra.ee.rest.RestException;
import org.junit.Test;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class BaseRequestTest {

    private static BaseRequest read(String xml) throws Exception {
        BaseRequest r = new BaseRequest(null);
        r.fromXml(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))));
        return r;
    }

    @Test
    public void writtenRequestReadsBackWithItsAttributesAndElements() throws Exception {
        BaseRequest sent = new BaseRequest(null);
        sent.setAttribute("timestamp", "42");
        Map<String, String> m = new HashMap<String, String>();
        m.put("key", "cpu|busy");
        m.put("val", "17");
        sent.addElement("metric", m);

        BaseRequest received = read(sent.toXml());
        received.setNameValueKeys("key", "val");

        assertEquals("42", received.getAttribute("timestamp"));
        assertEquals("{cpu|busy=17}", received.getElementMap("metric", RESTArgumentType.STRING).toString());
        assertTrue(received.getElementMap("other", RESTArgumentType.STRING).isEmpty());
    }

    @Test
    public void responseStatusIsReadFromItsAttributes() throws Exception {
        BaseRequest ok = read("<request changes=\"true\"/>");
        assertTrue(ok.isSuccessful());
        assertTrue(ok.hasChanges());

        BaseRequest failed = read("<request error=\"no such node\"/>");
        assertFalse(failed.isSuccessful());
        assertEquals("no such node", failed.getErrorMessage());
        assertFalse(read("<request success=\"false\"/>").isSuccessful());
    }

    @Test
    public void elementTextStandsForAMissingValueAttribute() throws Exception {
        BaseRequest r = read("<request><name name=\"a\">text</name><name name=\"b\"/></request>");
        Map<String, String> map = r.getElementMap("name", RESTArgumentType.STRING);
        assertEquals("text", map.get("a"));
        assertTrue(map.containsKey("b"));
    }

    private static HttpServletRequest incoming(String body) {
        final ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes());
        final ServletInputStream stream = new ServletInputStream() {
            public int read() {
                return in.read();
            }

            public boolean isFinished() {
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
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getInputStream") ? stream : null;
                    }
                });
    }

    @Test
    public void incomingRequestIsReadFromItsBodyAndABadBodyIsRefused() throws Exception {
        assertEquals("7", new BaseRequest(incoming("<request period=\"7\"/>"), null).getAttribute("period"));
        try {
            new BaseRequest(incoming("<request"), null);
            fail();
        } catch (RestException expected) {
        }
    }

    @Test
    public void answerListsItsOperationsAndDescribesItsError() throws Exception {
        BaseRequest answer = read("<request><operation operation=\"thread-dump\" opId=\"7\"/><metric name=\"x\"/></request>");
        List<TransientOperation> operations = answer.getOperations();
        assertEquals(1, operations.size());
        assertEquals("thread-dump", operations.get(0).getOperation());
        assertEquals("7", operations.get(0).getOpId());

        assertEquals("no such node", read("<request error=\"no such node\"/>").getDescription());
    }
}
