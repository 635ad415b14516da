/*
 * getConfig returns serialised bytes and processBTInfoRequest returns a reply message. Every other
 * method takes one agent message and returns nothing.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;

/**
 * The proxy service: an agent service of the kernel with one method per message a language agent sends.
 */
public interface ProxyComponent extends AgentService {
    /**
     * The response comes back already serialised, ready to be written out as bytes.
     */
    byte[] getConfig(PHPAgentProtobufs.ConfigRequest configRequest);

    PHPAgentProtobufs.BTInfoResponse processBTInfoRequest(PHPAgentProtobufs.BTInfoRequest btInfo);

    void processBTDetails(PHPAgentProtobufs.BTDetails btDetails);

    void processSelfBackendReResolution(PHPAgentProtobufs.SelfReResolution srr);

    void processProcSnapshot(PHPAgentProtobufs.ProcessSnapshot psd);

    void processAppException(PHPAgentProtobufs.ExceptionInfo btError);

    void processInstanceTrackingData(PHPAgentProtobufs.InstanceTrackingInfo instances);

    void processCustomMetric(PHPAgentProtobufs.CustomMetric customMetric);
}
