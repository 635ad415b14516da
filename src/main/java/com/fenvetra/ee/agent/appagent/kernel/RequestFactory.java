/*
 * Builds the controller request objects the agent uses, with each factory method choosing one
 * concrete request class. Methods that take a host, port and URL construct a new outgoing request.
 * The FromNode methods turn a controller reply, a MetricBatch, into a request object, most of them
 * through instantiateRequest, which calls the class's (MetricBatch, AgentLogger) constructor by
 * reflection. When a parsed reply carries a piggyback object, it is passed to the listeners
 * registered through addListener. errorCount is shared by all reflective parses and limits how
 * often parse warnings are logged.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.commonservices.PiggyBackListener;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.rest.controller.request.DiagnosticDataSource;
import com.fenvetra.ee.rest.controller.request.EchoRequest;
import com.fenvetra.ee.rest.controller.request.FileRequest;
import com.fenvetra.ee.rest.controller.request.FormRequest;
import com.fenvetra.ee.rest.controller.request.GenericHttpRequest;
import com.fenvetra.ee.rest.controller.request.GenericRequest;
import com.fenvetra.ee.rest.controller.request.HttpEchoRequest;
import com.fenvetra.ee.rest.controller.request.HttpFileRequest;
import com.fenvetra.ee.rest.controller.request.HttpPlainRequest;
import com.fenvetra.ee.rest.controller.request.HttpSessionRequest;
import com.fenvetra.ee.rest.controller.request.HttpUpdateRequest;
import com.fenvetra.ee.rest.controller.request.HttpWebRequest;
import com.fenvetra.ee.rest.controller.request.MetricRequest;
import com.fenvetra.ee.rest.controller.request.MetricsXmlRequest;
import com.fenvetra.ee.rest.controller.request.OptionalRequest;
import com.fenvetra.ee.rest.controller.request.PayloadRequest;
import com.fenvetra.ee.rest.controller.request.PlainRequest;
import com.fenvetra.ee.rest.controller.request.QueryStringRequest;
import com.fenvetra.ee.rest.controller.request.QueuedRequest;
import com.fenvetra.ee.rest.controller.request.RecordRequest;
import com.fenvetra.ee.rest.controller.request.RequestInfo;
import com.fenvetra.ee.rest.controller.request.RestRequest;
import com.fenvetra.ee.rest.controller.request.SessionRequest;
import com.fenvetra.ee.rest.controller.request.TransferRequest;
import com.fenvetra.ee.rest.controller.request.UpdateRequest;
import com.fenvetra.ee.rest.controller.request.WebRequest;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Concrete implementation of IRequestFactory.
 */
public final class RequestFactory implements IRequestFactory {
    /**
     * Index 0 and index 5 are the unsupported-operation messages, 1 separates a class name from
     * its detail, 2 starts a parse warning, 3 a piggyback debug line and 4 an error line.
     */
    private static final String[] MESSAGES = new String[]{decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString("")};
    /**
     * A concurrent queue lets listeners be added while another thread is iterating it in
     * notifyListeners.
     */
    private ConcurrentLinkedQueue<PiggyBackListener> listeners = new ConcurrentLinkedQueue<PiggyBackListener>();
    private static final int MAX_WARNINGS = 5;
    /**
     * Counts consecutive reflective parse failures; a successful construction sets it back to
     * zero.
     */
    private int errorCount = 0;

    @Override
    public GenericRequest createRequest(String serverName, int port, String url, AgentLogger logger) {
        return new GenericHttpRequest(logger, serverName, port, url);
    }

    @Override
    public GenericRequest createRequestForNode(MetricBatch response, AgentLogger logger) {
        return new GenericHttpRequest(response, logger);
    }

    @Override
    public RestRequest createQueuedRequest(String serverName, int port, String url, AgentLogger logger) {
        // The flag is read once; when it is set, each call flips the shared assignment state, so
        // two calls in a row restore its earlier value.
        boolean assignmentFlag = AgentFlags.assignmentFlag;

        RestRequest queued = new QueuedRequest(logger, serverName, port, url);
        // The identity comes from the kernel singleton, so AgentKernel must be set up before
        // queued requests are created.
        queued.setAgentIdentity(AgentKernel.getInstance().getAgentIdentity());
        if (assignmentFlag) {
            AgentFlags.assignmentState = !AgentFlags.assignmentState;
        }
        return queued;
    }

