package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.rest.RestException;
import com.fenvetra.ee.rest.controller.request.GenericHttpRequest;
import com.fenvetra.ee.rest.controller.request.RegistrationMessage;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;

/**
 * Creates the agent's registration requests to the controller and reads the controller's answers.
 */
public class ControllerClientFactory {

    private static final ControllerClientFactory instance = new ControllerClientFactory();

    public static ControllerClientFactory getInstance() {
        return instance;
    }

    /**
     * @return a request that tells the controller of this node
     */
    public GenericHttpRequest createNodeRequest(String host, int port, String machineId, String nodeId,
                                               AgentLogger logger) {
        GenericHttpRequest request = new GenericHttpRequest(logger, host, port, "");
        request.setAttribute("", machineId);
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
            throw new RestException(e.getMessage(), e);
        }
    }
}
