/*
 * Tracks the newest configuration change time and publishes it as a
 * TransactionContinuationInterceptor in a shared static AtomicReference. start, applyAgentConfig
 * and recordConfigChange publish again, the last one only while started. buildConfig answers a
 * language agent by combining the published timestamp with the time offset, the property flags,
 * and the agent's transaction, error and backend configuration, then serialises the result to
 * protobuf bytes. The mutable fields are volatile, so a write on one thread is seen by readers on
 * others.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;
import com.appdynamics.ee.agent.proxy.kernel.ProxyAgentBase;
import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AgentSettings;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.rest.controller.request.RestRequest;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps the configuration that the proxy hands to the language agents and builds the answer to their
 * configuration requests.
 */
public class ConfigHandler implements ConfigListener {
    private static final Logger log = Logger.getLogger(ConfigHandler.class.getName());
    /**
     * Static, so all ConfigHandler instances share one published value. It starts with timestamp
     * -1, before any change has been seen.
     */
    private static final AtomicReference<TransactionContinuationInterceptor> currentConfig =
            new AtomicReference<TransactionContinuationInterceptor>(new TransactionContinuationInterceptor(null, -1L));

    private volatile boolean started;
    private volatile boolean servicePropertyEnabled;
    private volatile boolean appPropertyEnabled;
    private volatile long timeOffset;
    /**
     * -1 means no change has been seen yet; any real timestamp is larger and replaces it.
     */
    private volatile long lastChangeTime = -1L;
    private volatile ErrorConfiguration errorConfiguration;

    public static AtomicReference<TransactionContinuationInterceptor> getCurrentConfig() {
        return currentConfig;
    }

    public void start() {
        // started is set before the flush. Changes recorded while stopped are already in
        // lastChangeTime and get published here.
        started = true;
        flush();
    }

    public void stop() {
        // While stopped, recordConfigChange still advances lastChangeTime but does not publish it.
        started = false;
    }

    public void reset() {
        // Back to the initial state: applyLastModified sends -1 again, and the next recorded
        // timestamp is accepted whatever its size.
        lastChangeTime = -1L;
        currentConfig.set(new TransactionContinuationInterceptor(null, -1L));
    }

    /**
     * Publishes the configuration as of the latest change; no information points reach the proxy's configuration
     * in the first commit, so it holds none.
     */
    public void flush() {
        // The reference is replaced with a new object rather than changed in place, so a reader
        // holding the old one keeps seeing consistent values.
        currentConfig.set(new TransactionContinuationInterceptor(null, lastChangeTime));
    }

    public void setServicePropertyEnabled(boolean enabled) {
        servicePropertyEnabled = enabled;
    }

    public void setAppPropertyEnabled(boolean enabled) {
        appPropertyEnabled = enabled;
    }

    public void applyTimeOffset(long offset) {
        timeOffset = offset;
    }

    /** The agent's settings were applied: publish the configuration again. */
    public void applyAgentConfig(AgentSettings settings) {
        flush();
    }

    /** Asks the controller only for what changed since the latest change the proxy has. */
    public void applyLastModified(RestRequest request) {
        // The timestamp sent is the largest recorded so far, or -1 after a reset or before any
        // change.
        request.setLastModificationTimestamp(lastChangeTime);
    }

    /** The controller's answer: its application configuration is the latest change. */
    public void updateFromRequest(RestRequest answer) {
        ApplicationConfiguration appConfig = answer.getApplicationConfiguration();
        if (appConfig != null) {
            // The item id -1 and the null item only show up in the debug log. A null application
            // configuration records nothing.
            recordConfigChange(appConfig.getLastModificationTimestamp(), -1L, null);
        }
    }

    /** The error configuration the controller sent, handed on to the agents with the next configuration. */
    public void applyErrorConfig(ErrorConfiguration errorConfiguration) {
        this.errorConfiguration = errorConfiguration;
    }

    public void recordConfigChange(long timeStamp, long itemId, String configItem) {
        if (log.isDebugEnabled()) {
            log.debug("config change " + itemId + " " + configItem + " at " + timeStamp);
        }
        // Keeps the maximum. For example, with lastChangeTime at 200, a change at 150 leaves it at
        // 200 but still publishes again if started.
        if (timeStamp > lastChangeTime) {
            lastChangeTime = timeStamp;
        }
        if (started) {
            flush();
        }
    }

    public byte[] buildConfig(PHPAgentProtobufs.ConfigRequest request) {
        ProxyAgentBase agent = ProxyAgentBase.getInstance();
        // The request is applied before the agent is asked for its transaction and error
        // configuration below.
        agent.applyConfigRequest(request);
        // The timestamp comes from the published value, not from lastChangeTime, so it can lag
        // behind changes recorded while stopped.
        PHPAgentProtobufs.ConfigResponse.Builder response = PHPAgentProtobufs.ConfigResponse.newBuilder()
                .setTimestamp(currentConfig.get().getTimestamp())
                .setTimeOffset(timeOffset)
                .setServicePropertyEnabled(servicePropertyEnabled)
                .setAppPropertyEnabled(appPropertyEnabled);
        PHPAgentProtobufs.TransactionConfig txConfig = agent.getTransactionConfig();
        if (txConfig != null) {
            response.setTxConfig(txConfig);
        }
        // Read once into a local, so the null check and the use see the same value even if
        // applyErrorConfig runs at the same time.
        ErrorConfiguration errors = errorConfiguration;
        if (errors != null) {
            response.setErrorConfig(agent.buildErrorConfig(errors));
        }
        Collection<BackendDiscoveryConfig> backends =
                TransactionMonitorService4.getMonitor().getBackendRegistry().getDiscoveryConfigs();
        // Each optional section is set only when present; missing ones stay unset in the response.
        if (backends != null) {
            response.setBackendConfig(BackendDiscoveryConverter.buildBackendConfig(backends));
        }
        // The caller receives serialised bytes, not the message.
        return response.build().toByteArray();
    }
}