    @Override
    public ControllerRequest createFetchRequest(String serverName, int port, String url, AgentLogger logger) {
        return new MetricsXmlRequest(logger, serverName, port, url);
    }

    @Override
    public MetricRequest createTransferRequest(String serverName, int port, String url, AgentLogger logger) {
        return new TransferRequest(serverName, port, url, logger);
    }

    @Override
    public DiagnosticDataSource createRecordRequest(String serverName, int port, String url,
                                                  AgentLogger logger) {
        return new RecordRequest(logger, serverName, port, url);
    }

    @Override
    public UpdateRequest createUpdateRequest(String serverName, int port, String url, AgentLogger logger) {
        return new HttpUpdateRequest(logger, serverName, port, url);
    }

    @Override
    public SessionRequest createSessionRequest(String serverName, int port, String url, AgentLogger logger) {
        return new HttpSessionRequest(serverName, port, url, logger);
    }

    @Override
    public WebRequest createWebRequest(String serverName, int port, String url, AgentLogger logger) {
        return new HttpWebRequest(serverName, port, url, logger);
    }

    @Override
    public EchoRequest createEchoRequest(String serverName, int port, AgentLogger logger) {
        return new HttpEchoRequest(serverName, port, logger);
    }

    @Override
    public FileRequest createFileRequest(String serverName, int port, String url, AgentLogger logger) {
        return new HttpFileRequest(serverName, port, url, logger);
    }

    @Override
    public FileRequest createNamedFileRequest(String serverName, int port, String url, String fileName,
                                                AgentLogger logger) {
        return new HttpFileRequest(serverName, port, url, fileName, logger);
    }

    @Override
    public RestRequest createQueuedRequestFromNode(MetricBatch response, AgentLogger logger) throws ControllerException {
        // Returns null instead of throwing when the reply cannot be parsed; see
        // instantiateRequest.
        return (RestRequest) instantiateRequest(QueuedRequest.class, response, logger);
    }

    @Override
    public ControllerRequest createFetchRequestForUrl(String url, AgentLogger logger)
            throws ControllerException {
        return new MetricsXmlRequest(url, logger);
    }

    @Override
    public MetricRequest createTransferRequestFromNode(MetricBatch response, AgentLogger logger) throws ControllerException {
        return (MetricRequest) instantiateRequest(TransferRequest.class, response, logger);
    }

    @Override
    public DiagnosticDataSource createRecordRequestFromNode(MetricBatch response,
                                                          AgentLogger logger) throws ControllerException {
        return (DiagnosticDataSource) instantiateRequest(RecordRequest.class, response, logger);
    }

    @Override
    public UpdateRequest createUpdateRequestFromNode(MetricBatch response, AgentLogger logger) throws ControllerException {
        return (UpdateRequest) instantiateRequest(HttpUpdateRequest.class, response, logger);
    }

    @Override
    public SessionRequest createSessionRequestFromNode(MetricBatch response, AgentLogger logger) throws ControllerException {
        // ConfigAwareReporter depends on this null result to tell that a reply could not be
        // parsed.
        return (SessionRequest) instantiateRequest(HttpSessionRequest.class, response, logger);
    }

    @Override
    public WebRequest createWebRequestFromNode(MetricBatch response, AgentLogger logger) throws ControllerException {
        // Built directly rather than by reflection, so no piggyback object reaches the listeners
        // and any constructor exception goes to the caller.
        return new HttpWebRequest(response, logger);
    }

    @Override
    public EchoRequest createEchoRequestFromNode(MetricBatch response, AgentLogger logger) throws ControllerException {
        // Only the reply's URL is used; the rest of the batch is ignored.
        return new HttpEchoRequest(response.getUrl(), logger);
    }

    @Override
    public FileRequest createFileRequestFromNode(MetricBatch response, AgentLogger logger) throws ControllerException {
        return new HttpFileRequest(response.getUrl(), logger);
    }

