/*
 * Sends BaseRequest calls to a local JDK HttpServer on an ephemeral port, whose one handler
 * records the request body and query string and answers with the current status and answer fields.
 * Each test may change those fields before sending, then inspects the MetricBatch that send
 * returns and what the handler received. Cases cover a body sent as a query string, failure on a
 * 500 status or a closed port, refusal of a non-XML answer, fallback to the controller set through
 * BaseRequest.configure when no host is given, and multipart upload of added files.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.agent.resolver.ResolverCredentials;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.util.FileCleaner;
import com.fenvetra.ee.util.spi.MetricBatch;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class BaseRequestSendTest {
    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String received;
    private volatile String receivedQuery;
    /**
     * Status and answer default to a successful XML reply; tests overwrite them before sending.
     */
    private volatile int status = 200;
    private volatile String answer = "<answer/>";

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, read back through port(); backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/controller/config", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // The whole body is read before responding, so received is set before the client
                // gets its answer.
                received = new String(FileCleaner.readFully(exchange.getRequestBody()), "UTF-8");
                receivedQuery = exchange.getRequestURI().getQuery();
                byte[] body = answer.getBytes("UTF-8");
                // The content length is the UTF-8 byte count of the answer, not its character
                // count.
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
        // Clears the static controller configuration the host-fallback test installs, so it cannot
        // reach later tests.
        BaseRequest.configure(null, null, false, null, null);
    }

    private int port() {
        return server.getAddress().getPort();
    }

    @Test
    public void bodyUsedAsQueryStringGoesInTheAddress() {
        BaseRequest request = new BaseRequest("127.0.0.1", port(), "/controller/config", null);
        request.body = "a=1&b=2";
        request.setUseQueryString(true);

        assertFalse(request.send().hasFailed());
        assertEquals("a=1&b=2", receivedQuery);
        // With the query-string flag the body moves into the URL and the request body arrives
        // empty.
        assertEquals("", received);
    }

    @Test
    public void refusedOrUnreachableSendIsRecordedAndItsAnswerRefused() {
        status = 500;
        MetricBatch failed = new BaseRequest("127.0.0.1", port(), "/controller/config", null).send();
        assertTrue(failed.hasFailed());
        assertEquals(500, failed.getStatusCode());
        try {
            // Building a request from a failed batch must throw ControllerException instead of
            // reading the error answer.
            new BaseRequest(failed, null);
            fail();
        } catch (ControllerException expected) {
        }

        // Taken before the server stops, so the third send aims at a port nothing listens on.
        int closedPort = port();
        server.stop(0);
        assertTrue(new BaseRequest("127.0.0.1", closedPort, "/controller/config", null).send().hasFailed());
    }

    @Test(expected = ControllerException.class)
    public void answerThatIsNoXmlIsRefused() throws Exception {
        answer = "not xml";
        new BaseRequest(new BaseRequest("127.0.0.1", port(), "/controller/config", null).send(), null);
    }

    @Test
    public void requestWithoutItsOwnHostGoesToTheConfiguredController() {
        // The credentials point at this test's server with SSL and key store off, so plain http is
        // used.
        BaseRequest.configure(new ResolverCredentials() {
            public String getControllerHost() {
                return "127.0.0.1";
            }

            public int getControllerPort() {
                return port();
            }

            public boolean isSslEnabled() {
                return false;
            }

            public boolean hasKeyStore() {
                return false;
            }

            public String getKeyStoreFile() {
                return null;
            }

            public String getKeyStorePassword() {
                return null;
            }
        }, null, false, null, null);

        // A null host and port 0 make the request use the configured controller's address, as
        // getUrl shows.
        MetricBatch outcome = new BaseRequest(null, 0, "/controller/config", null).send();

        assertFalse(outcome.getSummary(), outcome.hasFailed());
        assertEquals("http://127.0.0.1:" + port() + "/controller/config", outcome.getUrl());
    }

    @Test
    public void addedFilesAreUploadedAsAMultipartForm() throws Exception {
        File file = File.createTempFile("crash", ".dmp");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write("dump-bytes".getBytes("UTF-8"));
        out.close();
        BaseRequest request = new BaseRequest("127.0.0.1", port(), "/controller/config", null);
        request.addFile(file);

        assertFalse(request.send().hasFailed());
        // The multipart part names the file by its temp name; its bytes follow the blank line that
        // ends the part headers and end with CRLF.
        assertTrue(received, received.contains("filename=\"" + file.getName() + "\""));
        assertTrue(received, received.contains("\r\n\r\ndump-bytes\r\n"));
    }
}
