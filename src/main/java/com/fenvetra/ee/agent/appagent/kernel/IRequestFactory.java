/*
 * Declares a factory method per request type, mostly in two forms. One form builds a new request
 * from a server name, port and url. The matching FromNode form reads a received MetricBatch into
 * the same type and declares ControllerException for an answer it cannot read. A few builders take
 * more: a file name, query pairs or an application name. Others take less, with no url or only a
 * url. ControllerClientFactory holds one implementation and hands record answers to it.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.commonservices.PiggyBackListener;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.rest.controller.request.DiagnosticDataSource;
import com.fenvetra.ee.rest.controller.request.EchoRequest;
import com.fenvetra.ee.rest.controller.request.FileRequest;
import com.fenvetra.ee.rest.controller.request.FormRequest;
import com.fenvetra.ee.rest.controller.request.GenericRequest;
import com.fenvetra.ee.rest.controller.request.MetricRequest;
import com.fenvetra.ee.rest.controller.request.OptionalRequest;
import com.fenvetra.ee.rest.controller.request.PayloadRequest;
import com.fenvetra.ee.rest.controller.request.PlainRequest;
import com.fenvetra.ee.rest.controller.request.RestRequest;
import com.fenvetra.ee.rest.controller.request.SessionRequest;
import com.fenvetra.ee.rest.controller.request.UpdateRequest;
import com.fenvetra.ee.rest.controller.request.WebRequest;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;

import java.util.List;

/**
 * Creates the requests the agent sends to the controller, and reads the controller's answers into requests of the
 * same kind.
 */
public interface IRequestFactory {

    GenericRequest createRequest(String serverName, int port, String url, AgentLogger logger);

    /**
     * Unlike most FromNode methods, this one and createUnsupportedNodeRequest declare no
     * ControllerException.
     */
    GenericRequest createRequestForNode(MetricBatch response, AgentLogger logger);

    /**
     * Queued, transfer, record, update, session, web and file requests each have a FromNode
     * counterpart below that reads an answer into the same type. Fetch requests have
     * createFetchRequestForUrl, which is built from a url instead.
     */
    RestRequest createQueuedRequest(String serverName, int port, String url, AgentLogger logger);

    ControllerRequest createFetchRequest(String serverName, int port, String url, AgentLogger logger);

    MetricRequest createTransferRequest(String serverName, int port, String url, AgentLogger logger);

    DiagnosticDataSource createRecordRequest(String serverName, int port, String url, AgentLogger logger);

    UpdateRequest createUpdateRequest(String serverName, int port, String url, AgentLogger logger);

    SessionRequest createSessionRequest(String serverName, int port, String url, AgentLogger logger);

    WebRequest createWebRequest(String serverName, int port, String url, AgentLogger logger);

    /**
     * Takes no url, only the server name and port.
     */
    EchoRequest createEchoRequest(String serverName, int port, AgentLogger logger);

    FileRequest createFileRequest(String serverName, int port, String url, AgentLogger logger);

    /**
     * Same as createFileRequest, with a file name passed in addition.
     */
    FileRequest createNamedFileRequest(String serverName, int port, String url, String fileName, AgentLogger logger);

    RestRequest createQueuedRequestFromNode(MetricBatch response, AgentLogger logger) throws ControllerException;

    /**
     * Builds from a url alone, without a server name or port, and can fail with
     * ControllerException.
     */
    ControllerRequest createFetchRequestForUrl(String url, AgentLogger logger) throws ControllerException;

    MetricRequest createTransferRequestFromNode(MetricBatch response, AgentLogger logger) throws ControllerException;

    DiagnosticDataSource createRecordRequestFromNode(MetricBatch response, AgentLogger logger) throws ControllerException;

    UpdateRequest createUpdateRequestFromNode(MetricBatch response, AgentLogger logger) throws ControllerException;

    SessionRequest createSessionRequestFromNode(MetricBatch response, AgentLogger logger) throws ControllerException;

    WebRequest createWebRequestFromNode(MetricBatch response, AgentLogger logger) throws ControllerException;

    EchoRequest createEchoRequestFromNode(MetricBatch response, AgentLogger logger) throws ControllerException;

    FileRequest createFileRequestFromNode(MetricBatch response, AgentLogger logger) throws ControllerException;

    PlainRequest createPlainRequestFromNode(MetricBatch response, AgentLogger logger) throws ControllerException;

    /**
     * The name-value pairs are passed as the request's query string pairs.
     */
    FormRequest createFormRequest(String serverName, int port, String url, AgentLogger logger, List<NameValuePair> queryStringKvps);

    /**
     * The logger comes first here, unlike in the other builders.
     */
    PlainRequest createPlainRequest(AgentLogger logger, String serverName, int port, String url);

    /**
     * Registers a PiggyBackListener with the factory; when it is called is up to the
     * implementation.
     */
    void addListener(PiggyBackListener listener);

    OptionalRequest createUnsupportedRequest(String serverName, int port, String url, AgentLogger logger);

    OptionalRequest createUnsupportedNodeRequest(MetricBatch response, AgentLogger logger);

    /**
     * Takes an application name in addition to the server name, port and url.
     */
    PayloadRequest createTaggedRequest(String serverName, int port, String url, String applicationName, AgentLogger logger);
}