    @Override
    public PlainRequest createPlainRequestFromNode(MetricBatch response, AgentLogger logger) throws ControllerException {
        return new HttpPlainRequest(response, logger);
    }

    @Override
    public FormRequest createFormRequest(String serverName, int port, String url, AgentLogger logger, List<NameValuePair> queryStringKvps) {
        return new QueryStringRequest(serverName, port, url, logger, queryStringKvps);
    }

    @Override
    public PlainRequest createPlainRequest(AgentLogger logger, String serverName, int port, String url) {
        return new HttpPlainRequest(logger, serverName, port, url);
    }

    @Override
    public void addListener(PiggyBackListener listener) {
        listeners.add(listener);
    }

    /**
     * requestClass needs a public (MetricBatch, AgentLogger) constructor and must implement
     * RequestInfo; otherwise the Throwable branch logs an error and null is returned. A
     * constructor that throws ControllerException yields a rate-limited warning and null. Success
     * resets errorCount and forwards any piggyback object to the listeners.
     */
    private Object instantiateRequest(Class requestClass, MetricBatch response, AgentLogger logger) {
        try {
            Constructor cons = requestClass.getConstructor(new Class[]{MetricBatch.class, AgentLogger.class});
            Object request = cons.newInstance(new Object[]{response, logger});
            errorCount = 0;
            // A class that does not implement RequestInfo throws ClassCastException here, which
            // the Throwable branch below catches.
            ResponsePiggyBackObject resp = ((RequestInfo) request).getPiggyBackObject();
            if (null != resp) {
                if (logger.isDebugEnabled()) {
                    logger.debug(MESSAGES[3] + requestClass + "");
                }
                notifyListeners(resp);
            }
            return request;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof ControllerException) {
                // The post-increment compares the old count, so warnings are written while it is 0
                // to 4. Five consecutive failures warn, and later ones stay quiet until a success
                // resets the count.
                if (errorCount++ < MAX_WARNINGS) {
                    logger.warn(MESSAGES[2] + requestClass.getSimpleName() + MESSAGES[1] + cause.toString());
                }
                // Without debug logging, the warning is the only output. With debug on, the stack
                // trace is logged as well, and control reaches the error log below only when the
                // assignment flag is also set.
                if (!logger.isDebugEnabled()) {
                    return null;
                }
                logger.debug(cause.toString(), cause);
                if (!AgentFlags.assignmentFlag) {
                    return null;
                }
            }
            // Reached for causes other than ControllerException, and for ControllerException when
            // debug logging and the assignment flag are both on.
            logger.error(MESSAGES[4] + requestClass.getSimpleName() + MESSAGES[1], e);
        } catch (Throwable e) {
            logger.error(MESSAGES[4] + requestClass.getSimpleName() + MESSAGES[1], e);
        }
        return null;
    }

    private void notifyListeners(ResponsePiggyBackObject response) {
        // With the flag set, only the first listener in insertion order receives the object;
        // otherwise each listener gets it in turn.
        boolean assignmentFlag = AgentFlags.assignmentFlag;

        for (PiggyBackListener listener : listeners) {
            listener.onResponse(response);
            if (assignmentFlag)
                break;
        }
    }

    @Override
    public OptionalRequest createUnsupportedRequest(String serverName, int port, String url, AgentLogger logger) {
        // Always throws, so callers must not ask this factory for this kind of request.
        throw new UnsupportedOperationException(MESSAGES[0]);
    }

    @Override
    public OptionalRequest createUnsupportedNodeRequest(MetricBatch response, AgentLogger logger) {
        throw new UnsupportedOperationException(MESSAGES[5]);
    }

    @Override
    public PayloadRequest createTaggedRequest(String serverName, int port, String url, String applicationName, AgentLogger logger) {
        // The constructor takes the application name last, after the logger, which differs from
        // this method's parameter order.
        return new PayloadRequest(serverName, port, url, logger, applicationName);
    }

    /**
     * Decodes an obfuscated string literal.
     */
    private static String decodeString(String encoded) {
        // Uses the same five-key positional XOR as the other classes. Its keys for indexes 1 and 2
        // are equal, so two adjacent chars in each group of five share a key.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 27;
                    break;
                default:
                    key = 24;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
