/*
 * Collects the values sent when an agent registers: each setter writes one attribute through the
 * inherited setAttribute, while the controller info and the application and EUM configurations are
 * kept as fields. Subclasses decide the form sent by implementing createPayload and
 * createMetricBatch.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.EUMConfiguration;
import com.fenvetra.ee.util.httpclient.HttpPayload;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;

import java.io.IOException;

/**
 * A request that registers an agent with the controller: the agent's identity and names go as attributes, its
 * configuration is kept for the answer.
 */
public abstract class AbstractControllerRequest extends BaseRequest {
    /**
     * Typed as Object, so any value can be stored here.
     */
    private Object controllerInfo;
    private ApplicationConfiguration applicationConfiguration;
    private EUMConfiguration eumConfiguration;

    protected AbstractControllerRequest(AgentLogger logger) {
        super(logger);
    }

    public abstract HttpPayload createPayload();

    public abstract MetricBatch createMetricBatch();

    public void setControllerInfo(Object controllerInfo) {
        this.controllerInfo = controllerInfo;
    }

    /** Sets who the agent is; a null identity keeps the one already set. */
    protected void initIdentity(String identity, String agentName, boolean reregister) throws IOException {
        if (identity != null) {
            setAttribute("", identity);
        }
        // The agent name is written even when null, unlike the identity above.
        setAttribute("", agentName);
        // String.valueOf gives "true" or "false", since attributes hold strings.
        setAttribute("", String.valueOf(reregister));
    }

    /**
     * Writes the four connection values in one call, each as its own attribute, with nulls passed
     * on as given.
     */
    protected void setConnectionDetails(String host, String port, String account, String accessKey) {
        setAttribute("", host);
        setAttribute("", port);
        setAttribute("", account);
        setAttribute("", accessKey);
    }

    public void setApplicationName(String name) {
        setAttribute("", name);
    }

    public void setTierName(String name) {
        setAttribute("", name);
    }

    public void setNodeName(String name) {
        setAttribute("", name);
    }

    public void setAgentType(String type) {
        setAttribute("", type);
    }

    public void setAgentVersion(String version) {
        setAttribute("", version);
    }

    public ApplicationConfiguration getApplicationConfiguration() {
        return applicationConfiguration;
    }

    public void setApplicationConfiguration(ApplicationConfiguration applicationConfiguration) {
        this.applicationConfiguration = applicationConfiguration;
    }

    public void setEumConfiguration(EUMConfiguration eumConfiguration) {
        this.eumConfiguration = eumConfiguration;
    }
}
