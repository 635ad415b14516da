/*
 * Builds controller requests and wraps controller answers through one shared instance. The create
 * methods construct a request object, some with no host and port 0, and put the machine id on it
 * as an attribute. The parse and send methods turn a received MetricBatch or body text into the
 * matching request type. They raise failures as ControllerException or RestException. Record
 * answers are handed to the shared RequestFactory.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.rest.RestException;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.rest.controller.request.ControllerRequest2;
import com.fenvetra.ee.rest.controller.request.DiagnosticDataSource;
import com.fenvetra.ee.rest.controller.request.GenericHttpRequest;
import com.fenvetra.ee.rest.controller.request.MetricRequest;
import com.fenvetra.ee.rest.controller.request.MetricsXmlRequest;
import com.fenvetra.ee.rest.controller.request.RecordRequest;
import com.fenvetra.ee.rest.controller.request.RegistrationMessage;
import com.fenvetra.ee.rest.controller.request.TransferRequest;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;

/**
 * Creates the agent's registration requests to the controller and reads the controller's answers.
 */
public class ControllerClientFactory {

    /**
     * Created when the class loads; getInstance and getClient both return this same object.
     */
    private static final ControllerClientFactory instance = new ControllerClientFactory();

    /**
     * One RequestFactory shared by every caller, through getRequestFactory and sendRequest.
     */
    private static final IRequestFactory requestFactory = new RequestFactory();

    public static ControllerClientFactory getInstance() {
        return instance;
    }

    public static ControllerClientFactory getClient() {
        return instance;
    }

    public static IRequestFactory getRequestFactory() {
        return requestFactory;
    }

    /**
     * @return a request that registers the metrics of a source; it goes to the controller set in BaseRequest
     */
    public ControllerRequest createRegistrationRequest(String name, String context, String machineId,
                                                       AgentLogger logger) {
        // Built with no host, port 0 and an empty url here, so the address comes from BaseRequest
        // as the method comment says.
        MetricsXmlRequest request = new MetricsXmlRequest(logger, null, 0, "");
        request.setAttribute("", machineId);
        return request;
    }

    public ControllerRequest parseRegistrationResponse(String body, AgentLogger logger) throws ControllerException {
        // Reads the body into a new request object; a ControllerException from the constructor
        // reaches the caller unchanged.
        return new MetricsXmlRequest(body, logger);
    }

    /**
     * @return a request that carries metric values of a source; it goes to the controller set in BaseRequest
     */
    public MetricRequest createMetricRequest(String name, String context, String machineId, AgentLogger logger) {
        // Same pattern as the registration request: no host, port 0 and an empty url.
        TransferRequest request = new TransferRequest(null, 0, "", logger);
        request.setAttribute("", machineId);
        return request;
    }

    /**
     * @throws ControllerException if the send failed or its answer cannot be read
     */
    public MetricRequest createMetricBatchRequest(MetricBatch sent, AgentLogger logger) throws ControllerException {
        return new TransferRequest(sent, logger);
    }

    /**
     * @return a request that carries events of this machine to the controller
     */
    public ControllerRequest createRequest(String host, int port, String machineId, AgentLogger logger) {
        // Unlike createRegistrationRequest, this uses the given host and port.
        MetricsXmlRequest request = new MetricsXmlRequest(logger, host, port, "");
        request.setAttribute("", machineId);
        return request;
    }

    /**
     * @return a request that carries the business transactions and backend calls of this node to the controller
     */
    public DiagnosticDataSource createRecordRequest(String host, int port, String machineId, AgentLogger logger) {
        RecordRequest request = new RecordRequest(logger, host, port, "");
        request.setAttribute("", machineId);
        return request;
    }

    /**
     * @return the controller's answer to a request of business transactions and backend calls, or null
     */
    public DiagnosticDataSource sendRequest(MetricBatch sent, AgentLogger logger) throws ControllerException {
        // Only delegates; RequestFactory.createRecordRequestFromNode reads the answer.
        return requestFactory.createRecordRequestFromNode(sent, logger);
    }

    /**
     * @return a request that carries the snapshots of this machine to the controller
     */
    public ControllerRequest createSnapshotRequest(String host, int port, String machineId, AgentLogger logger) {
        MetricsXmlRequest request = new MetricsXmlRequest(logger, host, port, "");
        request.setAttribute("", machineId);
        return request;
    }

    /**
     * @return a request that carries the transaction statistics of this machine to the controller
     */
    public ControllerRequest2 createRequest(AgentLogger logger, String host, int port, String machineId) {
        // Differs from the other createRequest overload only in parameter order and in the
        // declared return type ControllerRequest2, which MetricsXmlRequest must also implement.
        MetricsXmlRequest request = new MetricsXmlRequest(logger, host, port, "");
        request.setAttribute("", machineId);
        return request;
    }

    /**
     * @return the controller's answer to a request sent
     * @throws ControllerException if the request failed or its answer cannot be read
     */
    public MetricsXmlRequest send(MetricBatch sent, AgentLogger logger) throws ControllerException {
        // A failed batch is reported with its error detail before any of its content is read.
        if (sent.hasFailed()) {
            throw new ControllerException(sent.getErrorDetail());
        }
        byte[] content = sent.getContent();
        try {
            // Null content becomes an empty body; otherwise the bytes are decoded as UTF-8.
            return new MetricsXmlRequest(content == null ? "" : new String(content, "UTF-8"), logger);
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run, but
            // the checked exception still has to be handled.
            throw new ControllerException(e);
        }
    }

    /**
     * @return a request that tells the controller of this node
     */
    public GenericHttpRequest createNodeRequest(String host, int port, String machineId, String nodeId,
                                               AgentLogger logger) {
        GenericHttpRequest request = new GenericHttpRequest(logger, host, port, "");
        request.setAttribute("", machineId);
        // The node id is set in addition to the machine id attribute.
        request.setNodeId(nodeId);
        return request;
    }

    public RegistrationMessage createRegistrationMessage(String host, int port, String url, AgentLogger logger) {
        return new RegistrationMessage(host, port, url, logger);
    }

    /**
     * @throws RestException if the controller's answer cannot be read
     */
    public RegistrationMessage parseRegistrationResponse(MetricBatch response, AgentLogger logger)
            throws RestException {
        try {
            return new RegistrationMessage(response, logger);
        } catch (ControllerException e) {
            // Rewrapped so callers see a RestException with the same message and the
            // ControllerException as its cause.
            throw new RestException(e.getMessage(), e);
        }
    }
}
